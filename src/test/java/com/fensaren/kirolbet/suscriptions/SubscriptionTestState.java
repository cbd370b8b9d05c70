package com.fensaren.kirolbet.suscriptions;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.fensaren.kirolbet.database.DatabaseManager;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

/** What the subscription tests look at: the app's database rows and the stand-in push server's channels. */
public final class SubscriptionTestState {
    private SubscriptionTestState() {
    }

    /**
     * The app keeps its database connection in static fields for the life of the process, and in use it stays
     * open (several callers open it more often than they close it). Each test has a new data directory, so the
     * connection left by the previous test is dropped and this test's one opened and held the same way.
     */
    public static void openAppDatabase(Context app) throws Exception {
        Field database = DatabaseManager.class.getDeclaredField("database");
        Field helper = DatabaseManager.class.getDeclaredField("helper");
        Field count = DatabaseManager.class.getDeclaredField("openCount");
        database.setAccessible(true);
        helper.setAccessible(true);
        count.setAccessible(true);
        database.set(null, null);
        helper.set(null, null);
        ((AtomicInteger) count.get(null)).set(0);
        new DatabaseManager(app);
        DatabaseManager.open();
    }

    /** Rows of the app's database that match (a table, optionally followed by WHERE ...); -1 while unreadable. */
    public static int stored(Context app, String from) {
        if (!app.getDatabasePath("KRJKADB.db").exists()) return 0;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("KRJKADB.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT * FROM " + from, null)) {
            return c.getCount();
        } catch (SQLiteException e) {
            return -1;
        }
    }

    /** The channels the stand-in push server holds for a device, as a JSON array. */
    public static String channels(String device) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8787/push/dispositivos/" + device).openConnection();
            String body = new String(c.getInputStream().readAllBytes(), "UTF-8");
            return body.substring(body.indexOf("\"Channels\":") + 11, body.lastIndexOf('}'));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The whole device record the stand-in push server holds (registration and channels). */
    public static String device(String device) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8787/push/dispositivos/" + device).openConnection();
            return new String(c.getInputStream().readAllBytes(), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Drives the subscription services, sync tasks and event-info task under Robolectric, and checks
 * their effects in three places: rows in the app's SQLite database, the channels the local push
 * server holds for this device, and the alarms pending in the shadow AlarmManager. setUp gives
 * each test a fresh device id and a freshly opened app database, so channels and rows from one
 * test are not seen by another. Services are started with the intent saved in their alarm, which
 * replays what the alarm would deliver. Most checks poll with Await.until because the work runs on
 * background tasks.
 */
package com.fensaren.kirolbet.suscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Background sync and reminders: the 6 h and 24 h alarms, event reminders and one event followed from the page. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRemindersTest {

    private Application app;
    /**
     * Unique for each test (prefix plus nanoTime) and written as ANDROID_ID, so the app registers
     * its push channels under it and channels(device) reads back only this test's list.
     */
    private String device;
    /**
     * getScheduledAlarms lists the alarms set and not yet cancelled, and alarmFor scans that list.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        // Must run before anything touches DatabaseManager, so this test's data directory gets its
        // own connection rather than the one the previous test left open.
        SubscriptionTestState.openAppDatabase(app);
        device = "rem-" + System.nanoTime();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void alarmsRefreshCompetitionsSyncFollowedEventsAndRemindBeforeTheStart() throws Exception {
        // Starting the subscription service schedules the two repeating alarms, for
        // ServicioAlarma24h and ServicioAlarma6h, which alarmFor finds on the next lines.
        Robolectric.buildService(ServicioSuscripciones.class).create().startCommand(0, 1);
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Runs the 24 h service with the exact intent its alarm holds; the service downloads the
        // competitions, four rows here.
        start(ServicioAlarma24h.class, alarmFor(ServicioAlarma24h.class, null));
        assertTrue(Await.until(() -> SubscriptionTestState.stored(app, "competiciones") == 4));
        // Marks competition 101 as followed locally (flag 1), so the 6 h sync that follows sends
        // it and the server answers with its events as channels.
        SubscriptionStore.saveCompetition(101, "Primera División", 1, app);

        start(ServicioAlarma6h.class, alarmFor(ServicioAlarma6h.class, null));
        // An exact text match on the JSON array, so both the order of the channels and their count
        // matter.
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50001\",\"50002\",\"50003\"]")));
        // Reminder alarms are set after the channels are subscribed, so this waits for them
        // separately.
        assertTrue(Await.until(() -> alarmFor(ServicioLanzarAlarma.class, "50002") != null));

        // The reminder for 50001 is taken from its alarm, checked for the aviso30 flag, and then
        // run directly.
        Intent reminder = alarmFor(ServicioLanzarAlarma.class, "50001");
        assertTrue(reminder.getBooleanExtra("aviso30", false));
        start(ServicioLanzarAlarma.class, reminder);
        // The reminder posts its notification under the event id, so 50001 is also the
        // notification id.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(50001);
        assertEquals(app.getString(R.string.aviso_notificacion), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Athletic Club - Real Sociedad", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap must open the live page of the event, built as linkLive + "/Evento/" + id.
        assertEquals(app.getString(R.string.linkLive) + "/Evento/50001", opens.getStringExtra("urlEventoLive"));
    }

    @Test
    public void theDailyAlarmWithoutConnectionDownloadsNothing() throws Exception {
        // With no active network the 24 h service must store no competitions; there is no
        // condition to wait for, so a fixed 500 ms wait gives it time to act first.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(ServicioAlarma24h.class, new Intent(app, ServicioAlarma24h.class));
        Await.settle(java.time.Duration.ofMillis(500));
        assertEquals(0, SubscriptionTestState.stored(app, "competiciones"));
    }

    @Test
    public void anEventFollowedFromThePageGetsRemindersUntilUnfollowed() throws Exception {
        // A Subscription with true follows one event: the task fetches its details, stores the row
        // with the event's name and subscribes its channel.
        new EventInfoTask(app).execute(new Subscription("50006", true));
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50006\"]")));
        assertTrue(Await.until(() -> alarmFor(ServicioLanzarAlarma.class, "50006") != null));
        // stored takes a table with a WHERE clause appended; exactly one active row with the
        // fetched name must exist.
        assertEquals(1, SubscriptionTestState.stored(app, "suscripciones WHERE canal = '50006' AND activado = 1 AND nombre_evento = 'Baskonia - Bilbao Basket'"));

        // The same task with false unfollows, so the channel is removed and the reminder alarm is
        // cancelled.
        new EventInfoTask(app).execute(new Subscription("50006", false));
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[]")));
        assertTrue(Await.until(() -> alarmFor(ServicioLanzarAlarma.class, "50006") == null));
    }

    @Test
    public void anUnknownEventFromThePageIsNeitherStoredNorSubscribed() throws Exception {
        // The server does not know event 99999, so nothing is stored, subscribed or scheduled; a
        // null eventId makes alarmFor match any reminder at all.
        new EventInfoTask(app).execute(new Subscription("99999", true));
        Await.settle(java.time.Duration.ofSeconds(1));
        assertEquals("[]", SubscriptionTestState.channels(device));
        assertEquals(0, SubscriptionTestState.stored(app, "suscripciones"));
        assertNull(alarmFor(ServicioLanzarAlarma.class, null));
    }

    @Test
    public void aSyncThatFollowsOneCompetitionAndUnfollowsAnotherDropsTheUnfollowedEvents() throws Exception {
        // sync takes competitions to follow or unfollow; following 102 yields its single event
        // 50004.
        sync(new Subscription("102", true));
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50004\"]")));
        // One call follows 201 and unfollows 102, so the list ends as only 50006 and the reminder
        // for 50004 is gone.
        sync(new Subscription("201", true), new Subscription("102", false));
        assertTrue(Await.until(() -> SubscriptionTestState.channels(device).equals("[\"50006\"]")));
        assertNull(alarmFor(ServicioLanzarAlarma.class, "50004"));
    }

    @Test
    public void aSyncTheServerFailsKeepsThePendingChanges() throws Exception {
        // Marks changes as pending first, so the check below proves that a failed sync leaves the
        // flag set.
        PendingChanges.setPendingChanges(app);
        // An error status, then an answer that is no list of events.
        for (String host : new String[]{"http://localhost:8787/c/nada", "http://localhost:8787/api/eventos/evento/50001?"}) {
            // Each pass points the community host at a URL that fails in a different way; once the
            // task has finished, cambiosPendientes must still read "si".
            PrefsUtils.putString("hostComunidad", host, app);
            SubscriptionSyncTask task = sync(new Subscription("101", true));
            assertTrue(Await.until(() -> task.getStatus() == AsyncTask.Status.FINISHED));
            assertEquals("si", PrefsUtils.getString("cambiosPendientes", app));
        }
    }

    @Test
    public void aCompetitionQueriedWithTheDatabaseClosedCanStillBeRead() throws Exception {
        // Creates the tables and inserts competition 101 with its follow flag set to 1.
        SubscriptionStore.createTables(app);
        new DatabaseManager(app).execSql("INSERT INTO competiciones VALUES (101, 'Primera División', '8', 1)");
        while (DatabaseManager.ready) DatabaseManager.close();
        // Before this call the static connection is closed until ready is false, so
        // queryCompetition must reopen it itself; getInstance is given null.
        Cursor c = SubscriptionStore.getInstance(null).queryCompetition(101, app);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(c.getColumnIndex("siguiendoCompeticion")));
    }

    /**
     * execute receives a new mutable list of the competitions and an empty second list, and the
     * task is returned so a caller can wait on its status.
     */
    @SuppressWarnings("unchecked")
    private SubscriptionSyncTask sync(Subscription... competitions) {
        return (SubscriptionSyncTask) new SubscriptionSyncTask(app, false, false, false).execute(new ArrayList<>(List.of(competitions)), new ArrayList<>());
    }

    private void start(Class<? extends android.app.Service> service, Intent intent) {
        // Creates the service and delivers one start command with flags 0 and start id 1, as the
        // system would when an alarm fires.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /** The intent of the first pending alarm that starts the given service (for an event, the one that names it). */
    private Intent alarmFor(Class<?> service, String eventId) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Matches on the target class name and, when an event id is given, also on the
            // idEvento extra.
            if (intent.getComponent().getClassName().equals(service.getName())
                    && (eventId == null || eventId.equals(intent.getStringExtra("idEvento")))) {
                return intent;
            }
        }
        // null when no matching alarm is pending, which the tests use to check that a reminder was
        // cancelled.
        return null;
    }
}

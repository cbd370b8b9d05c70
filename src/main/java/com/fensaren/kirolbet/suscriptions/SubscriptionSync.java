/*
 * Builds the lists of active subscriptions from the local database and hands them to a
 * SubscriptionSyncTask. Both entry points reset the static lists and read every competition. Each
 * followed competition goes into competitionList. For the others, their teams go into teamList
 * once per team id. The database is then closed, and the task starts only if either list has
 * entries. startSync takes only followed teams and stores the three flags; startSyncNoRefresh
 * takes every team with its follow state and reuses the flags from the last startSync call, which
 * are false before any.
 */
package com.fensaren.kirolbet.suscriptions;

import android.content.Context;
import android.database.Cursor;

import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;

import java.util.ArrayList;

public class SubscriptionSync {

    /**
     * Set by the start methods and read later by sendToServer and sendIfNeeded.
     */
    private static Context context;
    private static SubscriptionStore store;

    /**
     * Rebuilt by each start call; the task receives these same list objects.
     */
    private static ArrayList<Subscription> competitionList;
    private static ArrayList<Subscription> teamList;
    // Flags handed unchanged to SubscriptionSyncTask
    private static boolean migracion;
    private static boolean mostrarNotificaciones;
    private static boolean falloSuscripcionCanal;

    /**
     * Does nothing when both lists are empty.
     */
    public static void sendToServer() {
        if (competitionList.size() > 0 || teamList.size() > 0) {
            Logger.logInfo("Refresco", ">>> Envio servidor");
            ServicioSuscripciones.running = true;
            SubscriptionSyncTask task = new SubscriptionSyncTask(context, mostrarNotificaciones, falloSuscripcionCanal, migracion);
            task.execute(competitionList, teamList);
        }
    }

    /**
     * Same as sendToServer, but it does not raise ServicioSuscripciones.running.
     */
    public static void sendIfNeeded() {
        if (competitionList.size() > 0 || teamList.size() > 0) {
            SubscriptionSyncTask task = new SubscriptionSyncTask(context, mostrarNotificaciones, falloSuscripcionCanal, migracion);
            task.execute(competitionList, teamList);
        }
    }

    public static void startSync(Context c, boolean mostrarNotificaciones, boolean falloSuscripcionCanal, boolean migracion) {
        Logger.logInfo("establecer", "contextObtenerSuscripcionesActivas=>" + c);
        context = c;
        Object[] initParams = new Object[1];
        initParams[0] = c;
        SubscriptionSync.mostrarNotificaciones = mostrarNotificaciones;
        SubscriptionSync.migracion = migracion;
        SubscriptionSync.falloSuscripcionCanal = falloSuscripcionCanal;
        if (store == null) {
            store = SubscriptionStore.getInstance(initParams);
        }
        //Estabelecer base de datos para rellenar
        SubscriptionStore.ensureHelper(context);
        competitionList = new ArrayList<>();
        teamList = new ArrayList<>();

        Cursor cursor = store.queryAllCompetitions();
        //Obtenemos el indice del nombre de la columna
        int indexId = cursor.getColumnIndex("valueCompeticion");
        int indexState = cursor.getColumnIndex("siguiendoCompeticion");
        while (cursor.moveToNext()) {
            String competitionId = cursor.getString(indexId);
            if (cursor.getInt(indexState) == 1) {
                Subscription competition = new Subscription(competitionId, true);
                competitionList.add(competition);
            } else {
                Cursor teamCursor = store.queryFollowedTeams(competitionId);
                int teamIndex = teamCursor.getColumnIndex("valueEquipo");
                while (teamCursor.moveToNext()) {
                    // A team followed in several competitions is added only once.
                    if (!ListadoSuscripciones.containsSubscription(teamList, teamCursor.getString(teamIndex))) {
                        Subscription follow = new Subscription(teamCursor.getString(teamIndex), true);
                        teamList.add(follow);
                    }
                }
                teamCursor.close();
            }
        }
        cursor.close();
        // Closes the database opened by ensureHelper before the task is started.
        SubscriptionStore.refreshDb(context);
        sendToServer();
    }

    public static void startSyncNoRefresh(Context c) {
        context = c;
        Object[] initParams = new Object[1];
        initParams[0] = c;
        if (store == null) {
            store = SubscriptionStore.getInstance(initParams);
        }

        //Obtenemos la base de datos
        SubscriptionStore.ensureHelper(context);
        competitionList = new ArrayList<>();
        teamList = new ArrayList<>();
        Cursor cursor = store.queryAllCompetitions();
        //Obtenemos el indice del nombre de la columna
        int indexId = cursor.getColumnIndex("valueCompeticion");
        int indexState = cursor.getColumnIndex("siguiendoCompeticion");
        while (cursor.moveToNext()) {
            String competitionId = cursor.getString(indexId);
            if (cursor.getInt(indexState) == 1) {
                Subscription competition = new Subscription(competitionId, true);
                competitionList.add(competition);
            } else {
                // All teams of the competition, followed or not, so unfollowed ones go out with
                // state false.
                Cursor teamCursor = SubscriptionStore.queryTeams(competitionId);
                int teamIndex = teamCursor.getColumnIndex("valueEquipo");
                int posFollowed = teamCursor.getColumnIndex("siguiendo");
                while (teamCursor.moveToNext()) {
                    // For a team listed under several competitions, the state from the first one
                    // read is kept.
                    if (!ListadoSuscripciones.containsSubscription(teamList, teamCursor.getString(teamIndex))) {
                        boolean state = false;
                        if (teamCursor.getInt(posFollowed) == 1) {
                            state = true;
                        }
                        Subscription team = new Subscription(teamCursor.getString(teamIndex), state);
                        teamList.add(team);
                    }
                }
                teamCursor.close();
            }
        }
        cursor.close();
        SubscriptionStore.refreshDb(context);
        sendIfNeeded();
    }
}

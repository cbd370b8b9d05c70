package com.fensaren.kirolbet.suscriptions;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.CompetitionLoader;
import com.fensaren.kirolbet.managers.NetworkUtils;

import java.util.ArrayList;

/**
 * Fragment que contiene la lista de las suscripciones.
 *
 */
public class FragmentListadoSuscripciones extends ListFragment {
    /**
     * Shared static state. activity is set in onAttach, and loadTeams and notifyAdapterChanged
     * depend on it.
     */
    static DatabaseManager database;
    public static Activity activity;
    static SubscriptionsAdapter adapter;
    public static ArrayList<CompetitionEvent> teams;
    public static ArrayList<Competition> competitions;
    public static boolean noDataShown;

    /**
     * Obtiene todas las competiciones(sin sus equipos) desde la base de datos local y guarda en la lista global de {@code competitions}.
     *
     * @param context El contexto actual.
     */
    public static void loadCompetitionsFromDb(Context context) {
        Logger.logInfo("caducidadSuscripciones", "********Obtener competiciones");
        database = new DatabaseManager(context);
        DatabaseManager.open();//abrir bd
        Cursor cursor = database.queryColumns("valueCompeticion", "competiciones", DatabaseManager.competitionColumns);

        int valueColumnIndex = cursor.getColumnIndex("valueCompeticion");
        int nameColumnIndex = cursor.getColumnIndex("nombreCompeticion");
        int tagColumnIndex = cursor.getColumnIndex("estadisticasCompeticion");
        int followedColumnIndex = cursor.getColumnIndex("siguiendoCompeticion");

        Logger.logInfo("caducidadSuscripciones", "********cursor competiciones =>" + cursor.getCount());
        // getCount is never negative, so the list is always replaced, and it is empty when there
        // are no rows.
        if (cursor.getCount() >= 0) {
            competitions = new ArrayList<>();
        }

        while (cursor.moveToNext()) {
            int value = cursor.getInt(valueColumnIndex);
            String name = cursor.getString(nameColumnIndex);
            String tag = cursor.getString(tagColumnIndex);
            int state = cursor.getInt(followedColumnIndex);
            competitions.add(new Competition(value, name, null, tag, state));
            Logger.logInfo("caducidadSuscripciones", "---" + name);
        }
        // The adapter keeps the list it was built with, so it is given the new one.
        SubscriptionsAdapter.items = competitions;
        cursor.close();
        DatabaseManager.close();//cerrar bd
    }

    /**
     * Obtiene todos los equipos de la competición actual desde la base de datos local.
     *
     * @param competition La competición a la que pertenecen los equipos.
     * @param i posición de la competición en la lista.
     * @return ArrayList con los equipos de la competición actual.
     */
    public static ArrayList<CompetitionEvent> loadTeams(Competition competition, int i) {
        database = new DatabaseManager(activity);
        DatabaseManager.open();//abrir bd

        int comptencionValue = competition.getId();
        ArrayList<CompetitionEvent> competitionTeams = new ArrayList<>();

        if (DatabaseManager.isOpen()){
            // Teams of this competition from the suscripcionesEquipo table, in no set order.
            Cursor cursor = database.query(DatabaseManager.teamSubscriptionColumns, "competicionEquipo='" + comptencionValue + "'", null, null, null, null, "suscripcionesEquipo");

            int valueColumnIndex = cursor.getColumnIndex("valueEquipo");
            int nameColumnIndex = cursor.getColumnIndex("nombreEquipo");
            int followedColumnIndex = cursor.getColumnIndex("siguiendo");

            while (cursor.moveToNext()) {
                int value = cursor.getInt(valueColumnIndex);
                String name = cursor.getString(nameColumnIndex);
                int state = cursor.getInt(followedColumnIndex);

                Logger.logInfo("excBD", "" + name);

                competitionTeams.add(new CompetitionEvent(value, name, comptencionValue, state));

            }
            // The entry is replaced by a copy that carries the teams. An i out of range throws
            // IndexOutOfBoundsException.
            competitions.set(i, new Competition(comptencionValue, competition.getTitle(), competitionTeams, competition.getLabel(), competition.getState()));

            cursor.close();
            DatabaseManager.close();//cerrar bd
        }

        return competitionTeams;
    }

    /**
     * Notifica al adaptador de las suscripciones que hubo algún cambio en sus datos (eventos).
     */
    public static void notifyAdapterChanged() {
        // Posted to the UI thread so it can be called from background work. It needs activity and
        // adapter to be set, which happens only after onCreateView.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                Logger.logInfo("lista", "notifyDataset");
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        FragmentListadoSuscripciones.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts with fresh lists, and the adapter below gets this instance of
        // competitions.
        teams = new ArrayList<>();
        competitions = new ArrayList<>();

        NetworkInfo net = NetworkUtils.getActiveNetworkInfo(activity);
        if (net != null && net.isConnected() && net.isAvailable()) {//hay red
            boolean cleanupExpired = CacheManager.isCompetitionCleanupExpired(activity);
            // Downloads when connected and either the cache has expired or a cleanup is due. The
            // adapter starts with the empty list.
            if (net.isConnected() && net.isAvailable() && (CacheManager.isCompetitionCacheExpired("Competiciones", activity) || cleanupExpired )) { //si han caducado o si hay que hacer cleanup
                Logger.logInfo("sus", "con conexion caducados descargando");
                //descargar las competiciones y los equipos nuevos
                new CompetitionLoader(activity, cleanupExpired);
            } else if (!CacheManager.isCompetitionCacheExpired("Competiciones", activity)) {//si no han caducado obtener desde base de datos
                Logger.logInfo("post", "con conexion sin caducar obteniendo desde BD");
                loadCompetitionsFromDb(activity);
            }
        } else {//no hay red
            if (!CacheManager.isCompetitionCacheExpired("Competiciones", activity)) {//obtener desde base de datos
                Logger.logInfo("post", "sin conexion y no caducados obteniendo desde BD");
                loadCompetitionsFromDb(activity);
            } else { //no se muestra nada
                Logger.logInfo("post", "sin conexion y caducados no se muestra nada");
                Toast.makeText(activity, activity.getString(R.string.sin_conexion_descarga_competiciones), Toast.LENGTH_LONG)
                        .show();
                // Only ever set to true here.
                noDataShown = true;
            }
        }

        // Set before the adapter is built so it starts in competition mode.
        SubscriptionsAdapter.showingCompetitions = true;//actualizar el estado del adaptador
        adapter = new SubscriptionsAdapter(activity, competitions);
        setListAdapter(adapter);
        return inflater.inflate(R.layout.listado_custom_suscripciones, null);
    }
}

/*
 * Shows the user's active subscribed events grouped under competition headers, with
 * pull-to-refresh that re-syncs subscriptions at most once per configured window. onResume calls
 * loadNotifications, which reads subscriptions from SubscriptionDao, keeps active events whose
 * start plus three hours has not passed, sorts them, and interleaves header rows taken from the
 * competiciones table. Events whose competition is not in that table go under a final others
 * header. The list, adapter, list view and activity are static, so updateEmptyView and the refresh
 * tasks act on whatever the last onResume and onAttach set.
 */
package com.fensaren.kirolbet.notification;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.ListFragment;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.database.SubscriptionDao;
import com.fensaren.kirolbet.fonts.AutoResizeTextView;
import com.fensaren.kirolbet.fonts.EmptyStateHelper;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SubscriptionSync;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Vector;

public class NotificationsFragment extends ListFragment  {
    /**
     * Set in onAttach and read by the static helpers, the click listener and the async tasks
     * instead of getActivity().
     */
    public static Activity activity;

    private LayoutInflater inflater;
    private SubscriptionDao eventStore = null;

    private Vector<MatchEvent> events = null;
    private Vector<MatchEvent> cachedEvents = null;

    EventoNotification currentNotification = null;

    String searchText = "";
    public int currentPage = 1;

    /**
     * Three hours in milliseconds (3 * 60 * 60 * 1000 = 10,800,000): an active event stays listed
     * until this long after its start time.
     */
    private long cacheDuration = 3 * 60 * 60 * 1000;

    public static PullToRefreshListView listView;
    public static EventoNotificationAdapter adapter;

    private ArrayList<EventoNotification> allNotifications = null;
    /**
     * Static so updateEmptyView can test it. loadNotifications first fills it with the sorted
     * active events, then onResume and refreshNotifications replace it with the grouped list that
     * includes header rows.
     */
    private static ArrayList<EventoNotification> notifications;
    /**
     * Every value read from the competiciones table, used afterwards to find notifications whose
     * competition has no header of its own.
     */
    private ArrayList<String> competitionIds = null;

    /**
     * Reads the static notifications list, so loadNotifications must have run, and activity must
     * be set by onAttach. Once the panel is found, the button is not null-checked.
     */
    public static void updateEmptyView() {
        if (notifications.size() > 0) {
            RelativeLayout vacio = (RelativeLayout) activity.findViewById(R.id.layoutVacioNotificaciones);
            if (vacio != null) {
                Button btnTeams = (Button) activity.findViewById(R.id.botonNotificaciones);
                btnTeams.setVisibility(View.INVISIBLE);
                vacio.setVisibility(View.INVISIBLE);
            }
        } else {
            RelativeLayout vacio = (RelativeLayout) activity.findViewById(R.id.layoutVacioNotificaciones);
            if (vacio != null) {
                vacio.setVisibility(View.VISIBLE);
                AutoResizeTextView title = (AutoResizeTextView) activity.findViewById(R.id.titleNotificaciones);
                AutoResizeTextView subtitle = (AutoResizeTextView) activity.findViewById(R.id.subtitleNotificaciones);

                Button btnTeams = (Button) activity.findViewById(R.id.botonNotificaciones);
                btnTeams.setVisibility(View.VISIBLE);
                // The button label is lowercased and trimmed before StringUtils.capitalize receives it.
                EmptyStateHelper.fill(title, subtitle, btnTeams, activity.getString(R.string.titleListadoVacioNotificaciones), activity.getString(R.string.subtitleListadoVacioNotificaciones), activity.getString(R.string.subtitleListadoVacioNotificacionesNegrita), StringUtils.capitalize(activity.getString(R.string.botonListadoVacioVerEquipos).toLowerCase().trim()), activity);
                setSubscriptionsClickListener(btnTeams);
            }

        }

    }

    /**
     * Builds the list shown by the adapter: event rows with tipo 0, each group preceded by a
     * header row with tipo 1. It also replaces events, notifications, allNotifications and
     * competitionIds.
     */
    private ArrayList<EventoNotification> loadNotifications() {
        if (this.eventStore == null) {
            this.eventStore = SubscriptionDao.getInstance(new Object[]{activity});


        }

        notifications = new ArrayList<EventoNotification>();
        this.allNotifications = new ArrayList<EventoNotification>();

        SubscriptionDao.open();
        events = this.eventStore.getAllSubscriptions();
        SubscriptionDao.close();

        // The current time is taken once, so every event in the loop is compared against the same
        // instant.
        Calendar mostrarEvento = Calendar.getInstance();
        long ahora = mostrarEvento.getTimeInMillis();

        for (MatchEvent evento : events) {

            long inicio = evento.getStartTime();
            long fin = inicio + cacheDuration;

            Logger.logInfo("Refresco", "--------------------------------------------");
            Logger.logInfo("Refresco", "evento => " + evento.getEventName());
            Logger.logInfo("Refresco", "status => " + evento.isActive() + "");
            Logger.logInfo("Refresco", "horaInicio => " + evento.getStartTime() + "");

            // Example: an event starting at 18:00 is shown until 21:00. At exactly 21:00, fin
            // equals ahora and the event is still kept; one millisecond later it is dropped.
            if (evento.isActive() && fin >= ahora) {

                Logger.logInfo("listadoNotif", "mostrarEvento => " + evento.getEventName());

                this.currentNotification = new EventoNotification();
                this.currentNotification.setTitle(evento.getEventName());

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(inicio);
                this.currentNotification.setCompeticion(evento.getCompetitionName());
                this.currentNotification.setDate(calendar);

                this.currentNotification.setEventId(evento.getEventId());
                this.currentNotification.setSlug(searchText);
                this.currentNotification.setTipo(0);

                // The same object goes into both lists: notifications drives the grouping by
                // competition, and allNotifications drives the unmatched pass in
                // addUnmatchedNotifications.
                notifications.add(currentNotification);
                this.allNotifications.add(currentNotification);
            }
        }
        // Both lists are sorted with NotificationComparator, so rows keep that order inside each
        // competition group.
        Collections.sort(notifications, new NotificationComparator());
        Collections.sort(this.allNotifications, new NotificationComparator());

        DatabaseManager database = new DatabaseManager(activity);

        this.competitionIds = new ArrayList<String>();

        DatabaseManager.open();

        String[] columnas = DatabaseManager.competitionColumns;
        // The loop walks competitions in the order this query returns them, and that order sets
        // the order of the header groups.
        Cursor cursor = database.queryColumns("valueCompeticion", "competiciones", columnas);
        int columnValue = cursor.getColumnIndex("valueCompeticion");
        int columnName = cursor.getColumnIndex("nombreCompeticion");
        cursor.getColumnIndex("estadisticasCompeticion");
        cursor.getColumnIndex("siguiendoCompeticion");

        ArrayList<EventoNotification> filteredList = new ArrayList<EventoNotification>();

        while (cursor.moveToNext()) {
            String nombreCompeticion = cursor.getString(columnName);
            String valueCompeticion = cursor.getString(columnValue);

            this.competitionIds.add(valueCompeticion);

            // Reset for each competition, so its header is added just before its first matching
            // event. A competition with no active event gets no header.
            boolean isFirstCompetitionName = true;

            for (int notIndex = 0; notIndex < notifications.size(); notIndex++) {
                String competicionNotificacion = notifications.get(notIndex).getCompeticion();

                // MatchEvent's competition name defaults to null. If getCompeticion returns null,
                // equals throws NullPointerException here before the row can reach the others
                // group.
                if (competicionNotificacion.equals(valueCompeticion)) {

                    if (isFirstCompetitionName) {
                        EventoNotification nuevo = new EventoNotification();
                        nuevo.setTitle(nombreCompeticion);
                        nuevo.setTipo(1);
                        nuevo.setCompeticion(valueCompeticion);

                        filteredList.add(nuevo);

                        isFirstCompetitionName = false;
                    }
                    filteredList.add(notifications.get(notIndex));

                }

            }

        }

        // Needs only competitionIds, which is complete once the cursor loop above has ended.
        addUnmatchedNotifications(filteredList);

        cursor.close();
        DatabaseManager.close();

        return filteredList;
    }

    private String getOthersLabel() {
        String others = this.activity.getString(R.string.lateral_otros).toLowerCase();
        // Lowercases the whole label, then uppercases its first character, so OTHER TEAMS becomes
        // Other teams.
        return others.substring(0, 1).toUpperCase() + others.substring(1);
    }

    private void resetRefreshTimer() {
        // Stores the next moment a pull may download again: now plus the caducidadPullToRefresh
        // string resource read as milliseconds. A non-numeric resource throws
        // NumberFormatException.
        PrefsUtils.putLong("caducidadPullToRefresh", System.currentTimeMillis() + Long.valueOf(getString(R.string.caducidadPullToRefresh)), activity);
    }


    /**
     * Static so that updateEmptyView, itself static, can attach it. The click opens
     * ListadoSuscripciones from the shared activity.
     */
    private static void setSubscriptionsClickListener(Button boton) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, ListadoSuscripciones.class);
                activity.startActivity(intent);

            }
        };
        boton.setOnClickListener(listener);
    }


    /**
     * Appends, after all competition groups, one others header with competicion 99999, then every
     * active event whose competition value is absent from competitionIds. Nothing is added when
     * all events matched.
     */
    private void addUnmatchedNotifications(ArrayList<EventoNotification> filteredList) {
        boolean isFirstCompetitionName = true;
        for (int notIndex = 0; notIndex < this.allNotifications.size(); notIndex++) {
            EventoNotification currentNotification = this.allNotifications.get(notIndex);
            if (!this.competitionIds.contains(currentNotification.getCompeticion())) {
                if (isFirstCompetitionName) {
                    EventoNotification categoryDivider = new EventoNotification();
                    categoryDivider.setTitle(getOthersLabel());
                    categoryDivider.setTipo(1);
                    categoryDivider.setCompeticion("99999");
                    filteredList.add(categoryDivider);
                    isFirstCompetitionName = false;
                }
                filteredList.add(currentNotification);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("inflate", "onResumeNoti");

        // Rebuilt on every resume, replacing the static list and adapter left by any earlier load.
        notifications = loadNotifications();

        adapter = new EventoNotificationAdapter(activity, notifications);
        setListAdapter(adapter);

        updateEmptyView();

        listView = (PullToRefreshListView) activity.findViewById(R.id.pull_to_refresh_notificaciones);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A missing key reads as 0, so the first pull always downloads.
                long end = PrefsUtils.getPrefs(activity).getLong("caducidadPullToRefresh", 0);

                // Example: with a resource value of 60000, a pull at time T downloads and sets the
                // deadline to T+60000. Pulls before then only end the spinner.
                if (end <= System.currentTimeMillis()) {
                    resetRefreshTimer();
                    new DownloadSubscriptionsTask().execute();
                } else {
                    // Inside the window nothing is downloaded. This task only calls listView.onRefreshComplete()
                    // once its empty background step ends.
                    new RefreshCompleteTask().execute();
                }
            }
        });

    }

    private class RefreshCompleteTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected void onPostExecute(String[] result) {
            listView.onRefreshComplete();
            super.onPostExecute(result);
        }

        @Override
        protected String[] doInBackground(Void... params) {
            return null;
        }
    }

    private class DownloadSubscriptionsTask extends AsyncTask<Void, Void, String[]> {

        protected String[] doInBackground(Void... params) {

            Logger.logInfo("Refresco", "DescargarSuscripciones");
            // Runs off the main thread; onPostExecute reloads the list only after this returns.
            SubscriptionSync.startSync(activity, true, false, false);

            return new String[0];

        }

        protected void onPostExecute(String[] result) {
            Logger.logInfo("Refresco", "PostExecute");
            // Ends the spinner first, then reloads from the database and updates the empty panel
            // from the new list.
            listView.onRefreshComplete();
            refreshNotifications();
            updateEmptyView();

            super.onPostExecute(result);
        }
    }

    public void refreshNotifications() {
        // Points both the adapter's static eventos field and the static notifications field at the
        // newly loaded list, then notifies the adapter on the main thread.
        EventoNotificationAdapter.eventos = notifications = loadNotifications();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored statically so the static helpers can reach it. Each attach overwrites the value
        // left by an earlier instance.
        NotificationsFragment.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated without a parent, so layout parameters from the container are not applied.
        return inflater.inflate(R.layout.listado_custom_vacio_notificaciones, null);
    }
}

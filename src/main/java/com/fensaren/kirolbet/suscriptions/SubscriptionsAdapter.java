/*
 * Feeds the subscriptions ListView in one of two modes chosen by the static showingCompetitions: a
 * row per competition in items, or a checkbox row per team of the competition at selectedIndex.
 * Tapping a competition sets selectedIndex and loads its teams. When connected and the cache has
 * expired, TeamsLoader downloads them; with a valid cache they come from the database through
 * FragmentListadoSuscripciones; offline with an expired cache, a toast is shown. Tapping a team or
 * its checkbox flips its state, records it in ListadoSuscripciones.subscriptionSettingsByName and
 * recomputes whether the whole competition is followed. Most state is static and shared with
 * ListadoSuscripciones, so a new adapter overwrites what the previous one set.
 */
package com.fensaren.kirolbet.suscriptions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.NetworkUtils;
import com.fensaren.kirolbet.managers.TeamsLoader;
import com.fensaren.kirolbet.notification.CompeticionAdapter;

import java.util.ArrayList;

/**
 * Custom Adapter de ListView de ListadoSuscripciones
 */
public class SubscriptionsAdapter extends BaseAdapter {

    /**
     * Set by the constructor and used by the static methods; updateCompetitionState does nothing
     * until an adapter has been built.
     */
    private static Activity activity;
    private static LayoutInflater inflater = null;
    /**
     * Unboxed in getCount and getView, so it must be set before the list is drawn.
     */
    public static Boolean showingCompetitions;
    /**
     * Index into items of the competition whose teams are shown.
     */
    public static int selectedIndex;
    /**
     * True while a competition's teams are being fetched: taps are ignored and getCount keeps
     * counting competitions.
     */
    public static Boolean loading = false;
    public static ArrayList<Competition> items;
    private Context context;
    private CompetitionEvent currentItem;
    private final boolean showStatistics;
    /**
     * When set, the next competition row drawn calls refreshStates, which may open the competition
     * matching CompeticionAdapter.selectedId.
     */
    public static boolean pendingCheckUpdate;
    public static int lastPosition;

    public SubscriptionsAdapter(Activity a, ArrayList<Competition> competitions) {
        activity = a;
        items = competitions;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = a;
        // Statistics links are on only when config_estadisticas is exactly "1".
        showStatistics = a.getString(R.string.config_estadisticas).equals("1");//1 + "" = on, != 1+ "" = off
    }

    /**
     * The first change of a key stores the state before the change and the new value. Later
     * changes replace only the value, so the original state is kept. Team "12" going 1 to 0 and
     * back holds original 1, value 1.
     */
    public static void updateSubscription(String team, int state, int subscriptionState) {
        PendingChanges.setPendingChanges(activity);
        if (!ListadoSuscripciones.subscriptionSettingsByName.containsKey(team)) {
            ListadoSuscripciones.subscriptionSettingsByName.put(team, new SubscriptionSetting(state, subscriptionState));
        } else {
            ListadoSuscripciones.subscriptionSettingsByName.get(team).setValue(subscriptionState);
        }
    }

    /**
     * Any state other than 1 counts as unfollowed and becomes 1. The checkbox is set from the old
     * state, not left as clicked, so checkbox clicks and row clicks end the same way.
     */
    private void toggleSubscription(CheckBox checkBox, int position) {
        CompetitionEvent team = items.get(selectedIndex).getEvents().get(position);
        Competition competition = items.get(selectedIndex);
        int state = team.getState();
        if (state == 1) {
            checkBox.setChecked(false);
            updateSubscription(String.valueOf(team.getId()), state, 0);
            team.setState(0);
        } else {
            checkBox.setChecked(true);
            updateSubscription(String.valueOf(team.getId()), state, 1);
            team.setState(1);
        }
        updateCompetitionState(competition);
    }

    /**
     * The competition becomes 1 when it has teams and all are followed. It drops to 0 only if it
     * was 1: 3 of 3 sets 1, then 2 of 3 sets 0, while 0 teams changes nothing. The "mark all"
     * control changes on the UI thread, only if teams are still shown when the Runnable runs.
     * Exceptions are logged and dropped.
     */
    public static void updateCompetitionState(Competition competition) {
        if (activity != null) {
            try {
                ArrayList<CompetitionEvent> teams = competition.getEvents();
                int selectedCount = 0;
                for (int i = 0; i < teams.size(); i++) {
                    if (teams.get(i).getState() == 1) {
                        selectedCount++;
                    }
                }
                if (selectedCount == teams.size() && teams.size() > 0) {
                    competition.setState(1);
                    ListadoSuscripciones.updateSubscriptionSetting(String.valueOf(competition.getId()), 0, 1);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!showingCompetitions) {
                                ListadoSuscripciones.setMarkAllChecked();
                            }
                        }
                    });
                } else if (competition.getState() == 1) {
                    competition.setState(0);
                    ListadoSuscripciones.updateSubscriptionSetting(String.valueOf(competition.getId()), 1, 0);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!showingCompetitions) {
                                ListadoSuscripciones.setMarkAllUnchecked();
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                Logger.logInfo("ex", "comprobarSiEstanTodosMarcados: " + ex);
            }
        }
    }

    /**
     * The theme-taking getDrawable overload exists from Lollipop on, so older versions use the one
     * without a theme.
     */
    private void setStarIcon(ImageView statsImage) {
        if (!showStatistics) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statsImage.setImageDrawable(context.getResources().getDrawable(R.drawable.estrella_desmarcado, context.getTheme()));
            } else {
                statsImage.setImageDrawable(context.getResources().getDrawable(R.drawable.estrella_desmarcado));
            }
        }
    }

    /**
     * Opens only the competition whose id equals CompeticionAdapter.selectedId and whose cache is
     * still valid, so selectItem takes its database branch here. The flag is cleared whether or
     * not one matched.
     */
    private void refreshStates() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == CompeticionAdapter.selectedId) {
                if (!CacheManager.isCompetitionCacheExpired(items.get(i).
                        getTitle(), activity)) {
                    selectItem(i);
                    showingCompetitions = false;
                }
            }
        }
        pendingCheckUpdate = false;
    }

    private void updateToolbarState(Competition competition) {
        if (competition.getState() == 1) {
            ListadoSuscripciones.setMarkAllChecked();
        } else {
            ListadoSuscripciones.setMarkAllUnchecked();
        }
    }

    /**
     * The url comes from the competition label; a tap hands it to whichever app handles
     * ACTION_VIEW.
     */
    public void setOpenLinkOnClick(ImageView imagen, final String url) {
        imagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(i);
            }
        });
    }

    @Override
    public int getCount() {
        //Si estamos en la pantalla de competiciones cogemos el tamaño de las competiciones.
        Logger.logInfo("estaEnCompeticiones", "=>" + showingCompetitions);
        if (showingCompetitions || this.loading) {
            return items.size();
        } else {//Si no estamos en la pantalla de competiciones cogemos el tamaño de la lista de eventos(Equipos).
            return items.get(selectedIndex).getEvents().size();
        }
    }

    /**
     * Returns the position itself, not the item, as getItemId does.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        // Reuses the recycled row when given one; otherwise inflates without a parent.
        if (convertView == null)
            vi = inflater.inflate(R.layout.custom_list_suscripciones_item, null);
        //Asígnanos los parametros del principio del adaptador a sus correspondientes imagenes y textos...

        //Fuente dinámica
        TextView titleTxt = (TextView) vi.findViewById(R.id.nombreLocal);
        FontHelper.applyFont(titleTxt, context, context.getString(R.string.fuente_textos_evento_notificaciones));

        ImageView arrowImage = (ImageView) vi.findViewById(R.id.flecha);
        ImageView statsImage = (ImageView) vi.findViewById(R.id.imagenEstadisticas);
        setStarIcon(statsImage);

        CheckBox checkbox = (CheckBox) vi.findViewById(R.id.checkEquipo);

        //ZEBRA
        if (position % 2 == 0) {
            vi.setBackgroundResource(R.color.color1_pijama_listado_notificaciones);
            statsImage.setBackgroundResource(R.color.color1_fondo_estadistica_suscripciones);
        } else {
            vi.setBackgroundResource(R.color.color2_pijama_listado_notificaciones);
            statsImage.setBackgroundResource(R.color.color2_fondo_estadistica_suscripciones);
        }

        //Si estamos en la pantalla de competiciones
        if (showingCompetitions) {
            Competition listadoItem = items.get(position);
            // Runs while rows are drawn, so the list can switch to team mode mid-draw.
            if (pendingCheckUpdate) {
                refreshStates();
            }
            titleTxt.setText(listadoItem.getTitle());
            checkbox.setVisibility(View.GONE);
            arrowImage.setVisibility(View.VISIBLE);
            arrowImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.flecha_listado_siguiente));
            if (showStatistics) {
                //Abrir link al clickear el icono de las estadísticas
                setOpenLinkOnClick(statsImage, listadoItem.getLabel());
            }
            statsImage.setVisibility(View.VISIBLE);
        } else {
            Competition listadoItem = items.get(selectedIndex);
            arrowImage.setVisibility(View.GONE);
            checkbox.setVisibility(View.VISIBLE);
            statsImage.setVisibility(View.GONE);
            lastPosition = selectedIndex;

            // Runs once per entry into team mode, since the flag is cleared below; the breadcrumb
            // joins three lowercase parts with " > ", ending with the competition title.
            if (ListadoSuscripciones.needsRefresh) {
                ListadoSuscripciones.enableSaveItem();
                //Coloca título a ActionBar
                ListadoSuscripciones.actionBar.setTitle(listadoItem.getTitle());
                //Coloca el bread crumb
                ListadoSuscripciones.breadCrumb.setText(
                        context.getString(R.string.title_activity_listado_notificaciones).toLowerCase() +
                                " > " + context.getString(R.string.title_activity_listado_suscripciones).toLowerCase() +
                                " > " + listadoItem.getTitle().toLowerCase()
                );
                FontHelper.applyFont(ListadoSuscripciones.breadCrumb, context, context.getString(R.string.fuente_textos_evento_notificaciones));

                updateToolbarState(listadoItem);
                // Sets the control from the stored state, then recomputes it from the teams, which
                // can flip it.
                updateCompetitionState(listadoItem);
                ListadoSuscripciones.needsRefresh = false;
            }

            ArrayList<CompetitionEvent> lista = listadoItem.getEvents();

            // With a null or shorter list, the row keeps whatever the recycled view last showed.
            if (lista != null && position < lista.size()) {
                currentItem = lista.get(position);
                titleTxt.setText(currentItem.getName());
                if (showStatistics) {
                    //Abrir link al clickear el icono de las estadísticas
                    setOpenLinkOnClick(statsImage, listadoItem.getLabel());
                }
                if (currentItem.getState() == 1) {
                    checkbox.setChecked(true);
                } else {
                    checkbox.setChecked(false);
                }
            }
        }
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logInfo("estaEnCompeticiones", "Onclick=>" + showingCompetitions);
                if (showingCompetitions && !loading) {
                    selectedIndex = position;
                    Competition listadoItem = items.get(selectedIndex);
                    loading = true;
                    ListadoSuscripciones.progressBar.setVisibility(View.VISIBLE);
                    NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(activity);
                    // When connected, this test and the next cover both cache states; offline,
                    // only a valid cache can be used.
                    if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
                        if (networkInfo.isConnected() && networkInfo.isAvailable() && CacheManager.isCompetitionCacheExpired(listadoItem.getTitle(), activity)) {
                            Logger.logInfo("sus", "con conexion caducados descargando");
                            // Teams arrive asynchronously: loading stays true here and the mode
                            // switches to teams at once.
                            new TeamsLoader(activity, listadoItem, listadoItem.getTitle(), selectedIndex);
                            showingCompetitions = false;
                        } else if (!CacheManager.isCompetitionCacheExpired(listadoItem.getTitle(), activity)) {
                            Logger.logInfo("sus", "con conexion sin caducar obteniendo desde BD");
                            // position is the competition's index, equal to selectedIndex here.
                            FragmentListadoSuscripciones.loadTeams(listadoItem, position);
                            FragmentListadoSuscripciones.notifyAdapterChanged();
                            notifyDataSetChanged();
                            ListadoSuscripciones.progressBar.setVisibility(View.GONE);
                            showingCompetitions = loading = false;
                        }
                    } else {
                        if (!CacheManager.isCompetitionCacheExpired(listadoItem.getTitle(), activity)) {
                            Logger.logInfo("sus", "sin conexion sin caducar obteniendo desde BD");
                            FragmentListadoSuscripciones.loadTeams(listadoItem, position);
                            FragmentListadoSuscripciones.notifyAdapterChanged();
                            notifyDataSetChanged();
                            ListadoSuscripciones.progressBar.setVisibility(View.GONE);
                            showingCompetitions = loading = false;
                        } else {
                            // Stays on competitions and accepts taps again.
                            ListadoSuscripciones.progressBar.setVisibility(View.GONE);
                            Toast.makeText(activity, activity.getString(R.string.sin_conexion_descarga_equipos), Toast.LENGTH_LONG).show();
                            loading = false;
                        }
                    }
                } else if (!showingCompetitions && !loading) {
                    toggleSubscription(checkbox, position);
                }
            }
        });
        // The checkbox takes its own clicks, so it toggles as the row does.
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSubscription(checkbox, position);
            }
        });
        return vi;
    }

    /**
     * Makes the same choice as a competition tap but does not show the progress bar; refreshStates
     * calls it. this.loading writes the static field.
     */
    public void selectItem(int position) {
        selectedIndex = position;
        Competition competicion = items.get(selectedIndex);
        this.loading = true;
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(activity);
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            if (networkInfo.isConnected() && networkInfo.isAvailable() && CacheManager.isCompetitionCacheExpired(competicion.getTitle(), activity)) {
                Logger.logInfo("sus", "Equipos array con conexion caducados descargando");
                new TeamsLoader(activity, competicion, competicion.getTitle(), selectedIndex);
                showingCompetitions = false;
            } else if (!CacheManager.isCompetitionCacheExpired(competicion.getTitle(), activity)) {
                Logger.logInfo("sus", "Equipos array con conexion sin caducar obteniendo desde BD");
                FragmentListadoSuscripciones.loadTeams(competicion, position);
                FragmentListadoSuscripciones.notifyAdapterChanged();
                notifyDataSetChanged();
                ListadoSuscripciones.progressBar.setVisibility(View.GONE);
                showingCompetitions = loading = false;
            }
        } else {
            if (!CacheManager.isCompetitionCacheExpired(competicion.getTitle(), activity)) {
                Logger.logInfo("sus", "Equipos array sin conexion sin caducar obteniendo desde BD");
                FragmentListadoSuscripciones.loadTeams(competicion, position);
                FragmentListadoSuscripciones.notifyAdapterChanged();
                notifyDataSetChanged();
                ListadoSuscripciones.progressBar.setVisibility(View.GONE);
                showingCompetitions = loading = false;
            } else {
                ListadoSuscripciones.progressBar.setVisibility(View.GONE);
                Toast.makeText(activity, activity.getString(R.string.sin_conexion_descarga_equipos), Toast.LENGTH_LONG).show();
                loading = false;
            }
        }
    }
}

/*
 * Draws a notifications list that mixes competition header rows (tipo 1) and event rows, each
 * event showing its title, start date and time, and a checked box. Tapping an event builds a live
 * or sport link from its start time, opens it in the web view or in MainActivity, and finishes the
 * hosting activity. Unchecking the box unsubscribes the event through SubscriptionManager and
 * removes it from the static eventos list. It then removes header rows for that competition if
 * none of its events remain, and updates the NotificationsFragment empty view. The list is static,
 * so the latest adapter's list is the one every instance reads and changes.
 */
package com.fensaren.kirolbet.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.web.WebViewManager;

import java.util.ArrayList;
import java.util.Calendar;

public class EventoNotificationAdapter extends BaseAdapter {
    private Activity activity;
    private static LayoutInflater inflater = null;
    private Context context;
    public static ArrayList<EventoNotification> eventos;
    Toast toast = null;
    String siguiendoText = "";
    String dejoText = "";
    String url;
    boolean webOpen;

    public EventoNotificationAdapter(Activity a, ArrayList<EventoNotification> eventos2) {
        eventos = eventos2;
        context = a;
        activity = a;
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Scans for a tipo 0 entry of the competition and stops at the first one found. Only when none
     * is found does it walk the list again, removing tipo 1 headers for that competition. Every
     * entry needs a non-null competition, or equals throws.
     */
    protected void removeOrphanTitles(String competicion) {
         EventoNotification eventoBuscado;
         Boolean flag = false;
         int i = 0;

         while(i<eventos.size() && !flag) {
             eventoBuscado = eventos.get(i);

             if (eventoBuscado.getCompeticion().equals(competicion) && eventoBuscado.getTipo() == 0) {
                 flag = true;
             }

             i++;
         }

         Logger.logInfo("title", "eventos" + eventos.size());
         Logger.logInfo("title", "" + flag);

         if(!flag) {
             i = 0;

             while(i < eventos.size()) {
                 eventoBuscado = eventos.get(i);
                 if(eventoBuscado.getTipo() == 1 && eventoBuscado.getCompeticion().equals(competicion)) {
                     eventos.remove(eventoBuscado);
                 }
                 i++;
             }
         }
    }

    @Override
    public int getCount() {
        return eventos.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        siguiendoText = context.getString(R.string.siguiendo_a);
        dejoText = context.getString(R.string.dejo_de_seguir_a);

        final EventoNotification evento = eventos.get(position);
        Logger.logInfo("Convert", "" + view);
        Logger.logInfo("Convert", "" + evento.getTitle());
        View vi=view;

        // Header and event rows use different layouts, so a new view is inflated on every call
        // instead of reusing the recycled one, which may be of the other kind.
        if (evento.getTipo() == 1) {

            Logger.logInfo("Convert", "Evento tipo title");
            vi = inflater.inflate(R.layout.custom_list_notificaciones_title, null);
            TextView title = (TextView)vi.findViewById(R.id.titleEvento);

            String nombreCompeticion = evento.getTitle();

            // A header with no title falls back to the events tab title string.
            if (nombreCompeticion!=null){
                title.setText(nombreCompeticion);
            }else{
                title.setText(context.getString(R.string.title_tab_eventos));
            }

            FontHelper.applyFont(title, context, context.getString(R.string.fuente_titulo_competicion_notificaciones));
            vi.setBackgroundResource(R.color.color_titulo_competicion_listado_notificaciones);
        } else{

            Logger.logInfo("Convert", "Evento tipo evento");
            vi = inflater.inflate(R.layout.custom_list_notificaciones, null);

            // Event rows alternate colours in the opposite order to the competition lists: even
            // positions get color2.
            if (position % 2 == 0) {
                vi.setBackgroundResource(R.color.color2_pijama_listado_notificaciones);
            } else {
                vi.setBackgroundResource(R.color.color1_pijama_listado_notificaciones);
            }
        }

        if (evento.getTipo() != 1) {
            TextView nombrePartido = (TextView)vi.findViewById(R.id.nombrePartido);
            CheckBox check = (CheckBox)vi.findViewById(R.id.notification_check);
            TextView diaInicioEvento = (TextView) vi.findViewById(R.id.diaInicioEvento);

            FontHelper.applyFont(nombrePartido, context, context.getString(R.string.fuente_textos_evento_notificaciones));
            FontHelper.applyFont(diaInicioEvento, context, context.getString(R.string.fuente_textos_evento_notificaciones));

            nombrePartido.setText(evento.getTitle());
            check.setChecked(true);

            //ajustamos el minutero si vuelve con un solo caracter para que no aparezca 13:8
            String minuteStr = Integer.toString(evento.getDate().get(Calendar.MINUTE));
            if (minuteStr.length() == 1) {
                minuteStr = "0" + minuteStr;
            }
            // Calendar.MONTH counts from 0, hence the +1, so January shows as 1. Day and hour are
            // not padded, so 9 hours 5 minutes shows as 9:05.
            diaInicioEvento.setText(evento.getDate().get(Calendar.DAY_OF_MONTH) + "/"
                    + (evento.getDate().get(Calendar.MONTH) + 1) + "/"
                    + evento.getDate().get(Calendar.YEAR) + "  "
                    + evento.getDate().get(Calendar.HOUR_OF_DAY) + ":"
                    + minuteStr);
            // The listener receives the event's fields by value, so it needs no position that
            // later removals would shift.
            setUnfollowListener(check, evento.getEventId(), evento.getTitle(), evento.getDate().getTimeInMillis(), evento.getCompeticion());

            // On tap, the link comes from buildEventUrl. A mobile page loads it through
            // WebViewManager; otherwise an existing web view loads host plus link, and with no web
            // view MainActivity starts with the link in URL_EXTRA. The activity finishes in every
            // case.
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Build url
                    url = buildEventUrl(evento.getEventId(), evento.getDate().getTimeInMillis());
        		    // Check if mobile webpage
                    webOpen = WebViewManager.isMobilePage();

                    // Check link type: mobile page, simple or live.
                    if (webOpen) WebViewManager.loadUrl(url, context, Boolean.FALSE);
                    else {
                        // Load new url in current webview.
                        if (WebViewManager.webView != null) WebViewManager.webView.loadUrl(PrefsUtils.getHost(context) + url);
                        // Start main activity forcing webview.
                        else {
                        	Intent intent = new Intent(context, MainActivity.class);
                            // MainActivity gets the relative link, without the host prefix used
                            // for the existing web view.
                            intent.putExtra("URL_EXTRA", url);
                            context.startActivity(intent);
                        }
                    } activity.finish();
                }
            });
        } return vi;
    }

    /**
     * Compares the current time with the event start: at or after the start the link uses
     * linkLive, before it linkSport, each followed by /Evento/ and the id. For an event starting
     * one minute from now the sport link is returned; a minute later the same event gets the live
     * link.
     */
    protected String buildEventUrl(String eventId, long timeInMillis) {
        long timeNow = Calendar.getInstance().getTimeInMillis();
        if (timeNow >= timeInMillis) return context.getString(R.string.linkLive) + "/Evento/" + eventId;
        else return context.getString(R.string.linkSport) + "/Evento/" + eventId;
    }

    public void setUnfollowListener(CheckBox check, final String eventId, final String title, final long timeInMillis, final String competicion) {
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Save de notification as dont followed in DB
                new SubscriptionManager(context).subscribeChannel(eventId, title, timeInMillis, competicion, 0, false, false);
                //update de list view to reflect the unfollow of the user
                int index = -1;
                // The loop has no break, so if several entries share the id, index ends at the
                // last one; header rows with a null id are skipped by the null check.
                for (int i = 0; i < eventos.size(); i++) {
                    String event = eventos.get(i).getEventId();
                    if(event != null && event.equals(eventId)){
                        index = i;
                    }
                }
                // If the id is not found, the list is left alone, but the empty view is still
                // updated.
                if (index >= 0) {
                    eventos.remove(index);
                    // Runs after the removal, so an event that was its competition's last one
                    // leaves no header behind.
                    removeOrphanTitles(competicion);
                    notifyDataSetChanged();
                }

                NotificationsFragment.updateEmptyView();
            }
        });
    }
}

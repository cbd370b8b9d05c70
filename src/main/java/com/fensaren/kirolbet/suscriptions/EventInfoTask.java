/*
 * Loads one event's subscription data in the background, either from the server or from local
 * storage, then saves it and adjusts reminder alarms on the UI thread. doInBackground picks the
 * source from the Subscription's selected flag and stores that flag in fromWeb. onPostExecute and
 * saveEvent read fromWeb later, so both must run on the same task instance after doInBackground. A
 * selected subscription is fetched over HTTP, saved with status 1 and gets its alarms scheduled;
 * an unselected one is read locally, saved with status 0 and has its alarms cancelled.
 */
package com.fensaren.kirolbet.suscriptions;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.AlarmScheduler;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.notification.Reminder;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventInfoTask extends AsyncTask<Subscription, String, EventSubscription> {

    /**
     * Static, so every instance shares it, and the context of the most recently constructed task
     * is the one all tasks use.
     */
    static Context context;
    private boolean fromWeb;
    private String baseUrl;

    public EventInfoTask(Context con) {
        context = con;

    }

    @Override
    protected EventSubscription doInBackground(Subscription... params) {

        EventSubscription sus;

        // Only the first argument is read; any further subscriptions passed to execute are
        // ignored.
        Subscription parametroSus = params[0];

        fromWeb = parametroSus.isSelected();

        if (fromWeb) {
            sus = fetchEventFromWeb(parametroSus.getName());

        } else {
            sus = loadEventLocal(parametroSus.getName());
        }

        return sus;
    }

    @Override
    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected void onPostExecute(EventSubscription result) {

        // saveEvent catches every exception, including the one caused by a null result from a
        // failed fetch or load, and returns false, so no alarms are touched in that case.
        boolean save = saveEvent(result);

        if (save) {

            if (fromWeb) {

                // Programamos las alarmas de los recordatorios.
                AlarmScheduler.scheduleAlarms(new Reminder(result.getName(), result.getEventName(), result.getTimestamp(), result.getCompetitionId(), true), context);
            } else {

                AlarmScheduler.cancelAlarms(new Reminder(result.getName(), result.getEventName(), result.getTimestamp(), result.getCompetitionId(), true), context);
            }
        }

    }

    /**
     * Método que llama al servidor para recuperar los datos del evento
     */
    private EventSubscription fetchEventFromWeb(String idevento) {
        HttpResponse response;
        HashMap<String, String> parametrosCabecera = new HashMap<String, String>();

        baseUrl = PrefsUtils.getHost(context);


        // The request URL is host + "/" + the event-info path string + the event id. The header
        // map is empty, and the device's ANDROID_ID and language code go along with the GET. Any
        // HTTP, I/O, state or JSON exception is printed and the method falls through to return
        // null.
        try {

            //Le paso los parametros y lanzamos las peticiones
            response = ApiClient.executeRequest(baseUrl + "/" + context.getString(R.string.link_obtener_info_evento) + idevento, parametrosCabecera, "GET", null, null, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(context), context);


            if (response != null) {
                //Compruebo el estado de respuesta
                int status = response.getStatusLine().getStatusCode();
                Logger.logInfo("equipos", "Status: " + status);
                InputStream inputStream;
                inputStream = response.getEntity().getContent();
                Logger.logInfo("equipos", "Content: " + inputStream);

                // Any status other than 200 yields null, as a null response does, and
                // onPostExecute then saves nothing.
                if (status == 200) {

                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    StringBuilder responseStrBuilder = new StringBuilder();


                    String inputStr;
                    // Lines are concatenated without line breaks before the whole body is parsed
                    // as one JSON object.
                    while ((inputStr = streamReader.readLine()) != null) {
                        responseStrBuilder.append(inputStr);
                        Logger.logInfo("suscripdesdeweb", "InputStream" + inputStr);
                    }
                    JSONObject obtener = new JSONObject(responseStrBuilder.toString());
                    Long fechaInicio;
                    // FechaHoraInicio is read as a string and converted by parseTimestamp when
                    // fromWeb is set, otherwise as a number.
                    if (fromWeb) {
                        fechaInicio = parseTimestamp(obtener.getString("FechaHoraInicio"));
                    } else {
                        fechaInicio = obtener.getLong("FechaHoraInicio");
                    }

                    return new EventSubscription(obtener.getString("IdEvento"), obtener.getString("DescEvento"), fechaInicio, obtener.getString("IdCompeticion"), obtener.getInt("Status"));

                }
            }

        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    private EventSubscription loadEventLocal(String params) {

        // Reads the stored subscription by event id; a null here also makes saveEvent return
        // false.
        return new SubscriptionManager(context).loadSubscription(params);

    }

    private boolean saveEvent(EventSubscription result) {
        // Starts false and becomes true only after subscribeChannel returns without throwing.
        boolean estado = false;
        try {
            Logger.logInfo("infoEvento", "idEvento=> " + result.getName());
            Logger.logInfo("infoEvento", "Titulo=> " + result.getEventName());
            Logger.logInfo("infoEvento", "Hora=> " + result.getTimestamp());
            Logger.logInfo("infoEvento", "Competi=> " + result.getCompetitionId());
            Logger.logInfo("infoEvento", "Status=> " + fromWeb);

            SubscriptionManager sus = new SubscriptionManager(context);
            // The subscribed flag is stored as 1 when the event came from the web and 0 when it
            // was loaded locally.
            sus.subscribeChannel(result.getName(), result.getEventName(), result.getTimestamp(), result.getCompetitionId(), fromWeb ? 1 : 0, false, false);

            estado = true;
        } catch (Exception e) {
        }
        return estado;

    }

    /**
     * Función encargada de convertir el timestamp que nos llega desde el servidor en uno valido para pasarlo
     * a milisegundos.
     */
    private Long parseTimestamp(String timestampString) {

        Long millisecs = 0L;

        // An empty string skips parsing and returns 0.
        if (!timestampString.equals("")) {
            // First any "+" followed by digits is removed, then every remaining non-digit
            // character, so an input like "/Date(1500000000000+0200)/" becomes "1500000000000" and
            // is parsed as a long.
            timestampString = timestampString.replaceAll("\\+[0-9]+", "").replaceAll("[^0-9]", "");
            millisecs = Long.valueOf(timestampString);

        }

        return millisecs;

    }


}

package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.fensaren.kirolbet.betslips.GestorDeBoletos;
import com.fensaren.kirolbet.database.SubscriptionDao;
import com.fensaren.kirolbet.database.TicketDao;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.suscriptions.EventSubscription;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a betslip JSON payload in the local database: the subscriptions for
 * its lines in the background, then the betslip itself.
 */
public class BetslipSaver extends AsyncTask<URL, Integer, Long> {

    private JSONObject json;
    private boolean flag;
    /**
     * This is static, so each new saver overwrites it and all instances use the latest context.
     */
    private static Context context;
    private SubscriptionDao dao;
    /**
     * Only lines whose codCat equals this value become subscriptions.
     */
    private int categoryCode = 40;
    /**
     * Passed to processBetslipLimits to tell an insert (1) from an update (2).
     */
    private int insertMode = 1;
    private int updateMode = 2;


    /**
     * Creates a new saver.
     *
     * @param context application context.
     * @param json    betslip JSON payload.
     * @param flag    whether the cashing status of an existing betslip is updated.
     */
    public BetslipSaver(Context context, JSONObject json, Boolean flag) {

        this.context = context;
        this.json = json;
        this.flag = flag;
    }


    /** Updates a betslip and its limits in the internal database. */
    private void modificarBoletosYactualizarSituacionLimites(JSONObject ticket, boolean actualizar_estado_boleto, boolean actualizar_cobro) {

        TicketDao ticketDb = new TicketDao();

        BetslipLimitManager.processBetslipLimits(ticket, actualizar_estado_boleto, context, this.updateMode);

        GestorDeBoletos.actualizarEstadoYSitCobroBoleto(context, ticketDb, ticket, actualizar_cobro);

        // Guardar en la bdd interna el estado de las lineas del boleto que han sido modificadas
        GestorDeBoletos.actualizarEstadoLineasBoleto(context, ticketDb, ticket);


    }

    /**
     * Convierte un timestamp de KP en un long con solo sus digitos, sin el desfase "+NNNN".
     */
    private Long converterKPtimeStampEnLong(String _kpTimeStamp) {

        Long timeStampTemp = 0l;

        // Empty input gives 0.
        if (!_kpTimeStamp.equals("")) {
            // Every "+digits" group is removed first so offset digits are not merged in, then all
            // non-digits go. Example: "(123+0200)" becomes "123". If no digits remain,
            // Long.valueOf throws NumberFormatException.
            String kpTimeStampTmp = _kpTimeStamp.replaceAll("\\+[0-9]+", "").replaceAll("[^0-9]", "");
            timeStampTemp = Long.valueOf(kpTimeStampTmp);
        }
        return timeStampTemp;
    }

    /** Extracts the betslip lines of the configured category and stores them as subscriptions. */
    private void guardarLineasSuscripcionEnBD(final JSONObject json) {


        try {

            Logger.logInfo("BoletosSaver", "" + json);

            final JSONObject datos = json.getJSONObject("datos");
            final JSONArray lineas = datos.getJSONArray("lineas");

            int longitud = lineas.length();

            ArrayList<EventSubscription> arrayLineas = new ArrayList<EventSubscription>();

            for (int f = 0; f < longitud; f++) {

                JSONObject linea = lineas.getJSONObject(f);

                //Buscar las lineas de la categoria configurada para suscribirse automaticamente
                if (linea.getInt("codCat") == this.categoryCode) {

                    String eventId = linea.getString("codEve");
                    String eventDesc = linea.getString("descEve");
                    Long startTime = converterKPtimeStampEnLong(linea.getString("inicioEvento"));
                    String sportId = linea.getString("codSubCat");

                    EventSubscription subscription = new EventSubscription(eventId, eventDesc, startTime, sportId, 1);
                    arrayLineas.add(subscription);

                }

            }


            // The DAO is not touched when no line matched.
            if (arrayLineas.size() > 0) {
                guardarSuscripcion(arrayLineas);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }




    /** Persists a betslip (insert or update). */
    private void guardarBoletoEnBD(final JSONObject ticket, Boolean cobrado) {


        try {

            String betslipId = ticket.getString("id");


            // An existing betslip is updated with the cashing flag. A new one only has its limits
            // processed with the insert code.
            if (GestorDeBoletos.comprobarSiExisteBoleto(context, betslipId)) {

                Logger.logInfo("insertBoletos", "el boleto ya existe, vamos a actualizarlo");

                modificarBoletosYactualizarSituacionLimites(ticket, true, cobrado);


            } else {

                Logger.logInfo("insertBoletos", "el boleto no existe, vamos a insertarlo");


                BetslipLimitManager.processBetslipLimits(ticket, false, context, this.insertMode);


            }


        } catch (Exception e) {
            Logger.logInfo("guardarBoletoEnBD", "exception => " + e);
            e.printStackTrace();
        }
    }

    /** Persists the given subscriptions through {@link SubscriptionManager}. */
    private void guardarSuscripcion(ArrayList<EventSubscription> _arrayCodEvento) {


        if (dao == null) {
            // The DAO is fetched lazily, before it is opened.
            dao = SubscriptionDao.getInstance(new Object[]{context});
        }


        SubscriptionDao.open();

        SubscriptionManager suscripcionesManager = new SubscriptionManager(context);

        boolean isFromBetslip = true;
        suscripcionesManager.saveChannels(_arrayCodEvento, isFromBetslip);
        SubscriptionDao.close();

    }


    /**
     * Subscriptions are written here off the main thread. The betslip is written afterwards in
     * onPostExecute, so subscriptions are always stored first.
     */
    @Override
    protected Long doInBackground(URL... arg0) {


        //guardar en la bdd interna del terminal - solo las lineas de la categoria configurada.
        guardarLineasSuscripcionEnBD(json);

        return null;
    }


    @Override
    protected void onPostExecute(Long response) {

        //actualizar o guardar el boleto en la bdd interna
        guardarBoletoEnBD(json, flag);
        // Reloads the betslips after the save so the model reflects it.
        GestorDeBoletos.obtenerBoletosModeloKirolPocket(context);

    }

}

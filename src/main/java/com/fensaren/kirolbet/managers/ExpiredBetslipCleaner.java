package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.betslips.BoletoDB;
import com.fensaren.kirolbet.betslips.GestorDeBoletos;
import com.fensaren.kirolbet.main.Logger;

import java.net.URL;
import java.util.ArrayList;

/**
 * Removes from the local storage the betslips that have expired and hands
 * the remaining ones to {@link TicketQuery}.
 */
public class ExpiredBetslipCleaner extends AsyncTask<URL, Integer, Long> {

    private Context context;
    private boolean flag = false;
    private boolean hasExpired = false;
    private ArrayList<String> expiredIds = new ArrayList<>();


    /** Creates the cleaner bound to the given context. */
    public ExpiredBetslipCleaner(Context context, boolean flag) {
        this.context = context;
        this.flag = flag;
    }

    /** Marks a betslip as expired so it gets deleted. */
    private void addExpired(String id) {
        hasExpired = true;
        // Each id is quoted, so the joined list reads like 'A1', 'B2'.
        expiredIds.add("'" + id + "'");
    }

    /** Checks if an unawarded betslip has expired. */
    private void checkUnawarded(BoletoDB boleto) {

        // The resource must hold a plain long in milliseconds, or Long.parseLong throws
        // NumberFormatException.
        long duration = Long.parseLong(context.getString(R.string.kp_duracion_no_premiado_milliseconds));

        // Example: expiry 1,000,000 plus duration 86,400,000 means the betslip is removed once the
        // clock passes 87,400,000. The comparison is strict.
        long expirationTime = boleto.getFechaCaducidad() + duration;
        long currentTime = System.currentTimeMillis();

        if (expirationTime < currentTime) {
            addExpired(boleto.getId());
        }
    }

    /** Checks if an awarded betslip has expired, depending on whether it was cashed. */
    private void checkCashed(BoletoDB boleto) {

        long expirationTime = boleto.getFechaCaducidad();

        // getSitCobro 1 uses the cashed duration. Every other value uses the awarded duration.
        if (boleto.getSitCobro() == 1) {

            long duration = Long.parseLong(context.getString(R.string.kp_duracion_cobrado_milliseconds));
            if (expirationTime + duration < System.currentTimeMillis()) {
                addExpired(boleto.getId());
            }

        } else if (boleto.getSitCobro() != 1) {

            long duration = Long.parseLong(context.getString(R.string.kp_duracion_premiado_milliseconds));
            if (expirationTime + duration < System.currentTimeMillis()) {
                addExpired(boleto.getId());
            }

        }

    }


    /**
     * Runs off the main thread and only collects ids. Deletion happens in onPostExecute on the
     * main thread.
     */
    @Override
    protected Long doInBackground(URL... urls) {


        Logger.logInfo("boletos", "LimpiezaBKG");


        // limpiar de la bdd interna los que ya estan caducados
        ArrayList<BoletoDB> arrayBoletosBDD = GestorDeBoletos.obtenerTodosLosBoletosDB(context);
        for (BoletoDB boleto : arrayBoletosBDD) {

            int estado = boleto.getEstado();

            // States 2 and 4 use the unawarded rule, and states 1, 3 and 5 use the cashed rule.
            // Any other state never expires here.
            switch (estado) {

                case 2: {

                    checkUnawarded(boleto);
                    break;
                }

                case 4: {

                    checkUnawarded(boleto);
                    break;
                }

                case 1: {

                    checkCashed(boleto);
                    break;
                }

                case 3: {

                    checkCashed(boleto);
                    break;
                }

                case 5: {

                    checkCashed(boleto);
                    break;
                }
            }

        }


        return null;
    }

    @Override
    protected void onPostExecute(Long result) {


        // The delete is skipped entirely when nothing has expired.
        if (hasExpired) {

            String strIdsExpired = TextUtils.join(", ", expiredIds);
            GestorDeBoletos.eliminarBoletosDB(context, strIdsExpired, false);

        }

        // obtener los boletos de la bdd kirolbet
        ArrayList<BoletoDB> arrayBoletosBDD = GestorDeBoletos.obtenerTodosLosBoletosDB(context);

        // Ids are read again after the delete, so only the betslips that remain are queried.
        ArrayList<String> boletosAComprobar = new ArrayList<String>();
        for (BoletoDB boleto : arrayBoletosBDD) {
            boletosAComprobar.add(boleto.getId());
        }


        // comprobar los boletos que quedan en la bdd kirolbet
         if (boletosAComprobar.size() > 0) {
            // Nothing is started when no betslips remain.
            new TicketQuery(context, boletosAComprobar, false, false);
        }


    }
}

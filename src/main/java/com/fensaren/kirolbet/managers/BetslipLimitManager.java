/*
 * Decides, for one scanned betslip response, whether to store it locally and whether to evict a
 * stored one so each group stays within a configured count. processBetslipLimits reads state and
 * sitCob from the response's "datos" object, loads the stored betslips of that group and
 * dispatches by state to handlePendingBetslip, handleAwardedBetslip or handleUnawardedBetslip. The
 * awarded and unawarded paths first check that the closing time plus a configured duration has not
 * passed. In mode 1 a full group loses its last listed entry and an unstored betslip is written
 * through insertBetslip, which builds one boletos row and one lineasBoleto row per line in a
 * transaction; in mode 2 only the eviction check runs.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.betslips.ActionPayout;
import com.fensaren.kirolbet.betslips.BoletoDB;
import com.fensaren.kirolbet.betslips.GestorDeBoletos;
import com.fensaren.kirolbet.betslips.LineaBoletoDB;
import com.fensaren.kirolbet.database.TicketDao;
import com.fensaren.kirolbet.main.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a capped local store of scanned betslips for each state and cashing situation. appContext
 * and limitMode are static and are set by every processBetslipLimits call, so all helpers read the
 * values of the latest call.
 */
public class BetslipLimitManager {
    private static Context appContext;
    /**
     * Values compared with limitMode: 1 evicts from a full group and then inserts, 2 only runs
     * removeOldestIfMissing and never inserts; any other mode makes every handler store and remove
     * nothing.
     */
    private static int modeOverflowRemove = 1;
    private static int modeOverflowCheck = 2;
    private static int limitMode;


    /**
     * The response must carry "datos" with string fields "estado" and "sitCob"; a missing field
     * ends the call in the JSONException catch with nothing stored or removed. betslipExists
     * suppresses the insert but not the eviction. A non-numeric estado throws
     * NumberFormatException, which is not caught here.
     */
    public static void processBetslipLimits(JSONObject response, boolean betslipExists, Context context, int mode) {
        appContext = context;
        limitMode = mode;

        try {
            Logger.logInfo("limites", "Comprobar limites inicio");
            JSONObject betslipData = response.getJSONObject("datos");
            String betslipStateString = betslipData.getString("estado");
            String sitCobString = betslipData.getString("sitCob");

            int betslipState = Integer.parseInt(betslipStateString);
            // The group list is read once, before any eviction, and the handlers compare its size
            // with the limit for the group.
            ArrayList<BoletoDB> betslipsWithThisState = GestorDeBoletos.obtenerTodosLosBoletosDeUnEstadoDB(context, betslipStateString, sitCobString);

            Logger.logInfo("insertBoletos", "el estado del boleto es => " + betslipState);

            // A state outside 0 to 5 matches no case, so nothing is stored or removed for it.
            switch (betslipState) {
                case 0:
                    handlePendingBetslip(response, betslipsWithThisState, betslipExists);
                    break;
                case 1:
                case 3:
                case 5:
                    handleAwardedBetslip(response, betslipsWithThisState, betslipExists);
                    break;
                case 2:
                case 4:
                    handleUnawardedBetslip(response, betslipsWithThisState, betslipExists);
                    break;
            }
            Logger.logInfo("limites", "tamaño array boletos estado =>" + betslipsWithThisState.size());
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Linear scan comparing ids with equals; an empty list gives false.
     */
    private static boolean containsBetslipId(ArrayList<BoletoDB> betslips, String betslipId) {
        for (BoletoDB b : betslips) {
            if (b.getId().equals(betslipId))
                return true;
        }

        return false;
    }

    /**
     * Keeps only the digits of a date string as a long. Example: "(123+45)" loses "+45" to the
     * first pattern, leaving "(123)", and the second pattern leaves 123. Only a plus sign with its
     * digits is stripped, so other non-digit characters vanish while their neighbouring digits are
     * joined into one number. An empty string returns 0; a non-empty string with no digits makes
     * Long.parseLong throw NumberFormatException.
     */
    private static Long parseTimestamp(String fechaCierre) {
        if (!fechaCierre.equals("")) {
            String timestampClear = fechaCierre.replaceAll("\\+[0-9]+", "");
            String timestampCleanNumber = timestampClear.replaceAll("[^0-9]", "");
            return Long.parseLong(timestampCleanNumber);
        }

        return 0L;

    }

    /**
     * The entry at the last index is treated as the oldest, so the order of the list passed in
     * decides what is evicted; an empty list throws IndexOutOfBoundsException. Only the database
     * row is deleted, and the list itself is not changed.
     */
    private static void removeOldestBetslip(ArrayList<BoletoDB> boletos, boolean deleteTimestamp) {

        for (int j = 0; j < boletos.size(); j++) {
            Logger.logInfo("limpiezaBoletos", "i=> " + j + " BOLETO => " + boletos.get(j).getId());
        }

        BoletoDB oldestBetslip = boletos.get(boletos.size() - 1);
        Logger.logInfo("limpiezaBoletos", "Eliminar el boleto => " + oldestBetslip.getId());
        // The callee receives the id wrapped in single quotes; every caller in this class passes
        // true for deleteTimestamp.
        GestorDeBoletos.eliminarBoletosDB(appContext, "'" + oldestBetslip.getId() + "'", deleteTimestamp);
    }

    /**
     * Both statements are prepared before the transaction begins; the 19 and 26 placeholders match
     * the positions bound in bindBetslip and bindBetslipLine.
     */
    private static void insertBetslip(JSONObject response) {
        TicketDao ticketDao = new TicketDao();
        SQLiteStatement boletoStatement = ticketDao.getStatement("INSERT INTO boletos VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);", appContext);
        SQLiteStatement lineaBoletoStatement = ticketDao.getStatement("INSERT INTO lineasBoleto VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);", appContext);

        ticketDao.beginTransaction();
        // The line rows are written only when the betslip row was.
        if (buildBetslipRow(response, boletoStatement)) {
            insertLineRows(response, lineaBoletoStatement);
        }

        // The transaction is marked successful even when buildBetslipRow returned false, in which
        // case no statement ran; a JSONException part way through the lines is caught inside
        // insertLineRows, so the rows already executed are committed.
        ticketDao.setTransactionSuccessful();
        ticketDao.endTransaction();
    }

    /**
     * Returns true only after the row is bound and executed; any missing or mistyped field in
     * "datos" or the response returns false with nothing written.
     */
    private static boolean buildBetslipRow(JSONObject response, SQLiteStatement boletoStatement) {
        try {
            JSONObject betslipData = response.getJSONObject("datos");
            long fechaCierre = parseTimestamp(betslipData.getString("fechaCierre"));
            long fechaActual = System.currentTimeMillis();
            // The expiry is the later of now and the closing time: with fechaCierre 500 and now
            // 800 it is 800, with fechaCierre 900 it is 900.
            long fechaCaducidad = fechaActual > fechaCierre ? fechaActual : fechaCierre;
            // The stored line count is the size of the "lineas" array, the same array
            // insertLineRows iterates.
            BoletoDB boleto = new BoletoDB(betslipData.getString("codBol"),
                    response.getString("id"),
                    betslipData.getDouble("cuota"),
                    betslipData.getString("eliminado"),
                    betslipData.getInt("estado"),
                    fechaActual,//Fecha escaneado
                    parseTimestamp(betslipData.getString("fecha")), //fecha
                    fechaCierre, //fechaCierre
                    fechaCaducidad,   //fecha caducidad del boleto
                    betslipData.getInt("hora"),
                    betslipData.getDouble("importe"),
                    betslipData.getJSONArray("lineas").length(),
                    betslipData.getDouble("premio"),
                    betslipData.getInt("sitCob"),
                    betslipData.getInt("tipoApuesta"),
                    betslipData.getInt("EstadoPayout"),
                    betslipData.getDouble("PremioPayout"),
                    betslipData.getDouble("CuotaPayout"),
                    response.getString("CobroBoletoPermitido")

            );
            bindBetslip(boletoStatement, boleto);
            return true;
        } catch (JSONException e) {
            Logger.logInfo("obtenerInfoBoleto", "" + e);
        }
        return false;
    }

    /**
     * Writes one lineasBoleto row per element of "lineas", each keyed by the response's top-level
     * "id" rather than by "codBol". Processing stops at the first element that fails to parse, and
     * rows executed before it stay written.
     */
    private static void insertLineRows(JSONObject response, SQLiteStatement lineaBoletoStatement) {
        try {
            JSONArray lineasJSONArray = response.getJSONObject("datos").getJSONArray("lineas");
            int rowCount = lineasJSONArray.length();
            String idBoleto = response.getString("id");
            for (int i = 0; i < rowCount; i++) {
                JSONObject linea = lineasJSONArray.getJSONObject(i);
                ActionPayout actionPayout;
                // isNull is true for both an absent key and a JSON null, so either case stores the
                // values of the no-argument ActionPayout.
                if (linea.isNull("ActionPayout")) {
                    actionPayout = new ActionPayout();
                } else {
                    JSONObject actionPayoutJSON = linea.getJSONObject("ActionPayout");
                    actionPayout = new ActionPayout(
                            actionPayoutJSON.getBoolean("IsModLive"),
                            actionPayoutJSON.getBoolean("MayorQueAnterior"),
                            actionPayoutJSON.getInt("PayoutType"),
                            actionPayoutJSON.getDouble("PronostMasPtosPublicMayorCerrar"),
                            actionPayoutJSON.getDouble("PronostMasPtosPublicMenorCerrar"),
                            actionPayoutJSON.getDouble("PronostMenosPtosPublicMayorCerrar"),
                            actionPayoutJSON.getDouble("PronostMenosPtosPublicMenorCerrar"),
                            actionPayoutJSON.getInt("TopeLineas")
                    );
                }
                LineaBoletoDB lineaBoletoDB = new LineaBoletoDB(
                        idBoleto,
                        linea.getString("resultado"),
                        linea.getInt("codEve"),
                        linea.getInt("codLinea"),
                        linea.getInt("codMod"),
                        linea.getString("descMod"),
                        linea.getInt("codPro"),
                        linea.getInt("codCat"),
                        linea.getDouble("cuota"),
                        parseTimestamp(linea.getString("inicioEvento")),//fecha
                        linea.getString("descEve"),
                        linea.getString("descPro"),
                        linea.getInt("estadoLinea"),
                        linea.getString("tipoPro"),
                        linea.getString("PayoutPosible"),
                        linea.getString("PayoutRealizado"),
                        linea.getDouble("CuotaPayout"),
                        linea.getInt("ModalidadRelacionadaPayout"),

                        actionPayout.isModLive(),
                        actionPayout.getMayorQueAnterior(),
                        actionPayout.getPayoutType(),
                        actionPayout.getPronostMasPtosPublicMayorCerrar(),
                        actionPayout.getPronostMasPtosPublicMenorCerrar(),
                        actionPayout.getPronostMenosPtosPublicMayorCerrar(),
                        actionPayout.getPronostMenosPtosPublicMenorCerrar(),
                        actionPayout.getTopeLineas()

                );

                bindBetslipLine(lineaBoletoStatement, lineaBoletoDB);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions follow the boletos column order, not the BoletoDB constructor order:
     * fechaCaducidad goes last at 19, after CobroBoletoPermitido at 18. Integer fields are bound
     * as doubles, and clearBindings drops values left from an earlier use of the statement.
     */
    private static void bindBetslip(SQLiteStatement boletoStatement, BoletoDB b) {
        boletoStatement.clearBindings();
        boletoStatement.bindString(1, b.getCodBoleto());
        boletoStatement.bindString(2, b.getId());
        boletoStatement.bindDouble(3, b.getCuota());
        boletoStatement.bindString(4, b.getEliminado());
        boletoStatement.bindDouble(5, b.getEstado());
        boletoStatement.bindDouble(6, b.getFechaEscaneado());
        boletoStatement.bindDouble(7, b.getFecha());
        boletoStatement.bindDouble(8, b.getFechaCierre());
        boletoStatement.bindDouble(9, b.getHora());
        boletoStatement.bindDouble(10, b.getImporte());
        boletoStatement.bindDouble(11, b.getNumLineas());
        boletoStatement.bindDouble(12, b.getPremio());
        boletoStatement.bindDouble(13, b.getSitCobro());
        boletoStatement.bindDouble(14, b.getTipoApuesta());
        boletoStatement.bindDouble(15, b.getEstadoPayout());
        boletoStatement.bindDouble(16, b.getPremioPayout());
        boletoStatement.bindDouble(17, b.getCuotaPayout());
        boletoStatement.bindString(18, b.getCobroBoletoPermitido());
        boletoStatement.bindDouble(19, b.getFechaCaducidad());


        boletoStatement.execute();
    }

    /**
     * The two boolean payout fields are stored as 1 or 0 at positions 19 and 20; the remaining
     * integer fields other than 21 and 26 are bound as doubles.
     */
    private static void bindBetslipLine(SQLiteStatement lineaBoletoStatement, LineaBoletoDB lineaBoleto) {
        lineaBoletoStatement.clearBindings();
        lineaBoletoStatement.bindString(1, lineaBoleto.getCodBoletoLinea());
        lineaBoletoStatement.bindString(2, lineaBoleto.getResultado());
        lineaBoletoStatement.bindDouble(3, lineaBoleto.getCodEve());
        lineaBoletoStatement.bindDouble(4, lineaBoleto.getCodNum());
        lineaBoletoStatement.bindDouble(5, lineaBoleto.getCodMod());
        lineaBoletoStatement.bindString(6, lineaBoleto.getDescMod());
        lineaBoletoStatement.bindDouble(7, lineaBoleto.getCodPro());
        lineaBoletoStatement.bindDouble(8, lineaBoleto.getCodCat());
        lineaBoletoStatement.bindDouble(9, lineaBoleto.getCuota());
        lineaBoletoStatement.bindDouble(10, lineaBoleto.getFechaEve());
        lineaBoletoStatement.bindString(11, lineaBoleto.getDescEve());
        lineaBoletoStatement.bindString(12, lineaBoleto.getDescPro());
        lineaBoletoStatement.bindDouble(13, lineaBoleto.getEstadoLinea());
        lineaBoletoStatement.bindString(14, lineaBoleto.getTipoPro());
        lineaBoletoStatement.bindString(15, lineaBoleto.getPayoutPosible());
        lineaBoletoStatement.bindString(16, lineaBoleto.getPayoutRealizado());
        lineaBoletoStatement.bindDouble(17, lineaBoleto.getCuotaPayout());
        lineaBoletoStatement.bindDouble(18, lineaBoleto.getModalidadRelacionadaPayout());

        lineaBoletoStatement.bindLong(19, lineaBoleto.isModLiveActionPayout() ? 1L : 0L);
        lineaBoletoStatement.bindLong(20, lineaBoleto.getMayorQueAnteriorActionPayout() ? 1L : 0L);
        lineaBoletoStatement.bindLong(21, lineaBoleto.getPayoutTypeActionPayout());
        lineaBoletoStatement.bindDouble(22, lineaBoleto.getPronostMasPtosPublicMayorCerrarActionPayout());
        lineaBoletoStatement.bindDouble(23, lineaBoleto.getPronostMasPtosPublicMenorCerrarActionPayout());
        lineaBoletoStatement.bindDouble(24, lineaBoleto.getPronostMenosPtosPublicMayorCerrarActionPayout());
        lineaBoletoStatement.bindDouble(25, lineaBoleto.getPronostMenosPtosPublicMenorCerrarActionPayout());
        lineaBoletoStatement.bindLong(26, lineaBoleto.getTopeLineasActionPayout());

        lineaBoletoStatement.execute();
    }

    /**
     * Re-reads the stored betslips for this state and sitCob. The oldest is dropped only when
     * this id is not stored yet and the given list holds exactly maxLimit entries.
     */
    private static void removeOldestIfMissing(JSONObject response, ArrayList<BoletoDB> boletos, int maxLimit) {
        try {
            JSONObject betslipData = response.getJSONObject("datos");
            String betslipId = response.getString("id");
            String betslipState = betslipData.getString("estado");
            String sitCob = betslipData.getString("sitCob");

            ArrayList<BoletoDB> sameStateBetslips = GestorDeBoletos.obtenerTodosLosBoletosDeUnEstadoDB(appContext, betslipState, sitCob);
            if (!containsBetslipId(sameStateBetslips, betslipId)) {
                // Example: with maxLimit 10, an unstored id and 10 listed entries evict one; with
                // 9 entries nothing is removed, and since this mode never inserts the group keeps
                // 9.
                if (boletos.size() == maxLimit) {
                    removeOldestBetslip(boletos, true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by both awarded variants; cobDur is a duration in milliseconds added to the closing
     * time. Example: fechaCierre 1000 and cobDur 500 give a limit of 1500, so the betslip is
     * handled while now is at most 1500 and ignored afterwards. A JSONException here is dropped
     * without logging.
     */
    private static void handleCashedBetslip(JSONObject response, ArrayList<BoletoDB> boletos, Long cobDur, int maxLimit, boolean yaExisteElBoletoEnBD) {
        try {
            Logger.logInfo("limites", "tratamientoCobradoNoCobrado");
            JSONObject betslipData = response.getJSONObject("datos");
            long fechaCierre = parseTimestamp(betslipData.getString("fechaCierre"));
            long limit = fechaCierre + cobDur;

            if (limit >= System.currentTimeMillis()) {
                // Eviction happens only at exactly maxLimit entries; a group already above the
                // limit is not trimmed, and only one entry goes per call.
                if (limitMode == modeOverflowRemove && boletos.size() == maxLimit)
                    removeOldestBetslip(boletos, true);

                if (limitMode == modeOverflowCheck)
                    removeOldestIfMissing(response, boletos, maxLimit);

                if (!yaExisteElBoletoEnBD && limitMode == modeOverflowRemove) {
                    insertBetslip(response);
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Same steps as handleCashedBetslip, with the duration and count read from string resources; a
     * non-numeric resource throws NumberFormatException, which is not caught.
     */
    private static void handleUnawardedBetslip(JSONObject response, ArrayList<BoletoDB> boletos, boolean yaExisteElBoletoEnBD) {
        try {
            Logger.logInfo("limites", "tratamientoPrevioInsercionBoletoNoPremiado");
            JSONObject boletoJSON = response.getJSONObject("datos");
            long fechaCierre = parseTimestamp(boletoJSON.getString("fechaCierre"));
            long limit = fechaCierre + Long.parseLong(appContext.getString(R.string.kp_duracion_no_premiado_milliseconds));
            int maxLimit = Integer.parseInt(appContext.getString(R.string.kp_limite_cantidad_no_premiados));

            if (limit >= System.currentTimeMillis()) {

                if (limitMode == modeOverflowRemove && boletos.size() == maxLimit)
                    removeOldestBetslip(boletos, true);

                if (limitMode == modeOverflowCheck)
                    removeOldestIfMissing(response, boletos, maxLimit);

                Logger.logInfo("insertBoletos", "insertamos el nuevo");
                if (!yaExisteElBoletoEnBD && limitMode == modeOverflowRemove) {
                    insertBetslip(response);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * No time window applies on this path, so a pending betslip is handled whatever its closing
     * time, and no JSON is read except inside the eviction and insert helpers.
     */
    private static void handlePendingBetslip(JSONObject response, ArrayList<BoletoDB> boletos, boolean yaExisteElBoletoEnBD) {
        // Añadimos el boleto a la BD y borramos el más antiguo si se ha superado el límite
        //de boletos pendientes que almacena
        Logger.logInfo("limpieza", "tratamientoPrevioInsercionBoletoPendiente boletos de ese tipo: " + boletos.size());

        Logger.logInfo("limpiezaBoletos", "tamaño array =>" + boletos.size());
        Logger.logInfo("limpiezaBoletos", "yaExisteElBoletoEnBD => " + yaExisteElBoletoEnBD);


        int maxLimit = Integer.parseInt(appContext.getString(R.string.kp_limite_cantidad_pendientes));
        if (limitMode == modeOverflowRemove && boletos.size() == maxLimit)
            removeOldestBetslip(boletos, true);

        if (limitMode == modeOverflowCheck)
            removeOldestIfMissing(response, boletos, maxLimit);


        Logger.logInfo("insertBoletos", "insertamos el nuevo");

        if (!yaExisteElBoletoEnBD && limitMode == modeOverflowRemove) {
            Logger.logInfo("limpiezaBoletos", "Como no existe lo insertamos");
            insertBetslip(response);
        }
    }


    /**
     * sitCob 1 selects the cashed duration and count resources and any other value the awarded
     * ones; both go through handleCashedBetslip. The list passed in was already filtered by the
     * same sitCob in processBetslipLimits.
     */
    private static void handleAwardedBetslip(JSONObject response, ArrayList<BoletoDB> boletos, boolean yaExisteElBoletoEnBD) {
        try {
            Logger.logInfo("limites", "tratamientoPrevioInsercionBoletoPremiado");
            JSONObject boletoJSON = response.getJSONObject("datos");
            int sitCob = boletoJSON.getInt("sitCob");

            if (sitCob == 1) {
                Long cobDur = Long.parseLong(appContext.getString(R.string.kp_duracion_cobrado_milliseconds));
                int maxLimit = Integer.parseInt(appContext.getString(R.string.kp_limite_cantidad_cobrados));

                handleCashedBetslip(response, boletos, cobDur, maxLimit, yaExisteElBoletoEnBD);
            } else {
                Long cobDur = Long.parseLong(appContext.getString(R.string.kp_duracion_premiado_milliseconds));
                int maxLimit = Integer.parseInt(appContext.getString(R.string.kp_limite_cantidad_premiados));

                handleCashedBetslip(response, boletos, cobDur, maxLimit, yaExisteElBoletoEnBD);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

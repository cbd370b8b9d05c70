/*
 * Handles one scanned code, choosing between a ticket lookup, a ticket list and web view
 * navigation based on barcode format and app state. The constructor shows a "checking" toast and
 * reads three flags: ticket saving enabled (a resource), pocket area available (prefs) and whether
 * the web view shows a pocket page (userLogged). doInBackground posts a lookup request only for
 * CODE_128 codes of 23 or 25 characters when userLogged is false. Otherwise it returns null.
 * onPostExecute routes QR codes to a web URL, an external link or a terminal connection URL. Other
 * codes either open TicketQuery or go to handleTicketResponse, which may save the ticket through
 * BetslipSaver and passes the response to the page's checkBoleto. startScan is a separate static
 * entry point that launches the ZXing scanner.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.main.PocketScanner;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketScanTask extends AsyncTask<String, Integer, StringBuilder> {

    private final Context context;
    private final String code;
    private final String format;
    private final String companyCode;

    private final Boolean pocketAvailable;
    private final Boolean userLogged;
    /**
     * Set by fetchTicketDetails on the background thread and read in handleTicketResponse on the
     * UI thread after it.
     */
    private Boolean hasError = false;
    private final Boolean misBoletosEnabled;
    /**
     * Null until doInBackground runs. onPostExecute reads it only after doInBackground has set it.
     */
    private Boolean validFormat;

    /**
     * The constructor shows a Toast, so it has to run on a thread with a Looper, normally the UI
     * thread.
     */
    public TicketScanTask(final String code, final String format, final String companyCode, final Context context) {
        this.code = code;
        this.format = format;
        this.companyCode = companyCode;
        this.context = context;
        misBoletosEnabled = context.getString(R.string.config_mis_boletos).equals("1");
        pocketAvailable = PrefsUtils.getString("areaPocketAvailable", context).equals("true");
        showCheckingToast();
        userLogged = WebViewManager.isPocketPage(context);
    }

    /**
     * Wraps the single scanned code in a list, the form TicketQuery takes.
     */
    private void showResultList(String cb){
        ArrayList<String> sscc = new ArrayList<>();
        sscc.add(cb);
        new TicketQuery(context, sscc, false , true);
    }

    /**
     * Posts the code and company code to the ticket lookup endpoint and joins the body's lines
     * into one StringBuilder. readLine drops line breaks, which does not change a JSON body. Any
     * exception sets hasError. The result is then null if the request failed before reading, or
     * partial text if it failed during reading.
     */
    private StringBuilder fetchTicketDetails(String sscc){
        HashMap<String, String> headers = new HashMap<>();
        String url = String.format("%s%s", PrefsUtils.getHost(context), context.getString(R.string.link_consulta_boleto));
        HashMap<String, String> params = new HashMap<>();
        params.put("codBoleto", sscc);
        params.put("codEmp", companyCode);
        params.put("isJson", "true");
        params.put("isApp", "true");
        StringBuilder total = null;

        try (InputStream inputStream = ApiClient.executeRequest(url, headers, "POST", params, null,
                    Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID),
                    ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(context), context)
                    .getEntity().getContent()) {
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
                Logger.logInfo("escaner", "InputStream" + line);
            }
        } catch (Exception e) {
            hasError = true;
            e.printStackTrace();
        }
        return total;
    }

    public static void startScan(Activity activity, int scanMode){
        IntentIntegrator integrator = new IntentIntegrator(activity);
        // All formats go in as one comma-joined string: QR codes plus ZXing's one-dimensional
        // types.
        integrator.setDesiredBarcodeFormats(Collections.unmodifiableList(Arrays.asList(StringUtils.join(new String[]{"QR_CODE", ","}) + "," + StringUtils.join(IntentIntegrator.ONE_D_CODE_TYPES , ","))));
        integrator.setPrompt("");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(PocketScanner.class);
        // scanMode travels as an extra on the scan intent, and PocketScanner is the capture
        // screen.
        integrator.addExtra("scanMode", scanMode);
        integrator.initiateScan();
    }

    private void showCheckingToast() {
        Toast.makeText(context, context.getString(R.string.comprobandoBoleto), Toast.LENGTH_SHORT).show();
    }

    /**
     * In restricted mode, the current activity is finished after the error toast.
     */
    private void showScanError(){
        Toast.makeText(context, context.getString(R.string.scan_error), Toast.LENGTH_LONG).show();
        if(MainActivity.restrictedMode){
            MainActivity.currentActivity.finish();
        }
    }

    /**
     * Turns the server's ticket object into the shape saved by BetslipSaver, renaming fields to
     * lower camel case. Without "EstadoPayout", payout fields on the ticket and on each line are
     * set to 0. The outer keys are added only after the line loop. So a missing "Lineas" array, or
     * any other JSONException, returns an empty or partly filled object.
     */
    private JSONObject buildTicketPayload(JSONObject resultadoBoleto, Boolean cobroPermitido) {
        JSONObject boleto = new JSONObject();
        JSONObject rdoBoleto = new JSONObject();
        boolean hasPayout = resultadoBoleto.has("EstadoPayout");

        try {

            boleto.put("codBol", resultadoBoleto.optString("Codigo"));
            boleto.put("cuota", resultadoBoleto.optDouble("Cuota"));
            boleto.put("eliminado", resultadoBoleto.optBoolean("Eliminado"));
            boleto.put("fecha", resultadoBoleto.optString("FechaHora"));
            boleto.put("hora", resultadoBoleto.optInt("Hora"));
            boleto.put("importe", resultadoBoleto.optInt("Importe"));
            boleto.put("numLineas", resultadoBoleto.optInt("NumApuestas"));
            boleto.put("premio", resultadoBoleto.optDouble("Premio"));
            boleto.put("estado", resultadoBoleto.optString("SitPremio"));
            boleto.put("sitCob", resultadoBoleto.optInt("SitCobro"));
            boleto.put("tipoApuesta", resultadoBoleto.optInt("Tipo"));
            boleto.put("fechaCierre", resultadoBoleto.optString("FechaCierre"));

            if (!hasPayout) {
                boleto.put("EstadoPayout", 0);
                boleto.put("PremioPayout", 0);
                boleto.put("CuotaPayout", 0);
            } else{
                boleto.put("EstadoPayout", resultadoBoleto.optInt("EstadoPayout"));
                boleto.put("PremioPayout", resultadoBoleto.optDouble("PremioPayout"));
                boleto.put("CuotaPayout", resultadoBoleto.optDouble("CuotaPayout"));
            }

            JSONArray lineasJSON = resultadoBoleto.getJSONArray("Lineas");
            JSONArray lineasArray = new JSONArray();
            for (int i = 0; i < lineasJSON.length(); i++) {
                JSONObject linea = lineasJSON.getJSONObject(i);
                JSONObject pushLinea = new JSONObject();

                pushLinea.put("codEve", linea.optInt("CodEve"));
                pushLinea.put("descEve", linea.optString("DescEve"));
                pushLinea.put("cuota", linea.optDouble("Cuota"));
                pushLinea.put("estadoLinea", linea.optInt("CodSit"));
                pushLinea.put("codMod", linea.optInt("CodMod"));
                pushLinea.put("codPro", linea.optInt("CodPro"));
                pushLinea.put("codCat", linea.optInt("codCat"));
                pushLinea.put("tipoPro", linea.optString("TipoPro"));
                pushLinea.put("descPro", linea.optString("DescPro"));
                pushLinea.put("descMod", linea.optString("DescMod"));
                pushLinea.put("codLinea", linea.optInt("CodLinea"));
                pushLinea.put("resultado", linea.optString("Resultados"));
                pushLinea.put("inicioEvento", linea.optString("inicioEvento"));
                pushLinea.put("idEquipoLocal", linea.optString("idEquipoLocal"));
                pushLinea.put("idEquipoVisitante", linea.optString("idEquipoVisitante"));
                pushLinea.put("codSubCat", linea.optString("CodSubcat"));

                if (!hasPayout) {
                    pushLinea.put("PayoutPosible", 0);
                    pushLinea.put("PayoutRealizado", 0);
                    pushLinea.put("CuotaPayout", 0);
                    pushLinea.put("ModalidadRelacionadaPayout", 0);
                }else{
                    pushLinea.put("PayoutPosible", linea.optBoolean("PayoutPosible"));
                    pushLinea.put("PayoutRealizado", linea.optBoolean("PayoutRealizado"));
                    pushLinea.put("CuotaPayout", linea.optDouble("CuotaPayout"));
                    pushLinea.put("ModalidadRelacionadaPayout", linea.optInt("ModalidadRelacionadaPayout"));
                }

                //Si el objeto ActionPayout está vacío --> objeto null. Sólo meter en el JSONObject si no lo es
                if (!linea.isNull("ActionPayout")) {
                    pushLinea.put("ActionPayout", linea.getJSONObject("ActionPayout"));
                }
                lineasArray.put(pushLinea);
            }

            boleto.put("lineas", lineasArray);
            rdoBoleto.put("datos", boleto);
            rdoBoleto.put("resultado", "1");
            rdoBoleto.put("resultadoIntegrity", "0");
            // handleTicketResponse put the scanned code under "CodBoleto", so "id" holds the
            // scanned code, while "codBol" comes from "Codigo".
            rdoBoleto.put("id", resultadoBoleto.optString("CodBoleto"));
            rdoBoleto.put("CobroBoletoPermitido", cobroPermitido);



        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rdoBoleto;

    }

    /**
     * A response is handled only when it is non-null and no read error occurred. Otherwise the
     * error toast shows. A lottery ("RdoConsultaBoletoLotos") response is never saved. A valid
     * standard response is saved only when ticket saving is enabled. Whatever its validity, a
     * parsed response always goes to checkBoleto.
     */
    private void handleTicketResponse(StringBuilder total) {
        if (total != null && !total.equals("") && !hasError) {

            try{
                JSONObject rdoBoletoJson = new JSONObject(total.toString());
                Boolean isValid = rdoBoletoJson.optBoolean("IsValid");
                JSONObject rdoBoletoJsonLotos = rdoBoletoJson.optJSONObject("RdoConsultaBoletoLotos");
                Boolean cobroPermitido = rdoBoletoJson.optBoolean("CobroBoletoPermitido");

                if (rdoBoletoJsonLotos == null) {
                    JSONObject rdoBoleto = rdoBoletoJson.optJSONObject("RdoConsultaBoleto");
                    if (isValid) {
                        JSONObject boleto = rdoBoleto.optJSONObject("datos");
                        // Adds the scanned code so that buildTicketPayload can fill "id" from it.
                        boleto.put("CodBoleto", code);
                        if (misBoletosEnabled){
                            JSONObject boletoAGuardar = buildTicketPayload(boleto, cobroPermitido);
                            new BetslipSaver(context, boletoAGuardar, true).execute();
                        }
                    }
                }
                // JSONObject's string form is inserted directly as a JavaScript object literal
                // argument.
                WebViewManager.webView.loadUrl("javascript:window.apiApp.checkBoleto(" + rdoBoletoJson + ")");
            }catch (JSONException e){
                showScanError();
                e.printStackTrace();
            }
        } else {
            showScanError();
        }
    }

    /**
     * Here the code is a JSON object with "token", "Channel" and "ClientId". Each value is
     * URI-encoded into the terminal connection URL. A missing key throws JSONException, which is
     * printed, and nothing loads.
     */
    private void openConnectionUrl(){
        try {
            JSONObject jsonObject = new JSONObject(code);
            String url = context.getString(R.string.kp_conexion_terminal) + "?token=" + Uri.encode(jsonObject.getString("token"));
            url += "&canal=" + Uri.encode(jsonObject.getString("Channel"));
            url += "&clientID=" + Uri.encode(jsonObject.getString("ClientId"));

            WebViewManager.loadUrl(url, context, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected StringBuilder doInBackground(String... params) {

        // For example, a 25-character CODE_128 code is valid, a 24-character one is not, and a QR
        // code is never valid here.
        validFormat = (code.length() == 25 || code.length() == 23) && format.equals("CODE_128");

        // When a pocket page is shown, no lookup is made. onPostExecute either opens the ticket
        // list or shows an error.
        if (validFormat && !userLogged){
            return fetchTicketDetails(code);
        } else{
            return null;
        }
    }

    @Override
    protected void onPostExecute(StringBuilder total) {
        super.onPostExecute(total);
        // QR codes ignore the lookup result. The checks run in order: site patterns, then tracking
        // path, then the pocket connection. A QR code that matches none of them when the pocket
        // area is unavailable does nothing.
        if(format.equals("QR_CODE")){
            if (code.contains(context.getString(R.string.patron_qr)) || code.contains(context.getString(R.string.patron_qr_1))) {
                WebViewManager.loadUrl(Uri.parse(code).getPath(), context, false);
            }
            else if(code.contains(context.getString(R.string.trackPath))) {
                WebViewManager.loadExternalLink(code, context);
            }
            else if(pocketAvailable){
                openConnectionUrl();
            }
        }else{
            if (misBoletosEnabled && userLogged){
                if(validFormat){
                    showResultList(code);
                }else{
                    showScanError();
                }
            }else{
                // With ticket saving off or no pocket page, the response goes to
                // handleTicketResponse. If doInBackground returned null, for a bad format or a
                // pocket page, this gives the error toast.
                handleTicketResponse(total);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {}
}

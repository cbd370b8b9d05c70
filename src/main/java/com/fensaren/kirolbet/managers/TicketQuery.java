/*
 * Sends a list of ticket barcodes to the ticket-query endpoint and acts on the reply according to
 * how it was constructed. The barcodes are recorded in request order so each returned ticket can
 * be tagged with its barcode by position. A reply then goes to one of three paths: the "my
 * tickets" web view (possibly saving the betslip), a payout request for the first ticket when
 * checkCobro is set, or otherwise a BetsUpdateTask over all tickets. Nothing is sent while
 * offline, and request failures are only logged.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.betslips.InfoPayout;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.web.WebViewManager;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketQuery {
    private Context context;
    /**
     * Fixed at 2 and passed only to BetsUpdateTask.
     */
    private int mode;

    private boolean showMyTickets;
    private boolean checkCobro;
    /**
     * Filled by fillParams, not from the constructor argument, so it matches exactly the barcodes
     * put in the request body.
     */
    private ArrayList<String> ticketCodes;

    public TicketQuery(Context context, ArrayList<String> ticketCodes, Boolean checkCobro, Boolean showMyTickets) {
        this.ticketCodes = new ArrayList<String>();
        this.mode = 2;
        this.context = context;

        this.checkCobro = checkCobro.booleanValue();
        // showMyTickets is checked before checkCobro in onTicketsReceived, so when both are true
        // only the "my tickets" path runs.
        this.showMyTickets = showMyTickets;

        if (NetworkUtils.isConnected(context))
            this.queryTickets(ticketCodes);

    }

    /**
     * A draw result is recognised by having "ResultLineasSorteos" and no "datos" object; an object
     * with both keys counts as a normal ticket.
     */
    private boolean isSorteoResult(JSONObject jsonObject) {
        if (!jsonObject.has("datos") && jsonObject.has("ResultLineasSorteos"))
            return true;
        return false;
    }

    private HttpEntity getRequestEntity(HttpUriRequest req) {
        // Relies on ApiClient returning an entity-enclosing request for the "POST" method passed
        // in buildRequest, since only such requests carry a body.
        return ((HttpEntityEnclosingRequestBase) req).getEntity();
    }

    private void queryTickets(ArrayList<String> ticketCodes) {
        String url = PrefsUtils.getHost(context) + "/"
                + context.getString(R.string.link_consulta_boletos_kp);

        HttpUriRequest req = buildRequest(url, ticketCodes);
        // A request that could not be built is not sent, as when offline.
        if (req == null) return;
        Header[] headers = req.getAllHeaders();
        HttpEntity entity = getRequestEntity(req);

        HttpClientHelper.post(context, headers, url, entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Logger.logInfo("ConsultaBoletos", "Response=>" + response + "  Status Code =>" + statusCode);
                TicketQuery.this.onTicketsReceived(statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Logger.logInfo("ConsultaBoletos", "StatusCode =>" + statusCode + "Response =>" + throwable);
            }
        });

    }

    private void fillParams(Map<String, String> params, ArrayList<String> ticketCodes) {
        JSONArray jsonArray;
        // Fill http params
        try {
            jsonArray = new JSONArray();
            // Each barcode becomes one object with canal "WEB", its codBarras and nuevo true; e.g.
            // barcodes ["X","Y"] give a two-object array serialised as a single string under
            // listaBoletos.
            for (String ticketCode : ticketCodes) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("canal", "WEB");
                jsonObject.put("codBarras", ticketCode);
                jsonObject.put("nuevo", true);
                jsonArray.put(jsonObject);
                this.ticketCodes.add(ticketCode);
            }
            params.put("listaBoletos", jsonArray.toString());
            // The community id stored in preferences, the language code and isApp "true" travel as
            // plain parameters beside the ticket list.
            params.put("codEmp", PrefsUtils.getCommunityId(this.context));
            params.put("lang", LocaleManager.getLanguageCode(context));
            params.put("isApp", "true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private HttpUriRequest buildRequest(String url, ArrayList<String> ticketCodes) {
        HttpUriRequest req = null;
        String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);

        HashMap<String, String> headers = new HashMap<String, String>();
        HashMap<String, String> params = new HashMap<String, String>();

        this.fillParams(params, ticketCodes);

        try {
            // No JSON body object is passed, so the request data is carried only by params; an
            // HttpException is printed and null is returned, which queryTickets treats as nothing
            // to send.
            req = ApiClient.buildRequest(url, headers, "POST", params, null, androidId,
                    ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(context));
        } catch (HttpException e) {
            e.printStackTrace();
        }

        return req;
    }

    /**
     * Pairs by index: response[0] gets the first barcode sent, response[1] the second, and so on,
     * which assumes the server keeps the request order.
     */
    private void attachTicketIds(JSONArray jsonArray, ArrayList<String> ticketCodes) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject ticket = jsonArray.getJSONObject(i);
                ticket.put("id", ticketCodes.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void onTicketsReceived(int statusCode, JSONArray response) {
        // A non-200 status, a null body or an empty array does nothing at all.
        if (statusCode == 200 && response != null && response.length() > 0) {

            // Attach ticket IDs.
            this.attachTicketIds(response, this.ticketCodes);
            // Runs on every accepted response before branching, so every path sees tickets already
            // tagged with ids and payout info.
            InfoPayout.comprobarSiTieneInfoPayoutYRellenar(response);

            if (this.showMyTickets) {

                // The "my tickets" path only acts when the config flag is "1", and only the first
                // ticket in the response is used.
                if (this.context.getString(R.string.config_mis_boletos).equals("1")) {

                    try {
                        boolean esCargaWebView = this.showMyTickets;
                        JSONObject ticket = response.getJSONObject(0);
                        boolean mismoFormatoQueBoletasConsultaLISTA = (!this.isSorteoResult(ticket))
                                && ticket.optJSONObject("datos") != null;
                        // Only tickets carrying a "datos" object are saved as betslips; the web
                        // view is told about the ticket either way.
                        if (mismoFormatoQueBoletasConsultaLISTA) {
                            Logger.logInfo("antesBoletosSaver", "" + ticket.getJSONObject("datos"));
                            (new BetslipSaver(this.context, ticket, esCargaWebView)).execute(new URL[0]);
                        }
                        // The ticket JSON is inlined as a literal argument in a javascript: URL,
                        // so checkBoleto receives it as an object.
                        WebViewManager.webView.loadUrl("javascript:window.apiApp.checkBoleto(" + ticket
                                + ")");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (this.checkCobro) {
                try {
                    JSONObject ticket = response.getJSONObject(0);
                    boolean datosBoletoSorteo = this.isSorteoResult(ticket);
                    // Payout is requested when the ticket is unpaid: a normal ticket with
                    // datos.sitCob "0", or a draw ticket with SitCobro "0". For example
                    // {"datos":{"sitCob":"0"}} starts a TicketChargeRequest with the draw flag
                    // false.
                    if (!datosBoletoSorteo && ticket.getJSONObject("datos").getString("sitCob").equals("0")) {
                        // Cobrar
                        new TicketChargeRequest(context, ticket, datosBoletoSorteo);
                    } else if (datosBoletoSorteo && ticket.getString("SitCobro").equals("0")) {
                        // Cobrar
                        new TicketChargeRequest(context, ticket, datosBoletoSorteo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // With neither flag set, all tickets are passed on for updating with the fixed
                // mode 2.
                new BetsUpdateTask(context, response, false, this.mode).execute(new URL[0]);
            }
        }

    }
}

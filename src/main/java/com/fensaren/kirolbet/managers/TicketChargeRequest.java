/*
 * Sends a ticket charge request to the backend and reports the outcome to the web page through its
 * apiApp.cobroBoletoResult JavaScript callback. The constructor starts the request immediately
 * when a network is available; otherwise nothing is sent and the page is not told. A 200 response
 * is forwarded to the page and, for a non-draw ticket whose result is "1", the ticket is marked
 * charged and stored through BetsUpdateTask. A request that cannot be built, an HTTP failure or a
 * non-200 code each send {"rdoCobro":"false"} to the page.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.web.WebViewManager;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketChargeRequest {

    /**
     * Ticket JSON whose "datos" object gets "sitCob" set to 1 after a successful charge.
     */
    private final JSONObject ticketData;
    private Context context;
    /**
     * Passed to BetsUpdateTask; nothing here changes it from 1.
     */
    private int mode = 1;
    /**
     * Draw tickets are reported to the page but never marked charged locally.
     */
    private boolean isSorteo;

    /**
     * isSorteo is unboxed on assignment, so a null argument throws NullPointerException.
     */
    public TicketChargeRequest(Context context, JSONObject ticketData, Boolean isSorteo) {
        this.context = context;
        this.isSorteo = isSorteo;
        this.ticketData = ticketData;

        if (NetworkUtils.isNetworkAvailable(context))
            sendChargeRequest();
    }

    //Si el cobro ha sido correcto se marca el boleto como cobrado y se almacena
    private void handleChargeResult(JSONObject response) {
        JSONArray arrayBets = new JSONArray();

        try {

            // A missing "RdoCobroBoleto" or "Resultado" throws JSONException, which is caught and
            // printed, so nothing is stored.
            JSONObject rdoCobo = response.getJSONObject("RdoCobroBoleto");

            if (rdoCobo != null) {

                String resultado = rdoCobo.getString("Resultado");

                if (!isSorteo && resultado.equals("1")) {

                    ticketData.getJSONObject("datos").put("sitCob", 1);
                    // Wrapped in a one-element array because BetsUpdateTask takes an array of
                    // bets.
                    arrayBets.put(ticketData);
                    new BetsUpdateTask(context, arrayBets, false, mode).execute(new URL[0]);

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private HttpEntity getRequestEntity(HttpUriRequest requestCobroBoleto) {
        // The cast holds because buildChargeRequest always asks ApiClient for a "POST" request,
        // which carries a body.
        return ((HttpEntityEnclosingRequestBase) requestCobroBoleto).getEntity();
    }

    //Enviamos al backend un boleto para generar el cobro
    private void sendChargeRequest() {
        // The stored host plus "/" plus the charge path resource.
        String url = PrefsUtils.getHost(context) + "/" + context.getString(R.string.link_cobro_boleto_kp);
        HttpUriRequest requestCobroBoleto = buildChargeRequest(url);
        if (requestCobroBoleto == null) {
            notifyChargeFailure();
            return;
        }
        // Headers and body are taken from the request ApiClient built, then resent through
        // HttpClientHelper to the same URL.
        Header[] headers = requestCobroBoleto.getAllHeaders();
        HttpEntity entity = getRequestEntity(requestCobroBoleto);

        // Both onFailure overloads, for a text body and a JSON body, report failure; onSuccess
        // passes the status code on to handleResponse.
        HttpClientHelper.post(context, headers, url, entity, new JsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                notifyChargeFailure();
            }

            @Override
            public void onSuccess(final int statusCode, Header[] headers, final JSONObject response) {
                Logger.logInfo("CobroBoletos", "Response=>" + response + "  Status Code =>" + statusCode);
                handleResponse(statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                notifyChargeFailure();
            }

        });
    }

    private void addEmptyParam(Map<String, String> parameters){
        // Puts one entry with an empty key and empty value into the query parameter map.
        parameters.put("", "");
    }

    private HttpUriRequest buildChargeRequest(String url) {
        HttpUriRequest requestCobroBoleto;
        HashMap<String, String> headerParams = new HashMap<String, String>();
        HashMap<String, String> getParams = new HashMap<String, String>();
        addEmptyParam(getParams);
        // The device's ANDROID_ID is passed to ApiClient along with the JSON content type and
        // language code.
        String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            requestCobroBoleto = ApiClient.buildRequest(url, headerParams, "POST",
                    getParams, null, ANDROID_ID, ApiClient.ContentType.JSON,
                    LocaleManager.getLanguageCode(context));
        } catch (HttpException e) {
            e.printStackTrace();
            requestCobroBoleto = null;
        }

        return requestCobroBoleto;
    }

    //Notificamos a la web el fallo en el cobro
    private void notifyChargeFailure() {
        // Sends {"rdoCobro":"false"} as a JavaScript object literal argument to the page callback.
        try {
            JSONObject result = new JSONObject();
            result.put("rdoCobro", "false");
            WebViewManager.webView.loadUrl("javascript:window.apiApp.cobroBoletoResult(" + result + ")");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * A 200 response is forwarded unchanged to the page on the web view's thread through post,
     * then checked for a local update; any other code reports failure.
     */
    protected void handleResponse(int statusCode, final JSONObject response) {

        if (statusCode == 200) {
            WebViewManager.webView.post(new Runnable() {
                @Override
                public void run() {
                    WebViewManager.webView.loadUrl("javascript:window.apiApp.cobroBoletoResult(" + response + ")");
                }
            });

            handleChargeResult(response);

        } else {
            notifyChargeFailure();
        }
    }
}

/*
 * Sends a logoff POST to the server. When the server confirms it, the code clears the stored user
 * id, the session cookies and the welcome screen's login state. Creating an instance does all the
 * work: the constructor stores the context and preferences in static fields and checks
 * connectivity. It then builds the request through ApiClient and posts it through
 * HttpClientHelper, whose callback runs onLogoffResponse. Without a connection nothing is sent and
 * no local state changes.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.CookieManager;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Gestiona la peticion de logoff.
 * <p>
 * Lanza la petición de logoff al servidor y, si tiene éxito, borra el usuario guardado y las cookies de sesión.
 */
public class LogoffManager {
    /**
     * Contexto de la aplicación.
     */
    private static Context appContext;

    /**
     * Las SharedPreferences guardadas al logear al usuario.
     */
    private static SharedPreferences prefs;




    /**
     * Constructor de LogoffManager. Se le pasa como parametro el contexto de la aplicación para poder utilizarlo posteriormente.
     *
     * @param context contexto de la aplicación.
     */
    public LogoffManager(Context context) {
        // These fields are static, so each new LogoffManager replaces the context and preferences
        // that callbacks of earlier instances will use.
        appContext = context;
        prefs = PrefsUtils.getPrefs(context);

        if (NetworkUtils.isConnected(appContext)) {
            logoffIfConnected();
        }
    }

    /**
     * Lanza la petición para realizar el logoff si hay conexión.
     */
    private void logoffIfConnected() {
        if (NetworkUtils.isConnected(appContext)) {
            requestLogoff();
        }
    }




    private HttpEntity getRequestEntity(HttpUriRequest request) {
        return ((HttpEntityEnclosingRequestBase) request).getEntity();
    }

    private void requestLogoff() {
        HttpUriRequest request;
        Header[] headers;
        HttpEntity entity;
        String url, linkPeticion;
        linkPeticion = appContext.getString(R.string.link_peticion_logoff);
        // The language segment is replaced in the link and again in the full URL, so a "/esp/" in
        // the host part is also swapped for the stored path.
        linkPeticion = LocaleManager.replaceLangPath(linkPeticion, appContext);
        url = PrefsUtils.getHost(appContext)+ linkPeticion;
        url = LocaleManager.replaceLangPath(url, appContext);


        request = buildLogoffRequest(url);
        // If the request could not be built, the logoff ends without sending anything and the
        // stored user id is kept.
        if (request == null) return;
        headers = request.getAllHeaders();
        entity = getRequestEntity(request);

        HttpClientHelper.post(appContext, headers, url, entity, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures are only logged. The stored user id and cookies are kept, so
                // LoginStatusChecker still reports the user as logged in.
                Logger.logInfo("logoff", "StatusCode =>" + statusCode + " Response =>" + throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logInfo("logoff", "Response=>" + response + "  Status Code =>" + statusCode);
                onLogoffResponse(statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.logInfo("logoff", "StatusCode =>" + statusCode + " Response =>" + throwable);
            }
        });
    }

    /**
     * Builds a POST with an empty JSON body, the device ANDROID_ID and the current language code.
     * On HttpException it returns null, and requestLogoff then sends nothing.
     */
    private HttpUriRequest buildLogoffRequest(String url) {
        Map<String, String> headers = new HashMap();
        Map<String, String> parameters = new HashMap();
        JSONObject jsonData = new JSONObject();
        HttpUriRequest request = null;

        try {

            request = ApiClient.buildRequest(url, headers, "POST", parameters, jsonData, Settings.Secure.getString(this.appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID), ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(appContext));
        } catch (HttpException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Obtiene la respuesta del servidor cuando se hace la petición de logoff.
     */
    protected void onLogoffResponse(int statusCode, JSONObject response) {
        // Local state is cleared only for HTTP 200 with "logOff" true. A missing or false flag
        // leaves everything as it was.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            if (response.optBoolean("logOff")){
                //Resetear al usuario
                SharedPreferences.Editor edit = prefs.edit();
                // LoginStatusChecker reads an empty user id as logged out.
                edit.putString(WebViewManager.USER_ID_KEY, "");
                edit.apply();
                CookieManager.getInstance().removeSessionCookie();
                Welcome.clearLoginState();
            }
        }
    }
}

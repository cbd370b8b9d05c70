/*
 * Reports an install or an update of the app to a server and records it as pending when the report
 * does not go through. The constructor sends at once when a network is available: sendDeviceInfo
 * builds a JSON POST from fillDeviceInfo, takes its headers and entity and posts them through
 * HttpClientHelper, and the callbacks end in handleResponse or savePendingIfFailed. With isPending
 * set, the payload carries the version and date held by VersionTracker instead of the current
 * ones, and a failure saves nothing. A confirmed insert clears the pending flag for the current
 * community id.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.Logger;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoSender {

    private Context context;

    /**
     * Static, so each new instance replaces it for every instance.
     */
    private static SharedPreferences preferences;
    private String appVersion;
    private boolean isUpdate;
    private boolean isPending;

    private Integer insertResult = null;

    /**
     * The date written as pending after a failure: fillDeviceInfo sets it on a non-pending send,
     * the constructor when offline.
     */
    private String sentDate;

    /**
     * When offline, fillDeviceInfo does not run, so sentDate is stamped here for the pending date.
     */
    public DeviceInfoSender(Context context, String appVersion, boolean isUpdate, boolean isPending) {
        this.context = context;
        this.appVersion = appVersion;
        this.isUpdate = isUpdate;
        this.isPending = isPending;

        preferences = PrefsUtils.getPrefs(context);

        if (NetworkUtils.isConnected(this.context))
            sendDeviceInfo();
        else {
            sentDate = VersionTracker.currentTimestamp();
            savePendingIfFailed();
        }
    }

    private void sendDeviceInfo() {
        String resource;
        if (isUpdate)
            resource = context.getString(R.string.link_enviar_info_actualizacion_dispositivo);
        else
            resource = context.getString(R.string.link_enviar_info_instalacion_dispositivo);


        String url = PrefsUtils.getHost(context) + "/" + LocaleManager.replaceLangPath(resource, context);
        HttpUriRequest request = buildRequest(url);
        // buildRequest returns null only when ApiClient throws HttpException; fillDeviceInfo has
        // already run, so the pending date saved is the time of this attempt.
        if (request == null) {
            savePendingIfFailed();
            return;
        }
        cz.msebera.android.httpclient.Header[] headers = request.getAllHeaders();
        HttpEntity entity = getRequestEntity(request);

        HttpClientHelper.post(context, headers, url, entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                Logger.logInfo("enviaInfo", "enviar Info OK ,esactu=>" + isUpdate);
                Logger.logInfo("enviaInfo", "Response=>" + response + "  Status Code =>" + statusCode);

                handleResponse(statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                Logger.logInfo("enviaInfo", "StatusCode =>" + statusCode);
                Logger.logInfo("enviaInfo", "no se ha podido enviar => " + isPending);

                // Both failure overloads, with a string body or a JSON body, lead to the same
                // pending save.
                savePendingIfFailed();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject res) {
                savePendingIfFailed();
            }
        });
    }

    private void savePendingDate(String currentTimestamp) {
        if (this.isUpdate) {
            Logger.logInfo("actu", "Fecha actu pendiente seteada");
            saveUpdateDate(currentTimestamp);
        } else {
            Logger.logInfo("actu", "Fecha instalacion pendiente seteada");
            saveInstallDate(currentTimestamp);
        }
    }

    /**
     * The cast requires the built request to be an HttpEntityEnclosingRequestBase; any other type
     * throws ClassCastException.
     */
    private HttpEntity getRequestEntity(HttpUriRequest request) {
        return ((HttpEntityEnclosingRequestBase) request).getEntity();
    }

    private HttpUriRequest buildRequest(String url) {
        Map<String, String> headers = new HashMap<>();
        Map<String, String> urlParams = new HashMap<>();
        JSONObject params = new JSONObject();
        fillDeviceInfo(params);
        HttpUriRequest request = null;
        try {
            request = ApiClient.buildRequest(url,
                    headers,
                    "POST",
                    urlParams,
                    params,
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                    ApiClient.ContentType.JSON,
                    LocaleManager.getLanguageCode(context));
        } catch (HttpException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Update reports carry only IdUnico, VersionApp and Fecha; install reports add model, OS name
     * and release, connection type and CodJuego. A JSONException stops filling at the failing key
     * and the partial object is still sent.
     */
    private void fillDeviceInfo(JSONObject params) {


        try {
            params.put("IdUnico", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

            if (isUpdate) {
                if (isPending) {
                    params.put("VersionApp", VersionTracker.getUpdateVersion());
                    params.put("Fecha", VersionTracker.getUpdateDate());
                } else {
                    params.put("VersionApp", appVersion);
                    sentDate = VersionTracker.currentTimestamp();
                    params.put("Fecha", sentDate);
                }
            } else {
                int connectionType = getConnectionType();

                params.put("Dispositivo", Build.MODEL);
                params.put("SO", context.getString(R.string.so));

                if (isPending) {
                    params.put("VersionApp", VersionTracker.getInstallVersion());
                    params.put("Fecha", VersionTracker.getInstallDate());
                } else {
                    params.put("VersionApp", appVersion);
                    sentDate = VersionTracker.currentTimestamp();
                    params.put("Fecha", sentDate);
                }

                params.put("VersionSO", Build.VERSION.RELEASE);
                Logger.logInfo("enviaInfo", "" + connectionType);
                params.put("TipoDisp", connectionType);
                params.put("CodJuego", context.getString(R.string.codJuego));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 2 on Wi-Fi and 1 otherwise; the initial 0 is always overwritten.
     */
    private int getConnectionType() {
        boolean wifi = NetworkUtils.isWifiConnected(context);
        int connectionType = 0;
        if (wifi) {
            // conectado por wifi
            connectionType = 2;
        }
        if (!wifi) {
            // Conectado por internet movil
            connectionType = 1;
        }
        return connectionType;
    }

    /**
     * Does nothing for pending reports, so a failed retry of one leaves the stored preferences as
     * they were.
     */
    protected void savePendingIfFailed() {
        if (!isPending) {
            Logger.logInfo("actu", "no se ha podido enviar y no es pendiente, se guarda como pendiente");
            savePendingDate(this.sentDate);
        }
    }

    public void saveUpdateDate(String aCurrentDate) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fechaActualizacion", aCurrentDate);
        editor.apply();
    }

    public void saveInstallDate(String aCurrentDate) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("fechaInstalacion", aCurrentDate);
        editor.apply();
    }

    /**
     * The last version code is saved for every response that reaches onSuccess, before the status
     * is checked. Success means status 200 with "insertOk" equal to 1; any other status or value
     * goes to savePendingIfFailed. The cleared flag key is a fixed prefix joined to the community
     * id, so each community keeps its own flag.
     */
    protected void handleResponse(int statusCode, JSONObject response) {
        VersionTracker.saveLastVersionCode(appVersion);
        if (statusCode == 200) {
            insertResult = (Integer) response.opt("insertOk");
            if (insertResult == 1) {
                if (isUpdate) {
                    Logger.logInfo("actu", "actualizacion enviada correctamente");
                    VersionTracker.setFlag("infoActualizacionPendiente_" + PrefsUtils.getCommunityId(context), false);
                } else {
                    Logger.logInfo("actu", "instalacion enviada correctamente");
                    VersionTracker.setFlag("infoInstalacionPendiente_" + PrefsUtils.getCommunityId(context), false);
                }
            } else {
                savePendingIfFailed();
            }
        } else {
            savePendingIfFailed();
        }
    }
}

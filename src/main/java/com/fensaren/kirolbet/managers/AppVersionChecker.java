package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.Logger;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpMessage;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Checks whether a newer version of the app is available by querying
 * the version-check endpoint, compares it against the locally installed
 * version, and notifies the registered listener of the result.
 */
public class AppVersionChecker {

    private Context context;
    private SharedPreferences prefs;
    private String host;
    private boolean notified = false;
    private VersionListener listener = null;

    /**
     * Filled by parseVersionJson. optString returns an empty string rather than null for a missing
     * key, so any 200 response passes the null check below.
     */
    private String serverVersion;
    private String downloadUrl;
    private boolean dgpEnabled;
    private PackageInfo packageInfo;


    /**
     * Creates a new checker.
     *
     * @param context  the calling context.
     * @param prefs    the shared preferences read when no forced update is required.
     * @param listener callback notified once the version has been checked.
     */
    public AppVersionChecker(Context context, SharedPreferences prefs, VersionListener listener) {
        this.context = context;
        this.prefs = prefs;
        this.host = PrefsUtils.getHost(context);
        this.listener = listener;
    }

    /**
     * Compares the local version with the server version and notifies
     * the listener with the outcome.
     */
    private void compareAndNotify() {


        // Null only until a 200 response has been parsed.
        if (serverVersion != null) {

            boolean hayActu = true;
            boolean forzarAlerta = false;

            try {
                // compareVersions reads this same packageInfo, so the lookup must run before it.
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            if (serverVersion.equals(packageInfo.versionName)) {
                // Si las versiones coinciden no hace falta actualizar la app
                hayActu = false;

            } else {
                // En caso contrario, comprobar si la version instalada es anterior a la del servidor

                String obligarAActualizar = compareVersions();
                // compareVersions returns "true", "false", "none" or "error". On "error", forzarAlerta
                // stays false but hayActu stays true, so the listener still reports an update.
                if (obligarAActualizar.equals("none")) {
                    // La version instalada no es anterior a la del servidor
                    hayActu = false;

                } else if (obligarAActualizar.equals("true")) {
                    forzarAlerta = true;
                    // Se guarda que la actualizacion es obligatoria
                    PrefsUtils.setForceUpdate(context, forzarAlerta);

                } else if (obligarAActualizar.equals("false")) {
                    forzarAlerta = false;
                    Logger.logInfo("vers", prefs.getLong("noMostrarMensajeActuHasta", 0) + "");

                }

            }

            if (listener != null) {
                listener.onVersionChecked(hayActu, forzarAlerta, downloadUrl, dgpEnabled);
            }

        }

    }

    /**
     * Compares the version components of the local installation
     * against the version returned by the server.
     *
     * @return the string {@code "true"} when the local major component is lower than
     * the server's, or equal with a lower minor one, {@code "none"} when the local
     * version is not lower than the server's, {@code "false"} otherwise, or
     * {@code "error"} when a version has fewer than four components.
     */
    private String compareVersions() {

        String versionBBDD = "";
        String versionSERVICE = "";
        boolean salto = false;

        try {


            versionBBDD = packageInfo.versionName;

            Logger.logInfo("vers", "vers local =>" + versionBBDD);

            // The dot is escaped because split takes a regex. With fewer than four parts, the
            // indexing throws ArrayIndexOutOfBoundsException and the method returns "error". A
            // non-numeric part throws NumberFormatException, which is not caught here.
            String[] numeroVersionBBDD = versionBBDD.split("\\.");

            int versionBBDDMayor = Integer.parseInt(numeroVersionBBDD[0]);
            int versionBBDDMenor = Integer.parseInt(numeroVersionBBDD[1]);
            // Four numeric parts are required. The third and fourth only tell an older version
            // from one that is not.
            int versionBBDDBug_1 = Integer.parseInt(numeroVersionBBDD[2]);
            int versionBBDDBug_2 = Integer.parseInt(numeroVersionBBDD[3]);

            versionSERVICE = serverVersion;
            Logger.logInfo("vers", "vers servidor =>" + versionSERVICE);
            String[] numeroVersionSERVICE = versionSERVICE.split("\\.");

            int versionSERVICEMayor = Integer.parseInt(numeroVersionSERVICE[0]);
            int versionSERVICEMenor = Integer.parseInt(numeroVersionSERVICE[1]);
            int versionSERVICEBug_1 = Integer.parseInt(numeroVersionSERVICE[2]);
            int versionSERVICEBug_2 = Integer.parseInt(numeroVersionSERVICE[3]);

            if (versionBBDDMayor < versionSERVICEMayor) {
                salto = true;
            } else if (versionBBDDMayor == versionSERVICEMayor && versionBBDDMenor < versionSERVICEMenor) {
                salto = true;
            } else if (versionBBDDMayor > versionSERVICEMayor || versionBBDDMenor > versionSERVICEMenor
                    || versionBBDDBug_1 > versionSERVICEBug_1
                    || (versionBBDDBug_1 == versionSERVICEBug_1 && versionBBDDBug_2 >= versionSERVICEBug_2)) {
                return "none";
            }

            return Boolean.toString(salto);

        } catch (ArrayIndexOutOfBoundsException e) {

            Logger.logInfo("vers", "exception =>" + e);
            return "error";
        }


    }

    /**
     * Parses the version-check JSON response and stores the server version,
     * download URL and the DGP flag.
     */
    private void parseVersionJson(JSONObject json) {


        // Missing keys give empty strings, and dgp defaults to false.
        serverVersion = json.optString("versionServidor");
        downloadUrl = json.optString("urlDescarga");
        dgpEnabled = json.optBoolean("dgp", false);

    }


    /**
     * Builds a full GET request through ApiClient only to reuse its headers. Params and body are
     * empty, while the device ANDROID_ID and language code are passed in.
     */
    private Header[] buildHeaders(String url) {

        final HashMap<String, String> params = new HashMap<>();
        final HashMap<String, String> headers = new HashMap<>();

        JSONObject body = new JSONObject();

        HttpMessage request = null;

        try {

            request = ApiClient.buildRequest(url, headers, "GET", params, body, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(context));


        } catch (HttpException e1) {
            e1.printStackTrace();
            return null;
        }

        return request.getAllHeaders();

    }

    /**
     * Launches the asynchronous request that retrieves the latest server
     * version from the version-check endpoint.
     */
    public void checkVersion() {

        // Without network nothing is requested and the listener is never called.
        Boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(context);

        if (isNetworkAvailable) {

            String ruta_absoluta = context.getString(R.string.link_obtener_version_app);
            // The host is read from preferences again here instead of from the host field.
            String url = PrefsUtils.getHost(context) + "/" + ruta_absoluta;


            Logger.logInfo("sus", "URL=>" + url);

            Header[] headers = buildHeaders(url);
            // A request that could not be built is not sent, as without network.
            if (headers == null) return;

            RequestParams params = new RequestParams();

            // Only onSuccess with a JSONObject body is handled. Failures and array bodies fall to
            // the handler's defaults and never reach the listener.
            HttpClientHelper.get(context, headers, url, params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject responseBody) {

                    Logger.logInfo("sus", "Response=>" + responseBody + "  Status Code =>" + statusCode);

                    AppVersionChecker.this.onResponse(statusCode, responseBody);
                }

            });
        }
    }

    /**
     * Handles the HTTP response of the version check request.
     */
    protected void onResponse(int statusCode, JSONObject responseBody) {


        // Only 200 is processed. Any other success status is ignored silently.
        switch (statusCode) {

            case 200: {

                parseVersionJson(responseBody);
                compareAndNotify();
                break;
            }

        }

    }

    /**
     * Callback invoked once the version check has finished.
     */
    public interface VersionListener {
        void onVersionChecked(boolean updateAvailable, boolean forceUpdate, String downloadUrl, boolean dgpEnabled);
    }
}

/*
 * Switches the app to another community: resolves its host from a cached JSON list, clears session
 * and caches, saves the new selection and restarts loaders, the web view and push channels.
 * loadCommunity is the entry point and fixes the order; it fills host, prefs, previousCommunity
 * and prefsEditor first, and the private steps read those fields, so none of them may run before
 * it. The constructor flags add optional steps: a login with the given credentials, and loading a
 * given URL after registration in place of the usual web cache reload.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.Community;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.preferences.LimpiarCacheActivity;
import com.fensaren.kirolbet.web.AlertDialogLoading;
import com.fensaren.kirolbet.web.WebViewManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;

public class CommunitySwitcher {

    private boolean fromRegister;
    private String communityId;
    private Activity activity;
    /**
     * Filled by findHostForCommunity with every entry read up to and including the match; entries
     * after the match are not added.
     */
    ArrayList<Community> communities = new ArrayList<>();
    private Context context;
    private boolean doLogin;
    private String userName;
    private String password;
    /**
     * Community id stored before the switch, used by updateNotificationChannels to unsubscribe its
     * channel.
     */
    private String previousCommunity;
    /**
     * One editor shared by resetUpdateReminder, saveCommunityPrefs and the final apply in
     * loadCommunity, so puts from earlier steps are committed by later apply calls.
     */
    private SharedPreferences.Editor prefsEditor;
    private String loadUrl;
    private boolean fromSettings;
    private SharedPreferences prefs;
    private String host;
    /**
     * Preference key whose non-empty value marks a logged-in user; clearSession blanks it.
     */
    public static String userIdKey = "userId";

    /**
     * Only stores the arguments; no work happens until loadCommunity is called.
     */
    public CommunitySwitcher(String communityId, String userName, String password, Context context, Activity activity, boolean hacerLogin, boolean desderegistro, String url, boolean fromSettings) {
        this.communityId = communityId;
        this.userName = userName;
        this.password = password;
        this.context = context;
        this.activity = activity;
        this.doLogin = hacerLogin;
        this.fromRegister = desderegistro;
        this.loadUrl = url;
        this.fromSettings = fromSettings;
    }

    private void saveCommunityPrefs() {
        // Guarda el identificador de la comunidad seleccionada por el usuario
        prefsEditor.apply();
        // These puts are committed by the apply below together with the community host and the
        // selected flag.
        prefsEditor.putString("idComunidad", communityId);
        prefsEditor.putString("hostComunidad", host);
        prefsEditor.putBoolean("haSeleccionadoComunidad", true);
        prefsEditor.apply();
    }

    /**
     * Walks the array in order, reading "Codigo", "URL" and the "NombrePortal" under "Idioma" for
     * the current language code, adds each as a Community and returns the URL of the first entry
     * whose code equals community. With no match the national host string is returned; an entry
     * missing one of those keys throws.
     */
    private String findHostForCommunity(JsonArray j, String community) {

        for (int i = 0; i < j.size(); i++) {
            JsonObject entry = (JsonObject) j.get(i);
            String codigo = entry.get("Codigo").getAsString();
            String url = entry.get("URL").getAsString();
            String nombreComunidad = entry.getAsJsonObject("Idioma").getAsJsonObject(LocaleManager.getLanguageCode(context)).get("NombrePortal").getAsString();
            communities.add(new Community(codigo, nombreComunidad, url, false));
            if (codigo.equals(community)) {

                return url;
            }
        }

        return context.getString(R.string.hostNacional);
    }

    public boolean hasCommunityCache() {
        // The cache lives in the app's private files directory; whether it exists decides if
        // loadHostFromCache parses it or falls back to the national host.
        File archivoCache = new File(context.getFilesDir() + "/community.json");
        Logger.logInfo("communityCache", "archivoCache : " + archivoCache.exists());
        return archivoCache.exists();
    }

    /**
     * Starts a CompetitionLoader only with a connected, available network and an expired
     * "Competiciones" cache; the cleanup flag is computed first and passed to the loader.
     */
    private void loadCompetitions() {
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(context);

        if (networkInfo != null) {
            boolean removeCaches = CacheManager.isCompetitionCleanupExpired(context);
            if (networkInfo.isConnected()
                    && networkInfo.isAvailable()
                    && CacheManager.isCompetitionCacheExpired("Competiciones", context))
                new CompetitionLoader(context, removeCaches);
        }
    }

    /**
     * Resolves the host for a community code from community.json, or returns the national host
     * when the file does not exist.
     */
    private String loadHostFromCache(String community) {
        //Se carga el archivo si existe
        JsonArray j = null;
        Gson gson = new Gson();
        if (hasCommunityCache()) {
            Logger.logInfo("infoFrag", "cargar comunidades existe archivo");
            try {
                j = gson.fromJson(new FileReader(context.getFilesDir() + "/community.json"), JsonArray.class);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return findHostForCommunity(j, community);
        } else
            return context.getString(R.string.hostNacional);
    }


    /**
     * Acts only when a user id is stored: resets the menu login item, signals the logged-out
     * state, blanks the id, drops the static session id and removes session cookies.
     */
    private void clearSession() {
        //Se borran los datos de sesion
        if (!prefs.getString(userIdKey, "").equals("")) {
            FragmentSlidingMenuList.menuAdapter.resetLoginItem();

            MainActivity.onLoginStateChanged(false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(userIdKey, "");
            editor.apply();
            LoginRequest.sessionId = null;
            CookieManager.getInstance().removeSessionCookie();
        }
    }

    private void clearCache() {
        //LIMPIAR CACHE DEL WEBVIW
        LimpiarCacheActivity.clearCacheFiles(context);
    }

    private void showLoadingDialog() {

        // The loading activity is started from a new thread using the context given to the
        // constructor.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Intent intent = new Intent(context, AlertDialogLoading.class);
                context.startActivity(intent);
            }
        };

        thread.start();
    }

    /**
     * Moving from community "A" to "B" unsubscribes "comerciales-A" and subscribes
     * "comerciales-B"; with no previous community only the subscribe request is posted.
     */
    private void updateNotificationChannels() {
        /* Se borra la suscripcion de notificaciones de la comunidad anterior y se suscribe de la seleccionada */
        SubscriptionManager subscriptionManager = new SubscriptionManager(context);
        ArrayList<String> canales = new ArrayList<String>();
        canales.clear();

        if (!previousCommunity.equals("")) {
            canales.add("comerciales-" + previousCommunity);
            subscriptionManager.postChannels(canales, context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_desuscribir_de_canal_GCM), false, false);
            canales.clear();
        }

        canales.add("comerciales-" + communityId);
        subscriptionManager.postChannels(canales, context.getString(R.string.host_temporal_GCM) + context.getString(R.string.link_suscribir_a_canal_GCM), false, false);
    }

    private void resetUpdateReminder() {
        //Se borra el Shared preferences de tiempo de no mostrar mensaje de actualización
        prefsEditor.putLong("noMostrarMensajeActuHasta", 0);
    }


    private void updateMenuTitles() {
        //Actualizar el menú con el título correcto en función del idioma
        LocaleManager.setLanguage(context, "es-es", "/esp/");
        FragmentSlidingMenuList.menuLoaded = true;

        if (MainActivity.optionsMenu != null) {
            MainActivity.optionsMenu.findItem(R.id.action_settings).setTitle(R.string.action_settings);
            MainActivity.optionsMenu.findItem(R.id.salir).setTitle(R.string.salir);
            MainActivity.optionsMenu.findItem(R.id.notification).setTitle(R.string.notificaciones_opciones);
            MainActivity.optionsMenu.findItem(R.id.camera).setTitle(R.string.escanearBoleto);
            MainActivity.optionsMenu.findItem(R.id.map).setTitle(R.string.mapas);
        }
    }

    private void initPushService() {
        // The loader is built with the freshly read prefs and its instance is not kept.
        new MenuInfoLoader(context, prefs, false);

    }

    /**
     * Host, prefs, previousCommunity and prefsEditor are set before any step below reads them, and
     * previousCommunity is read before saveCommunityPrefs stores the new selection.
     */
    public void loadCommunity() {
        Logger.logInfo("estaLogeadoONLOGIN", "" + LoginStatusChecker.isUserLoggedIn(context));

        Logger.logInfo("cambioComunidad", "HacerLogin => " + doLogin);
        Logger.logInfo("cambioComunidad", "desdeRegistro => " + fromRegister);
        Logger.logInfo("cambioComunidad", "");
        host = loadHostFromCache(communityId);
        prefs = PrefsUtils.getPrefs(context);
        previousCommunity = PrefsUtils.getCommunityId(context);
        prefsEditor = prefs.edit();

        clearSession();
        CacheManager.clearCaches(context);
        CacheManager.clearMarkersCache(context);
        resetUpdateReminder();
        updateMenuTitles();
        saveCommunityPrefs();
        initPushService();
        loadCompetitions();
        reloadWebCache();
        new VersionTracker(context, prefs).checkVersionInfo();

        if (doLogin)
            new LoginRequest(context, activity, false, userName, password, true);

        // After registration the given URL is loaded here; reloadWebCache skips its own reload in
        // that case.
        if (fromRegister)
            WebViewManager.webView.loadUrl(loadUrl);

        updateNotificationChannels();

        // Commits anything put after saveCommunityPrefs applied.
        prefsEditor.apply();

    }

    /**
     * When a web view exists and the switch did not come from registration, clears cached files,
     * passes the current language to the page's apiApp.changeLanguage through a javascript: URL,
     * loads the localized index on the stored host and shows the loading activity.
     */
    public void reloadWebCache() {

        if (WebViewManager.webView != null
                && !fromRegister) {

            Logger.logInfo("cambioComunidad", "limpiarCacheWebView");
            clearCache();
            String link = context.getString(R.string.linkIndex);
            link = LocaleManager.replaceLangPath(link, context);
            WebViewManager.webView.loadUrl("javascript:apiApp.changeLanguage('','" + LocaleManager.getLanguageCode(context) + "')");
            WebViewManager.webView.loadUrl(PrefsUtils.getHost(context) + link);
            showLoadingDialog();
        }
    }

}

package com.fensaren.kirolbet.suscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fensaren.kirolbet.managers.PrefsUtils;

/**
 * Almacena los cambios de suscripciones que
 * aun no han podido sincronizarse con el servidor.
 *
 */
public class PendingChanges {

    private static SharedPreferences preferences;

    /**
     * Almacena el texto si en la cadena de preferencias de usuario
     * para establecer que se han realizado cambios pendientes de sincronizar.
     *
     * @param context Contexto de la aplicación.
     */
    public static void setPendingChanges(Context context) {
        preferences = PrefsUtils.getPrefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("cambiosPendientes", "si");
        editor.apply();
    }

    /**
     * En caso de existir cambios pendientes con el servidor,
     * se sincroniza la información.
     *
     * @param context Contexto de la aplicación.
     */
    public static void syncPendingChanges(Context context) {
        String changes = PrefsUtils.getPrefs(context)
                .getString("cambiosPendientes", "");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.
                CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Syncs only when the flag is exactly "si" and a network is connected and available.
        // Otherwise the flag stays set for a later call.
        if (changes.equals("si") && networkInfo != null
                && networkInfo.isConnected()
                && networkInfo.isAvailable()) {
            SubscriptionSync.startSyncNoRefresh(context);
            // Cleared as soon as the sync is started, without waiting for its result.
            clearPendingChanges(context);
        }
    }

    /**
     * Limpia la información de cambios pendientes del almacén de
     * preferencias.
     *
     * @param context Contexto de la aplicación.
     */
    public static void clearPendingChanges(Context context) {
        preferences = PrefsUtils.getPrefs(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Writes an empty string instead of removing the key. Any value other than "si" means
        // there are no pending changes.
        editor.putString("cambiosPendientes", "");
        editor.apply();
    }

}

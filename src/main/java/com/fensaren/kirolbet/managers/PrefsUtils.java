package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.fensaren.av.main.R;

/** Wrapper around the app shared preferences. */
public class PrefsUtils {

    /** Returns the host configured for the community. */
    public static String getHost(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String defaultHost = context.getString(R.string.host);
        // A stored "hostComunidad" overrides the host resource, which is used only while that key
        // is unset.
        return prefs.getString("hostComunidad", defaultHost);
    }

    /** Returns the community identifier. */
    public static String getCommunityId(Context context) {
        // Returns an empty string when no community has been stored.
        return getPrefs(context).getString("idComunidad", "");
    }

    /** Returns the shared preferences instance. */
    public static SharedPreferences getPrefs(Context context) {
        // Every helper here reads and writes this one file. Values kept under other preference
        // names are not seen.
        return context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
    }

    /** Stores a string value in the preferences. */
    public static void putString(String key, String value, Context context) {
        // apply writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        getPrefs(context).edit().putString(key, value).apply();
    }

    /** Returns a string value from the preferences. */
    public static String getString(String key, Context context) {
        return getPrefs(context).getString(key, "");
    }

    /** Stores a long value in the preferences. */
    public static void putLong(String key, long value, Context context) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    /** Stores the kpCard and kpSN values. */
    public static void saveKpCard(String card, String sn, Context context) {
        getPrefs(context).edit().putString("kpCard", card).putString("kpSN", sn).apply();
    }

    /** Clears the kpCard and kpSN values. */
    public static void clearKpCredentials(Context context) {
        // Both keys are removed in one edit, so they are cleared together.
        getPrefs(context).edit().remove("kpCard").remove("kpSN").apply();
    }

    /** Stores the force-update flag in the preferences. */
    public static void setForceUpdate(Context context, boolean forceUpdate) {
        getPrefs(context).edit().putBoolean("modoActuObligatoria", forceUpdate).apply();
    }

    /** The device id sent to the servers (ANDROID_ID). */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}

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

    /** Prepares the preferences file before its first use. */
    public static void init(Context context) {
        getPrefs(context);
    }

    /** Same as getPrefs. */
    public static SharedPreferences getPreferences(Context context) {
        return getPrefs(context);
    }

    /** Same as getPrefs. */
    public static SharedPreferences getSharedPreferences(Context context) {
        return getPrefs(context);
    }

    /** The base URL of the community's site (same as getHost). */
    public static String getBaseUrl(Context context) {
        return getHost(context);
    }

    /** Same as getHost. */
    public static String getServerUrl(Context context) {
        return getHost(context);
    }

    /** Same as getHost. */
    public static String getPortal(Context context) {
        return getHost(context);
    }

    /*
     * The names below all stand for the community id (pref "idComunidad"), which the cache keys,
     * cache file names, pending flags and channel names are built from, so that each value is
     * written and read under one key.
     */
    public static String getCacheScope(Context context) {
        return getCommunityId(context);
    }

    public static String getCacheKey(Context context) {
        return getCommunityId(context);
    }

    public static String getSiteKey(Context context) {
        return getCommunityId(context);
    }

    public static String getKeySuffix(Context context) {
        return getCommunityId(context);
    }

    public static String getDataKey(Context context) {
        return getCommunityId(context);
    }

    public static String getUserKey(Context context) {
        return getCommunityId(context);
    }

    public static String getUserId(Context context) {
        return getCommunityId(context);
    }

    public static String getRegionId(Context context) {
        return getCommunityId(context);
    }

    public static String getRegionCode(Context context) {
        return getCommunityId(context);
    }

    public static String getCommunityCode(Context context) {
        return getCommunityId(context);
    }

    public static String getChannelPrefix(Context context) {
        return getCommunityId(context);
    }

    /** The company code sent as "codEmp": idComunidad holds the cod_empresa of the community. */
    public static String getCompanyCode(Context context) {
        return getCommunityId(context);
    }

    /** Same as getCompanyCode. */
    public static String getUserData(Context context) {
        return getCompanyCode(context);
    }

    /** The device id sent to the servers (ANDROID_ID). */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Same as getString. */
    public static String getStringPref(String key, Context context) {
        return getString(key, context);
    }

    /** Same as getString. */
    public static String readString(String key, Context context) {
        return getString(key, context);
    }

    /** Same as putString. */
    public static void writeString(String key, String value, Context context) {
        putString(key, value, context);
    }

    /** Same as putLong. */
    public static void saveLong(String key, long value, Context context) {
        putLong(key, value, context);
    }

    /** Same as putLong. */
    public static void setExpiryTime(String key, long value, Context context) {
        putLong(key, value, context);
    }

    /** Same as saveKpCard. */
    public static void saveCardData(String card, String sn, Context context) {
        saveKpCard(card, sn, context);
    }

    /** Same as clearKpCredentials. */
    public static void clearCardData(Context context) {
        clearKpCredentials(context);
    }

    /** Same as setForceUpdate (the pending mandatory-update flag). */
    public static void setUpdatePending(Context context, boolean pending) {
        setForceUpdate(context, pending);
    }
}

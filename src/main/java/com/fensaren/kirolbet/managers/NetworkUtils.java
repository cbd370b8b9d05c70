/*
 * Answers connectivity questions from the network that the ConnectivityManager reports as active.
 * Every check goes through getActiveNetworkInfo, so a missing service or no active network both
 * read as offline.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks over the active network of the ConnectivityManager.
 */
public class NetworkUtils {

    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the system service is unavailable or no network is active; the checks below
        // treat both cases alike.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        return getActiveNetworkInfo(context);
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Wifi counts only when it is the active network, so a connected but inactive wifi returns
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.fensaren.kirolbet.web.WebViewManager;

public class LoginStatusChecker {
    /**
     * A user counts as logged in while USER_ID_KEY is non-empty; LoginRequest.saveUser sets it
     * and LogoffManager clears it.
     */
    public static boolean isUserLoggedIn(Context appContext) {
        SharedPreferences prefs = PrefsUtils.getPrefs(appContext);
        String idUser = prefs.getString(WebViewManager.USER_ID_KEY, "");
        return !idUser.equals("");
    }
}

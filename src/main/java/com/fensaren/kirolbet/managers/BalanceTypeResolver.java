package com.fensaren.kirolbet.managers;

import android.webkit.WebView;

import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.web.WebViewManager;

/**
 * Resolves which balance type the user should see based on the
 * section the user is currently in (slots, casino, account or other).
 */
public class BalanceTypeResolver {

    /**
     * Resolves the current balance type from the last known web view location.
     *
     * @return the balance type identifier expected by the server.
     */
    public static String resolve() {

        String ultUrlIniciada = WebViewManager.JsBridge.location;
        if (ultUrlIniciada == null && WebViewManager.webView != null) {
            // loadUrl runs the script asynchronously, so the re-read on the next line can still
            // see the old value.
            WebViewManager.webView.loadUrl("javascript:window.ANDAPPINTERFACE." + "getLocation(window.location.href);");
            ultUrlIniciada = WebViewManager.JsBridge.location;

        }

        // Whenever a web view exists, its original URL replaces the value read from the bridge.
        if (WebViewManager.webView != null) {
            ultUrlIniciada = WebViewManager.webView.getOriginalUrl();
        }

        String tipoSaldoInfo = "";

        // Checks are case-sensitive and run in order, so a URL containing both "Slots" and
        // "Casino" gives "11". A null URL or no match gives "1".
        if (ultUrlIniciada != null && ultUrlIniciada.contains("Slots")) {
            tipoSaldoInfo = "11";
        } else if (ultUrlIniciada != null && ultUrlIniciada.contains("Casino")) {
            tipoSaldoInfo = "9";
        } else if (ultUrlIniciada != null && ultUrlIniciada.contains("Account")) {
            tipoSaldoInfo = "0";
        } else {
            tipoSaldoInfo = "1";
        }


        Logger.logInfo("TipoSaldoLogin", "=>" + tipoSaldoInfo);

        return tipoSaldoInfo;

    }
}

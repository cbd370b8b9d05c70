/*
 * Plays a casino game in a full-screen WebView built in code, loading the URL from the urlgame
 * extra. Back steps through the game's history before leaving, and the WebView is destroyed with
 * the activity.
 */
package com.fensaren.kirolbet.web;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Muestra en su propio WebView el juego de casino cuya URL llega en el extra "urlgame".
 */
public class CasinoWebViewActivity extends Activity {

    private WebView gameWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameWebView = new WebView(this);
        setContentView(gameWebView);

        WebSettings settings = gameWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        gameWebView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("urlgame");
        // Without the extra, the screen stays blank.
        if (url != null) {
            gameWebView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (gameWebView.canGoBack()) {
            gameWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        gameWebView.destroy();
        super.onDestroy();
    }
}

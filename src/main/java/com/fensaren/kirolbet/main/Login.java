/*
 * Shows the login page in the shared web view. onCreate sets up a custom action bar, sets loggedIn
 * and initialises WebViewManager with this activity before loading the host's login link. Back
 * opens Welcome instead of closing, and onStop finishes the activity, so the screen is ended
 * whenever it leaves the foreground.
 */
package com.fensaren.kirolbet.main;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.analytics.AnalyticsHelper;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;

public class Login extends AppCompatActivity {

    private BroadcastReceiver receiver;
    /**
     * Static flag set to true in onCreate; nothing in this class resets it.
     */
    public static boolean loggedIn = false;

    private void trackLoginScreen() {
        // Records the screen view and the activity start; onStop reports the matching stop.
        AnalyticsHelper.trackScreen(this, "Login");
        AnalyticsHelper.onActivityStart(this);
    }

    @Override
    public void onBackPressed() {
        Intent welcome = new Intent(this, Welcome.class);
        startActivity(welcome);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Configurar action bar
        final ActionBar actionBar = getSupportActionBar();

        // Establecer layout personalizado
        actionBar.setCustomView(R.layout.top_actionbar_custom_login);

        // Deshabilitamos el por defecto y activamos el personalizado
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        loggedIn = true;

        // WebViewManager must be initialised with this activity before its static webView is used
        // to load the login URL.
        WebViewManager.INSTANCE.init(this);
        WebViewManager.webView.loadUrl(PrefsUtils.getHost(this) + getString(R.string.linkLogin));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        trackLoginScreen();
    }

    @Override
    public void onStop() {
        super.onStop();

        AnalyticsHelper.onActivityStop(this);
        // Finishing in onStop keeps this screen out of the back stack once it is hidden.
        finish();
    }

}

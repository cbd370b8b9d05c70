package com.fensaren.kirolbet.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.main.LoginFormSupport;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.web.WebViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A session token for the logged-in user, handed to the page, which opens the external page with it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginFormSupport.PageWebView.class)
public class TokenLoaderTest {
    private static final Pattern OPEN = Pattern.compile("javascript:window\\.ANDAPPINTERFACE\\.openExternalPage\\('([^']*)','([^']*)'\\);");
    private Context app;
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "token-test-device");
        prefs = app.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        prefs.edit().putString("idComunidad", "1").putString("idioma", "/esp/").apply();
        WebViewManager.webView = null;
        Intent intent = LoginFormSupport.login("ane", "ane1234");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Await.settle(Duration.ofMillis(300));
        LoginFormSupport.PageWebView.scripts.clear();
    }

    private Matcher openCall() {
        for (String s : LoginFormSupport.PageWebView.scripts) {
            Matcher m = OPEN.matcher(s);
            if (m.matches()) return m;
        }
        return null;
    }

    @Test
    public void tokenOfTheSessionOpensTheAccountPage() throws Exception {
        String account = app.getString(R.string.linkMiCuenta);
        new TokenLoader(main, prefs, account);
        assertTrue(Await.until(() -> openCall() != null));

        Matcher call = openCall();
        String token = call.group(1);
        assertTrue(token, token.matches("[0-9a-f-]{36}"));
        assertEquals(account, call.group(2));

        // The page hands both back to the app, which opens the site's session redirect in the browser.
        WebViewManager.JsBridge bridge = (WebViewManager.JsBridge) shadowOf(WebViewManager.webView).getJavascriptInterface("ANDAPPINTERFACE");
        bridge.openExternalPage(token, account);
        Await.settle(Duration.ofMillis(100));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().contains("token=" + token));
    }

    @Test
    public void withoutConnectionNoTokenIsAskedAndNothingOpens() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        new TokenLoader(main, prefs, app.getString(R.string.linkMiCuenta));
        Await.settle(Duration.ofMillis(500));
        assertEquals(null, openCall());
    }
}

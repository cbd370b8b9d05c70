/*
 * Logs a user into MainActivity and then checks that TokenLoader opens a browser view of the
 * site's session redirect for a given page link. Setup fixes the device id, community and language
 * in KJ_USER_PREFS, logs in and empties the started-activity queue, so the next intent each test
 * takes is the one TokenLoader started. On an error reply or a host no request can be built for,
 * the page still opens with token=null in its URL; without a connection nothing opens.
 */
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

/** A session token for the logged-in user, with which the external page opens through the site's session redirect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginFormSupport.PageWebView.class)
public class TokenLoaderTest {
    private Context app;
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "token-test-device");
        prefs = app.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        // The language value is the path prefix the redirect URL is expected to carry, as in
        // /esp/Application/RedirectSession.
        prefs.edit().putString("idComunidad", "1").putString("idioma", "/esp/").apply();
        // Clears the static WebView an earlier test may have left, so MainActivity builds its own.
        WebViewManager.webView = null;
        Intent intent = LoginFormSupport.login("ane", "ane1234");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Await.settle(Duration.ofMillis(300));
        // Each getNextStartedActivity call removes one intent from the queue, so this empty loop
        // drops everything the login started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens the login started
        }
    }

    @Test
    public void tokenOfTheSessionOpensTheAccountPage() throws Exception {
        String account = app.getString(R.string.linkMiCuenta);
        new TokenLoader(main, prefs, account);
        // The site's session redirect opens in the browser with the server's token and the page.
        Intent[] view = new Intent[1];
        assertTrue(Await.until(() -> (view[0] = shadowOf(main).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The token must be 36 characters of lower-case hex and dashes, followed by the page link
        // and ?nredirect=1; the data string doubles as the failure message.
        assertTrue(view[0].getDataString(), view[0].getDataString().matches(".*/esp/Application/RedirectSession\\?token=[0-9a-f-]{36}&url=" + account + "\\?nredirect=1"));
    }

    @Test
    public void withoutConnectionNoTokenIsAskedAndNothingOpens() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        new TokenLoader(main, prefs, app.getString(R.string.linkMiCuenta));
        Await.settle(Duration.ofMillis(500));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    private String pageOpenedWithHost(String host) throws Exception {
        // Callers pass a host that makes the token request fail; the method returns the data
        // string of the view intent that opens anyway.
        prefs.edit().putString("hostComunidad", host).apply();
        new TokenLoader(main, prefs, app.getString(R.string.linkMiCuenta));
        Intent[] view = new Intent[1];
        assertTrue(Await.until(() -> (view[0] = shadowOf(main).getNextStartedActivity()) != null));
        return view[0].getDataString();
    }

    @Test
    public void anErrorReplyStillOpensThePageWithoutToken() throws Exception {
        // An unknown community: the server answers 404 with a JSON error.
        assertTrue(pageOpenedWithHost("http://localhost:8787/c/ZZZ").contains("token=null&"));
    }

    @Test
    public void aHostTheRequestCannotBeBuiltForStillOpensThePage() throws Exception {
        assertTrue(pageOpenedWithHost("http://localhost:8787/c/1 x").contains("token=null&"));
    }
}

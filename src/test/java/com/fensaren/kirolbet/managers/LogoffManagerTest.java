/*
 * Covers logging off from the home screen's menu and from the page through its JavaScript bridge.
 * Each test logs in with LoginFormSupport under a fixed ANDROID_ID, so
 * LoginFormSupport.serverIsLogged can ask the server whether that device's session is still open.
 * After logoff the tests check the stored userId, LoginRequest.sessionId, menu visibility and the
 * sliding menu's entries. Without a connection, or with an unusable host, the user must be kept.
 */
package com.fensaren.kirolbet.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Menu;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.main.LoginFormSupport;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.main.Record;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Logging off: the home screen's logoff item (LogoffManager) and the page's logoff through the JS bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginFormSupport.PageWebView.class)
public class LogoffManagerTest {
    private static final String DEVICE = "logoff-test-device";
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        prefs = app.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        prefs.edit().putString("idComunidad", "1").putString("idioma", "/esp/").putBoolean("tutorialHecho", true)
                .putBoolean("haSeleccionadoComunidad", true).apply();
        WebViewManager.webView = null;
    }

    private Welcome homeScreen() throws InterruptedException {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // Lets startup work settle before the options menu is read.
        Await.settle(Duration.ofMillis(300));
        return welcome;
    }

    @Test
    public void homeLogoffEndsTheSessionAndForgetsTheUser() throws Exception {
        LoginFormSupport.login("ane", "ane1234");
        // The server session is open before logoff, which is what makes the "0" checked later
        // meaningful.
        assertEquals("1", LoginFormSupport.serverIsLogged(DEVICE));
        Welcome welcome = homeScreen();
        Menu menu = shadowOf(welcome).getOptionsMenu();
        assertTrue(menu.findItem(R.id.logoff).isVisible());

        // The click starts an asynchronous logoff; the wait ends once userId is cleared.
        shadowOf(welcome).clickMenuItem(R.id.logoff);
        assertTrue(Await.until(() -> prefs.getString("userId", "x").isEmpty()));

        assertEquals("0", LoginFormSupport.serverIsLogged(DEVICE));
        assertFalse(menu.findItem(R.id.logoff).isVisible());
        // The session id held statically by LoginRequest is dropped as well.
        assertNull(com.fensaren.kirolbet.managers.LoginRequest.sessionId);
    }

    @Test
    public void homeLogoffWithoutConnectionKeepsTheUser() throws Exception {
        LoginFormSupport.login("ane", "ane1234");
        Welcome welcome = homeScreen();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the logoff must not reach the server: both the local user and the
        // server session remain.
        shadowOf(cm).setActiveNetworkInfo(null);

        shadowOf(welcome).clickMenuItem(R.id.logoff);
        Await.settle(Duration.ofMillis(500));
        assertEquals("ane", prefs.getString("userId", ""));
        assertEquals("1", LoginFormSupport.serverIsLogged(DEVICE));
    }

    @Test
    public void pageLogoffThroughTheBridgeClearsUserSessionAndMenus() throws Exception {
        Intent intent = LoginFormSupport.login("ane", "ane1234");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Await.settle(Duration.ofMillis(300));
        // The page reaches the app through the interface registered as ANDAPPINTERFACE; the test
        // calls it as the page would.
        WebViewManager.JsBridge bridge = (WebViewManager.JsBridge) shadowOf(WebViewManager.webView).getJavascriptInterface("ANDAPPINTERFACE");
        // Calling onLogin first makes the user item visible, so its hiding after logoff can be
        // observed.
        bridge.onLogin("0", "ane");
        Await.settle(Duration.ofMillis(100));
        assertTrue(MainActivity.optionsMenu.findItem(R.id.usuarioYSaldo).isVisible());

        bridge.onLogOff();
        Await.settle(Duration.ofMillis(100));

        assertEquals("", prefs.getString("userId", "x"));
        // The -1 default again shows the bonus count was actively reset to 0.
        assertEquals(0, prefs.getInt("bonosDisponibles", -1));
        assertNull(com.fensaren.kirolbet.managers.LoginRequest.sessionId);
        assertFalse(MainActivity.optionsMenu.findItem(R.id.usuarioYSaldo).isVisible());
        List<String> labels = new ArrayList<>();
        // Collects the sliding menu's labels; after logoff they must include the login entry.
        for (Record r : FragmentSlidingMenuList.menuAdapter.items) labels.add(r.getLabel());
        // The label list serves as the failure message, showing what the menu held instead.
        assertTrue(labels.toString(), labels.contains(app.getString(R.string.lateral_login)));
    }

    @Test
    public void logoffWithAnUnusableHostKeepsTheUser() throws Exception {
        prefs.edit().putString("hostComunidad", "http://localhost:8787/c/1 x").putString("userId", "ane").apply();
        // No wait follows construction, so userId is read right after LogoffManager is built with
        // the unusable host in place.
        new LogoffManager(app);
        assertEquals("ane", prefs.getString("userId", ""));
    }
}

/*
 * Checks the balance popup opened from the options menu's user item, with the page WebView
 * shadowed by LoginFormSupport.PageWebView and a session opened through LoginFormSupport.login.
 * loggedInWebScreen builds MainActivity for that session and then sets
 * caducidadOnClickUsuarioYSaldo an hour ahead before any popup opens. The tests compare the
 * balances and bonus count written to KJ_USER_PREFS and BetTotals with what the menu badge and
 * popup show for the page being viewed. Further tests cover a session ended on the server, no
 * connection, an unusable host and a reply without balances.
 */
package com.fensaren.kirolbet.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.main.BetTotals;
import com.fensaren.kirolbet.main.LoginFormSupport;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.web.WebViewManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The balance popup's refresh row (LoginManager) and what the popup shows for the page's balance type. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginFormSupport.PageWebView.class)
public class LoginManagerTest {
    private static final String HOST = "http://localhost:8787";
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID names this device, so LoginFormSupport.serverLogoff can later end
        // exactly this session.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "balance-test-device");
        prefs = app.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        // Community 1 as MenuInfoLoader leaves it: freebets are on.
        prefs.edit().putString("idComunidad", "1").putString("idioma", "/esp/").putString("freebetActive", "true").apply();
        WebViewManager.webView = null;
    }

    private MainActivity loggedInWebScreen() throws Exception {
        Intent intent = LoginFormSupport.login("ane", "ane1234");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Await.settle(Duration.ofMillis(300));
        // The user item was just clicked: only the popup's refresh row asks the server.
        prefs.edit().putLong("caducidadOnClickUsuarioYSaldo", System.currentTimeMillis() + 3_600_000).apply();
        return main;
    }

    private static String money(double value) {
        // Two decimals in the app's current locale, so 165.5 becomes 165.50 or 165,50 depending on
        // that locale's decimal separator, matching what the views show.
        return String.format(LocaleManager.getCurrentLocale(), "%.2f", value);
    }

    private static View openBalancePopup() {
        // The menu and popup are static fields on MainActivity, set by whichever activity built
        // them last.
        MenuItem user = MainActivity.optionsMenu.findItem(R.id.usuarioYSaldo);
        user.getActionView().performClick();
        return MainActivity.balancePopup.getContentView();
    }

    @Test
    public void refreshRowReloadsUserBalancesAndActiveBonuses() throws Exception {
        loggedInWebScreen();
        // Balances and bonuses as they were before the refresh.
        BetTotals.reset();
        prefs.edit().putInt("bonosDisponibles", 0).apply();

        openBalancePopup().findViewById(R.id.rowActualizarSaldo).performClick();
        // The bonus count turning positive shows that the refresh reply has been handled.
        assertTrue(Await.until(() -> prefs.getInt("bonosDisponibles", 0) > 0));

        // Freebet and sports bonus are active (the third is used up): 2; on a betting page the total
        // is deposit + prizes + betting bonus.
        assertEquals(2, prefs.getInt("bonosDisponibles", 0));
        assertEquals("ane", prefs.getString("usr", ""));
        MenuItem user = MainActivity.optionsMenu.findItem(R.id.usuarioYSaldo);
        assertEquals("ANE", ((TextView) user.getActionView().findViewById(R.id.nombre_usuario)).getText().toString());
        // The three amounts sum to 165.50; the menu's balance carries no currency symbol, unlike
        // the popup's.
        assertEquals(money(120.50 + 35.00 + 10.0), ((TextView) user.getActionView().findViewById(R.id.saldo)).getText().toString());
        MenuItem bonus = MainActivity.optionsMenu.findItem(R.id.bonosDisponibles);
        assertEquals("2", ((TextView) bonus.getActionView().findViewById(R.id.badgeBonosDisponibles)).getText().toString());
    }

    @Test
    public void popupShowsTheBonusWalletOfThePageBeingViewed() throws Exception {
        loggedInWebScreen();
        // The currency symbol the popup appends after each amount.
        String euro = app.getString(R.string.simbolo_moneda);

        // A betting page: the freebet (betting) wallet.
        WebViewManager.webView.loadUrl(HOST + "/Mobile/esp/Index");
        // The popup's wallet rows follow the URL loaded at the moment it opens.
        View popup = openBalancePopup();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.lySaldoFreebets).getVisibility());
        assertEquals(money(10.0) + euro, ((TextView) popup.findViewById(R.id.cantSaldoFreebet)).getText().toString());
        assertEquals(View.GONE, popup.findViewById(R.id.lySaldoCasino).getVisibility());
        // Each popup is dismissed before the next page is loaded.
        MainActivity.balancePopup.dismiss();

        // The casino: its own wallet instead.
        WebViewManager.webView.loadUrl(HOST + "/Mobile/esp/Casino");
        popup = openBalancePopup();
        assertEquals(View.GONE, popup.findViewById(R.id.lySaldoFreebets).getVisibility());
        assertEquals(money(5.0) + euro, ((TextView) popup.findViewById(R.id.cantSaldoBono)).getText().toString());
        MainActivity.balancePopup.dismiss();

        // The account: casino and slots wallets together, and every wallet in the total.
        WebViewManager.webView.loadUrl(HOST + "/Mobile/esp/Account");
        popup = openBalancePopup();
        assertEquals(money(5.0) + euro, ((TextView) popup.findViewById(R.id.cantSaldoBono)).getText().toString());
        // On the account page all four amounts count: 120.50 + 35.00 + 10.0 + 5.0 = 170.50.
        assertEquals(120.50 + 35.00 + 10.0 + 5.0, BetTotals.computeTotal(), 0.001);
    }

    @Test
    public void refreshAfterTheSessionEndedForgetsTheUserAndOfflineChangesNothing() throws Exception {
        loggedInWebScreen();
        View popup = openBalancePopup();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline refresh.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        popup.findViewById(R.id.rowActualizarSaldo).performClick();
        Await.settle(Duration.ofMillis(500));
        // Offline, the refresh leaves the stored user untouched.
        assertEquals("ane", prefs.getString("userId", ""));

        // Back online, but the server ended the session (logged off elsewhere).
        shadowOf(cm).setActiveNetworkInfo(online);
        // Ends this device's session on the server, so the next refresh reply no longer reports
        // the user as logged in.
        LoginFormSupport.serverLogoff("balance-test-device");
        openBalancePopup().findViewById(R.id.rowActualizarSaldo).performClick();
        assertTrue(Await.until(() -> prefs.getString("userId", "x").isEmpty()));
        // The default of -1 proves bonosDisponibles was actively written as 0 when the user was
        // forgotten.
        assertEquals(0, prefs.getInt("bonosDisponibles", -1));
    }

    @Test
    public void statusCheckWithAnUnusableHostChangesNothing() throws Exception {
        // The trailing " x" leaves the host unusable; building LoginManager starts its status
        // check, which must then leave userId alone.
        prefs.edit().putString("hostComunidad", HOST + "/c/1 x").putString("userId", "ane").apply();
        new LoginManager(app);
        Await.settle(Duration.ofMillis(300));
        assertEquals("ane", prefs.getString("userId", ""));
    }

    @Test
    public void replyWithoutBalancesForgetsTheUserWithZeroTotals() throws Exception {
        // Offline, nothing reaches the server, and only the reply passed below is handled.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs.edit().putString("userId", "ane").apply();
        BetTotals.setDepositBalance(7);
        // isLogged "0" with no balance fields: the user is forgotten and the deposit of 7 set
        // above is cleared, leaving a total of 0.
        new LoginManager(app).onLoginResponse(200, new JSONObject("{\"isLogged\":\"0\",\"userName\":\"\"}"));
        assertEquals("", prefs.getString("userId", "x"));
        assertEquals(0, BetTotals.computeTotal(), 0);
    }
}

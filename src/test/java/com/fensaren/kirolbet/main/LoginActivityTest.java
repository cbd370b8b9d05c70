/*
 * Runs LoginActivity in Robolectric with a shadow WebView that records non-javascript page loads,
 * fills and submits the form through submit(), and follows the screens the app starts in response.
 * awaitStart drains the application's started-activity queue into the started list, so intents
 * from earlier steps stay searchable until a test clears that list. Assertions then read
 * KJ_USER_PREFS, the push server's record for "login-test-device", the cookie store, toasts and
 * alert dialogs. setUp clears the static WebView and page list, since static values would
 * otherwise carry over from one test to the next.
 */
package com.fensaren.kirolbet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.managers.LoginRequest;
import com.fensaren.kirolbet.web.AlertDialogLoading;
import com.fensaren.kirolbet.web.WebViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The login form against the stand-in server's users, as LoginActivity runs LoginRequest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoginActivityTest.PageWebView.class)
public class LoginActivityTest {

    /** Keeps the pages (not javascript: calls) that the app loads into a WebView. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static, so it is shared by every shadowed WebView; setUp clears it before each test.
         */
        static final List<String> pages = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // javascript: calls into the page are left out so the list holds only real page loads;
            // every URL is still passed to super.
            if (!url.startsWith("javascript:")) pages.add(url);
            super.loadUrl(url);
        }
    }

    private Context app;
    private SharedPreferences prefs;
    /**
     * Filled newest-first by awaitStart; tests that check several logins clear it between steps.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        // A fixed id, which the first test looks up on the push server.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "login-test-device");
        prefs = app.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        // Community 1 and the "/esp/" language are preset; the first test then expects the index
        // under /Mobile/esp/.
        prefs.edit().putString("idComunidad", "1").putString("idioma", "/esp/").apply();
        // A fresh start: no web screen open yet.
        WebViewManager.webView = null;
        PageWebView.pages.clear();
    }

    /**
     * Each call builds a new LoginActivity and returns right after the click, without waiting for
     * the request.
     */
    private LoginActivity submit(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** Waits until the app starts the given screen and returns the intent it used. */
    private Intent awaitStart(Class<? extends Activity> screen) throws InterruptedException {
        // The result of until is ignored; if the screen never appears, the search below finds
        // nothing and the AssertionError lists what did start.
        Await.until(() -> {
            for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
                 i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                // Each drained intent is inserted at the front, so the search below meets the most
                // recently drained match first.
                started.add(0, i);
            }
            return started.stream().anyMatch(i -> screen.getName().equals(i.getComponent().getClassName()));
        });
        for (Intent i : started) {
            if (screen.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError(screen.getSimpleName() + " was not started; started: " + started);
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void loginStoresUserBalanceAndSessionSubscribesPushAndOpensWebScreen() throws Exception {
        LoginActivity login = submit("ane", "ane1234");

        // The loading overlay is started before the main screen.
        assertEquals(AlertDialogLoading.class.getName(), awaitStart(AlertDialogLoading.class).getComponent().getClassName());
        Intent main = awaitStart(MainActivity.class);
        assertEquals(app.getString(R.string.linkIndex), main.getStringExtra("URL_EXTRA"));
        assertEquals("ane", prefs.getString("usr", ""));
        assertEquals("ane", prefs.getString("userId", ""));
        // The balance is kept as the string "155.50".
        assertEquals("155.50", prefs.getString("saldo", ""));
        assertFalse(prefs.getString("seed", "").isEmpty());
        assertEquals("u1-70001", prefs.getString("canalIdUsuario", ""));
        assertTrue(Await.until(() -> {
            try {
                // The channel is matched with its quotes so that, for example, "u1-700010" would
                // not count as "u1-70001".
                return get("http://localhost:8787/push/dispositivos/login-test-device").contains("\"u1-70001\"");
            } catch (Exception e) {
                return false;
            }
        }));

        // The web screen opens the index with the session's cookies.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        Await.settle(Duration.ofMillis(300));
        assertTrue(PageWebView.pages.toString(), PageWebView.pages.contains("http://localhost:8787/Mobile/esp/Index"));
        String cookies = CookieManager.getInstance().getCookie("http://localhost:8787");
        // The non-empty check matters: with an empty aspxAuth, the contains test would pass on any
        // ".ASPXAUTH=" cookie.
        assertTrue(cookies, cookies.contains(".ASPXAUTH=" + LoginRequest.aspxAuth) && !LoginRequest.aspxAuth.isEmpty());
    }

    @Test
    public void rememberedPasswordIsStoredEncryptedAndFilledBackNextTime() throws Exception {
        // autologin "1" is what makes the remember checkbox visible, as asserted next.
        prefs.edit().putString("autologin", "1").apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CheckBox remember = login.findViewById(R.id.checkBoxRecordar);
        assertEquals(View.VISIBLE, remember.getVisibility());
        ((EditText) login.findViewById(R.id.user)).setText("ane");
        ((EditText) login.findViewById(R.id.password)).setText("ane1234");
        remember.setChecked(true);
        login.findViewById(R.id.sign_in_button).performClick();
        awaitStart(MainActivity.class);

        assertEquals("1", prefs.getString("recordarme", ""));
        String stored = prefs.getString("pwd", "");
        assertFalse(stored.isEmpty());
        // The stored password must differ from the typed one, while the next form must still show
        // it in plain text.
        assertNotEquals("ane1234", stored);

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("ane", ((EditText) again.findViewById(R.id.user)).getText().toString());
        assertEquals("ane1234", ((EditText) again.findViewById(R.id.password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxRecordar)).isChecked());
    }

    @Test
    public void emptyUserOrPasswordIsFlaggedAndNothingStarts() {
        // Both fields empty: each one gets its own required-field error.
        LoginActivity login = submit("", "");
        assertEquals(app.getString(R.string.errorUsuarioRequired), ((EditText) login.findViewById(R.id.user)).getError().toString());
        assertEquals(app.getString(R.string.errorPasswordRequired), ((EditText) login.findViewById(R.id.password)).getError().toString());

        login = submit("ane", "");
        assertEquals(null, ((EditText) login.findViewById(R.id.user)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.password)).getError());
        // The queue is still empty after both submits, so invalid input starts no screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordReturnsToTheFormWithTheServerMessage() throws Exception {
        // userId is cleared first so the final check shows a failed login stores none.
        prefs.edit().putString("userId", "").apply();
        submit("ane", "mal");

        Intent back = awaitStart(LoginActivity.class);
        // The server's message travels back in the mensajeError extra, while a generic toast is
        // shown.
        assertEquals("Usuario o contraseña incorrectos.", back.getStringExtra("mensajeError"));
        assertEquals(app.getString(R.string.loginNoPosible), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("userId", ""));

        // Reopening the form with the returned intent shows that message in an alert dialog.
        Robolectric.buildActivity(LoginActivity.class, back).setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Usuario o contraseña incorrectos.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void otherAnswerCodesBlockedUnverifiedPendingAndOtherCommunity() throws Exception {
        // Blocked (code 1): back to the form with the server's message.
        submit("iker", "iker1234");
        // Code 1 here returns to the form carrying the server's "blocked" text.
        assertEquals("Tu usuario está bloqueado.", awaitStart(LoginActivity.class).getStringExtra("mensajeError"));

        // A user of another community (code 5): the single-login notice with the credentials.
        started.clear();
        // The list was just cleared, so the LoginActivity intent from the blocked step cannot
        // match here.
        submit("mikel", "mikel1234");
        Intent aviso = awaitStart(AvisoLoginUnico.class);
        assertEquals("mikel", aviso.getStringExtra("user"));
        assertEquals("mikel1234", aviso.getStringExtra("password"));
        assertEquals("2", aviso.getStringExtra("codEmpresa"));
        // The notice receives the typed credentials, the user's community "2" and hacerLogin true,
        // so it can log in after a switch.
        assertTrue(aviso.getBooleanExtra("hacerLogin", false));

        // Pending privacy acceptance (code 2): logged in, stored and subscribed like a success.
        started.clear();
        submit("nerea", "nerea1234");
        awaitStart(MainActivity.class);
        assertEquals("nerea", prefs.getString("userId", ""));
        // Code 2 still stores the user and the push channel, as a success does.
        assertEquals("u1-70004", prefs.getString("canalIdUsuario", ""));

        // Unverified user of community 5 (code 1, state 3): enters logged in.
        started.clear();
        // Switching to community 5 and its host makes jon's login be sent for that community.
        prefs.edit().putString("hostComunidad", "http://localhost:8787/c/5").putString("idComunidad", "5").apply();
        submit("jon", "jon1234");
        // This path hands MainActivity the value "LOGEADO" instead of the index link.
        assertEquals("LOGEADO", awaitStart(MainActivity.class).getStringExtra("URL_EXTRA"));
        assertEquals("jon", prefs.getString("userId", ""));
    }

    @Test
    public void noConnectionReturnsToTheFormWithTheLoginError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the submit.
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = submit("ane", "ane1234");

        Intent back = awaitStart(LoginActivity.class);
        // The form finishes itself and is reopened with a non-empty error message.
        assertTrue(login.isFinishing());
        assertFalse(back.getStringExtra("mensajeError").isEmpty());
        assertEquals(app.getString(R.string.loginNoPosible), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Exercises the Welcome home screen of a returning user. setUp marks the tutorial and community
 * choice as done and grants camera and location, and fixes host, language and app version, so
 * Welcome stays open and skips the update dialog unless a test changes those preferences. Taps are
 * checked through the activity intent they start, read from the shadow application's queue;
 * drain() empties that queue first, so screens started during setup do not mix in. Banners, menu
 * data and login are fetched in the background from the host in hostComunidad, which several tests
 * rewrite to make requests fail, and results are awaited with Await.until.
 */
package com.fensaren.kirolbet.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.main.LoginActivity;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.managers.ImageCacheLoader;
import com.fensaren.kirolbet.managers.MenuInfoLoader;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The home screen of a returning user (tutorial done, community chosen) on a Spanish device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES")
public class WelcomeTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        // Granted up front, so the app's permission checks pass without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        prefs().edit().putBoolean("tutorialHecho", true).putBoolean("haSeleccionadoComunidad", true)
                .putString("idComunidad", "1").putString("hostComunidad", app.getString(R.string.host))
                .putString("idioma", "/esp/").putString("VersionAppPreferences", "3.2.0.0").commit();
    }

    @Test
    public void homeButtonsAndLogoOpenTheMainScreenAtTheirSections() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        // The labels are in upper-case Spanish because of the es-rES qualifier on the class.
        assertEquals("DEPORTES", text(welcome, R.id.textButtonDeportes));
        assertEquals("CARRERAS", text(welcome, R.id.textButtonLocales));
        assertEquals("REGÍSTRATE", text(welcome, R.id.textButtonRegistro));
        // Clears the screens started during setup, so each nextScreen below reads only what the
        // tap started.
        drain();

        // The home buttons are touched rather than clicked; each must open MainActivity with its
        // section link in URL_EXTRA.
        assertEquals(app.getString(R.string.linkIndex), urlOpenedBy(welcome, R.id.buttonDeportes));
        assertEquals(app.getString(R.string.linkFutbol), urlOpenedBy(welcome, R.id.buttonFutbol));
        assertEquals(app.getString(R.string.linkLive), urlOpenedBy(welcome, R.id.buttonLive));
        assertEquals(app.getString(R.string.linkGalgos), urlOpenedBy(welcome, R.id.buttonLocales));
        assertEquals(app.getString(R.string.linkRegistrate), urlOpenedBy(welcome, R.id.buttonRegistro));
        touch(welcome.findViewById(R.id.buttonLectorDeBoletos));
        // The ticket-reader button sends ESCANEAR as the string "true" instead of a link.
        assertEquals("true", nextScreen(MainActivity.class).getStringExtra("ESCANEAR"));
        // The logo reacts to a plain click and opens the index link.
        welcome.findViewById(R.id.imageViewDefault).performClick();
        assertEquals(app.getString(R.string.linkIndex), nextScreen(MainActivity.class).getStringExtra("URL_EXTRA"));
    }

    @Test
    public void optionsMenuLogsInOnlyWithAConnection() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        drain();
        // With a connection, the login item opens LoginActivity.
        shadowOf(welcome).clickMenuItem(R.id.login);
        assertNotNull(nextScreen(LoginActivity.class));

        // With the active network removed, the same item shows the no-connection toast and starts
        // nothing.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        shadowOf(welcome).clickMenuItem(R.id.login);
        assertEquals(app.getString(R.string.sin_conexion_login), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loggedInMenuOpensTheAccountWithASessionTokenAndThenLogsOff() throws Exception {
        // A random device id, set as ANDROID_ID, so the login below is bound to this test's device
        // only.
        String device = "dev-" + java.util.UUID.randomUUID();
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, device);
        // ane logged in earlier on this device; a cold start, so no web screen and no shared WebView.
        JSONObject login = post("/api/esp/usuario/login", "Username=ane&Password=ane1234&IdDevice=" + device);
        // The user id and the tokenSeed from the login reply are saved as the app stores them, so
        // Welcome starts as logged in.
        prefs().edit().putString("userId", "ane").putString("seed", login.getString("tokenSeed")).commit();
        com.fensaren.kirolbet.web.WebViewManager.webView = null;
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        drain();

        // When logged in, the login item opens the account page in a browser through
        // RedirectSession with a fresh token.
        shadowOf(welcome).clickMenuItem(R.id.login);
        Intent[] view = new Intent[1];
        // Polled because the token is requested before the view intent is started; the one-element
        // array lets the lambda hand back the intent it read.
        assertTrue(Await.until(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // The token must be 36 characters of hex digits and hyphens, the shape of a UUID; on
        // failure the message shows the actual URL.
        assertTrue(view[0].getDataString(), view[0].getDataString().matches(java.util.regex.Pattern.quote(app.getString(R.string.host)
                + "/esp/Application/RedirectSession?token=") + "[0-9a-f-]{36}&url=" + app.getString(R.string.linkMiCuenta) + "\\?nredirect=1"));

        // Logging off sets userId to an empty string and hides the log-off item in the static
        // optionsMenu.
        shadowOf(welcome).clickMenuItem(R.id.logoff);
        assertTrue(Await.until(() -> prefs().getString("userId", "?").isEmpty()));
        assertFalse(Welcome.optionsMenu.findItem(R.id.logoff).isVisible());
    }

    @Test
    public void carouselShowsTheServersBannersAndATapOpensEachBannersLink() throws Exception {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        SliderLayout slider = welcome.findViewById(R.id.imageViewDinamico);
        // Community 1 is shown three banners; their images are kept under the last part of their paths.
        assertTrue(Await.until(() -> slider.getVisibility() == View.VISIBLE));
        for (String image : new String[]{"bienvenida.png", "notificaciones.png", "locales.png"}) {
            // The image file name is used as the assert message, so a failure names the missing
            // banner.
            assertTrue(image, app.getFileStreamPath(image).exists());
        }
        drain();
        Set<String> opened = new HashSet<>();
        // Each of the three positions is shown without animation and its slide clicked; collecting
        // into a set keeps the check independent of the order the server sends.
        for (int i = 0; i < 3; i++) {
            slider.setCurrentPosition(i, false);
            slider.getCurrentSlider().getView().performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            // Component plus URL_EXTRA; the notification and map screens carry no URL, which gives
            // "null".
            opened.add(intent.getComponent().getClassName() + " " + intent.getStringExtra("URL_EXTRA"));
        }
        Set<String> expected = new HashSet<>();
        expected.add(MainActivity.class.getName() + " /Mobile/esp/Promociones");
        expected.add(ListadoNotificaciones.class.getName() + " null");
        expected.add(MapView.class.getName() + " null");
        assertEquals(expected, opened);
    }

    @Test
    public void withoutTheBannerServerTheCarouselShowsTheDefaultBanner() throws Exception {
        // Pointing the host at port 1 leaves the banner download without an answer.
        prefs().edit().putString("hostComunidad", "http://localhost:1").commit();
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        SliderLayout slider = welcome.findViewById(R.id.imageViewDinamico);
        assertTrue(Await.until(() -> slider.getVisibility() == View.VISIBLE));
        drain();
        // The only slide is then the default banner, which opens the index link, and no server
        // image was saved.
        slider.getCurrentSlider().getView().performClick();
        assertEquals(app.getString(R.string.linkIndex), nextScreen(MainActivity.class).getStringExtra("URL_EXTRA"));
        assertFalse(app.getFileStreamPath("bienvenida.png").exists());
    }

    @Test
    public void aForcedMenuDownloadBeforeTheSideMenuExistsStoresTheOptions() throws Exception {
        // With no side-menu adapter and promosUrl emptied, a forced load (true) must still store
        // the downloaded options, seen as promosUrl being filled again.
        FragmentSlidingMenuList.menuAdapter = null;
        PrefsUtils.putString("promosUrl", "", app);
        new MenuInfoLoader(app, prefs(), true);
        assertTrue(Await.until(() -> !PrefsUtils.getString("promosUrl", app).isEmpty()));
    }

    @Test
    public void aHostThatMakesNoRequestAddsTheDefaultBannerAndAsksNoMenu() throws Exception {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        SliderLayout slider = welcome.findViewById(R.id.imageViewDinamico);
        assertTrue(Await.until(() -> slider.getVisibility() == View.VISIBLE));
        prefs().edit().putString("hostComunidad", app.getString(R.string.host) + " ").commit(); // a stray space: no valid URL
        // Both loaders run against the broken host after the server's banners have loaded, and the
        // default banner is then added after those three.
        new MenuInfoLoader(app, prefs(), false);
        new ImageCacheLoader(welcome, prefs(), welcome);
        Await.settle(Duration.ofMillis(300));
        drain();
        slider.setCurrentPosition(3, false); // after the server's three banners
        slider.getCurrentSlider().getView().performClick();
        assertEquals(app.getString(R.string.linkIndex), nextScreen(MainActivity.class).getStringExtra("URL_EXTRA"));
    }

    @Test
    public void menuDataOfTheCommunityIsDownloadedIntoTheMenuFile() throws Exception {
        // Community 2 has its own host path; its menu is saved as
        // menuData_<community>_<language>.json, and its download time under the same key in the
        // preferences.
        prefs().edit().putString("idComunidad", "2").putString("hostComunidad", app.getString(R.string.host) + "/c/2").commit();
        File menu = new File(app.getFilesDir(), "menuData_2_esp.json");
        Robolectric.buildActivity(Welcome.class).setup();
        // Waits for both the file and its timestamp, since either can appear first.
        assertTrue(Await.until(() -> menu.exists() && prefs().getLong("menuData_2_esp.json", 0) > 0));
        JSONObject data = new JSONObject(new String(Files.readAllBytes(menu.toPath()), StandardCharsets.UTF_8));
        assertEquals("Fútbol", data.getJSONArray("sportList").getJSONObject(0).getString("display"));
        assertEquals("es_es", data.getJSONObject("languageList").getString("esp"));
        // Navarra's own flags come with the menu.
        assertEquals("false", prefs().getString("casinoAvailable", ""));
    }

    @Test
    public void expiredMenuIsKeptWhenThereIsNoConnection() throws Exception {
        // A menu saved with timestamp 1 counts as expired; without a network it must be kept
        // unchanged, byte for byte.
        File menu = new File(app.getFilesDir(), "menuData_1_esp.json");
        Files.write(menu.toPath(), "{\"languageList\":{},\"sportList\":[]}".getBytes(StandardCharsets.UTF_8));
        prefs().edit().putLong("menuData_1_esp.json", 1).commit();
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Welcome.class).setup();
        drain();
        assertEquals("{\"languageList\":{},\"sportList\":[]}", new String(Files.readAllBytes(menu.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void whatsNewShowsAfterAnUpdateAndSkipSavesTheVersion() {
        // An older saved version makes Welcome show the whats-new dialog when it starts.
        prefs().edit().putString("VersionAppPreferences", "0.9").commit();
        Robolectric.buildActivity(Welcome.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(titles(dialog.findViewById(R.id.pager)).contains(app.getString(R.string.tutorialActuTituloPantalla_1)));

        // Skip closes the dialog and saves the current version, 3.2.0.0.
        dialog.findViewById(R.id.btnSaltar).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("3.2.0.0", prefs().getString("VersionAppPreferences", ""));
    }

    private JSONObject post(String path, String form) throws Exception {
        // Sends a form to the app host and parses the reply as JSON; the login test uses it.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(app.getString(R.string.host) + path).openConnection();
        // setDoOutput makes HttpURLConnection send the form as a POST body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("KJ_USER_PREFS", 0);
    }

    private static String text(Welcome welcome, int id) {
        return ((TextView) welcome.findViewById(id)).getText().toString();
    }

    /** The home buttons act on touch: a press and release on the button. */
    private static void touch(View button) {
        // Both events share the down time, the release comes 50 ms later, and both land at (5, 5)
        // inside the button.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private String urlOpenedBy(Welcome welcome, int button) {
        touch(welcome.findViewById(button));
        return nextScreen(MainActivity.class).getStringExtra("URL_EXTRA");
    }

    /** The next screen the app started, which must be of the given class. */
    private Intent nextScreen(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(app).getNextStartedActivity();
        // Fails with a message when nothing was started, rather than with a null pointer on the
        // next line.
        assertNotNull("no screen started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Forgets the screens started so far. */
    private void drain() {
        // Each call takes one intent off the queue, until it is empty.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // passed over
        }
    }

    private static Set<String> titles(View pager) {
        // A set, because the dialog's pager holds only the pages it has created and their order
        // does not matter.
        Set<String> titles = new HashSet<>();
        android.view.ViewGroup group = (android.view.ViewGroup) pager;
        for (int i = 0; i < group.getChildCount(); i++) {
            titles.add(((TextView) group.getChildAt(i).findViewById(R.id.tituloTutorial)).getText().toString());
        }
        return titles;
    }
}

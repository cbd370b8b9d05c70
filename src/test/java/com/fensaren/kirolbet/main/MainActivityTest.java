/*
 * Drives MainActivity under Robolectric with a shadowed WebView that records every loadUrl. It
 * then checks what the screen loads or starts in answer to intents, connectivity broadcasts, menu
 * and bottom-bar clicks, Back presses and calls on the page's JavaScript bridge. setUp resets the
 * static WebView, the URL log and the preferences (language /esp/, community host) before each
 * test, since WebViewManager, MainActivity and FragmentSlidingMenuList hold their state in static
 * fields. start builds the activity and lets pending work settle; later assertions read the last
 * recorded URL, the next started intent or a toast. javascript: URLs are recorded but not passed
 * on, so the page stays put and a test can assert the exact script sent.
 */
package com.fensaren.kirolbet.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.Await;
import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.managers.LoginRequest;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.notification.MatchEvent;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;
import com.fensaren.kirolbet.web.AlertDialogCaducidadCookie;
import com.fensaren.kirolbet.web.CasinoWebViewActivity;
import com.fensaren.kirolbet.web.WebViewManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The web screen: MainActivity with its WebViewManager page, the page's ANDAPPINTERFACE bridge, the side menu
 * (FragmentSlidingMenuList in the SlidingMenu), the language switch, sharing and saving a file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PageWebView.class)
public class MainActivityTest {
    // MainActivity asks EGL for a config: these test stand-ins answer for the JVM's missing libEGL.
    private static final Class<?>[] NO_GL = {com.google.android.gles_jni.EGLImpl.class, com.google.android.gles_jni.EGLContextImpl.class};
    /**
     * Base of every expected URL and the value setUp stores as hostComunidad; loginSeed also posts
     * here, so a server must answer on this port for the help-row test.
     */
    private static final String HOST = "http://localhost:8787";

    /** A WebView as the page sees it: every loadUrl is kept in order, and a javascript: URL leaves the page in place. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static, so it outlives a single test; setUp clears it, and tests read its last element
         * to get the most recent script sent to the page.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Recorded before the check, so javascript: calls appear in the log even though the
            // parent shadow never sees them.
            loaded.add(url);
            // Only non-script URLs reach ShadowWebView, so getLastLoadedUrl keeps the last real
            // page while scripts pile up only in loaded.
            if (!url.startsWith("javascript:")) super.loadUrl(url);
        }
    }

    private Context app;
    private ShadowApplication shadowApp;
    /**
     * KJ_USER_PREFS is the file whose idioma, hostComunidad, userId and seed entries the tests set
     * or read back.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StandIn.ensure();
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // The app drops its shared WebView when it restarts through Welcome; a new process has none either.
        WebViewManager.webView = null;
        // Cleared together with the WebView reset, so loaded(url) cannot match a URL from an
        // earlier test.
        PageWebView.loaded.clear();
        prefs = app.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        // Spanish path and HOST are the base settings; a test that needs Basque overwrites idioma
        // after this and before start.
        prefs.edit().putString("idioma", "/esp/").putString("hostComunidad", HOST).apply();
        // Granted before any activity is built, so the screen runs with camera, location and
        // storage permissions already held.
        shadowApp.grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * setup() takes the activity through create, start and resume; the 500 ms settle lets the
     * first page load and menu building run before any assertion.
     */
    private MainActivity start(Intent intent) throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Await.settle(Duration.ofMillis(500));
        return c.get();
    }

    private Intent mainIntent() {
        return new Intent(app, MainActivity.class);
    }

    /**
     * Drains the application's queue of started intents, so earlier starts are discarded and later
     * getNextStartedActivity calls see only new ones; returns them in queue order.
     */
    private List<Intent> startedActivities() {
        List<Intent> started = new ArrayList<>();
        Intent i;
        while ((i = shadowApp.getNextStartedActivity()) != null) started.add(i);
        return started;
    }

    /**
     * True if the URL was loaded at any point in this test, not only as the last entry.
     */
    private static boolean loaded(String url) {
        return PageWebView.loaded.contains(url);
    }

    /**
     * Reads the object registered under ANDAPPINTERFACE on the current shared WebView; only valid
     * after start, because setUp nulls that WebView.
     */
    private static WebViewManager.JsBridge bridge() {
        return (WebViewManager.JsBridge) shadowOf(WebViewManager.webView).getJavascriptInterface("ANDAPPINTERFACE");
    }

    /**
     * Finds the first adapter item whose label equals title and builds its row view against a
     * throwaway ListView, so a click goes through the row's own listener.
     */
    private static View menuRow(String title) {
        FragmentSlidingMenuList.MenuAdapter adapter = FragmentSlidingMenuList.menuAdapter;
        ListView list = new ListView(FragmentSlidingMenuList.context);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItem(i).getLabel())) return adapter.getView(i, null, list);
        }
        // Reached only when no label matches, which fails the test with the missing title.
        throw new AssertionError("no menu row " + title);
    }

    /**
     * Reads labels straight from the adapter's item list without building views; tests use it to
     * wait for the menu to be rebuilt.
     */
    private static List<String> menuLabels() {
        List<String> labels = new ArrayList<>();
        for (Record r : FragmentSlidingMenuList.menuAdapter.items) labels.add(r.getLabel());
        return labels;
    }

    /** Logs in at the stand-in server as the app's login does and gives the session's token seed. */
    private static String loginSeed(String user, String password) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(HOST + "/api/esp/usuario/login").openConnection();
        // setDoOutput(true) makes HttpURLConnection send a POST, which the login endpoint takes.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(("{\"Username\":\"" + user + "\",\"Password\":\"" + password + "\"}").getBytes());
        String body = new String(c.getInputStream().readAllBytes());
        // The response must be JSON holding a tokenSeed string, otherwise getString throws and the
        // test fails.
        return new org.json.JSONObject(body).getString("tokenSeed");
    }

    @Test
    public void intentRoutesThePageOnTheCommunityHostWithTheSessionCookies() throws Exception {
        // As LoginActivity leaves it after a login with the server.
        LoginRequest.sessionId = "S-123";
        // These statics outlive the test, so they are set back to null at its end.
        LoginRequest.aspxAuth = "AUTH-456";
        MainActivity main = start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live").putExtra("ESCANEAR", "true"));

        assertTrue(PageWebView.loaded.toString(), loaded(HOST + "/Mobile/esp/Live"));
        // Cookies are read back for HOST, so the screen must have stored both session values for
        // that host before loading.
        String cookies = CookieManager.getInstance().getCookie(HOST);
        assertTrue(cookies, cookies.contains(".ASPXAUTH=AUTH-456") && cookies.contains("ASP.NET_SessionId=S-123"));
        // ESCANEAR also opens the ticket scanner.
        List<Intent> started = startedActivities();
        assertTrue(started.toString(), started.stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(PocketScanner.class.getName())));

        // A push notification's URL (urlParse) from an Android path goes to the mobile page.
        main.onNewIntent(mainIntent().putExtra("urlParse", "/Android/esp/Evento/77"));
        // Worked case: /Android/esp/Evento/77 loads HOST + /Mobile/Evento/77, so the Android
        // prefix becomes Mobile and the language segment is dropped.
        assertEquals(HOST + "/Mobile/Evento/77", shadowOf(WebViewManager.webView).getLastLoadedUrl());

        // A deep link to the deposits opens that page inside the loaded mobile site.
        main.onNewIntent(mainIntent().setData(Uri.parse("kirolbet://ingresos")));
        // The deep link does not reload the page; it becomes a changePage script, which is why the
        // last recorded entry is checked instead of getLastLoadedUrl.
        assertEquals("javascript:apiApp.changePage('esp/MiCuenta/Ingresos')", PageWebView.loaded.get(PageWebView.loaded.size() - 1));
        // A tracking link without a query opens its path on the site.
        main.onNewIntent(mainIntent().setData(Uri.parse(HOST + "/track/promo")));
        // The tracking link's own host and path are loaded as they stand.
        assertEquals(HOST + "/track/promo", shadowOf(WebViewManager.webView).getLastLoadedUrl());
        LoginRequest.sessionId = null;
        LoginRequest.aspxAuth = null;
    }

    @Test
    public void failedLoadShowsTheOfflinePageAndReconnectionReloadsTheIndex() throws Exception {
        MainActivity main = start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live"));
        WebView web = WebViewManager.webView;

        // Calls the client's error callback directly, as WebView would for a failed load, with the
        // URL that was being loaded.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_INTERNET_DISCONNECTED", HOST + "/Mobile/esp/Live");
        ShadowWebView.LoadDataWithBaseURL offline = shadowOf(web).getLastLoadDataWithBaseURL();
        // The offline page is loaded as data with the asset folder as base, so relative links
        // inside it resolve to bundled assets.
        assertEquals("file:///android_asset/", offline.baseUrl);
        assertTrue(offline.data.contains(app.getString(R.string.servicioNoDisponible1)));
        assertTrue(WebViewManager.noConnection);

        // Sent under the app's own action name; EXTRA_NO_CONNECTIVITY false reports the network as
        // back.
        main.sendBroadcast(new Intent("kirolbet.CONNECTIVITY_CHANGE").putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // Polls until the flag clears instead of asserting at once; the reload then goes to the
        // index, not to the page that failed.
        Await.until(() -> !WebViewManager.noConnection);
        assertEquals(HOST + "/Mobile/esp/Index", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void lostConnectionShowsTheOfflinePageAndNothingLoadsUntilItComesBack() throws Exception {
        MainActivity main = start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live"));
        WebView web = WebViewManager.webView;
        // Finishes the first load before the network drops, so the offline page replaces a page
        // that was fully shown.
        shadowOf(web).getWebViewClient().onPageFinished(web, HOST + "/Mobile/esp/Live");
        Await.settle(Duration.ofMillis(200));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, anything that asks ConnectivityManager sees the device offline,
        // in line with the broadcast sent next.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent("kirolbet.CONNECTIVITY_CHANGE").putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Await.settle(Duration.ofMillis(200));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(app.getString(R.string.servicioNoDisponible1)));

        // Counts every recorded load, scripts included, so equality below means the new intent
        // loaded neither a page nor a script.
        int before = PageWebView.loaded.size();
        main.onNewIntent(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Casino"));
        assertEquals(before, PageWebView.loaded.size());
        assertTrue(WebViewManager.noConnection);
    }

    @Test
    public void linksOutsideTheSiteAreBlocked() throws Exception {
        start(mainIntent());
        WebView web = WebViewManager.webView;
        // true means the WebView does not load the URL itself; the next line shows a site path on
        // a foreign host is still refused, so the host decides.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ads.example.com/promo"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ads.example.com/Mobile/esp/Live"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, HOST + "/Mobile/esp/Live"));
        // An outside https host is let through, so the allowed hosts are more than HOST alone.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://s5.sir.sportradar.com/x"));
    }

    @Test
    public void optionsMenuActionBarAndBottomNavigationDoWhatTheySay() throws Exception {
        MainActivity main = start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live"));
        ShadowActivity screen = shadowOf(main);
        // Drains intents started during setup, so the starts read below come only from the menu
        // items.
        startedActivities();

        // Logged out: the user item opens the login screen.
        MainActivity.optionsMenu.performIdentifierAction(R.id.loginMain, 0);
        Intent login = screen.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries the page being shown as urlActual.
        assertEquals(HOST + "/Mobile/esp/Live", login.getStringExtra("urlActual"));

        MainActivity.optionsMenu.performIdentifierAction(R.id.share, 0);
        Intent chooser = screen.getNextStartedActivity();
        // The share item starts a chooser; the real share intent is nested under EXTRA_INTENT and
        // its text ends with the current URL.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(HOST + "/Mobile/esp/Live"));

        MainActivity.optionsMenu.performIdentifierAction(R.id.notification, 0);
        assertEquals(ListadoNotificaciones.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

        MainActivity.optionsMenu.performIdentifierAction(R.id.botonLive, 0);
        // Live switches the page by script, with a path that has no /Mobile prefix: esp/Live.
        assertEquals("javascript:apiApp.changePage('esp/Live')", PageWebView.loaded.get(PageWebView.loaded.size() - 1));

        // The betslip item asks the page to show its betslip.
        MenuItem boleto = MainActivity.optionsMenu.findItem(R.id.boletoMain);
        // The betslip item has its own action view, so the click is made on that view rather than
        // through performIdentifierAction.
        boleto.getActionView().performClick();
        assertEquals("javascript:apiApp.toggleBetslip()", PageWebView.loaded.get(PageWebView.loaded.size() - 1));

        BottomNavigationView bottom = main.findViewById(R.id.bottom_navigation);
        bottom.findViewById(R.id.bvMenu).performClick();
        assertTrue(MainActivity.slidingMenu.isMenuShowing());
        bottom.findViewById(R.id.bvRefresh).performClick();
        assertEquals("javascript:apiApp.reloadPage()", PageWebView.loaded.get(PageWebView.loaded.size() - 1));
    }

    @Test
    public void turningTheDeviceKeepsTheWebScreenWithItsPageMenuAndBottomBar() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live")).setup();
        Await.settle(Duration.ofMillis(500));
        MainActivity main = controller.get();

        // Adding the land qualifier before configurationChange makes the new configuration
        // landscape.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // assertSame shows the activity was kept rather than recreated, which Robolectric does
        // only when the activity handles the change itself.
        assertSame(main, controller.get());
        // Its onConfigurationChanged ran: in landscape the web screen goes full screen.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        BottomNavigationView bottom = main.findViewById(R.id.bottom_navigation);
        bottom.findViewById(R.id.bvMenu).performClick();
        assertTrue(MainActivity.slidingMenu.isMenuShowing());
        // Clicks after the turn check that the menu and bottom bar still act on the same page and
        // WebView.
        menuRow("FÚTBOL").performClick();
        assertEquals("javascript:apiApp.changePage('esp/Deporte/futbol')", PageWebView.loaded.get(PageWebView.loaded.size() - 1));
        bottom.findViewById(R.id.bvRefresh).performClick();
        assertEquals("javascript:apiApp.reloadPage()", PageWebView.loaded.get(PageWebView.loaded.size() - 1));
    }

    @Test
    public void backGoesBackThenToTheIndexThenAsksTwiceToLeave() throws Exception {
        // In Basque: the index is the one of the user's language.
        prefs.edit().putString("idioma", "/eus/").apply();
        // URL_EXTRA still names the esp path; the index chosen below follows idioma, not this URL.
        MainActivity main = start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live"));
        startedActivities();
        WebView web = WebViewManager.webView;
        // With history, Back calls goBack once and loads nothing else.
        shadowOf(web).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        main.onBackPressed();
        // Without history, Back sends the page to the index of the user's language, here
        // eus/Index.
        assertEquals("javascript:apiApp.changePage('eus/Index')", PageWebView.loaded.get(PageWebView.loaded.size() - 1));

        // Loading the index URL directly makes it the last URL, so the next Back is taken as being
        // on the index.
        web.loadUrl(HOST + "/Mobile/eus/Index");
        main.onBackPressed();
        // The first Back on the index only shows a toast and starts nothing; a second press starts
        // the home screen.
        assertEquals(app.getString(R.string.back_button_pressed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBackPressed();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void pageCallsTheBridgeAndTheAppAnswers() throws Exception {
        MainActivity main = start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live"));
        startedActivities();
        WebViewManager.JsBridge bridge = bridge();

        // Bridge methods are called directly on the test thread; the short settle lets any
        // follow-up work run before the views are read.
        bridge.bsLinesCount("3");
        Await.settle(Duration.ofMillis(100));
        TextView lines = MainActivity.optionsMenu.findItem(R.id.boletoMain).getActionView().findViewById(R.id.lineas_boleto);
        assertEquals("3", lines.getText().toString());

        // Login sync and the user's balances: the action bar shows the name, the balance and the bonus badge.
        bridge.userDataSaldos("ane", "{\"SaldoDeposito\":10.5,\"SaldoPremios\":2,\"InfoPromos\":[{\"Estado\":0,\"TipoBono\":2}]}", 1);
        Await.settle(Duration.ofMillis(100));
        // onLogin comes after userDataSaldos; the name is shown upper-cased, ane becoming ANE, and
        // stored as userId.
        bridge.onLogin("0", "ane");
        Await.settle(Duration.ofMillis(100));
        MenuItem user = MainActivity.optionsMenu.findItem(R.id.usuarioYSaldo);
        assertTrue(user.isVisible());
        assertEquals("ANE", ((TextView) user.getActionView().findViewById(R.id.nombre_usuario)).getText().toString());
        assertEquals(String.format(com.fensaren.kirolbet.managers.LocaleManager.getCurrentLocale(), "%.2f", 12.5), ((TextView) user.getActionView().findViewById(R.id.saldo)).getText().toString());
        assertEquals("ane", prefs.getString("userId", ""));
        MenuItem bonus = MainActivity.optionsMenu.findItem(R.id.bonosDisponibles);
        assertTrue(bonus.isVisible());
        assertEquals("1", ((TextView) bonus.getActionView().findViewById(R.id.badgeBonosDisponibles)).getText().toString());

        // Card data kept for the page.
        bridge.setDatosTarjeta("{\"Numero\":\"4000111122223333\",\"Codigo\":\"77\"}");
        assertTrue(bridge.getDatosTarjeta().contains("4000111122223333"));

        // External page with a token, communities, casino game.
        bridge.openExternalPage("TK1", "/Mobile/esp/Ayuda");
        Await.settle(Duration.ofMillis(100));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(HOST + "/esp/Application/RedirectSession?token=TK1&url=/Mobile/esp/Ayuda?nredirect=1", view.getDataString());
        // Both calls start activities, read together by draining the queue: communities with
        // desdeAjustes true, the casino with the game URL as urlgame.
        bridge.mostrarComunidades();
        bridge.openCasinoGame(HOST + "/Casino/Juego/5");
        Await.settle(Duration.ofMillis(100));
        List<Intent> opened = startedActivities();
        assertTrue(opened.toString(), opened.stream().anyMatch(i -> i.getComponent().getClassName().equals(ElegirComunidad.class.getName())
                && "true".equals(i.getStringExtra("desdeAjustes"))));
        assertTrue(opened.toString(), opened.stream().anyMatch(i -> i.getComponent().getClassName().equals(CasinoWebViewActivity.class.getName())
                && (HOST + "/Casino/Juego/5").equals(i.getStringExtra("urlgame"))));

        // The session-expiry prompt, answered with "renew".
        bridge.preSessionExpires(2);
        // The prompt is started for a result, so it is read from the for-result queue, not with
        // getNextStartedActivity.
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AlertDialogCaducidadCookie.class.getName(), prompt.intent.getComponent().getClassName());
        // The argument 2 is passed on as 120 under exposureExtraKey, sixty times the value given.
        assertEquals(120, prompt.intent.getIntExtra(AlertDialogCaducidadCookie.exposureExtraKey, 0));
        // RESULT_OK is the renew answer: the activity sends renoveSession to the page.
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        assertEquals("javascript:apiApp.renoveSession()", PageWebView.loaded.get(PageWebView.loaded.size() - 1));

        // Log off from the page.
        bridge.onLogOff();
        Await.settle(Duration.ofMillis(100));
        // The default x tells an empty stored userId apart from a missing key.
        assertEquals("", prefs.getString("userId", "x"));
        assertFalse(MainActivity.optionsMenu.findItem(R.id.usuarioYSaldo).isVisible());
    }

    @Test
    public void bridgeBoundFromThePageSubscribesTheQueuedNotifications() throws Exception {
        start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live"));
        // Binding to ServicioSuscripciones is answered with the binder of a Robolectric-built
        // service, so bindService reaches a real service in the test.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, ServicioSuscripciones.class),
                Robolectric.setupService(ServicioSuscripciones.class).onBind(null));
        // An event queued in the static notificationList before the bridge is bound; the bridge
        // call is expected to drain it.
        MainActivity.notificationList.add(new MatchEvent("50001", true));
        bridge().crearPuenteBinderDesdeMain();
        // Await.until's result is asserted, so the test fails if the list is still not empty when
        // it gives up.
        assertTrue(Await.until(() -> MainActivity.notificationList.isEmpty()));
    }

    @Test
    public void sessionExpiryAnsweredWithLogOutForgetsTheUser() throws Exception {
        MainActivity main = start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live"));
        bridge().bsLinesCount("0");
        // Logs in through the bridge first so that there is a userId to forget.
        bridge().onLogin("0", "ane");
        bridge().preSessionExpires(1);
        ShadowActivity.IntentForResult prompt = shadowOf(main).getNextStartedActivityForResult();
        // RESULT_CANCELED is the log-out answer: logOut is sent with the language code esp and
        // userId is cleared.
        shadowOf(main).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        // loaded is used because logOut need not be the last script recorded.
        assertTrue(loaded("javascript:apiApp.logOut('esp')"));
        assertEquals("", prefs.getString("userId", "x"));
    }

    @Test
    public void sideMenuRowsComeFromTheMenuDataAndEachRowDoesItsJob() throws Exception {
        MainActivity main = start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live"));
        startedActivities();
        List<String> labels = menuLabels();
        // Bundled definition (def_esp.json) sports and languages, and the community row from community.json.
        assertTrue(labels.toString(), labels.contains("FÚTBOL") && labels.contains("ES") && labels.contains("EU"));

        // Tool rows are looked up by their localized label strings, and each starts its own
        // activity.
        menuRow(app.getString(R.string.lateral_login)).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menuRow(app.getString(R.string.mapas)).performClick();
        assertEquals(com.fensaren.kirolbet.map.MapView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        menuRow(app.getString(R.string.lateral_notificaciones)).performClick();
        assertEquals(ListadoNotificaciones.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Help for a logged-in user (the session seed as the login stores it): the server gives a token, and the session redirect opens.
        prefs.edit().putString("seed", loginSeed("ane", "ane1234")).apply();
        menuRow(app.getString(R.string.lateral_ayuda)).performClick();
        Intent[] view = new Intent[1];
        // The token comes back from the server later, so the started intent is polled for; the
        // array lets the lambda hand back the intent it read.
        assertTrue(Await.until(() -> (view[0] = shadowOf(main).getNextStartedActivity()) != null));
        // The token must be 36 characters of hex digits and dashes, the layout of a UUID string.
        assertTrue(view[0].getDataString(), view[0].getDataString().matches(".*token=[0-9a-f-]{36}&url=/Mobile/esp/Ayuda\\?nredirect=1"));

        // A sport row opens its page; "more sports" with few sports opens the sports page.
        menuRow("FÚTBOL").performClick();
        assertEquals("javascript:apiApp.changePage('esp/Deporte/futbol')", PageWebView.loaded.get(PageWebView.loaded.size() - 1));
        // With the bundled sports list, the more-sports row opens esp/Deportes instead of
        // expanding the list.
        menuRow(app.getString(R.string.lateral_mas_deportes)).performClick();
        assertEquals("javascript:apiApp.changePage('esp/Deportes')", PageWebView.loaded.get(PageWebView.loaded.size() - 1));
    }

    @Test
    public void searchNeedsFourLetters() throws Exception {
        start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live"));
        // Position 0 of the adapter is the search row.
        View search = FragmentSlidingMenuList.menuAdapter.getView(0, null, new ListView(app));
        EditText box = search.findViewById(R.id.buscador);
        int before = PageWebView.loaded.size();
        // bar has three letters: a warning toast and no load; barca passes and becomes a
        // Search?texto= page change.
        box.setText("bar");
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.lateral_buscador_warning), ShadowToast.getTextOfLatestToast());
        // Equal counts mean the short query sent no script at all.
        assertEquals(before, PageWebView.loaded.size());

        box.setText("barca");
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("javascript:apiApp.changePage('esp/Sport/Search?texto=barca')", PageWebView.loaded.get(PageWebView.loaded.size() - 1));
    }

    @Test
    public void languageRowSwitchesLocaleLinksMenuAndPage() throws Exception {
        start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live"));
        // The menu is opened first so that closing it afterwards runs the close handling, where
        // the switch takes effect.
        MainActivity.slidingMenu.showMenu();
        menuRow("EU").performClick();
        // The switch happens once the menu has closed.
        MainActivity.slidingMenu.showContent();
        Await.settle(Duration.ofMillis(200));

        // The switch stores /eus/, sets the default locale to eu, tells the page by changeLanguage
        // and rewrites link paths, so linkIndex becomes /Mobile/eus/Index.
        assertEquals("/eus/", prefs.getString("idioma", ""));
        assertEquals("eu", java.util.Locale.getDefault().getLanguage());
        assertEquals("javascript:apiApp.changeLanguage('','eus')", PageWebView.loaded.get(PageWebView.loaded.size() - 1));
        assertEquals("/Mobile/eus/Index", com.fensaren.kirolbet.managers.LocaleManager.replaceLangPath(app.getString(R.string.linkIndex), app));
        // The menu is rebuilt from the Basque menu that the server gives.
        Await.until(() -> menuLabels().contains("Futbola"));
        // Futbola shows the rebuilt menu came from the Basque data, not the bundled Spanish one.
        assertTrue(menuLabels().toString(), menuLabels().contains("Futbola"));
        // The label is read through FragmentSlidingMenuList.context, so it is in the new language,
        // and the resulting script uses eus.
        menuRow(FragmentSlidingMenuList.context.getString(R.string.lateral_live)).performClick();
        assertEquals("javascript:apiApp.changePage('eus/Live')", PageWebView.loaded.get(PageWebView.loaded.size() - 1));
        // Later closes still fold an expanded sports list (more than five sports) back to five.
        FragmentSlidingMenuList.showAllSports = true;
        MainActivity.slidingMenu.showMenu();
        MainActivity.slidingMenu.showContent();
        // Only showMenu then showContent ran, so the close alone folded the list.
        assertFalse(FragmentSlidingMenuList.showAllSports);
    }

    @Test
    public void pageSharesABetslipAndSavesAFile() throws Exception {
        MainActivity main = start(mainIntent().putExtra("URL_EXTRA", "/Mobile/esp/Live"));
        startedActivities();
        WebViewManager.JsBridge bridge = bridge();

        // tipo 0 shares to Twitter: the url is percent-encoded into the tweet intent and the text
        // stays empty.
        bridge.shareBetSlip("{\"url\":\"" + HOST + "/b/1\",\"summary\":\"s\",\"img\":\"i\",\"tipo\":\"0\"}");
        Await.settle(Duration.ofMillis(100));
        Intent tweet = shadowOf(main).getNextStartedActivity();
        assertEquals("https://twitter.com/intent/tweet?text=&url=http%3A%2F%2Flocalhost%3A8787%2Fb%2F1", tweet.getDataString());

        // No WhatsApp installed: the user is told so and nothing starts.
        bridge.shareBetSlip("{\"url\":\"" + HOST + "/b/1\",\"summary\":\"s\",\"img\":\"i\",\"tipo\":\"2\"}");
        Await.settle(Duration.ofMillis(100));
        // Nothing starts and a dialog is shown instead, checked through ShadowAlertDialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestDialog());

        // Public directories lie under the external storage, as on a device (FileProvider's external-path).
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The bytes are only compared back after saving; the name boleto gains .pdf.
        byte[] pdf = "%PDF-1.4 boleto".getBytes();
        bridge.saveFile(pdf, "boleto");
        Intent open = null;
        // Polls up to 100 times at 100 ms each, about ten seconds, as the save and the viewer
        // start may come later.
        for (int t = 0; t < 100 && open == null; t++) {
            Await.settle(Duration.ofMillis(100));
            open = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(open);
        assertEquals("application/pdf", open.getType());
        // A viewer reads it through the app's provider (Android 7 refuses file: URIs to other apps).
        assertEquals("content://com.fensaren.av.main.provider/external_files/Download/boleto.pdf", open.getDataString());
        // The viewer gets read access to the content URI through this flag.
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file must land in the public Downloads folder holding exactly the bytes passed in.
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "boleto.pdf");
        assertTrue(java.util.Arrays.equals(pdf, Files.readAllBytes(saved.toPath())));
    }
}

/*
 * Hosts the app's main WebView screen inside a sliding-menu activity and builds the native chrome
 * around it: action bar items for login, balance, bonuses, betslip and camera, a bottom navigation
 * bar, and a left sliding menu. Incoming intents (push URLs, parsed URLs, URL_EXTRA, shared or
 * deep-link data) become host-relative paths handed to WebViewManager, and many actions talk to
 * the page by loading javascript: URLs that call apiApp. Much state sits in public static fields
 * (appContext, currentActivity, optionsMenu, userPrefs, slidingMenu, upload callbacks) so static
 * helpers and other classes can reach the running activity. initSlidingMenuHelper must run before
 * setupSlidingMenu or any setContentView override, and optionsMenu must be set in
 * onCreateOptionsMenu before updateUserMenu, onLoginStateChanged or onPrepareOptionsMenu use it.
 * Permission requests, scans, file pickers and the session-expiry dialog return through request
 * codes handled in onRequestPermissionsResult and onActivityResult.
 */
package com.fensaren.kirolbet.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.analytics.AnalyticsHelper;
import com.fensaren.kirolbet.betslips.ServicioLimpiezaBoletos24h;
import com.fensaren.kirolbet.broadcastReceiver.ConnectivityReceivers;
import com.fensaren.kirolbet.managers.AppUpdater;
import com.fensaren.kirolbet.managers.CompetitionLoader;
import com.fensaren.kirolbet.managers.LoginManager;
import com.fensaren.kirolbet.managers.LoginRequest;
import com.fensaren.kirolbet.managers.SaveFileTask;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.NetworkUtils;
import com.fensaren.kirolbet.managers.TicketScanTask;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.LoginStatusChecker;
import com.fensaren.kirolbet.managers.ActionItemHelper;
import com.fensaren.kirolbet.managers.TokenLoader;
import com.fensaren.kirolbet.managers.LocationRegionChecker;
import com.fensaren.kirolbet.managers.PermissionUtils;
import com.fensaren.kirolbet.managers.AppVersionChecker;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.BalanceTypeResolver;
import com.fensaren.kirolbet.managers.UiStyler;
import com.fensaren.kirolbet.managers.AndroidVersion;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.notification.MatchEvent;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;
import com.fensaren.kirolbet.preferences.MyFragmentPreferenceActivity;
import com.fensaren.kirolbet.web.AlertDialogCaducidadCookie;
import com.fensaren.kirolbet.web.WebViewManager;
import com.fensaren.kirolbet.welcome.Welcome;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class MainActivity extends AppCompatActivity {
    /**
     * Width from ScreenUtils.getScreenWidth, refreshed on every onCreateOptionsMenu and
     * onPrepareOptionsMenu before it is used to pick the menu layout or hide actions.
     */
    public static int screenSize;
    /**
     * Replaced with a new empty Vector on every onCreate, so entries do not survive the activity
     * being recreated.
     */
    public static Vector<MatchEvent> notificationList;
    /**
     * True between onPause and the next onStart or onResume.
     */
    public static boolean paused;
    /**
     * Set to this activity in onCreate and read by the static helpers; because it is an Activity,
     * it also works as the owner context for the AlertDialog in warnOldPackage.
     */
    public static Context appContext;
    /**
     * Null until onCreateOptionsMenu runs; static methods such as onLoginStateChanged dereference
     * it without a check, so they must not be called earlier.
     */
    public static Menu optionsMenu;
    public static ActionBar actionBar;
    public static Activity currentActivity;
    /**
     * Compared with ScreenUtils.getOrientation in onConfigurationChanged: on tablets, the
     * orientation equal to menuModeOpen shows the sliding menu and the one equal to menuModeClosed
     * hides it.
     */
    public static int menuModeClosed = 1;
    public static int menuModeOpen = 2;
    public static float fadeDegree = 0.35F;
    public static SlidingMenu slidingMenu;
    /**
     * Set when the session-expiry dialog is launched from onResume so it is launched once; nothing
     * in this class sets it back to false.
     */
    public static boolean sessionAlertShown = false;
    /**
     * Single-URI file chooser callback used on KitKat and below; onActivityResult delivers the
     * chosen Uri (or cameraImageUri when the result has no data) for request code 1 and then
     * clears it.
     */
    public static ValueCallback<Uri> uploadCallback;
    public static Uri cameraImageUri;
    /**
     * Multi-URI chooser callback used from Lollipop on; when the result intent is null,
     * cameraImagePath is parsed instead.
     */
    public static ValueCallback<Uri[]> uploadCallbackArray;
    public static String cameraImagePath;
    /**
     * Rebuilt by showBalancePopup on every tap of the user/balance item and dismissed on any
     * configuration change.
     */
    public static PopupWindow balancePopup;
    /**
     * pendingFileBytes and pendingFileName keep the data across the storage permission request
     * (code 703) so onRequestPermissionsResult can still save it.
     */
    public static byte[] pendingFileBytes;
    public static String pendingFileName = "";
    /**
     * When true the betslip item is hidden, the sliding menu is disabled, and URLs are handed to
     * TokenLoader before the activity finishes instead of being loaded here.
     */
    public static boolean restrictedMode = false;
    /**
     * Set by launchScanner and cleared in onStart and onConfigurationChanged; it keeps the tablet
     * menu from opening on the configuration change that happens while the scanner runs.
     */
    public static boolean scanLaunched = false;
    /**
     * The "KJ_USER_PREFS" preferences, loaded in onCreate; updateUserMenu loads them through
     * PrefsUtils if it runs while this is still null.
     */
    static SharedPreferences userPrefs;
    /**
     * Assigned in setupLoginMenuItem; onLoginStateChanged swaps its icon, so it depends on the
     * options menu having been built.
     */
    private static MenuItem loginMenuItem;
    /**
     * Assigned by updateUserMenu; the popup's show/hide row reads and rewrites its text.
     */
    private static TextView balanceText;
    /**
     * Kept in a static field so launchScanner can still read the mode after a camera permission
     * round trip.
     */
    private static int scanMode;
    /**
     * Registered in onResume only when null and set back to null in onStop after unregistering, so
     * the receiver is never registered twice.
     */
    BroadcastReceiver networkReceiver;
    /**
     * Reset in onCreate; when onResume sees it true with a live WebView, the page gets
     * apiApp.maximizeApp() and the flag is cleared.
     */
    public boolean returningFromBackground;
    String language;
    SharedPreferences defaultPrefs;
    private MenuItem boletoMenuItem;
    /**
     * URL the current intent asked for; handleIntentData sets it to null first, so
     * openUrlFromShare only acts when no push or extra URL was found.
     */
    private String currentUrl;
    /**
     * downloadFlag, downloadPath and downloadAllowed hold the last version-check answer so
     * startDownload can reuse them after the storage permission callback (702).
     */
    private boolean downloadFlag;
    private boolean downloadAllowed;
    private String downloadPath;
    private BottomNavigationView bottomNavigation;
    /**
     * 0 when idle, 1 after the first back press at the start page, 2 after leaving to the home
     * screen; onResume treats 2 as a request to restart at Welcome.
     */
    int backPressCount = 0;
    private final String prefsName = "KJ_USER_PREFS";
    private com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper slidingMenuHelper;
    /**
     * Set only by onNewIntent; once true, onResume no longer calls handleIntentData, so new
     * intents are processed solely from onNewIntent.
     */
    private boolean intentHandled = false;
    /**
     * Created by startExitTimer; its task resets backPressCount when the double-press window ends.
     */
    public Timer exitTimer = null;

    /**
     * Stores now plus the number of milliseconds held in the caducidadOnClickUsuarioYSaldo string
     * resource. If the resource held 60000 and now were T, the stored value would be T + 60000,
     * and the balance click in updateUserMenu would refresh the login only once that time has
     * passed. Long.valueOf throws NumberFormatException if the resource is not a whole number.
     */
    public static void setBalanceClickExpiry() {
        PrefsUtils.putLong("caducidadOnClickUsuarioYSaldo",
                System.currentTimeMillis() + Long.valueOf(appContext.getString(R.string.caducidadOnClickUsuarioYSaldo)), appContext);
    }

    /**
     * Builds a new popup from custom_cartera_saldo on every call, filling it from BetTotals and
     * the balance type; it does not show the popup, which is left to the click handler in
     * updateUserMenu.
     */
    private static void showBalancePopup() {
        LayoutInflater inflater = (LayoutInflater) appContext
                .getApplicationContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_cartera_saldo,
                null);

        balancePopup = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT, 30000);

        LinearLayout lySaldoFreebets = (LinearLayout) layout.findViewById(R.id.lySaldoFreebets);
        LinearLayout lySaldoCasino = (LinearLayout) layout.findViewById(R.id.lySaldoCasino);
        TextView cantSaldo = (TextView) layout.findViewById(R.id.cantSaldo);
        TextView cantSaldoFreebet = (TextView) layout.findViewById(R.id.cantSaldoFreebet);
        TextView cantSaldoBono = (TextView) layout.findViewById(R.id.cantSaldoBono);
        TextView tvOcultarSaldo = (TextView) layout.findViewById(R.id.tvOcultarSaldo);

        // The label follows the stored mostrarSaldo preference, which defaults to true (balance
        // visible).
        if (userPrefs.getBoolean("mostrarSaldo", true)) {
            tvOcultarSaldo.setText(R.string.texto_ocultar_saldo);
        } else {
            tvOcultarSaldo.setText(R.string.texto_mostrar_saldo);
        }
        // Two decimals in the current locale plus the currency symbol resource, so 12.5 becomes
        // "12.50" or "12,50" depending on locale.
        cantSaldo.setText((String.format(LocaleManager.getCurrentLocale(), "%.2f", BetTotals.getMainBalance())) + appContext.getString(R.string.simbolo_moneda));

        String balanceType = BalanceTypeResolver.resolve();
        // Both optional rows start hidden and are shown below only when the balance type matches
        // and the matching amount is above zero.
        lySaldoFreebets.setVisibility(View.GONE);
        lySaldoCasino.setVisibility(View.GONE);

        BetTotals.getBetBalance();
        BetTotals.getCasinoBalance();
        BetTotals.getSlotsBalance();

        // Types "1" and "0" show the freebet row, but only when the bet balance is positive.
        if ((balanceType.equals("1") || balanceType.equals("0"))
                && BetTotals.getBetBalance() > 0) {
            cantSaldoFreebet.setText(String.format(LocaleManager.getCurrentLocale(), "%.2f", BetTotals.getBetBalance()) + appContext.getString(R.string.simbolo_moneda));
            lySaldoFreebets.setVisibility(View.VISIBLE);
        }
        // Only the first matching branch fills the bonus row: "9" uses the casino balance, "11"
        // the slots balance, and "0" their sum. For example, type "0" with casino 3.00 and slots
        // 2.00 shows 5.00.
        if (balanceType.equals("9") && BetTotals.getCasinoBalance() > 0) {
            cantSaldoBono.setText(String.format(LocaleManager.getCurrentLocale(), "%.2f", BetTotals.getCasinoBalance()) + appContext.getString(R.string.simbolo_moneda));
            lySaldoCasino.setVisibility(View.VISIBLE);
        } else if (balanceType.equals("11") && BetTotals.getSlotsBalance() > 0) {
            cantSaldoBono.setText(String.format(LocaleManager.getCurrentLocale(), "%.2f", BetTotals.getSlotsBalance()) + appContext.getString(R.string.simbolo_moneda));
            lySaldoCasino.setVisibility(View.VISIBLE);
        } else if (balanceType.equals("0") && (BetTotals.getCasinoBalance() + BetTotals.getSlotsBalance()) > 0) {
            cantSaldoBono.setText(String.format(LocaleManager.getCurrentLocale(), "%.2f", BetTotals.getCasinoBalance() + BetTotals.getSlotsBalance()) + appContext.getString(R.string.simbolo_moneda));
            lySaldoCasino.setVisibility(View.VISIBLE);
        }

        TableRow rowMostrarSaldo = (TableRow) layout.findViewById(R.id.rowMostrarSaldo);
        TableRow rowIngresarSaldo = (TableRow) layout.findViewById(R.id.rowIngresarSaldo);
        TableRow rowActualizarSaldo = (TableRow) layout.findViewById(R.id.rowActualizarSaldo);

        // Uses the text on screen to tell the state: the placeholder string means the balance is
        // hidden, so it shows the total from BetTotals.computeTotal() and stores true; otherwise
        // it hides the total and stores false. apply() writes the preference asynchronously.
        rowMostrarSaldo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = userPrefs.edit();
                if (balanceText.getText().toString().equals(appContext.getString(R.string.texto_saldo))) {
                    balanceText.setText(String.format(LocaleManager.getCurrentLocale(), "%.2f", BetTotals.computeTotal()) + appContext.getString(R.string.simbolo_moneda));
                    editor.putBoolean("mostrarSaldo", true);
                } else {
                    balanceText.setText(R.string.texto_saldo);
                    editor.putBoolean("mostrarSaldo", false);
                }
                editor.apply();
                balancePopup.dismiss();
            }
        });

        rowIngresarSaldo.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // The link is reduced to its path with java.net.URL, so an absolute link loses its
                // scheme and host. A string with no scheme throws MalformedURLException, and then
                // the whole string is passed on unchanged.
                String url = LocaleManager.replaceLangPath(appContext.getString(R.string.linkIngresos), appContext);
                String aux = url;
                try {
                    URL u = new URL(url);
                    aux = u.getPath();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                WebViewManager.loadUrl(aux, appContext, false);
                balancePopup.dismiss();
            }
        });
        rowActualizarSaldo.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                LoginManager loginManager = new LoginManager(appContext);
                balancePopup.dismiss();
            }
        });
        // Tapping the popup background outside the rows closes it.
        final RelativeLayout mainSaldos = (RelativeLayout) layout.findViewById(R.id.fondoSaldos);

        mainSaldos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                balancePopup.dismiss();
            }
        });
    }

    private void setupActionBar() {
        // getSupportActionBar returns null when the theme has no action bar, so each setting is
        // guarded.
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0f);
            UiStyler.setLogo(actionBar);
            actionBar.setBackgroundDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.color.color_action_bar, null));
        }
    }

    /**
     * Needs optionsMenu; in restricted mode the item is hidden, otherwise a tap on its custom
     * action view asks the page to open or close its betslip through apiApp.
     */
    private void setupBoletoMenuItem() {
        boletoMenuItem = optionsMenu.findItem(R.id.boletoMain);
        if (restrictedMode) {
            boletoMenuItem.setVisible(false);
        } else {
            RelativeLayout actionView = (RelativeLayout) boletoMenuItem.getActionView();
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewManager.webView.loadUrl("javascript:apiApp.toggleBetslip()");
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableWebDebugging() {
        // Web contents debugging is an API 19 call and is turned on only when the build carries
        // FLAG_DEBUGGABLE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ApplicationInfo appInfo = getApplicationInfo();
            boolean debuggable = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (debuggable) WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    private void showCameraMenuItem() {
        // The camera action stays hidden unless the config_escaner_de_boletos resource is exactly
        // "1".
        if (getString(R.string.config_escaner_de_boletos).equals("1")) {
            optionsMenu.findItem(R.id.camera).setVisible(true);
        }
    }

    /**
     * The behind view must be set through setMenuLayout before getSlidingMenu is read. Restricted
     * mode turns off sliding, clicks and action-bar sliding. The soft keyboard pans the window
     * while the menu is open and resizes it again when the menu closes.
     */
    private void setupSlidingMenu() {
        setMenuLayout(R.layout.sliding_menu_dark_list);
        slidingMenu = getSlidingMenu();
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.sliding_menu_shadow);
        slidingMenu.setSlidingEnabled(!restrictedMode);

        configureSlidingMenu();
        slidingMenu.setFadeDegree(fadeDegree);
        slidingMenu.setClickable(!restrictedMode);
        setSlidingActionBarEnabled(!restrictedMode);

        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                Logger.logInfo("menu", "onOpen()");
                getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        });
        slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });
    }

    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = ConnectivityReceivers.createWebConnectivityReceiver(this);
            IntentFilter filter = ConnectivityReceivers.getConnectivityFilter();
            this.registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * Replacement order matters: the longer "/Android/esp/Sport/Index" is handled first, so it
     * becomes "/Mobile"; done the other way round it would become "/Mobile/Sport/Index". Any other
     * "/Android/esp/..." path just gets the "/Mobile" prefix. A null input falls back to the host
     * plus linkIndex.
     */
    private void openParsedUrl(String parsedUrl) {
        if (parsedUrl != null) {
            parsedUrl = parsedUrl.replace("/Android/esp/Sport/Index", "/Mobile");
            parsedUrl = parsedUrl.replace("/Android/esp", "/Mobile");
            currentUrl = PrefsUtils.getHost(appContext) + parsedUrl;
        } else {
            currentUrl = PrefsUtils.getHost(appContext) + getString(R.string.linkIndex);
        }

        currentUrl = LocaleManager.replaceLangPath(currentUrl, appContext);
        // In restricted mode the URL goes to TokenLoader and this activity finishes instead of
        // loading it in the WebView.
        if (restrictedMode) {
            new TokenLoader(appContext, userPrefs, currentUrl);
            finish();
        } else {
            WebViewManager.webView.loadUrl(currentUrl);
        }
    }

    private void initSlidingMenuHelper(Bundle savedInstanceState) {
        // Must run before setupSlidingMenu, getSlidingMenu, the setContentView overrides and
        // onPostCreate, since each of them dereferences slidingMenuHelper.
        slidingMenuHelper = new com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper(this);
        slidingMenuHelper.onCreate(savedInstanceState);
    }

    /**
     * Used for push URLs: the language segment is rewritten first; in restricted mode both the
     * "/Android/esp" and "/Android/eus" prefixes become "/Mobile" before TokenLoader takes the URL
     * and the activity finishes.
     */
    private void openPushNotificationUrl() {
        currentUrl = LocaleManager.replaceLangPath(currentUrl, appContext);
        Logger.logInfo("pantNegro", "abrirURLDesdeNotificacionPush");
        if (restrictedMode) {
            currentUrl = currentUrl.replaceAll("/Android/esp", "/Mobile");
            currentUrl = currentUrl.replaceAll("/Android/eus", "/Mobile");
            new TokenLoader(appContext, userPrefs, currentUrl);
            finish();
        } else {
            WebViewManager.loadUrl(currentUrl, appContext, true);
        }
    }

    /**
     * Static so other classes can refresh the action bar after a login or balance change. It reads
     * the user name, the bonus count and the formatted total, and changes the menu only when
     * optionsMenu exists and a user id is stored.
     */
    public static void updateUserMenu() {
        Logger.logInfo("usuarioSaldo", "isLogged");

        if (userPrefs == null) {
            userPrefs = PrefsUtils.getPrefs(appContext);
        }
        final String nombreUsu = userPrefs.getString("usr", null);
        String saldo = String.format(LocaleManager.getCurrentLocale(), "%.2f", BetTotals.computeTotal());
        final int numeroBonos = userPrefs.getInt("bonosDisponibles", 0);

        // When the menu is not created yet or USER_ID_KEY holds an empty string, nothing is
        // changed.
        if (saldo == null || optionsMenu == null || userPrefs.getString(WebViewManager.USER_ID_KEY, "").equals("")) {
        } else {
            if (nombreUsu != null) {
                MenuItem item = optionsMenu.findItem(R.id.usuarioYSaldo);
                RelativeLayout view = (RelativeLayout) item.getActionView();
                final TextView nombreUsuario = (TextView) view.findViewById(R.id.nombre_usuario);
                balanceText = (TextView) view.findViewById(R.id.saldo);

                nombreUsuario.setText(nombreUsu.toUpperCase());
                if (userPrefs.getBoolean("mostrarSaldo", true)) {
                    balanceText.setText(saldo);
                } else {
                    balanceText.setText(R.string.texto_saldo);
                }

                // Each tap rebuilds the popup, may start a login refresh, fades the two labels,
                // and then shows or dismisses the popup.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBalancePopup();

                        // The stored expiry defaults to 0, so the first tap always refreshes and
                        // opens a new window through setBalanceClickExpiry; later taps refresh
                        // only after that window has ended.
                        Long tiempoDesdeEllogin = Long.valueOf(PrefsUtils.getPrefs(appContext).getLong("caducidadOnClickUsuarioYSaldo", 0));
                        if (tiempoDesdeEllogin <= System.currentTimeMillis()) {
                            setBalanceClickExpiry();
                            LoginManager loginManager = new LoginManager(appContext);
                        }
                        ViewAnimations.fadeInViews(nombreUsuario, balanceText);
                        if (balancePopup.isShowing()) {
                            balancePopup.dismiss();
                        } else {
                            int[] loc_int = new int[2];
                            v.getLocationInWindow(loc_int);
                            balancePopup.showAsDropDown(v.getRootView(), -v.getRootView().getWidth(),
                                    -v.getRootView().getHeight());
                        }
                    }
                });
                item.setVisible(true);
            }

            MenuItem bonosDisponiblesMIS = optionsMenu.findItem(R.id.bonosDisponibles);

            // The bonus badge shows the count only when it is above zero; otherwise the item is
            // hidden.
            if (numeroBonos > 0) {
                RelativeLayout bonosDisponiblesRL = (RelativeLayout) optionsMenu.findItem(R.id.bonosDisponibles)
                        .getActionView();

                TextView bonos = (TextView) bonosDisponiblesRL
                        .findViewById(R.id.badgeBonosDisponibles);
                bonos.setText(String.valueOf(numeroBonos));

                bonosDisponiblesRL.setOnClickListener(new View.OnClickListener() {
                    @Override

                    public void onClick(View v) {
                        // Host plus bonus link with the language rewritten, then reduced to its
                        // path the same way as the deposit row in showBalancePopup.
                        String direccionBonos = LocaleManager.replaceLangPath(PrefsUtils.getHost(appContext)
                                + appContext.getString(R.string.link_bonos), appContext);

                        String aux = direccionBonos;
                        try {
                            URL u = new URL(direccionBonos);
                            aux = u.getPath();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        WebViewManager.loadUrl(aux, appContext, false);
                    }
                });

                bonosDisponiblesMIS.setVisible(true);
            } else {
                bonosDisponiblesMIS.setVisible(false);
            }
        }
    }

    private void openUrlFromShare() {
        Logger.logInfo("urlSocial", "abrirURLDesdeSocialCompartido=> " + currentUrl);

        if (currentUrl == null && getIntent().getData() != null) {
            Uri data = getIntent().getData();
            if (data.toString().contains(appContext.getString(R.string.trackPath))) {
                WebViewManager.loadExternalLink(data.toString(), appContext);
            } else if (!data.toString().contains("content://")) {
                Logger.logInfo("pantNegro", "abriendoLaUrlDesdeSocial=> " + currentUrl + "intent => " + data.toString());

                boolean hasProtocolo = false;
                String intentUrl;
                if (data.toString().contains(getString(R.string.protocoloMovimientos))) {
                    intentUrl = LocaleManager.replaceLangPath(getString(R.string.linkMovimientos), appContext);
                } else if (data.toString().contains(getString(R.string.protocoloCasino))) {
                    intentUrl = LocaleManager.replaceLangPath(getString(R.string.linkCasino), appContext);
                } else if (data.toString().contains(getString(R.string.protocoloIngresos))) {
                    intentUrl = LocaleManager.replaceLangPath(getString(R.string.linkIngresos), appContext);
                } else if (data.toString().contains(getString(R.string.protocoloIndex))) {
                    intentUrl = LocaleManager.replaceLangPath(getString(R.string.linkIndex), appContext);
                } else {
                    intentUrl = LocaleManager.replaceLangPath(data.toString(), appContext);
                    hasProtocolo = true;
                }

                String param = intentUrl;
                try {
                    URL u = new URL(intentUrl);
                    param = u.getPath();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                WebViewManager.loadUrl(param, appContext, hasProtocolo);
                // The intent data is cleared after loading so a later handleIntentData call does
                // not open the same link again.
                getIntent().setData(null);
            }
        }
    }

    private void setupWebViewFocus() {
        WebViewManager.webView.requestFocus(View.FOCUS_DOWN);
        // Any touch down or up gives the WebView focus again if another view took it; returning
        // false lets the WebView still receive and handle the touch.
        WebViewManager.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Copies the session values held in LoginRequest into the WebView CookieManager for the
     * configured host and then loads currentUrl in a way that depends on its content. Does nothing
     * when currentUrl is null.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    private void syncSessionCookies() {
        if (currentUrl != null) {
            currentUrl = LocaleManager.replaceLangPath(currentUrl, appContext);

            CookieSyncManager.createInstance(appContext).sync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            CookieManager cookiemanager = CookieManager.getInstance();
            Logger.logInfo("cookie", "CookienManager " + cookiemanager);

            // With an auth value, the session, auth and betslip cookies are all set; with only a
            // session id, only the session cookie is set.
            if (LoginRequest.aspxAuth != null && !LoginRequest.aspxAuth.equals("")) {
                Logger.logInfo("cookie", "hay session");

                if (Welcome.sdkCode <= Build.VERSION_CODES.HONEYCOMB) {
                    SystemClock.sleep(3000);
                }

                cookiemanager.setCookie(PrefsUtils.getHost(appContext),
                        WebViewManager.SESSION_COOKIE + "=" + LoginRequest.sessionId);

                Logger.logInfo("ASPXAUTHCookie", "Seteando Cookie ASPXAUTH =>" + PrefsUtils.getHost(appContext));
                cookiemanager.setCookie(PrefsUtils.getHost(appContext),
                        WebViewManager.AUTH_COOKIE + "=" + LoginRequest.aspxAuth);

                cookiemanager.setCookie(PrefsUtils.getHost(appContext),
                        WebViewManager.BET_SLIP_COOKIE + "=" + LoginActivity.cookieBoleto);
            } else if (LoginRequest.sessionId != null && !LoginRequest.sessionId.equals("")) {
                Logger.logInfo("sessionID", "Seteando Cookie SessionID =>" + PrefsUtils.getHost(appContext));
                cookiemanager.setCookie(PrefsUtils.getHost(appContext),
                        WebViewManager.SESSION_COOKIE + "=" + LoginRequest.sessionId);
            }

            String auth = WebViewManager.getCookieValue(PrefsUtils.getHost(appContext), WebViewManager.AUTH_COOKIE);
            Logger.logInfo("ASPXAUTHCookie", "=>" + auth);

            // On a first run where the WebView holds no auth cookie and there is no session id,
            // session cookies are removed so the page starts without a session.
            if (auth == null && Welcome.isFirstRun && LoginRequest.sessionId == null) {
                Logger.logInfo("ASPXAUTHCookie", "=> Remove Session Cookie");
                Logger.logInfo("cookie", "Remove Session Cookie");
                cookiemanager.removeSessionCookie();
            }

            Logger.logInfo("cookie", "antes de loadurl: " + currentUrl);

            // Betslip lookup URLs reload the current page. "LOGEADO" URLs push
            // LoginRequest.userData into the page through apiApp.logByModel and window.loginModel,
            // loading the index first if the WebView has no URL yet. userData is then nulled so it
            // is sent only once. Any other URL is loaded normally.
            if (currentUrl.contains("ConsultaBoleto")) {
                WebViewManager.webView.reload();
            } else if (currentUrl.contains("LOGEADO")) {
                Logger.logInfo("loginUnico", "DESDE MAIN => ");

                Boolean firstLogin = false;
                if (LoginRequest.userData != null) {
                    Logger.logInfo("loginUnico", "LogByModelMain" + WebViewManager.webView.getUrl());
                    if (WebViewManager.webView.getUrl() == null) {
                        WebViewManager.webView.loadUrl(PrefsUtils.getHost(appContext) + getString(R.string.linkIndex));
                    }
                    WebViewManager.webView.loadUrl("javascript:apiApp.logByModel(" + LoginRequest.userData + "," + firstLogin + ")");
                    WebViewManager.webView.loadUrl("javascript:window.loginModel = " + LoginRequest.userData);
                    LoginRequest.userData= null;
                }
            } else {
                WebViewManager.loadUrl(currentUrl, MainActivity.this, false);
            }

            // CookieManager.flush exists from API 21; it writes the cookies set above to storage.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            }
        }
    }

    private void shareContent() {
        String urlCompartir = WebViewManager.webView.getUrl();
        // Any page URL containing "api" in any letter case is shared as the host's index page
        // instead.
        if (urlCompartir.toLowerCase().contains("api")) {
            urlCompartir = PrefsUtils.getHost(appContext) + getString(R.string.linkIndex);
        }

        ShareUtils.shareText(appContext,
                getString(R.string.subject_compartir),
                getString(R.string.contenido_compartir) + " " + ShareUtils.replaceAndroidWithMobile(urlCompartir));
    }

    private void buildNotificationMap(Bundle extras) {
        String tipoEvento_SinLeer = extras.getString("tipo");
        String idEvento_SinLeer = extras.getString("idEvento");
        String comentario_SinLeer = extras.getString("comentario");

        Map<String, String> map = new HashMap<String, String>();

        map.put("tipo", tipoEvento_SinLeer);
        map.put("idEvento", idEvento_SinLeer);
        map.put("comentario", comentario_SinLeer);

    }

    private void startDownload() {
        // Passes the values stored by the last version check in setupDownloadPermission.
        AppUpdater appUpdater = new AppUpdater(this);
        appUpdater.checkUpdate(downloadFlag, downloadPath, downloadAllowed);
    }

    private void configureSlidingMenu() {
        // Recomputes the menu's behind offset from the portrait and landscape percentage resources
        // and the current width and orientation; it runs on create and on every configuration
        // change. Double.parseDouble throws if a resource is not a number.
        SlidingMenuHelper.applyBehindOffset(
                slidingMenu,
                Double.parseDouble(getResources().getString(R.string.porcentajeAperturaPortrait)),
                Double.parseDouble(getResources().getString(R.string.porcentajeAperturaLandscape)),
                ScreenUtils.getScreenWidth(this),
                ScreenUtils.getOrientation(this)
        );
    }

    private void scheduleBetslipCleanup() {
        ServicioLimpiezaBoletos24h.establecerLimpiezaCada24Horas(appContext);
    }

    private void startSubscriptionService() {
        // startService is called from a new background thread rather than on the main thread.
        new Thread() {
            @Override
            public void run() {
                startService(new Intent(appContext, ServicioSuscripciones.class));
            }
        }.start();
    }

    /**
     * Returns true when EGL reports at least one config with at least 4 bits per red, green and
     * blue channel that can render OpenGL ES 2; the display is terminated before returning.
     * onPrepareOptionsMenu uses it to hide the map item.
     */
    private boolean hasEglConfig(Context ctx) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        egl.eglInitialize(display, version);

        int[] configAttributes =
                {
                        EGL10.EGL_RED_SIZE, 4,
                        EGL10.EGL_GREEN_SIZE, 4,
                        EGL10.EGL_BLUE_SIZE, 4,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                };

        // Room for up to 10 configs is passed, but only the match count in num_config is read.
        EGLConfig[] configs = new EGLConfig[10];
        int[] num_config = new int[1];
        egl.eglChooseConfig(display, configAttributes, configs, 10, num_config);
        egl.eglTerminate(display);
        return num_config[0] > 0;
    }

    private void startLocationTracking() {
        new LocationRegionChecker(this, null).startLocationLookup();
    }

    private void checkLocationPermission() {
        // 704 is the location request code; a later grant starts tracking from
        // onRequestPermissionsResult.
        if (PermissionUtils.hasPermission(currentActivity, 704)) {
            startLocationTracking();
        } else {
            ActivityCompat.requestPermissions(currentActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    704);
        }
    }

    /**
     * Runs on every onResume, so the menu is cleared before inflating to keep items from being
     * added twice. The "areaPocketAvailable" preference is a string, and Boolean.parseBoolean is
     * true only for "true" in any case. In the standard menu, item index 1 is visible only when
     * config_red_terrestre is "1".
     */
    private void setupBottomNavigation() {
        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigation.getMenu().clear();

        boolean areaPocket = Boolean.parseBoolean(userPrefs.getString("areaPocketAvailable", "false"));

        if (areaPocket) {
            bottomNavigation.inflateMenu(R.menu.bottom_menu_kp);

        } else {
            bottomNavigation.inflateMenu(R.menu.bottom_menu);
            bottomNavigation.getMenu().getItem(1).setVisible(getString(R.string.config_red_terrestre).equals("1"));
        }

        final Menu menu = bottomNavigation.getMenu();

        // Items act as buttons: after every selection all items are unchecked and false is
        // returned, so none stays highlighted.
        menu.setGroupCheckable(0, true, false);
        menu.getItem(0).setChecked(false);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.bvShare:
                        shareContent();
                        // share also reloads the page
                    case R.id.bvKPRefresh:
                    case R.id.bvRefresh:
                        WebViewManager.reload();
                        break;
                    case R.id.bvKPScan:
                    case R.id.bvScan:
                        startScan(MainActivity.this, 0);
                        break;
                    case R.id.bvKpAp:
                        WebViewManager.loadUrl(LocaleManager.replaceLangPath(getString(R.string.linkKirolPocket), appContext), appContext, false);
                        break;
                    case R.id.bvKpCard:
                        WebViewManager.loadUrl(LocaleManager.replaceLangPath(getString(R.string.linkTjPocket), appContext), appContext, false);
                        break;
                    case R.id.bvKpMenu:
                    case R.id.bvMenu:
                        slidingMenu.toggle();
                        break;
                    case R.id.bvMap:
                        openMap(false);
                        break;
                }

                for (int i = 0; i < menu.size(); i++) {
                    MainActivity.this.bottomNavigation.getMenu().getItem(i).setChecked(false);
                }
                return false;
            }
        });

        // Each item's view, found by the item id, gets a long-click listener that returns false,
        // so the long press is reported as not consumed.
        for (int j = 0; j < menu.size(); j++) {
            View viewById = findViewById(menu.getItem(j).getItemId());
            viewById.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return false;
                }
            });
        }

    }

    private void warnOldPackage() {
        // Runs only in one app package, and only when the other package is installed;
        // getPackageInfo throws NameNotFoundException otherwise, which is just logged. The dialog
        // cannot be cancelled and its button opens the system uninstall screen for that package.
        if (this.getPackageName().equals("com.fensaren.kirolbet.es.main")) {
            try {
                PackageManager pm = getPackageManager();
                pm.getPackageInfo("com.fensaren.main", 0); // package is installed
                final Uri packageURI = Uri.parse("package:" + "com.fensaren.main");
                new AlertDialog.Builder(appContext).setMessage(R.string.mensajeVersionAnterior)
                        .setCancelable(false)
                        .setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                            @SuppressWarnings("deprecation")
                            public void onClick(DialogInterface dialog, int id) {
                                Intent uninstallIntent =
                                        new Intent(Intent.ACTION_DELETE, packageURI);
                                startActivity(uninstallIntent);
                            }
                        })
                        .show();
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logInfo("Check Old name package", "not found");
            }
        }
    }

    private void checkNetworkNotifications() {
        // Starts CompetitionLoader only when the competition cache or its cleanup has expired and
        // an active network is both connected and available; needsCleanup tells the loader which
        // case applies.
        boolean needsCompetitionRefresh = CacheManager.isCompetitionCacheExpired("Competiciones", appContext);
        boolean needsCleanup = CacheManager.isCompetitionCleanupExpired(appContext);
        NetworkInfo netInfo = NetworkUtils.getActiveNetworkInfo(appContext);

        if ((needsCompetitionRefresh || needsCleanup)
                && netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            new CompetitionLoader(appContext, needsCleanup);
        }
    }

    private static void launchScanner(Activity activity) {
        // scanLaunched is set before the scan starts so the configuration change caused by the
        // scanner does not open the tablet menu.
        scanLaunched = true;
        TicketScanTask.startScan(activity, scanMode);
    }

    /**
     * The mode is saved before the permission check so that, after the camera request (code 700)
     * is granted, launchScanner still uses it.
     */
    public static void startScan(Activity activity, int mode) {
        scanMode = mode;
        if (PermissionUtils.hasPermission(activity, 700)) {
            launchScanner(activity);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, 700);
        }
    }

    private void startExitTimer(int second) {
        // Converts seconds to milliseconds; with 3 the task fires after 3000 ms and resets
        // backPressCount, so a second back press must come within that window.
        exitTimer = new java.util.Timer();
        exitTimer.schedule(new ExitTimerTask(), second * 1000);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @SuppressLint("NewApi")
    private void handleIntentData() {
        Logger.logInfo("session", "entra en getDatosDelntent");
        currentUrl = null;
        Intent intent = getIntent();

        Logger.logInfo("pantNegro", "getDatosDelIntent");

        if (WebViewManager.webView != null) {
            Logger.logInfo("pantNegro", "webView!=null");

            Logger.logInfo("session", "estacargadaLaWebAndroid" + WebViewManager.isMobilePage());

            // REcuperacion de la URL para Notificacion PUSH
            currentUrl = intent.getStringExtra("urlEventoLive");
            Logger.logInfo("pantNegro", "webView!=null => " + currentUrl);
            if (currentUrl != null) {
                Logger.logInfo("pantNegro", "notificacion push");
                openPushNotificationUrl();
            }
            try {
                // When the intent has no extras, bundle is null; the resulting
                // NullPointerException is caught by the empty handler, so only the share-data step
                // below runs.
                Bundle bundle = intent.getExtras();
                String parsedUrl = bundle.getString("urlParse");

                if (parsedUrl != null) {
                    openParsedUrl(parsedUrl);
                    buildNotificationMap(bundle);
                } else {
                    currentUrl = intent.getStringExtra("URL_EXTRA");
                    Logger.logInfo("pantNegro", "abrirURLDesde URL_EXTRA=> " + currentUrl);
                    if (currentUrl != null) {
                        // The language is read before syncSessionCookies; an ESCANEAR extra also
                        // starts a scan in mode 0 once the URL is loaded.
                        language = userPrefs.getString("idioma", "/esp/");
                        syncSessionCookies();
                        if (intent.getStringExtra("ESCANEAR") != null) {
                            startScan(this, 0);
                        }
                    }
                }
            } catch (java.lang.Exception e) {
            }

            Uri data = getIntent().getData();
            if (!restrictedMode) {
                openUrlFromShare();
            }

            //Limpieza de Datos (Intent Externos)
            intent.removeExtra("URL_EXTRA");
            intent.removeExtra("urlEventoLive");
            intent.removeExtra("ESCANEAR");
            intent.removeExtra("urlParse");
        }
    }

    private void openSettings() {
        startActivityForResult(new Intent(this, MyFragmentPreferenceActivity.class), 2);
    }

    /**
     * A logged-in user is logged out through apiApp.logOut with the current language code;
     * otherwise LoginActivity opens with the session cookie of the page now shown.
     */
    private void toggleLogin() {
        String lang = LocaleManager.getLanguageCode(appContext);
        if (LoginStatusChecker.isUserLoggedIn(appContext)) {
            WebViewManager.webView.loadUrl("javascript:apiApp.logOut(\'" + lang + "\')");
        } else {
            Intent intentLogin = new Intent(appContext, LoginActivity.class);
            intentLogin.putExtra("COOKIE_SESSION",
                    WebViewManager.getCookieValue(WebViewManager.webView.getUrl(), WebViewManager.SESSION_COOKIE));
            startActivity(intentLogin);
        }
    }

    /**
     * For a logged-in user this opens the account page; otherwise LoginActivity gets the session
     * cookie and the current page URL, and clearedOnCreate is reset before it starts.
     */
    private void openLoginOrAccount() {
        if (LoginStatusChecker.isUserLoggedIn(appContext)) {
            Logger.logInfo("ASPXAUTHCookie", "ESTALOGEADO");
            WebViewManager.loadUrl(LocaleManager.replaceLangPath(this.getString(R.string.linkMiCuenta), appContext),
                    appContext, false);
        } else {
            Logger.logInfo("ASPXAUTHCookie", "NOESTALOGEADO");
            Intent intent = new Intent(appContext, LoginActivity.class);
            String url = WebViewManager.webView.getUrl();

            intent.putExtra("COOKIE_SESSION",
                    WebViewManager.getCookieValue(url, WebViewManager.SESSION_COOKIE));
            intent.putExtra("urlActual", url);
            LoginActivity.clearedOnCreate = false;
            startActivity(intent);
        }
    }

    private void openMap(boolean reconexion) {
        // Opens the map only when config_red_terrestre is "1", passing whether this is a
        // reconnection.
        if (this.getString(R.string.config_red_terrestre).equals("1")) {
            Intent intentMap = new Intent(this.getBaseContext(), MapView.class);
            intentMap.putExtra("reconexion", reconexion);
            this.startActivityForResult(intentMap, 1);
        }
    }

    private void openNotifications() {
        if (this.getString(R.string.config_notificaciones).equals("1")) {
            this.startActivity(new Intent(appContext, ListadoNotificaciones.class));
        }
    }

    /**
     * Static and dependent on optionsMenu and loginMenuItem, so it must run after
     * onCreateOptionsMenu. On login, "usr" is copied into USER_ID_KEY before updateUserMenu runs,
     * since that method changes nothing while USER_ID_KEY is empty. In restricted mode the user
     * menu and sliding-menu account item are left unchanged.
     */
    public static void onLoginStateChanged(Boolean logged) {
        MenuItem usuarioItem = optionsMenu.findItem(R.id.usuarioYSaldo);
        MenuItem bonosDisponibles = optionsMenu.findItem(R.id.bonosDisponibles);

        if (logged) {
            loginMenuItem.setIcon(R.drawable.user_on);
            SharedPreferences.Editor editor = userPrefs.edit();
            String userId = userPrefs.getString("usr", "");
            editor.putString(WebViewManager.USER_ID_KEY, userId);
            editor.apply();

            if (!restrictedMode) {
                updateUserMenu();
                if (FragmentSlidingMenuList.menuAdapter != null) {
                    Logger.logInfo("usuarioSaldo", "ADAPTER Logeado");
                    FragmentSlidingMenuList.menuAdapter.refreshAccountItem();
                }
            }
        } else {
            // On logout the user and bonus items are hidden and the sliding-menu adapter resets
            // its login entry when it exists.
            loginMenuItem.setIcon(R.drawable.user_off);
            Logger.logInfo("usuarioSaldo", "DesLogeado");
            usuarioItem.setVisible(false);
            bonosDisponibles.setVisible(false);
            if (FragmentSlidingMenuList.menuAdapter != null) {
                Logger.logInfo("usuarioSaldo", "ADAPTER Deslogeado");
                FragmentSlidingMenuList.menuAdapter.resetLoginItem();
            }
        }
    }

    private void refreshMenuAdapter() {
        // Clears, rebuilds and redraws the sliding-menu list on each resume; menuAdapter must
        // already exist here.
        FragmentSlidingMenuList.menuAdapter.items.clear();
        FragmentSlidingMenuList.buildMenu();
        FragmentSlidingMenuList.menuAdapter.notifyDataSetChanged();
    }

    private void exitToHome() {
        // Sends the user to the launcher and sets backPressCount to 2, so the next onResume
        // restarts at Welcome and finishes this activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        backPressCount = 2;
        WebViewManager.firstLoad = true;
    }

    public static void saveFileAsync(byte[] data, String fileName) {
        // The bytes and name are stored in the static fields first because, without the storage
        // permission (code 703), the save runs later from onRequestPermissionsResult.
        pendingFileBytes = data;
        pendingFileName = fileName;

        if (PermissionUtils.hasPermission(currentActivity, 703)) {
            new SaveFileTask(currentActivity, pendingFileBytes, pendingFileName).execute(new URL[0]);
        } else {
            ActivityCompat.requestPermissions(currentActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 703);
        }

    }

    public void setSlidingActionBarEnabled(boolean setEnabled) {
        this.slidingMenuHelper.setSlidingActionBarEnabled(setEnabled);
    }

    /**
     * The icon follows whether a user id is stored. On click, a logged-in user opens the account
     * page through TokenLoader in restricted mode or the page's user menu otherwise, and a
     * logged-out user goes to openLoginOrAccount. Returning false lets the normal item handling
     * continue.
     */
    public void setupLoginMenuItem() {
        loginMenuItem = optionsMenu.findItem(R.id.loginMain);
        if (userPrefs.getString(WebViewManager.USER_ID_KEY, "").equals("")) {
            loginMenuItem.setIcon(R.drawable.user_off);
        } else {
            loginMenuItem.setIcon(R.drawable.user_on);
        }

        loginMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!userPrefs.getString(WebViewManager.USER_ID_KEY, "").equals("")) {
                    if (restrictedMode) {
                        new TokenLoader(appContext, userPrefs, appContext.getString(R.string.linkMiCuenta));
                    } else {
                        String deslogeo = LocaleManager.replaceLangPath(MainActivity.this.getString(R.string.linkMiCuenta), appContext);
                        WebViewManager.webView.loadUrl("javascript:apiApp.toggleUserMenu()");
                    }
                } else {
                    openLoginOrAccount();
                }
                return false;
            }
        });
    }

    public void setupDownloadPermission() {
        // The listener stores the download values first, then starts the download when an update
        // is available and allowed. Otherwise it checks the storage permission (code 702) and, if
        // that is missing, explains it in a dialog whose button makes the request.
        AppVersionChecker.VersionListener listener = new AppVersionChecker.VersionListener() {
            @Override
            public void onVersionChecked(boolean available, boolean downloadBool, String downloadUri, boolean permiso) {
                downloadFlag = downloadBool;
                downloadPath = downloadUri;
                downloadAllowed = permiso;
                if (available) {
                    if (downloadAllowed) {
                        startDownload();
                    } else {
                        if (PermissionUtils.hasPermission(currentActivity, 702)) {
                            startDownload();
                        } else {
                            new androidx.appcompat.app.AlertDialog.Builder(currentActivity)
                                    .setTitle(getString(R.string.titulo_permiso_almacen))
                                    .setMessage(getString(R.string.permiso_almacen))
                                    .setPositiveButton(R.string.Aceptar, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(currentActivity,
                                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    702);
                                        }
                                    }).show();
                        }
                    }
                }
            }
        };
        new AppVersionChecker(appContext, userPrefs, listener).checkVersion();
    }

    public SlidingMenu getSlidingMenu() {
        return this.slidingMenuHelper.getSlidingMenu();
    }

    /**
     * The stored language is applied again first so strings used below follow the user's choice.
     * IntentIntegrator.parseActivityResult returns non-null only for the scanner's own request
     * code. A cancelled scan shows a toast unless a pocket page is shown, and in restricted mode
     * it returns to Welcome. A scan with content runs TicketScanTask with the content, its format
     * and the community id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        String language = userPrefs.getString("idioma", "/esp/");
        LocaleManager.applyLanguageFromPath(language, appContext);

        IntentResult scanResult =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // handle scan result
            if (scanResult.getContents() == null) {
                Logger.logInfo("MainActivity", "Cancelled scan");
                if (!WebViewManager.isPocketPage(appContext)) {
                    Toast.makeText(this, getString(R.string.scan_cancelado), Toast.LENGTH_LONG).show();
                }
                if (restrictedMode) {
                    startActivity(new Intent(appContext, Welcome.class));
                    finish();
                    WebViewManager.webView = null;
                }
            } else {
                Logger.logInfo("MainActivity", "Scanned");
                String scanContent = scanResult.getContents();
                String scanFormat = scanResult.getFormatName();
                new TicketScanTask(scanContent, scanFormat, PrefsUtils.getCommunityId(appContext), appContext).execute(new String[0]);

            }
        } else {
            Logger.logInfo("MainActivity", "Weird");
            super.onActivityResult(requestCode, resultCode, intent);
        }

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Logger.logInfo("scan", "scan ok");
                String contenido = intent.getStringExtra("SCAN_RESULT");
                String formato = intent.getStringExtra("SCAN_RESULT_FORMAT");

                TicketScanTask scanTask = new TicketScanTask(contenido, formato, PrefsUtils.getCommunityId(appContext), appContext);

            } else if (resultCode == RESULT_CANCELED) {
                if (!WebViewManager.isPocketPage(appContext)) {
                    Toast.makeText(this, getString(R.string.scan_cancelado), Toast.LENGTH_LONG).show();
                }
            }

        } else if (requestCode == WebViewManager.EXPIRES_REQUEST_CODE) {
            // For the session-expiry dialog, OK renews the session through the page, and cancel
            // logs out in the current language and stores an empty "userId"; both mark the button
            // as pressed and cancel the pending expiry.
            switch (resultCode) {
                case RESULT_OK:
                    AlertDialogCaducidadCookie.buttonPressed = true;
                    AlertDialogCaducidadCookie.cancelPendingExpiry();
                    WebViewManager.webView.loadUrl("javascript:apiApp.renoveSession()");
                    break;

                case RESULT_CANCELED:
                    AlertDialogCaducidadCookie.buttonPressed = true;
                    WebViewManager.webView.loadUrl("javascript:apiApp.logOut(\'" + LocaleManager.getLanguageCode(appContext) + "\')");
                    AlertDialogCaducidadCookie.cancelPendingExpiry();
                    SharedPreferences.Editor editor = userPrefs.edit();
                    editor.putString("userId", "");
                    editor.apply();
                    break;
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            {
                // results stays null when the pick is cancelled or returns no data, and the
                // callback is still given that null and then cleared, since WebView will not open
                // another chooser until the previous one gets a value.
                Uri[] results = null;
                if (requestCode == 1 && uploadCallbackArray != null) {
                    // Check that the response is a good one
                    if (resultCode == RESULT_OK) {
                        // A null result intent is treated as a camera capture written to
                        // cameraImagePath.
                        if (intent == null) {
                            // If there is not data, then we may have taken a photo
                            if (cameraImagePath != null) {
                                results = new Uri[]{Uri.parse(cameraImagePath)};
                            }
                        } else {
                            String dataString = intent.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }
                } else {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                uploadCallbackArray.onReceiveValue(results);
                uploadCallbackArray = null;
            }

        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            {
                // The KitKat-and-below path does the same with one Uri, using cameraImageUri when
                // the result has no data; any exception while reading it is shown in a toast.
                if (requestCode == 1 && uploadCallback != null) {
                    if (requestCode == 1) {
                        if (null == uploadCallback) {
                            return;
                        }
                        Uri result = null;
                        if (resultCode == RESULT_OK) {
                            try {
                                if (intent == null) {
                                    result = cameraImageUri;
                                } else {
                                    result = intent.getData();
                                }
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "activity :" + e,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        uploadCallback.onReceiveValue(result);
                        uploadCallback = null;
                    }

                } else {
                    super.onActivityResult(requestCode, resultCode, intent);
                }
            }

        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (restrictedMode) {
            finish();
        }
        // Any page other than the host's index in the current language or about:blank goes back in
        // history, or loads the index when there is no history. Only at the start page does the
        // double-press exit apply.
        if (WebViewManager.webView.getUrl() != null && !WebViewManager.webView.getUrl().equals(PrefsUtils.getHost(appContext) + LocaleManager.replaceLangPath(getString(R.string.linkIndex), appContext)) && !WebViewManager.webView.getUrl().contains("about:blank")) {
            if (WebViewManager.webView.canGoBack()) {
                WebViewManager.webView.goBack();
            } else {
                WebViewManager.loadUrl(LocaleManager.replaceLangPath(getString(R.string.linkIndex), appContext), appContext, false);
            }
        } else if (backPressCount == 0) {
            Toast.makeText(this, R.string.back_button_pressed, Toast.LENGTH_SHORT).show();
            backPressCount++;
            startExitTimer(Integer.parseInt(getString(R.string.tiempo_espera_para_repeticion_aviso_salida_de_app)));
        } else {
            backPressCount++;

            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The language is applied again because a configuration change can reset the locale, and
        // the menu offset is recomputed for the new width.
        String language = userPrefs.getString("idioma", "/esp/");
        LocaleManager.applyLanguageFromPath(language, appContext);

        configureSlidingMenu();
        // Only on tablets: the orientation equal to menuModeOpen opens the menu unless a scan is
        // running or restricted mode is on, and the scan flag is consumed here; the menuModeClosed
        // orientation closes a menu that is showing.
        if (Welcome.isTablet && ScreenUtils.getOrientation(appContext) == menuModeOpen) {
            // Si se esta realizando el scanner no se abre/cierra el menu --> se realiza cambio de activity!!!
            // Si restricted mode no se muestra Menu
            if (!scanLaunched && !restrictedMode) {
                slidingMenu.showMenu(true);
            } else {
                scanLaunched = false;
            }
        } else if (Welcome.isTablet && ScreenUtils.getOrientation(appContext) == menuModeClosed && slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        }
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN);
        }
        // While offline, the offline HTML is reloaded with the asset folder as base URL so
        // relative references resolve against app assets.
        if (WebViewManager.noConnection) {
            OfflineHtmlProvider helper = new OfflineHtmlProvider(this);
            String html = helper.getOfflineHtml();
            WebViewManager.webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }

        // A balance popup that is showing is closed on any configuration change.
        if (balancePopup != null) {
            if (balancePopup.isShowing()) {
                balancePopup.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logInfo("*****", "ONCREATE");

        // appContext and currentActivity are set first because the helpers called below read them.
        appContext = this;
        currentActivity = this;

        String falloMigracion = PrefsUtils.getString("falloMigracion", this);
        String migracion = PrefsUtils.getString("migracion", this);
        String falloSuscripcion = PrefsUtils.getString("falloSuscripcionCanal", this);
        boolean hayFalloMigracion = !falloMigracion.equals("");
        boolean mostrarMisBoletos = getString(R.string.config_mis_boletos).equals("1");

        // userPrefs must be loaded before the services, setupDownloadPermission and the menus read
        // it.
        userPrefs = getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        startSubscriptionService();
        if (mostrarMisBoletos) {
            scheduleBetslipCleanup();
        }
        checkNetworkNotifications();

        LocaleManager.initLanguage(appContext);
        Logger.logInfo("pantNeg", "host =>" + PrefsUtils.getHost(appContext));
        setupActionBar();
        // The sliding-menu helper is created before WebViewManager init and setupSlidingMenu, both
        // of which may go through the helper-backed content and menu methods.
        initSlidingMenuHelper(savedInstanceState);

        WebViewManager.INSTANCE.init(this);

        enableWebDebugging();
        setupSlidingMenu();
        if (!restrictedMode) {
            setupDownloadPermission();
        }
        notificationList = new Vector<MatchEvent>();
        setupWebViewFocus();
        returningFromBackground = false;
        warnOldPackage();
    }

    /**
     * API 11 and up inflate the main menu; older versions get the small-screen menu. optionsMenu
     * is stored before the four setup calls because each of them reads it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.logInfo("MENU", "OnCreateOptions");

        MenuInflater menuInflater = getMenuInflater();
        MainActivity.screenSize = ScreenUtils.getScreenWidth(this);
        if (AndroidVersion.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
            menuInflater.inflate(R.menu.main, menu);
        } else if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.HONEYCOMB || MainActivity.screenSize < 241) {
            menuInflater.inflate(R.menu.main_litte_screen_11, menu);
        }

        optionsMenu = menu;

        setupLoginMenuItem();
        updateUserMenu();
        showCameraMenuItem();
        setupBoletoMenuItem();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The sliding-menu helper sees key-up events first; only unhandled ones reach the default
        // handling.
        boolean handled = slidingMenuHelper.onKeyUp(keyCode, event);
        if (handled) {
            return handled;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which handleIntentData reads;
        // intentHandled keeps onResume from handling intents again.
        setIntent(intent);
        Logger.logInfo("pantNegro", "onNewIntent");
        intentHandled = true;

        handleIntentData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                currentUrl = getString(R.string.linkIndex);

                WebViewManager.loadUrl(currentUrl, appContext, false);
                return true;
            case R.id.menu:
                if (!restrictedMode) {
                    slidingMenu.showMenu();
                }
                return true;
            case R.id.share:
                shareContent();
                return true;
            case R.id.action_settings:
                openSettings();
                return true;
            case R.id.login:
                toggleLogin();
                return true;
            case R.id.botonLive:
                currentUrl = getString(R.string.linkLive);
                WebViewManager.loadUrl(currentUrl, appContext, false);
                return true;
            case R.id.notification:
                openNotifications();
                return true;
            case R.id.camera:
                startScan(this, 0);
                return true;

            case R.id.map:
                openMap(false);
                return true;

            case R.id.refrescar:
                WebViewManager.reload();
                return true;
            case R.id.salir:
                exitToHome();
                return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Resets the sliding menu's show-all-sports flag whenever the activity leaves the
        // foreground.
        FragmentSlidingMenuList.showAllSports = false;
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The helper finishes wiring the sliding menu after the content view exists.
        slidingMenuHelper.onPostCreate(savedInstanceState);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility rules run in order, so a device without a matching OpenGL ES 2 config hides
        // the map even when config_red_terrestre is "1". The optionsMenu field is used instead of
        // the menu argument.
        MainActivity.screenSize = ScreenUtils.getScreenWidth(this);

        if (Welcome.sdkCode >= Build.VERSION_CODES.HONEYCOMB) {
            ActionItemHelper.hideMenuActions(appContext, MainActivity.screenSize, ScreenUtils.getOrientation(this));
        }

        if (this.getString(R.string.config_red_terrestre).equals("1")) {
            optionsMenu.findItem(R.id.map).setVisible(true);
        }
        if (!hasEglConfig(appContext)) {
            optionsMenu.findItem(R.id.map).setVisible(false);
        }

        if (this.getString(R.string.config_notificaciones).equals("1")) {
            optionsMenu.findItem(R.id.notification).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes: 700 camera for scanning, 701 only reports a denial, 702 storage for the update
        // download, 703 storage for a pending file save, 704 location. An empty grantResults
        // counts as denied for every code except 701, which then does nothing. 704 uses break, so
        // it also reaches the super call; the others return.
        switch (requestCode) {
            case 704: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startLocationTracking();
                } else {
                    PermissionUtils.showPermissionDialog(this, 704);
                }
            }
            break;
            case 701: {
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.showPermissionDialog(this, 701);
                }
            }
            return;
            case 702: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownload();
                } else {
                    PermissionUtils.showPermissionDialog(this, 702);
                }
            }
            return;
            case 703: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new SaveFileTask(this, pendingFileBytes, pendingFileName).execute(new URL[0]);
                } else {
                    PermissionUtils.showPermissionDialog(this, 703);
                }
            }
            return;
            case 700: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchScanner(this);
                } else {
                    PermissionUtils.showPermissionDialog(this, 700);
                }
            }
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // The bottom bar is rebuilt and the network receiver registered on every resume; the
        // receiver is undone in onStop.
        super.onResume();
        setupBottomNavigation();
        Logger.logInfo("pantNegro", "onResumeMain");
        Logger.logInfo("MENU", "onResumeMain" + optionsMenu);

        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        registerNetworkReceiver();

        // Count 2 means exitToHome or the second back press sent the app away, so the app restarts
        // at Welcome, this activity finishes and the static WebView reference is cleared.
        if (backPressCount == 2) {
            backPressCount = 0;
            startActivity(new Intent(this, Welcome.class));
            finish();
            WebViewManager.webView = null;
        }

        if (!intentHandled) {
            // EN Caso de estar lanzado por intent
            handleIntentData();
        }
        backPressCount = 0;
        paused = false;

        // The expiry dialog opens once when the page reported an upcoming expiry, its countdown
        // has not ended, and no alert activity is open. The remaining delay is passed in whole
        // seconds; a future due in 42 seconds gives an exposure of 42.
        if (!WebViewManager.JsBridge.alertActivityLanzado &&
                !WebViewManager.JsBridge.pAdviceTimeOutFinish &&
                WebViewManager.JsBridge.inPreSessionExpires &&
                !sessionAlertShown
                ) {
            sessionAlertShown = true;
            int exposure = Long.valueOf(WebViewManager.JsBridge.scheduleFuture.getDelay(TimeUnit.SECONDS)).intValue();
            Intent intent = new Intent(this, AlertDialogCaducidadCookie.class);
            intent.putExtra(AlertDialogCaducidadCookie.exposureExtraKey, exposure);
            this.startActivityForResult(intent, WebViewManager.EXPIRES_REQUEST_CODE);
        } else if (
                 WebViewManager.JsBridge.pAdviceTimeOutFinish &&
                !WebViewManager.JsBridge.alertActivityLanzado &&
                WebViewManager.JsBridge.haPasadoPorPreSessionExpires
                ) {
            WebViewManager.JsBridge.haPasadoPorPreSessionExpires = false;
            if (WebViewManager.webView != null) {
                WebViewManager.webView.loadUrl("javascript:window.ANDAPPINTERFACE.estaLogeado(apiApp.isLogged());");
            }
        }

        refreshMenuAdapter();

        if (returningFromBackground && WebViewManager.webView != null) {
            Logger.logInfo("trim", "Vuelve de BKG");
            WebViewManager.webView.loadUrl("javascript:apiApp.maximizeApp()");
            returningFromBackground = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The location permission is checked on every start, and the scan flag is cleared since
        // any scan activity has returned by now.
        checkLocationPermission();
        paused = false;
        scanLaunched = false;

        AnalyticsHelper.trackScreen(this, "Main");
        AnalyticsHelper.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistering is wrapped in try/catch, with any exception only logged; the field is
        // nulled after a successful unregister so onResume registers a fresh receiver.
        if (networkReceiver != null) {
            try {
                this.unregisterReceiver(networkReceiver);
                networkReceiver = null;
            } catch (Exception ex) {
                Logger.logInfo("mainNetworkReceiver", "" + ex);
            }
        }

        AnalyticsHelper.onActivityStop(this);
    }

    public void setBehindContentView(View view) {
        // FILL_PARENT is the older name for MATCH_PARENT, so the behind view fills the menu area.
        this.setBehindView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

    @Override
    public void setContentView(int id) {
        // A layout id goes through the View overload so the helper also registers layouts set by
        // id.
        this.setContentView(this.getLayoutInflater().inflate(id, null));
    }

    public void setMenuLayout(int resId) {
        this.setBehindContentView(getLayoutInflater().inflate(resId, null));
    }

    public void setBehindView(View view, ViewGroup.LayoutParams layoutParams) {
        slidingMenuHelper.setBehindContentView(view, layoutParams);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        // The view is registered with the sliding-menu helper after the framework sets it, so the
        // menu can slide it.
        super.setContentView(view, layoutParams);
        this.slidingMenuHelper.registerAboveContentView(view, layoutParams);
    }

    /**
     * Runs on the Timer's own thread: it cancels the timer so it fires once and resets
     * backPressCount, ending the double-press window.
     */
    class ExitTimerTask extends TimerTask {
        @Override
        public void run() {
            exitTimer.cancel();
            backPressCount = 0;
        }
    }
}

/*
 * Keeps one WebView for the whole app in static state, builds it once, sends page loads through it
 * and links the page's JavaScript to native screens, preferences and background tasks. init must
 * run first: it stores the activity, opens the subscription DAO and builds the WebView with its
 * client callbacks, and later calls to loadUrl, reload and loadExternalLink use the static webView
 * and activity. After each page finishes, the client injects script calls, reads the auth cookie
 * to set the logged-in state and hands any queued login data to the page. JsBridge is the object
 * the page calls; its methods run on the WebView's bridge thread and post UI work to the main
 * thread. Login state, the last URL and the session-expiry flags are static fields that both sides
 * read and write.
 */
package com.fensaren.kirolbet.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.betslips.ConversorModelosBoleto;
import com.fensaren.kirolbet.betslips.GestorDeBoletos;
import com.fensaren.kirolbet.bonus.BonusCounter;
import com.fensaren.kirolbet.database.SubscriptionDao;
import com.fensaren.kirolbet.main.AvisoLoginUnico;
import com.fensaren.kirolbet.main.BetSlipShareModel;
import com.fensaren.kirolbet.main.BetTotals;
import com.fensaren.kirolbet.main.ElegirComunidad;
import com.fensaren.kirolbet.main.EventInfo;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.main.LoginActivity;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.main.OfflineHtmlProvider;
import com.fensaren.kirolbet.main.ShareUtils;
import com.fensaren.kirolbet.managers.BetsUpdateTask;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.LoginRequest;
import com.fensaren.kirolbet.managers.PermissionUtils;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.SubscriptionManager;
import com.fensaren.kirolbet.managers.TicketQuery;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.MatchEvent;
import com.fensaren.kirolbet.notification.ServicioSuscripciones;
import com.fensaren.kirolbet.suscriptions.EventInfoTask;
import com.fensaren.kirolbet.suscriptions.PendingChanges;
import com.fensaren.kirolbet.suscriptions.Subscription;
import com.fensaren.kirolbet.welcome.Welcome;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DESCRIPCIÓN : Clase que se va encargar de manejar un mismo webview en toda la aplicación, la clase
 * seguirá el patrón Singleton.
 */
@SuppressLint("JavascriptInterface")
public class WebViewManager {

    //Referencia a la propia clase, patron singleton
    public static final WebViewManager INSTANCE = new WebViewManager();
    /**
     * Set by init and shared by every static method and by JsBridge, which falls back to it
     * whenever its own context is null; connectivity checks, intents and dialogs all go through
     * it.
     */
    public static Activity activity;
    /**
     * The single WebView. It stays null until initWebView builds it, and
     * resetearWebViewParaNuevaInstancia sets it back to null so that the next init builds a fresh
     * one.
     */
    public static WebView webView;
    public static String TAG = "WEB_VIEW_MANAGER";
    /**
     * Loaded only when the WebView is first built; the page-finished callback and the bridge
     * methods write the user id, user name and bonus count into it.
     */
    static SharedPreferences prefs;
    /**
     * Holds "000" when the auth cookie is seen after a page load, the user name passed to onLogin,
     * and an empty string once logged out.
     */
    public static String USER_ID_KEY = "userId";
    /**
     * Request code passed to startActivityForResult when the session-expiry dialog is shown, so
     * the activity can tell that result apart from others.
     */
    public static int EXPIRES_REQUEST_CODE = 3;
    //Flag para verificar si estamos o no conectados
    public static boolean noConnection;
    /**
     * Holds the failing URL from onReceivedError, not the error text.
     */
    public static String errorDescription;
    /**
     * Refreshed from webView.getUrl() at the end of each successful onPageFinished pass.
     */
    public static String currentUrl;
    public static String savedUrl;

    //Última URL cargada o recibida desde la web
    public static String lastPageUrl = null;
    public static boolean firstLoad = true;

    /**
     * Created once by initHelper; onLogin opens it, saves the user and closes it again.
     */
    private static SubscriptionDao helper = null;

    /**
     * Set by onReceivedError and never cleared in this class.
     */
    public static boolean hasReceivedError = false;

    /**
     * Chooses between routing inside the already loaded mobile page and a full load. Example: with
     * a mobile page showing and forceLoad false, "/Mobile/Sport" becomes "Sport" and goes to
     * apiApp.changePage('Sport'); otherwise "/Android/esp/Sport" becomes host + "/Mobile/Sport".
     * When offline nothing is loaded and only noConnection is set.
     */
    public static void loadUrl(String url, Context context, Boolean forceLoad) {

        Logger.logInfo("cookie", "cargarUrlEnWebView => " + url);
        // Checked before the URL is changed, so the choice depends on what the WebView holds now
        // and not on the target.
        boolean estaCargado = isMobilePage();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Added before the branch, so both the in-page route and the full load carry the flag.
        // Example: "/a?b=1" becomes "/a?b=1&isAppLite=true", and "/a" becomes "/a?isAppLite=true".
        if (MainActivity.restrictedMode) {
            if (url.contains("?"))
                url += "&isAppLite=true";
            else
                url += "?isAppLite=true";
        }
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            if (estaCargado && !forceLoad) {
                // replaceAll takes a regex, but "/Mobile/" has no special characters, so every
                // literal occurrence is removed to leave a path relative to the mobile app.
                url = url.replaceAll("/Mobile/", "");
                Logger.logInfo("pantNegro", "cargarURL estaCargadoAndroid" + url);
                // The mobile page's own apiApp switches the content, so the document, its script
                // state and the bridge stay in place without a full reload.
                webView.loadUrl("javascript:apiApp.changePage('" + url + "')");
            } else {
                Logger.logInfo("pantNegro", "cargarURL noEstaCargadoAndroid: " + url);
                String newURL = url;
                // Both language segments map to the same "/Mobile" path. The configured host is
                // then prepended, so the url must be a path and not a full address.
                newURL = newURL.replaceAll("/Android/esp", "/Mobile");
                newURL = newURL.replaceAll("/Android/eus", "/Mobile");
                webView.loadUrl(PrefsUtils.getHost(context) + newURL);
            }

        } else {
            noConnection = true;
        }
    }

    /**
     * A case-sensitive substring test on the whole current URL, query included. It returns false
     * when there is no WebView yet or nothing is loaded.
     */
    public static boolean isMobilePage() {
        if (webView != null && webView.getUrl() != null && webView.getUrl().contains("Mobile")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The second-resolution timestamp plus the random part that File.createTempFile adds keep two
     * captures in the same second from sharing a name. The file is created empty in the shared
     * Pictures directory, ready for the camera app to write into.
     */
    private File createImageFile() throws IOException {
        //Creates unique filename, in case of multiple upload, it won't be overwritten
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }


    /**
     * The current URL is lowercased before the test, while the resource string is compared exactly
     * as stored. With no WebView or no loaded URL the result is false.
     */
    public static boolean isPocketPage(Context context) {

        String url = "";
        if (webView != null) {
            url = webView.getUrl();
        }
        if (url != null) {
            return url.toLowerCase().contains(context.getString(R.string.kp_nombre_pocket));

        }
        return false;
    }

    /**
     * Cookie names looked up with getCookieValue; only SESSION_COOKIE and AUTH_COOKIE are used in
     * this class.
     */
    public static String SESSION_COOKIE = "ASP.NET_SessionId";
    public static String AUTH_COOKIE = ".ASPXAUTH";
    public static String BIGIP_COOKIE = "TestBigIPCookie";
    public static String BET_SLIP_COOKIE = "bs_BetSlip";

    /**
     * Splits the cookie header for url on ';' and keeps the value after the first '=' of the last
     * piece whose text contains cookieName, trimmed. Example: "a=1; .ASPXAUTH=XYZ" with
     * ".ASPXAUTH" gives "XYZ". Because the test is a substring match, a cookie whose name merely
     * contains the searched name also counts. A null url or an empty cookie store gives null.
     */
    public static String getCookieValue(String url, String cookieName) {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = null;
        String cookieValue = null;
        if (url != null) {
            cookie = cookieManager.getCookie(url);
        }
        // Logs only whether a cookie header exists, never its value.
        Logger.logInfo("ASPXAUTHCookie", "getCookie => " + (cookie != null ? "[presente]" : null));
        if (cookie != null) {
            String[] temp = cookie.split("[;]");
            try {
                // Se queda con la última cookie que contenga el nombre
                for (String ar1 : temp) {
                    if (ar1.contains(cookieName)) {
                        // For a piece with no '=', indexOf returns -1, so substring(0) keeps the
                        // whole piece as the value.
                        cookieValue = ar1.substring(ar1.indexOf('=') + 1);
                        cookieValue = cookieValue.trim();
                    }
                }
            } catch (Exception e) {
                Logger.logInfo("getCookieException", "" + e);
            }
        }
        return cookieValue;
    }

    /**
     * Constructor de la clase, al ser privado no podremos crearlo.
     */
    private WebViewManager() {
    }


    /**
     * Inicia toda la configuración del WebView.
     */
    public void init(final Activity activity) {
        // Writes the static activity through the instance; the new activity replaces the old one
        // for every static caller and for JsBridge's fallbacks.
        this.activity = activity;
        // Instance copy used by the WebViewClient callbacks for hosts, resources and UI-thread
        // posting.
        this.contextActivity = activity;

        // Runs before the WebView exists, so the DAO is ready before any page can call onLogin
        // through the bridge.
        initHelper();
        initWebView();
    }

    /**
     * Set only by init; the anonymous clients built in initWebView read it when their callbacks
     * fire.
     */
    private Activity contextActivity;



    /**
     * Only the first init creates the DAO; later calls with a different activity keep the first
     * instance.
     */
    private void initHelper() {
        if (helper == null) {
            helper = SubscriptionDao.getInstance(activity);
        }
    }

    /**
     * Recarga la página actual; si la web móvil ya está cargada se recarga desde su API.
     */
    public static void reload() {
        // Uses the same network test as loadUrl; when offline nothing reloads and noConnection is
        // set.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
            // The mobile page reloads its own content through apiApp; any other page gets a plain
            // WebView reload.
            if (isMobilePage()) {
                webView.loadUrl("javascript:apiApp.reloadPage()");
            } else {
                webView.reload();
            }
        } else {
            noConnection = true;
        }
    }

    /**
     * Convierte un enlace completo en una ruta relativa de la web y la carga forzando la recarga.
     */
    public static void loadExternalLink(String url, Context context) {
        int indexOf = url.indexOf(context.getString(R.string.afiliacionTerrestre));
        String path;
        if (indexOf > -1) {
            path = "/esp/" + url.substring(indexOf);
        } else {
            String query = null;
            try {
                URL parsedUrl = new URL(url);
                String urlPath = parsedUrl.getPath();
                query = parsedUrl.getQuery();
                if (query != null) {
                    query = query.replace("url=" + context.getString(R.string.host), "url=");
                }
                url = urlPath;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            path = query != null ? url + "?" + query : url;
        }
        // Passing TRUE always skips the in-page changePage route, so the target is fetched as a
        // new document.
        loadUrl(LocaleManager.localizeUrl(path, context), context, Boolean.TRUE);
    }


    /**
     * The first call sets the content view, builds and configures the WebView and installs its
     * clients; later calls only detach the existing WebView from its old parent so it can be added
     * to another layout. On those later calls the new activity's content view is not set here.
     */
    @SuppressLint("NewApi")
    private void initWebView() {
        if (webView == null) {
            prefs = PrefsUtils.getPrefs(activity);
            // The layout must be in place before findViewById, or main_webview would not be found.
            activity.setContentView(R.layout.activity_main);

            webView = (WebView) contextActivity.findViewById(R.id.main_webview);
            // This default chrome client is replaced further down by the one that handles file
            // choosing.
            webView.setWebChromeClient(new WebChromeClient());
            webView.setFocusableInTouchMode(true);
            webView.requestFocus();
            WebSettings settings = webView.getSettings();
            // Scripts and DOM storage are required for the apiApp calls that this class injects
            // after each page load.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            // Exposes a new JsBridge to the page under the name ANDAPPINTERFACE, so each public
            // @JavascriptInterface method can be called from page script. JsBridge reads
            // WebViewManager.activity in its field initializers, so init must set activity before
            // this line runs.
            webView.addJavascriptInterface(new JsBridge(), "ANDAPPINTERFACE");
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            // A transparent color followed by the background resource lets that drawable show
            // behind the page while it loads.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setBackgroundResource(R.drawable.fondo_login);
            webView.setWebViewClient(new WebViewClient() {
                // Runs after each page load. It tells the page the app helper is active, asks for
                // the slip line count (the page answers through bsLinesCount), records the URL,
                // flushes cookies and derives the login state from the auth cookie. Finally it
                // hands any queued login model to the page and stores the current URL.
                @SuppressLint("NewApi")
                @Override
                public void onPageFinished(WebView view, final String url) {

                    Logger.logInfo("finish", "pageFinished: " + lastPageUrl);
                    try {
                        webView.loadUrl("javascript:window.apiApp.setApiHelperActive(2)");
                        webView.loadUrl("javascript:apiApp.bsLinesCount()");

                        // Stored before the later steps, so volverAlLogin and openMap read this
                        // page's cookies even if a later step throws.
                        lastPageUrl = url;

                        JsBridge.location = url;
                        Logger.logInfo("cookie on PAGE FINISHED", "" + (CookieManager.getInstance().getCookie(PrefsUtils.getHost(contextActivity)) != null ? "[presente]" : null));
                        // Flushes the in-memory cookie store to storage so the auth cookie read
                        // below reflects the page just loaded.
                        CookieSyncManager.createInstance(contextActivity).sync();
                        CookieManager.getInstance().setAcceptCookie(true);

                        // Search pages close the sliding menu so the results are visible.
                        if (url.contains("Sport/Search")) {
                            MainActivity.slidingMenu.showContent();
                        }

                        // On first run, subscription changes saved while the service was not
                        // reachable are sent now that a page is up.
                        if (Welcome.isFirstRun) {
                            PendingChanges.syncPendingChanges(activity);
                        }

                        // SI AUTH_COOKIE es distinta de null está logeado
                        Logger.logInfo("ASPXAUTHCookie", "getCookie ASPXAUTH =>" + (getCookieValue(PrefsUtils.getHost(contextActivity), AUTH_COOKIE) != null) + " URL > " + PrefsUtils.getHost(contextActivity));
                        // The auth cookie for the configured host decides the state on every page
                        // load. The "000" user id only marks a logged-in session; onLogin later
                        // replaces it with the real name.
                        if (getCookieValue(PrefsUtils.getHost(contextActivity), AUTH_COOKIE) != null) { // USUARIO LOGEADO
                            contextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.onLoginStateChanged(true);
                                    Logger.logInfo("ASPXAUTHCookie", "getCookie ASPXAUTH => USUARIOLOGEADO");
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(USER_ID_KEY, "000");
                                    editor.apply();
                                    FragmentSlidingMenuList.menuAdapter.refreshAccountItem();
                                }
                            });

                        } else { // USUARIO NO LOGEADO
                            contextActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.onLoginStateChanged(false);
                                    Logger.logInfo("ASPXAUTHCookie", "getCookie ASPXAUTH => USUARIODESLOGEADO");
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString(USER_ID_KEY, "");
                                    editor.apply();
                                    FragmentSlidingMenuList.menuAdapter.resetLoginItem();
                                }
                            });

                        }
                        // Any loading dialog still open is closed once a page finishes, whether or
                        // not the user is logged in.
                        if (AlertDialogLoading.loadingActivity != null) {
                            (AlertDialogLoading.loadingActivity).finish();
                        }

                        if (AlertTransparentDialogLoading.loadingActivity != null) {
                            (AlertTransparentDialogLoading.loadingActivity).finish();
                        }
                        Logger.logInfo("loginUnico", "LoginModel webview");
                        // Login data queued elsewhere is injected once, first as window.loginModel
                        // and then as the logByModel argument, and then cleared so the next page
                        // load does not log in again. storeCookie is written into the script as
                        // the literal false.
                        if (LoginRequest.userData != null) {
                            Boolean storeCookie = false;
                            Logger.logInfo("loginUnico", "LOGINMODEL ");
                            webView.loadUrl("javascript:window.loginModel = " + LoginRequest.userData);
                            Logger.logInfo("loginUnico", "LOGINMODEL => Inyectado");
                            webView.loadUrl("javascript:apiApp.logByModel(" + LoginRequest.userData + "," + storeCookie + ")");
                            LoginRequest.userData = null;
                        }
                        currentUrl = webView.getUrl();

                    } catch (Exception e) {
                        Logger.logInfo("onPageFinished exception", "" + e);
                    }

                }

                @SuppressLint("NewApi")
                @Override
                public void onPageStarted(WebView webView, final String url, final Bitmap favicon) {
                    // Cookies are flushed and accepted before the page requests go out; the log
                    // records only whether a host cookie is present.
                    CookieSyncManager.createInstance(contextActivity).sync();
                    CookieManager.getInstance().setAcceptCookie(true);
                    CookieManager cm = CookieManager.getInstance();
                    Logger.logInfo("cookie", "pageStarted: " + url);
                    Logger.logInfo("cookie", "Antes de removesession pageStarted =>" + (cm.getCookie(PrefsUtils.getHost(contextActivity)) != null ? "[presente]" : null));
                }


                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Replaces the failed page with the offline HTML. The asset base URL makes
                    // relative links in that HTML resolve to app assets, and noConnection plus the
                    // failing URL are kept for later checks.
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Logger.logInfo("sinconec", "onReceivedError");
                    hasReceivedError = true;

                    if (webView != null) {
                        OfflineHtmlProvider offlineHtmlProvider = new OfflineHtmlProvider(contextActivity);
                        String genericHtml = offlineHtmlProvider.getOfflineHtml();
                        String mimeType = "text/html";
                        String encoding = "utf-8";
                        String assetLoc = "file:///android_asset/";


                        webView.loadDataWithBaseURL(assetLoc, genericHtml, mimeType, encoding, null);
                    }
                    Logger.logInfo("sinconec", "cargado desde asset url=>" + lastPageUrl);

                    noConnection = true;
                    errorDescription = failingUrl;

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    //Solo se siguen cargando las urls de /Mobile o AddLine del propio host y las de betradar o sportradar
                    String host = Uri.parse(url).getHost();
                    boolean propioHost = host != null && (host.equalsIgnoreCase(Uri.parse(PrefsUtils.getHost(contextActivity)).getHost())
                            || host.equalsIgnoreCase(Uri.parse(contextActivity.getString(R.string.host)).getHost()));
                    // matches() must cover the whole lowercased host; the optional "(.+\.)?"
                    // accepts any subdomain, so "live.betradar.com" passes while
                    // "betradar.com.net" does not.
                    boolean radarHost = host != null && host.toLowerCase().matches("(.+\\.)?(betradar|sportradar)\\.com");
                    if (!(propioHost && (url.contains("/Mobile") || url.contains("AddLine"))) && !radarHost) {
                        // Stops any load already in progress, besides returning true to cancel
                        // this one.
                        webView.stopLoading();
                        return true;
                    }
                    return false;
                }
            });

            // Handles file inputs in the page by offering the image gallery, with a camera capture
            // when possible, and keeps the page's callback in MainActivity until the chooser
            // returns.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Without the permission it shows the permission dialog and returns false, so
                    // no callback is kept and the page gets no file from this request.
                    if (PermissionUtils.hasPermission(activity, 703)) {
                        // A callback still waiting from an earlier chooser is answered with null
                        // before it is replaced, so that page input is not left waiting.
                        if (MainActivity.uploadCallbackArray != null) {
                            MainActivity.uploadCallbackArray.onReceiveValue(null);
                        }
                        MainActivity.uploadCallbackArray = filePathCallback;

                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera option is built only when some app can handle the capture
                        // intent.
                        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                            // Create the File where the photo should go
                            File photoFile = null;
                            try {
                                photoFile = createImageFile();
                                takePictureIntent.putExtra("PhotoPath", MainActivity.cameraImagePath);
                            } catch (IOException ex) {
                                // Error occurred while creating the File
                                Logger.logDebug(TAG, "Unable to create Image File");
                            }

                            // Continue only if the File was successfully created
                            if (photoFile != null) {
                                // The "file:" prefix makes the stored path usable as a URI string
                                // when the captured photo is returned to the page.
                                MainActivity.cameraImagePath = "file:" + photoFile.getAbsolutePath();
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(photoFile));
                            } else {
                                // When the image file could not be created, the camera option is
                                // dropped and only the gallery remains.
                                takePictureIntent = null;
                            }
                        }

                        // Gallery picker limited to openable image content; it is the chooser's
                        // main intent, and the camera, if any, is offered as an extra initial
                        // intent.
                        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        contentSelectionIntent.setType("image/*");

                        Intent[] intentArray;
                        if (takePictureIntent != null) {
                            intentArray = new Intent[]{takePictureIntent};
                        } else {
                            intentArray = new Intent[0];
                        }

                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                        chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                        // The choice comes back to the activity's onActivityResult with request
                        // code 1.
                        activity.startActivityForResult(chooserIntent, 1);

                        return true;
                    } else {
                        PermissionUtils.showPermissionDialog(activity, 703);
                        return false;
                    }
                }
            });
        } else {
            // A View may have only one parent, so the existing WebView is removed from its old
            // layout before another layout can take it.
            final ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
        }
    }


    /**
     * Clase para los controles de todas las interacciones con la WebView.
     *
     * @bsLinesCount se usa para poner el numero de lineas del boleto
     * @deleteBoletos se usa para marcar los boletos como eliminados
     * @getDatosTarjeta obtener datos de tarjeta kirolpay
     */
    public static class JsBridge extends Activity {
        /**
         * Taken from WebViewManager.activity when the bridge is built; many methods refresh it
         * from the static activity because that may change on a later init.
         */
        Context context = WebViewManager.activity;

        /**
         * True only while preSessionExpires has just shown the expiry dialog in the foreground;
         * reset to false at the start of each preSessionExpires call.
         */
        public static boolean alertActivityLanzado = false;

        /**
         * Built once per bridge, so WebViewManager.activity must already be set when the bridge is
         * created.
         */
        final Intent subscriptionIntent = new Intent(WebViewManager.activity,
                ServicioSuscripciones.class);

        /**
         * Rebuilt from the event id by eventSubscription and eventsSubscription, in the form
         * "/livescore/<id>/esp".
         */
        private String pendingSubscriptionPath = null;
        private String pendingSubscriptionQuery = null;
        /**
         * Set when a bind is requested, so that the connection callback knows to send the queued
         * notifications.
         */
        private boolean registeredFlag = false;
        /**
         * One static flag shared by all calls; each subscription call overwrites it from its
         * notificarBit.
         */
        private static Boolean subscribeFlag;
        ServicioSuscripciones m_boletoService;
        boolean connectedFlag = false;
        /**
         * Static, so any bridge instance sees the bind; crearPuenteBinderDesdeMain binds only
         * while it is false.
         */
        static boolean m_serviceBound;
        /**
         * Last token the page passed to ingresoApps or openExternalPage, kept statically for the
         * posted runnable.
         */
        private static String token = "";
        /**
         * Set after each page load with the finished URL, and also by getLocation.
         */
        public static String location;
        private String username;


        //Se usará en caso de estar en segundo plano para esperar hasta que la sesión caduque
        public static ScheduledFuture scheduleFuture;
        //No volver a saltar PA si estás en el preSessionExpires
        public static boolean pAdviceTimeOutFinish = true;

        /**
         * Set by every preSessionExpires call and never cleared in this class.
         */
        public static boolean haPasadoPorPreSessionExpires = false;
        /**
         * Set true at the start of preSessionExpires; only the background timer sets it back to
         * false.
         */
        public static boolean inPreSessionExpires = false;

        //Para el tamaño del texto customizable
        public static boolean tamanoTextoCustom = false;


        /**
         * Refreshes context from the static activity and returns it, so the bridge follows the
         * activity most recently passed to init.
         */
        private Context resolveContext() {
            context = WebViewManager.activity;
            return context;
        }

        /**
         * Binds the subscription service with BIND_AUTO_CREATE, which starts it if needed.
         * m_serviceBound only turns true once onServiceConnected arrives.
         */
        @JavascriptInterface
        public void crearPuenteBinderDesdeMain() {
            if (!m_serviceBound) {
                registeredFlag = true;
                WebViewManager.activity.bindService(subscriptionIntent, mConnection, Context.BIND_AUTO_CREATE);
            }
        }

        /**
         * On connect it stores the service, marks it bound and sends every queued MatchEvent: an
         * active event gets bit 1 (subscribe), an inactive one bit 0. The list is then cleared so
         * those events are not sent again on a later connect.
         */
        public ServiceConnection mConnection = new ServiceConnection() {

            // Called when the connection with the service is established
            @Override
            @JavascriptInterface
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Obtener el servicio
                ServicioSuscripciones.LocalBinder binder = (ServicioSuscripciones.LocalBinder) service;
                m_boletoService = binder.getService();
                Logger.logInfo("subs", "m Service =>onServiceConnected" + m_boletoService);

                m_serviceBound = true;
                // si está registrado suscribir por primera vez las notificaciones antiguas

                if (registeredFlag && m_serviceBound) {

                    for (MatchEvent eventoMatch : MainActivity.notificationList) {
                        int notificarBit = 0;

                        if (eventoMatch.isActive()) {
                            notificarBit = 1;
                        }
                        eventSubscription(eventoMatch.getEventId(), notificarBit);
                    }
                    //Reseteo la lista

                    MainActivity.notificationList.clear();
                }


            }


            // Clearing the flag lets the next crearPuenteBinderDesdeMain call bind again.
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected.
                m_serviceBound = false;
            }

        };

        /**
         * Loads about:blank to drop the current page before clearing the static WebView; the next
         * init then builds a new one.
         */
        @JavascriptInterface
        private void resetearWebViewParaNuevaInstancia() {

            webView.loadUrl("about:blank");
            webView = null;
        }

        /**
         * UTF-8 is a charset every Java platform must support, so the catch is not expected to
         * run. Example: "a b&c" becomes "a+b%26c".
         */
        public static String urlEncode(String s) {
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("URLEncoder.encode() failed for " + s);
            }
        }

        //Asignar linea a la variable

        @JavascriptInterface
        public void bsLinesCount(final String bslines) {
            Logger.logInfo("cookie", "bsLines: " + bslines);
            context = WebViewManager.activity;
            // The badge lives in the options menu, which belongs to the UI, so it is changed on
            // the main thread. A null or empty count shows "0".
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RelativeLayout ll = (RelativeLayout) MainActivity.optionsMenu.findItem(R.id.boletoMain).getActionView();
                    TextView tvbsline = (TextView)ll.findViewById(R.id.lineas_boleto);
                    String lineasBoleto = bslines;

                    if(lineasBoleto == null || lineasBoleto.isEmpty()){
                        lineasBoleto = "0";
                    }

                    tvbsline.setText(lineasBoleto);
                }
            });



        }


        /**
         * Parses the slips the page sends. When exactly one slip arrives in the query format (it
         * has "RdoConsultaBoleto"), it is converted in place to the app's format. The array then
         * goes to BetsUpdateTask. An empty array does nothing, and malformed JSON is only printed.
         */
        @JavascriptInterface
        public void updateBoletos(String boletos) {

            Logger.logInfo("updateBoletos", "" + boletos);
            try {
                JSONArray jsonArray = new JSONArray(boletos);
                int numBoletos = jsonArray.length();
                if (numBoletos > 0) {

                    if (numBoletos == 1) {
                        JSONObject jsonObject = jsonArray.getJSONObject(0);

                        if (jsonObject.has("RdoConsultaBoleto")) {
                            JSONObject jsonObjectFormatApp = ConversorModelosBoleto.prepararBoletoParaGuardarComoNuevoModelo(jsonObject);
                            jsonArray.put(0, jsonObjectFormatApp);
                        }
                    }

                    BetsUpdateTask task = new BetsUpdateTask(context, jsonArray,
                            false, 2);
                    task.execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Wraps the single code in a one-item list and builds a TicketQuery with it; nothing else
         * is called on the object. A null or empty code does nothing.
         */
        @JavascriptInterface
        public void cobrarBoleto(String betSlipCode) {

            Logger.logInfo("cobrarBoleto", "" + betSlipCode);

            if (betSlipCode != null && !betSlipCode.isEmpty()) {
                ArrayList<String> betSlipCodeList = new ArrayList<String>();
                betSlipCodeList.add(betSlipCode);
                TicketQuery ticketQuery = new com.fensaren.kirolbet.managers.TicketQuery(
                        WebViewManager.activity, betSlipCodeList, true, false);
            }
        }

        //Asignar el array a eliminados
        @JavascriptInterface
        public void deleteBoletos(final String[] arrayBoletosEliminados) {

            // Falls back to the static activity when the bridge has no context.
            if (context == null) {
                if (activity != null) {
                    context = activity;
                }
            }
            if (arrayBoletosEliminados != null && arrayBoletosEliminados.length > 0) {
                final boolean isBoletomovil = false;

                ArrayList<String> quotedList = new ArrayList<String>();

                for (String eachValue : arrayBoletosEliminados) {
                    // Each id is wrapped in single quotes and joined with ", ". Example:
                    // ["12","34"] becomes "'12', '34'", the list form eliminarBoletosDB receives.
                    quotedList.add("'" + eachValue + "'");
                }

                // Join quoted elements into format -> '1', '2'
                String elementsArray = TextUtils.join(", ", quotedList);
                GestorDeBoletos.eliminarBoletosDB(context, elementsArray, isBoletomovil);
            }
        }

        @JavascriptInterface
        public void deleteDatosTarjeta() {
            // Removes the stored card credentials saved by setDatosTarjeta.
            PrefsUtils.clearKpCredentials(context);

        }

        // [GET] Logica login unico
        @JavascriptInterface

        public void estaLogeado(final int estado) {
            // A state of 0 logs off, except on the first run. Whatever the state, the first-run
            // flag is cleared afterwards, so a later 0 does log off.
            runOnUiThread(new Runnable() {
                public void run() {
                    Logger.logInfo("cookie", "estaLogeado");
                    if (estado == 0) { // USUARIO NO LOGEADO
                        //deslogear aqui tambien
                        if (!Welcome.isFirstRun) {
                            onLogOff();
                        }
                    }
                    Welcome.isFirstRun = false;

                }
            });
        }

        /**
         * Starts an EventInfoTask for one event and returns 1 when subscribing, 0 when
         * unsubscribing or when valor is null. Example: valor "555" with bit 1 sets the path
         * "/livescore/555/esp", runs the task with subscribe true and returns 1.
         */
        @JavascriptInterface
        public int eventSubscription(String valor, int notificarBit) {

            int registrado = 0;

            subscribeFlag = (notificarBit == 1);
            pendingSubscriptionPath = "/livescore/" + valor + "/esp";

            if (valor != null) {
                context = WebViewManager.activity;
                EventInfoTask task = new EventInfoTask(context);
                task.execute(new Subscription(valor, subscribeFlag));
                registrado = subscribeFlag ? 1 : 0;
            }
            return registrado;
        }

        /**
         * Parses a JSON array of event ids and starts one EventInfoTask per id, all with the same
         * subscribe flag. An empty array does nothing, and malformed JSON is only printed.
         */
        @JavascriptInterface
        public void eventsSubscription(String eventsEnviar, int notificarBit) {
            // "[eventId1,Id2...]": se suscribe cada evento del array
            try {
                JSONArray eventosEnviar = new JSONArray(eventsEnviar);
                int longEvetos = eventosEnviar.length();

                if (longEvetos > 0) {
                    if (context == null) {
                        if (activity != null) {
                            context = activity;
                        }
                    }
                    subscribeFlag = (notificarBit == 1);
                    for (int i = 0; i < eventosEnviar.length(); i++) {
                        String eventoId = eventosEnviar.getString(i);
                        pendingSubscriptionPath = "/livescore/" + eventoId + "/esp";

                        EventInfoTask task = new EventInfoTask(context);
                        task.execute(new Subscription(eventoId, subscribeFlag));

                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }


        /**
         * Maps the registration JSON into an EventInfo: userEmp to the id, cancelacionURL to the
         * title, redireccionURL to the url. A missing key throws JSONException, which is caught,
         * so fields read before it stay set and the rest keep their defaults.
         */
        protected EventInfo parseRegistrationJson(String jsonObj) {
            EventInfo detail = new EventInfo();

            try {

                JSONObject jsonObject = new JSONObject(jsonObj);

                detail.setEventId((Integer) jsonObject.get("userEmp"));
                detail.setTitle((String) jsonObject.get("cancelacionURL"));
                detail.setUrl((String) jsonObject.get("redireccionURL"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return detail;
        }

        //Logica guardado de Datos de Tarjeta
        @JavascriptInterface
        public void setDatosTarjeta(String numTar) {
            // Saves the card under the "Numero" and "Codigo" keys; if either key is missing, the
            // JSONException is caught and nothing is saved.
            try {
                JSONObject jsonNumTar = new JSONObject(numTar);

                PrefsUtils.saveKpCard(jsonNumTar.getString("Numero"), jsonNumTar.getString("Codigo"), context);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getDatosTarjeta() {

            // Reads the two values setDatosTarjeta stored and returns them as JSON with the same
            // "Numero" and "Codigo" keys, so the page gets back what it saved.
            String cardNumber = PrefsUtils.getString("kpCard", context);
            String cardCode = PrefsUtils.getString("kpSN", context);
            JsonObject myObject = new JsonObject();
            myObject.addProperty("Numero", cardNumber);
            myObject.addProperty("Codigo", cardCode);
            return myObject.toString();
        }


        @JavascriptInterface
        public void usuarioLogeado(final int estado) {
            Logger.logInfo("cookie", "usuarioLogeado => " + estado);

            // State 0 clears the stored user id, logs off unless this is the first run, and shows
            // the logged-out state; state 1 shows the logged-in state. Any other value only clears
            // the first-run flag.
            runOnUiThread(new Runnable() {
                public void run() {

                    if (estado == 0) { // USUARIO NO LOGEADO
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(USER_ID_KEY, "");
                        editor.apply();
                        //deslogear aqui tambien
                        if (!Welcome.isFirstRun) {
                            onLogOff();
                        }

                        MainActivity.onLoginStateChanged(false);
                    } else if (estado == 1) {// USUARIO LOGEADO
                        MainActivity.onLoginStateChanged(true);
                    }
                    Welcome.isFirstRun = false;

                }
            });
        }


        @JavascriptInterface
        public String subscriptionHg() {
            // Falls back to the static activity when the bridge has no context.
            if (context == null) {
                if (activity != null) {
                    context = activity;
                }
            }
            String subscription = "";
            // When the "caducidadSubscriptionHg" entry has expired, the subscribed channels are
            // fetched and saved again; otherwise the cached value is returned without a fetch.
            if (CacheManager.isExpired("caducidadSubscriptionHg", context)) {
                Logger.logInfo("suscriptionHg", "caducado");
                // CACHE EXPIRADA
                subscription = SubscriptionManager.saveSubscribedChannels(context);
            } else {
                Logger.logInfo("suscriptionHg", "no caducado");
                subscription = CacheManager.getCachedSubscription(context);
            }
            return subscription;

        }


        @JavascriptInterface
        public String syncBoletos() {

            if (context == null) {
                if (activity != null) {
                    context = activity;
                }
            }


            // Returns every stored slip to the page as one JSON string.
            JsonElement boletosJ = GestorDeBoletos.obtenerTodosLosBoletosJson(context);

            Logger.logInfo("SYNCBOLETOS =>         ", boletosJ.toString());
            return boletosJ.toString();
        }

        @JavascriptInterface
        public String getDeviceInfo() {
            // Returns the device id that Welcome keeps.
            return Welcome.androidId;
        }

        @JavascriptInterface
        public void volverAlLogin() {

            // Opens the login screen with the session cookie of the last page URL and the
            // WebView's current URL. The cookie is null when no page has finished yet.
            runOnUiThread(new Runnable() {
                public void run() {
                    String cookie = WebViewManager.getCookieValue(lastPageUrl, SESSION_COOKIE);


                    if (context == null) {
                        context = activity;
                    }
                    Intent login = new Intent(context, LoginActivity.class);
                    login.putExtra("COOKIE_SESSION", cookie);
                    login.putExtra("urlActual", webView.getUrl());
                    context.startActivity(login);
                }
            });


        }

        // [POST] Login Unico.
        @JavascriptInterface
        public void ingresoApps(final String token, final String url, String nombre) {
            // The values are stored before the runnable is posted because the runnable reads these
            // fields, not the arguments; a second call before it runs replaces them.
            lastPageUrl = url;
            JsBridge.token = token;
            username = nombre;
            Logger.logInfo("ingresoApps", "token=>" + (JsBridge.token != null && !JsBridge.token.isEmpty() ? "[recibido]" : ""));
            Logger.logInfo("ingresoApps", "url=>" + lastPageUrl);

            runOnUiThread(new Runnable() {
                public void run() {
                    FragmentSlidingMenuList.openLoginRedirect(lastPageUrl, activity, JsBridge.token, username);
                }
            });

        }

        @JavascriptInterface
        public void openExternalPage(final String token, final String url) {
            // Same pattern as ingresoApps without the user name: the URL and token are stored,
            // then the session redirect is opened on the main thread.
            lastPageUrl = url;
            JsBridge.token = token;
            runOnUiThread(new Runnable() {
                public void run() {
                    FragmentSlidingMenuList.openSessionRedirect(lastPageUrl, activity, JsBridge.token);
                }
            });


        }


        @JavascriptInterface
        public void mostrarComunidades() {
            // Opens the community picker only when the config resource equals "1", marking the
            // call as coming from settings with the string "true".
            if ((context.getString(R.string.config_comunidades)).equals("1")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent i = new Intent(context, ElegirComunidad.class);
                        i.putExtra("desdeAjustes", "true");
                        context.startActivity(i);
                    }

                });
            }
        }


        @JavascriptInterface
        public void openMap() {
            // Opens the map screen on the main thread with no extras.
            runOnUiThread(new Runnable() {
                public void run() {

                    String cookie = WebViewManager.getCookieValue(lastPageUrl, SESSION_COOKIE);

                    if (context == null) {
                        context = activity;
                    }
                    Intent mapActivity = new Intent(context, MapView.class);

                    context.startActivity(mapActivity);
                }
            });

        }


        @JavascriptInterface
        public void openScanner() {
            // Starts the scanner with type 0; the overload further down takes the type from the
            // page.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (context == null) {
                        context = activity;
                    }

                    MainActivity.startScan(activity, 0);
                }

            });
        }


        @JavascriptInterface
        public void openWhatsApp(final String phoneNumber) {

            runOnUiThread(new Runnable() {
                public void run() {

                    String toNumber = "+34" + phoneNumber;
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
                    intent.putExtra("jid", PhoneNumberUtils.stripSeparators(toNumber) + "@s.whatsapp.net");

                    context.startActivity(intent);
                }
            });
        }


        @JavascriptInterface
        public void openPage(final String url) {

            // ACTION_VIEW hands the URL to whichever app the system picks; this call is not posted
            // to the main thread.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(browserIntent);
        }


        @JavascriptInterface
        public void preSessionExpires(final double minutos) {
            // Shows the session-expiry dialog when the app is in the foreground; when paused, it
            // schedules the flags to reset after the given time instead.
            Logger.logInfo("expires", "preSessionExpires: " + minutos);
            inPreSessionExpires = true;
            pAdviceTimeOutFinish = false;
            //Se pasan los minutos a segundos
            final int segundos = (int) (minutos * 60);

            alertActivityLanzado = false;
            haPasadoPorPreSessionExpires = true;

            if (!MainActivity.paused) {

                Logger.logInfo("expires", "preSessionExpires NO EN SEGUNDO PLANO: " + minutos);
                alertActivityLanzado = true;
                MainActivity.sessionAlertShown = true;
                Intent i = new Intent(activity, AlertDialogCaducidadCookie.class);
                i.putExtra(AlertDialogCaducidadCookie.exposureExtraKey, segundos);
                activity.startActivityForResult(i, EXPIRES_REQUEST_CODE);

            } else { // Para revisar en background


                Logger.logInfo("expires", "preSessionExpires EN SEGUNDO PLANO: " + minutos);

                // A one-thread scheduler runs the single delayed reset. shutdown() right after
                // scheduling still lets the delayed task run, because by default a scheduled
                // executor keeps delayed tasks after shutdown, and the thread ends once the task
                // is done.
                ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                scheduleFuture = scheduler.schedule(
                        new Runnable() {
                            @Override
                            public void run() {
                                pAdviceTimeOutFinish = true;
                                inPreSessionExpires = false;
                                MainActivity.sessionAlertShown = false;
                            }
                        }, segundos, TimeUnit.SECONDS);
                scheduler.shutdown();
            }


        }

        @JavascriptInterface
        public void onLogin(String saldo, final String usuario) {
            Logger.logInfo("cookie", "onLogin");
            // The user name is written before the balance is parsed; a non-numeric saldo then
            // throws NumberFormatException out of this call with the preference already applied.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(USER_ID_KEY, usuario);
            editor.apply();
            runOnUiThread(new Runnable() {
                public void run() {
                    FragmentSlidingMenuList.menuAdapter.refreshAccountItem();
                    MainActivity.onLoginStateChanged(true);
                }
            });

            Double SaldoRegalo = Double.parseDouble(saldo);
            context = resolveContext();

            // Only users with a gift balance above zero are recorded in the DAO, which is opened
            // and closed around the single save.
            if (SaldoRegalo > 0.0) {
                helper.open();
                helper.saveUser(usuario);
                helper.close();
            }

        }

        @JavascriptInterface
        public void userDataSaldos(final String nombreUsr, final String datosSaldo, final int uniqueID) {
            Logger.logInfo("userData", datosSaldo + " " + nombreUsr);


            // On invalid JSON the object stays empty, so the name and bonus count are still saved
            // while the balances are skipped. Missing balance keys give NaN from optDouble. The
            // wallet balances are read only when "CarterasSaldosBonos" is an object.
            runOnUiThread(new Runnable() {
                public void run() {
                    JSONObject jsonObj = new JSONObject();

                    JSONArray jsonBonos = new JSONArray();
                    try {
                        jsonObj = new JSONObject(datosSaldo);
                        if (jsonObj.has("InfoPromos")) {
                            jsonBonos = jsonObj.optJSONArray("InfoPromos");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    int bonosDisponibles = BonusCounter.countActive(jsonBonos, context);

                    //Guardar Nombre y numero de bonos disponibles en shared Preferences
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("usr", nombreUsr);
                    editor.putInt("bonosDisponibles", bonosDisponibles);
                    editor.apply();
                    if (jsonObj.length() > 0) {
                        BetTotals.setDepositBalance(jsonObj.optDouble("SaldoDeposito"));
                        BetTotals.setPrizeBalance(jsonObj.optDouble("SaldoPremios"));
                        JSONObject carteras = jsonObj.optJSONObject("CarterasSaldosBonos");
                        if (carteras != null) {
                            BetTotals.setBetBalance(carteras.optDouble("Apuesta"));
                            BetTotals.setCasinoBalance(carteras.optDouble("Casino"));
                            BetTotals.setSlotsBalance(carteras.optDouble("Slots"));

                        }
                    }


                    Logger.logInfo("usuarioSaldo", "UserData");
                    MainActivity.updateUserMenu();
                }
            });

        }

        //Borrar userId de SharedPreferences y cerrar la sesión
        @JavascriptInterface
        public void onLogOff() {

            Logger.logInfo("login", "onLogOff");
            Logger.logInfo("expires", "ON LOGOFF: ");
            // Clears the user id and bonus count and resets the totals. On the main thread it then
            // updates the menu and login state, drops the session id and session cookies, and
            // reloads the page unless this is the first run.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(USER_ID_KEY, "");
            editor.putInt("bonosDisponibles", 0);
            editor.remove("");
            editor.apply();
            BetTotals.reset();
            runOnUiThread(new Runnable() {
                public void run() {
                    FragmentSlidingMenuList.menuAdapter.resetLoginItem();
                    MainActivity.onLoginStateChanged(false);
                    LoginRequest.sessionId = null;
                    CookieManager cm = CookieManager.getInstance();
                    Logger.logInfo("ASPXAUTHCookie", "=> Remove Session Cookie LOGOFF");
                    cm.removeSessionCookie();
                    Logger.logInfo("remove", "onLogOff");
                    if (!Welcome.isFirstRun) {
                        WebViewManager.reload();
                    }

                    Logger.logInfo("expires", "ON LOGOFF: Usuario deslogueado");
                }
            });

        }

        @JavascriptInterface
        public void openMail(final String mail) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The address goes in EXTRA_EMAIL as a one-item array, the form ACTION_SEND
                    // expects for recipients.
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("text/plain");
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{mail});
                    context.startActivity(email);
                }
            });

        }

        @JavascriptInterface
        public void openScanner(final int typeOfScanning) {

            // Same as the no-argument openScanner but with the type the page passes.
            runOnUiThread(new Runnable() {
                public void run() {

                    if (context == null) {
                        context = activity;
                    }
                    MainActivity.startScan(activity, typeOfScanning);
                }

            });
        }

        @JavascriptInterface
        public void getLocation(String loc) {
            Logger.logInfo("tipoSaldoLogin", "prueba " + loc);
            // Stores the page's location string in the static field also updated after each page
            // load.
            location = loc;
        }

        @JavascriptInterface
        public void saveFile(final byte[] bs, final String fileName) {
            // Passes the bytes and name from the page to MainActivity's save on the main thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (context == null) {
                        context = activity;
                    }
                    MainActivity.saveFileAsync(bs, fileName);
                }
            });
        }

        @JavascriptInterface
        public void shareBetSlip(final String shareContent) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Type "0", "1" and "2" pick one of three ShareUtils share methods; any other
                    // type, or content that does not parse into a model, does nothing.
                    BetSlipShareModel shareModel = ShareUtils.parseShareContent(shareContent);
                    if (shareModel != null) {
                        if (shareModel.getShareType().equals("0")) {
                            ShareUtils.shareOnTwitter(shareModel, context);
                        } else if (shareModel.getShareType().equals("1")) {
                            ShareUtils.shareOnFacebook(shareModel, context);
                        } else if (shareModel.getShareType().equals("2")) {
                            ShareUtils.shareOnWhatsApp(shareModel, context);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void redireccionRegistro(String RedireccionRegistro) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Logger.logInfo("redir", "" + RedireccionRegistro);
                    // The parsed registration data goes to AvisoLoginUnico as extras, flagged as
                    // coming from registration and with login turned off.
                    EventInfo registerDetail = JsBridge.this.parseRegistrationJson(RedireccionRegistro);
                    Intent login = new Intent(JsBridge.this.context, AvisoLoginUnico.class);
                    login.putExtra("codEmpresa", registerDetail.getEventId());
                    login.putExtra("cancelacionURL", registerDetail.getTitle());
                    login.putExtra("redireccionURL", registerDetail.getUrl());
                    login.putExtra("desdeRegistro", true);
                    login.putExtra("hacerLogin", false);
                    context.startActivity(login);
                }
            });

        }

        @JavascriptInterface
        public void openCasinoGame(String url){
            runOnUiThread(new Runnable() {
                public void run() {
                    // Opens the game URL in CasinoWebViewActivity, passed under the "urlgame"
                    // extra.
                    Uri webpage = Uri.parse(url);
                    if (webpage == null)
                        return;
                    Intent gameIntent = new Intent(JsBridge.this.context, CasinoWebViewActivity.class);
                    gameIntent.putExtra("urlgame", url);
                    context.startActivity(gameIntent);
                }
            });

        }

    }


}

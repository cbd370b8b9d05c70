package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.Toast;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.api.PbeCipher;
import com.fensaren.kirolbet.bonus.BonusCounter;
import com.fensaren.kirolbet.main.AvisoLoginUnico;
import com.fensaren.kirolbet.main.BetTotals;
import com.fensaren.kirolbet.main.LoginActivity;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.web.AlertDialogLoading;
import com.fensaren.kirolbet.web.WebViewManager;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Gestiona el proceso de login.
 * <p>
 * Lanza la petición de login y segun la respuesta guarda la configuración del usuario en SharedPreferences.
 */
public class LoginRequest {
    /**
     * {@link SharedPreferences} de la aplicación.
     */
    private SharedPreferences prefs;

    /**
     * Indica si el usuario marco el checkbox de recordarme
     */
    private boolean rememberMe;

    /**
     * Editor de {@link SharedPreferences} de la aplicación, usado para guardar la configuración del login del usuario.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Hace parte del identificador de la sesión del usuario.
     */
    public static String sessionId;

    /**
     * Hace parte del identificador de la sesión del usuario.
     */
    public static String aspxAuth;

    /**
     * Indica si el usuario esta logeado o no.
     */
    public static String loggedFlag;


    /**
     * Numero de vese que se ha intentado logear el usuario actual
     */
    public static String loginAttempts;

    /**
     * Código del estado del login.
     */
    public static int loginCode;

    /**
     * Mensaje obtenido del proceso de login.
     */
    public static String loginMessage;

    /**
     * Nombre de usuario que se ha logeado.
     */
    public static String userName;

    public static String saldoTotal;

    public static JSONObject userData;



    /**
     * URL a la que se redirige tras el login.
     */
    private String redirectUrl;

    /**
     * Indica si el usuario tiene activado el login automatico.
     */
    private String autoLogin;

    private int estadoUsuario;

    /**
     * Identificador del usuario.
     */
    private String codCli;

    /**
     * Código de empresa del usuario.
     */
    private String codEmpresa;

    /**
     * Contraseña del usuario.
     */
    private String password;

    /**
     * Semilla del token devuelta por el servidor.
     */
    private String tokenSeed;

    /**
     * Number of available bonuses.
     */
    private int promoBonusCount;

    /**
     * Indica si el usuario tiene aceptaciones pendientes de privacidad
     */
    private boolean privacyPending;

    /**
     * Indica si el usuario tiene aceptaciones pendientes de contrato
     */
    private boolean contractPending;

    private boolean active= true;

    private Activity activity;

    /**
     * Es el contexto de la aplicación.
     */
    private static Context appContext;

    /**
     * Si es true, tras el login se redirige a la página de inicio.
     */
    private boolean fromSavedCredentials;


    /**
     * Constructor.
     *
     * @param appContext   contiene el contexto de la aplicación.
     * @param activity     actividad que se cierra al terminar el login.
     */
    public LoginRequest(Context appContext, Activity activity,
                         boolean rememberMe, String userName, String password, boolean fromSavedCredentials) {
        // appContext is static, so each new LoginRequest replaces the context used by every
        // instance; the last constructor call wins.
        this.appContext = appContext;
        // LoginActivity.preferences must already be set, because edit() is called on it in the next
        // lines.
        this.prefs = LoginActivity.preferences;
        this.rememberMe = rememberMe;
        this.prefsEditor = this.prefs.edit();
        this.activity = activity;
        // userName is static and shared. It starts as the typed name and, for codes 0 and 2, the
        // server's UserName can replace it later.
        this.userName = userName;
        this.password = password;
        this.fromSavedCredentials = fromSavedCredentials;
        // Building the object is enough to start the login. The response arrives later through the
        // HTTP callbacks, and without a network onLoginFailed runs inside this constructor.
        this.startLogin();
    }

    /**
     * Must run after parseLoginResponse, which fills autoLogin, loggedFlag, loginCode and
     * estadoUsuario. optString gives "" for missing keys, so these equals calls never see null.
     */
    private void handleLoginResult(JSONObject data) {

        if (this.autoLogin.equals("1")) {
            setAutoLogin("1");
        } else {
            setAutoLogin("0");
        }

        // The autologin flag is persisted before any branch below opens another activity.
        this.prefsEditor.apply();
        // User, balance and seed are stored whenever the server reports isLogged "1", whatever
        // loginCode is.
        if (this.loggedFlag.equals("1")) {
            saveUser();
            saveBalance();
            saveSeed();
        }

        // Codes 0, 2 and 6 are success; 1 depends on estadoUsuario; 3 is rejection; 4 opens the
        // main screen without saving credentials; 5 is single login. Any other code does nothing,
        // and the activity is not finished.
        switch (loginCode) {
            case 0:
                onLoginSuccess(data);
                break;
            case 1:
                activity.finish();
                // estadoUsuario 3 goes to the main screen with "LOGEADO", like code 4. Other
                // states return to the login screen with the server message.
                if (estadoUsuario == 3){
                    userData= data;
                    openMainWithExtra("URL_EXTRA", "LOGEADO");
                }
                else
                {
                    openLoginWithError("mensajeError", loginMessage);
                }
                break;
            case 2:
                onLoginSuccess(data);
                break;
            case 3:
                onLoginRejected();
                break;
            case 4:
                userData= data;
                openMainWithExtra("URL_EXTRA", "LOGEADO");
                break;
            case 5:
                //LOGIN UNICO.
                if (appContext.getString(R.string.config_comunidades).equals("1"))
                {
                    activity.finish();
                    // The notice receives the same user, password and company code, plus
                    // hacerLogin true.
                    Intent aviso = new Intent(appContext, AvisoLoginUnico.class);
                    aviso.putExtra("user", userName);
                    aviso.putExtra("password", password);
                    aviso.putExtra("codEmpresa", codEmpresa);
                    aviso.putExtra("hacerLogin", true);
                    appContext.startActivity(aviso);
                }else{
                    onLoginRejected();
                }
                break;
            case 6:
                onLoginSuccess(data);
                break;
        }
    }

    /**
     * Any value other than "1", including "", is stored as "0".
     */
    private void setAutoLogin(String autoLogin) {
        if (autoLogin.equals("1")) {
            this.prefsEditor.putString("autologin", "1");
        } else {
            this.prefsEditor.putString("autologin", "0");
        }
    }

    /**
     * Guarda si el usuario quiere ser recordado y, en ese caso, su password.
     */
    private void saveCredentials() {
        // With rememberMe false only "recordarme" is reset; a "pwd" stored earlier is not removed.
        if (rememberMe) {
            this.prefsEditor.putString("recordarme", "1");
            savePassword();
        } else {
            this.prefsEditor.putString("recordarme", "0");
        }
        this.prefsEditor.apply();
    }

    /**
     * Obtiene y procesa los datos que envia el servidor cuando se realiza una petición exitosa de login.
     */
    private void parseLoginResponse(JSONObject data) {

        JSONObject loginResult;
        JSONObject validationResult;
        JSONObject datosCuenta;
        JSONObject datosBasicos;
        JSONObject saldos;
        JSONObject carterasSaldosBonos;

        // redirectUrl starts as the base URL and the server's "url" is appended at the end. For
        // example, base "B" and url "/x" give "B/x".
        redirectUrl = PrefsUtils.getHost(this.appContext);

        // If "url" is absent, opt returns null and the final concatenation appends the text
        // "null".
        String url = (String) data.opt("url");
        // These fields are static, so other classes see the values of the latest response.
        sessionId = data.optString("sessionId");
        aspxAuth = data.optString("aspxAuth");
        loggedFlag = data.optString("isLogged");
        codEmpresa = data.optString("codEmpresa");
        // optInt returns 0 when loginCode is missing, and both switches then take the code 0 path.
        loginCode = data.optInt("loginCode");
        loginAttempts = data.optString("numeroIntentosLogin");
        loginMessage = data.optString("loginMessage");
        autoLogin = data.optString("autoLogin");
        loginResult = data.optJSONObject("loginResult");

        tokenSeed = data.optString("tokenSeed");

        // Only codes 0, 1 and 2 read nested data. Code 0 dereferences ValidationResult,
        // DatosBasicos, DatosCuenta and Saldos directly; only CarterasSaldosBonos may be absent.
        switch (loginCode) {
            case 0:
                validationResult = loginResult.optJSONObject("ValidationResult");
                estadoUsuario= validationResult.optInt("EstadoUsuario");
                datosBasicos = loginResult.optJSONObject("DatosBasicos");
                codCli = datosBasicos.optString("CodCli");
                datosCuenta = loginResult.optJSONObject("DatosCuenta");
                userName = datosCuenta.optString("UserName");
                saldos = datosCuenta.optJSONObject("Saldos");
                saldoTotal = saldos.optString("SaldoTotal");
                BetTotals.setDepositBalance(saldos.optDouble("SaldoDeposito"));
                BetTotals.setPrizeBalance(saldos.optDouble("SaldoPremios"));
                carterasSaldosBonos = saldos.optJSONObject("CarterasSaldosBonos");
                // When the bonus wallets are absent, the BetTotals values for betting, casino and
                // slots keep their previous values.
                if(carterasSaldosBonos != null) {
                    BetTotals.setBetBalance(carterasSaldosBonos.optDouble("Apuesta"));
                    BetTotals.setCasinoBalance(carterasSaldosBonos.optDouble("Casino"));
                    BetTotals.setSlotsBalance(carterasSaldosBonos.optDouble("Slots"));
                }
                // The count is written to prefs at once under "bonosDisponibles".
                promoBonusCount=BonusCounter.countActive(datosCuenta.optJSONArray("InfoPromos"), appContext);
                saveBonusCount();
                break;
            case 1:
                validationResult = loginResult.optJSONObject("ValidationResult");
                estadoUsuario= validationResult.optInt("EstadoUsuario");
                break;
            case 2:
                validationResult = loginResult.optJSONObject("ValidationResult");
                estadoUsuario= validationResult.optInt("EstadoUsuario");
                JSONObject pendingAcceptances = loginResult.optJSONObject("AceptacionesPendientes");
                datosBasicos = loginResult.optJSONObject("DatosBasicos");

                // For code 2, account data and balances are refreshed only if something is
                // pending. Otherwise codCli, userName and saldoTotal keep their earlier values.
                if (pendingAcceptances != null) {
                    privacyPending = pendingAcceptances.optBoolean("PoliticaPrivacidad");
                    contractPending = pendingAcceptances.optBoolean("Contrato");

                    // If user has pending acceptances, store user data
                    if (privacyPending || contractPending) {
                        codCli = datosBasicos.optString("CodCli");
                        datosCuenta = loginResult.optJSONObject("DatosCuenta");
                        userName = datosCuenta.optString("UserName");
                        saldos = datosCuenta.optJSONObject("Saldos");
                        saldoTotal = saldos.optString("SaldoTotal");
                        BetTotals.setDepositBalance(saldos.optDouble("SaldoDeposito"));
                        BetTotals.setPrizeBalance(saldos.optDouble("SaldoPremios"));
                        carterasSaldosBonos = saldos.optJSONObject("CarterasSaldosBonos");
                        if(carterasSaldosBonos != null) {
                            BetTotals.setBetBalance(carterasSaldosBonos.optDouble("Apuesta"));
                            BetTotals.setCasinoBalance(carterasSaldosBonos.optDouble("Casino"));
                            BetTotals.setSlotsBalance(carterasSaldosBonos.optDouble("Slots"));
                        }
                    }
                }
                break;
        }

        redirectUrl += url;
    }

    private void startLogin() {
        // When offline, loginMessage may still be null or hold an earlier value; ensureErrorTitle
        // covers the null and empty cases.
        if (NetworkUtils.isConnected(this.appContext)) {
            this.requestLogin();
        } else {
            this.onLoginFailed();
        }
    }

    private void saveBonusCount() {
        this.prefsEditor.putInt("bonosDisponibles", promoBonusCount);
        this.prefsEditor.apply();
    }

    /**
     * The channel is "u" + prefix + "-" + codCli; prefix "p" and codCli "42" give "up-42". Nothing
     * happens when codCli is null or empty.
     */
    private void subscribeUserChannel() {
        String channel;
        ArrayList<String> channels;
        SubscriptionManager manager;
        String storedUserChannel;

        if(codCli != null && !codCli.equals("")){
            storedUserChannel = this.prefs.getString("canalIdUsuario", "");
            manager = new SubscriptionManager(appContext);
            channels = new ArrayList<>();
            channel = "u" + PrefsUtils.getCommunityId(appContext) + "-" + codCli;

            // The previous channel is unsubscribed only when one is stored and it differs from the
            // new one, so logging in as the same user just subscribes again.
            if (!storedUserChannel.equals("") && !channel.equals(storedUserChannel)) {
                channels.add(storedUserChannel);
                manager.postChannels(channels, appContext.getString(R.string.host_temporal_GCM) + appContext.getString(R.string.link_desuscribir_de_canal_GCM), false, false);
            }

            channels.clear();
            channels.add(channel);
            manager.postChannels(channels, appContext.getString(R.string.host_temporal_GCM) + appContext.getString(R.string.link_suscribir_a_canal_GCM), false, false);
            // This only writes to the editor; the apply in onLoginSuccess persists it.
            this.prefsEditor.putString("canalIdUsuario", channel);
        }
    }

    /**
     * Indica que se ha logeado el usuario al menos una vez.
     */
    private void markLoggedOnce() {
        // Like the channel, this is persisted by the apply in onLoginSuccess.
        this.prefsEditor.putInt("usuarioLogeadoAlgunaVez", 1);
    }

    /**
     * Guarda la contraseña cifrada para la siguiente vez hacer el login de forma automatica.
     */
    private void savePassword() {
        // If encryption fails the exception is only printed, no "pwd" is written, and any earlier
        // value stays.
        try {
            String encryptedPassword = PbeCipher.encrypt(this.password);
            this.prefsEditor.putString("pwd", encryptedPassword);
            this.prefsEditor.apply();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    private void saveBalance() {
        Logger.logInfo("saldo", "saldoGuardado => " + saldoTotal);
        this.prefsEditor.putString("saldo", saldoTotal);
        this.prefsEditor.apply();
    }

    private void saveSeed() {
        Logger.logInfo("openExternal","Login >> seed guardada");
        this.prefsEditor.putString("seed", tokenSeed);
        this.prefsEditor.apply();
    }

    private void saveUser() {
        this.prefsEditor.putString("usr", userName);
        this.prefsEditor.putString(WebViewManager.USER_ID_KEY, userName);
        this.prefsEditor.apply();
    }

    private void openLoginWithError(String extraName, String message) {
        Intent intent = new Intent(this.appContext, LoginActivity.class);
        intent.putExtra(extraName, message);
        this.appContext.startActivity(intent);
    }

    private void openMainWithExtra(String extraName, String message) {
        Intent intent = new Intent(this.appContext, MainActivity.class);
        intent.putExtra(extraName, message);
        this.appContext.startActivity(intent);
    }

    /**
     * Unlike onLoginRejected, this also closes the loading activity, if one is registered.
     */
    private void onLoginFailed() {
        this.activity.finish();
        // Runs before the login screen opens, so the screen never gets a null or empty error
        // message.
        ensureErrorTitle();
        Activity loading = AlertDialogLoading.loadingActivity;
        if (loading != null) {
            loading.finish();
        }
        openLoginWithError("mensajeError", loginMessage);
        showToast(appContext.getString(R.string.loginNoPosible));
    }

    private void onLoginRejected() {
        this.activity.finish();
        ensureErrorTitle();
        openLoginWithError("mensajeError", loginMessage);
        showToast(appContext.getString(R.string.loginNoPosible));
    }

    /**
     * Crea un alerta toast.
     *
     * @param message Mensaje de error que se muestra en la alerta.
     *
     */
    private void showToast(String message) {
        Toast.makeText(this.appContext, message, Toast.LENGTH_LONG).show();
    }

    private String getAndroidId() {
        return Settings.Secure.getString(
                appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The cast requires a request type that carries a body, such as the POST built here.
     */
    private HttpEntity getRequestEntity(HttpUriRequest request) {
        return ((HttpEntityEnclosingRequestBase) request).getEntity();
    }

    private void requestLogin() {
        HttpUriRequest request;
        Header[] headers;
        HttpEntity entity;
        String url;
        String linkPeticion = LocaleManager.replaceLangPath(this.appContext.getString(R.string.linkPeticionLogin), this.appContext);
        // The language path is replaced in the link and then in the full URL. With "/eng/" stored,
        // "/esp/login" becomes "/eng/login".
        url = LocaleManager.replaceLangPath(PrefsUtils.getHost(this.appContext)+ linkPeticion, this.appContext);

        request = buildLoginRequest(url);
        if (request == null) {
            onLoginFailed();
            return;
        }
        headers = request.getAllHeaders();
        entity = getRequestEntity(request);
        // Both failure overloads lead to onLoginFailed. Success only covers a JSON object body.
        HttpClientHelper.post(appContext, headers, url, entity, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.logInfo("sus", "StatusCode =>" + statusCode + " Response =>" + throwable);
                onLoginFailed();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logInfo("sus", "Status Code =>" + statusCode);
                onLoginResponse(statusCode, response);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onLoginFailed();
            }
        });
    }

    private void fillLoginParams(Map<String, String> params) {
        params.put("RedirectUrl", "loginApp");
        params.put("IsMobile", "True");
        params.put("Username", this.userName);
        params.put("Password", this.password);
        params.put("TipoSaldoLogin", BalanceTypeResolver.resolve());
        // The device's ANDROID_ID identifies this device to the login service.
        params.put("IdDevice", getAndroidId());
    }

    private HttpUriRequest buildLoginRequest(String url) {
        Map<String, String> headers = new HashMap();
        Map<String, String> parameters = new HashMap<String, String>();
        HttpUriRequest request = null;

        fillLoginParams(parameters);

        try {
            request = ApiClient.buildRequest(url, headers, "POST", parameters, null, Settings.Secure.getString(this.appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID), ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(this.appContext));
        } catch (HttpException e) {
            e.printStackTrace();
        }

        return request;
    }

    private void ensureErrorTitle() {
        if ((loginMessage == null) || loginMessage.equals("")) {
            loginMessage = appContext.getString(R.string.tituloAlertLogin);
        }
    }

    /**
     * Obtiene la respuesta del servidor cuando se hace la petición de login.
     */
    protected void onLoginResponse(int statusCode, JSONObject response) {
        // A non-200 success response is neither parsed nor acted on, and the calling activity
        // stays open.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            parseLoginResponse(response);
            handleLoginResult(response);
        }
    }

    private void onLoginSuccess(final JSONObject data) {
        // "recordarme" and possibly "pwd" are stored only when the server reports autoLogin "1",
        // whatever the checkbox says.
        if (autoLogin.equals("1")) {
            saveCredentials();
        }
        String currentUrl = LoginActivity.currentUrl;
        // Precedence: saved credentials go to the index page. Otherwise LoginActivity.currentUrl is
        // used if it is set, and failing that the URL built from the response.
        if (currentUrl != null && !fromSavedCredentials) {
            this.redirectUrl = currentUrl;
        } else if (fromSavedCredentials) {
            this.redirectUrl = PrefsUtils.getHost(this.appContext)+ this.appContext.getString(R.string.linkIndex);
        }
        markLoggedOnce();

        // Code 6 reaches this point without subscribing to the user channel.
        if (loginCode == 0) {
            subscribeUserChannel();
        } else if (loginCode == 2) {
            // If user has pending acceptances, also subscribe to user channel
            if (privacyPending || contractPending) {
                subscribeUserChannel();
            }
        }

        // Commits the channel and the logged-once flag, which were written to the editor without
        // their own apply.
        this.prefsEditor.apply();
        userData = data;
        if (LoginActivity.userAgentFromTempWebView) {
            String url= this.appContext.getString(R.string.linkIndex);
            openMainWithExtra("URL_EXTRA", url);
            // The flag is consumed, so only the first login after it is set opens the index link;
            // later logins open "LOGEADO".
            LoginActivity.userAgentFromTempWebView = false;

        } else {
            String url= "LOGEADO";
            openMainWithExtra("URL_EXTRA", url);
        }
    }
}

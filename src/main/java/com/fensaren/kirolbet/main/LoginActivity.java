package com.fensaren.kirolbet.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.analytics.AnalyticsHelper;
import com.fensaren.kirolbet.api.PbeCipher;
import com.fensaren.kirolbet.broadcastReceiver.AlertDialogHelper;
import com.fensaren.kirolbet.broadcastReceiver.ConnectivityReceivers;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.managers.LoginRequest;
import com.fensaren.kirolbet.web.AlertDialogLoading;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * {@link LoginActivity} es la pantalla encargada del logueo de usuario y establecer la sesión.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Static state: every onCreate replaces userAgent and preferences, and readIntentExtras
     * replaces the cookie and URL fields, with null when the extra is missing.
     */
    public static String userAgent;
    public static SharedPreferences preferences;
    public static String cookieBoleto;
    public static String cookieSession;
    public static String currentUrl;
    public static boolean clearedOnCreate;
    public static boolean userAgentFromTempWebView;
    private String userName, password;
    private Activity activity;
    private EditText userField, passwordField;
    private View loginForm, loginStatus;
    private TextView loginStatusMessage, cancelLogin, noAccountText;
    private CheckBox rememberCheckBox;
    private String errorMessage;
    private BroadcastReceiver connectivityReceiver;
    private View recoverPassword;
    private View enterText;
    private boolean justCreated = false;


    private void showRememberCheckBox() {
        rememberCheckBox.setVisibility(View.VISIBLE);
    }

    private void hideRememberCheckBox() {
        rememberCheckBox.setVisibility(View.INVISIBLE);
    }

    /**
     * Aplica a text un color para la parte de normalText y otro color para la parte de highlightedText.
     *
     * @param text            el objeto TextView al que se aplica el texto
     * @param normalText      texto normal
     * @param highlightedText texto resaltado
     * @param context         contexto del que se obtienen los colores
     */
    private static void setTwoColorText(final TextView text, final String normalText, final String highlightedText, final Context context) {
        // The span bounds come from the string lengths. For example, a 12-character normalText and
        // a 4-character highlightedText give colour ranges [0,12) and [12,16).
        final SpannableString textString = new SpannableString(normalText + highlightedText);
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge of a span does not take that
        // span's colour.
        textString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_textos_login)), 0, normalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.color_boton_registrate_login)), normalText.length(), normalText.length() + highlightedText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(textString);
    }


    /**
     * Se encarga de devolver el estado del autologin.
     *
     * @return Retorna el string con el valor de la preferencia del autologin
     */
    private String getAutologin() {
        // Stored as the string "1" or "0". A missing key reads as "0", so autologin is off until
        // something saves "1".
        return LoginActivity.preferences.getString("autologin", "0");
    }

    /**
     * Se encarga de devolver el estado de la preferencia de recordar.
     *
     * @return Retorna el string con el valor de la preferencia de recordar
     */
    private String getRememberMe() {
        // Same "1"/"0" convention as autologin. It is only consulted when autologin is "1".
        return LoginActivity.preferences.getString("recordarme", "0");
    }

    /**
     * Recoge cada uno de los valores que llegan en el intent y que luego serán utilizados para crear el login
     */
    private void readIntentExtras() {
        final Intent intent = this.getIntent();
        LoginActivity.cookieBoleto = intent.getStringExtra("COOKIE_BOLETO");
        LoginActivity.cookieSession = intent.getStringExtra("COOKIE_SESSION");
        // Only kept for now. attemptLogin overwrites userName from the field, and onResume refills
        // the field from preferences.
        this.userName = intent.getStringExtra("com.example.android.authenticatordemo.extra.EMAIL");
        // A non-null value makes initViews show an alert, so this must run before initViews.
        this.errorMessage = intent.getStringExtra("mensajeError");
        LoginActivity.currentUrl = intent.getStringExtra("urlActual");
    }

    /**
     * Pide al web view principal, si existe, que notifique su url actual
     */
    private void requestCurrentLocation() {
        if (WebViewManager.webView != null) {
            // A javascript: URL runs in the page already loaded and returns nothing to this
            // method.
            WebViewManager.webView.loadUrl("javascript:window.ANDAPPINTERFACE.getLocation(window.location.href);");
        }
    }

    /**
     * Es el encargado de obtener la clave del usuario y desencriptarla
     */
    private void loadSavedPassword() {
        try {
            // The stored value is encrypted. If decryption or reading fails, the error is only
            // printed and the field keeps its current text.
            passwordField.setText(PbeCipher.decrypt(LoginActivity.preferences.getString("pwd", "")));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Es el encargado de obtener el nombre de usuario.
     */
    private void loadSavedUser() {
        // A missing key leaves the field empty. Because onResume calls this, any text the user
        // typed is replaced on every resume.
        userField.setText(LoginActivity.preferences.getString("usr", ""));
    }

    /**
     * Es el encargado de ocultar el teclado
     */
    private void hideKeyboard() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    /**
     * Establece los Listener del teclado (acción de login), iniciar sesión, registrarse, recuperar contraseña y cancelar
     */
    private void setListeners() {
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
                final boolean handled;
                // Both the custom action id and IME_NULL (hardware Enter) start a login. Returning
                // false lets every other action keep its default behaviour.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        });
        this.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                hideKeyboard();
                attemptLogin();
            }
        });

        recoverPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Password recovery and registration both open their link inside MainActivity,
                // passed as URL_EXTRA.
                final Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("URL_EXTRA", getString(R.string.linkRecuperarPass));
                startActivity(intent);
            }
        });

        noAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("URL_EXTRA", getString(R.string.linkRegistrate));
                startActivity(intent);
            }
        });

        cancelLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Logger.logInfo("login", "onClickCancel");
                // This only brings the form back. Nothing here stops the login already started in
                // attemptLogin.
                genericShowAnimate(false);
            }
        });
    }

    /**
     * Es el encargado de establecer el tipo de letra a cada una de las vistas, así como cambiar la forma de ciertos atributos de ellas y mostrar el mensaje de error recibido, si lo hay
     */
    private void initViews() {
        // The fields are assigned inside these calls and must be bound here, before setListeners
        // and attemptLogin use them.
        FontHelper.applyFont(userField = (EditText) findViewById(R.id.user), activity, this.getString(R.string.fuente_normal));
        FontHelper.applyFont(passwordField = (EditText) findViewById(R.id.password), activity, this.getString(R.string.fuente_normal));
        // The password is masked in code, whatever the layout specifies.
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        FontHelper.applyFont(recoverPassword = findViewById(R.id.recordar_pass), activity, this.getString(R.string.fuente_normal));
        // The trailing space keeps the two coloured parts apart.
        setTwoColorText(noAccountText = (TextView) findViewById(R.id.noTienesCuenta), this.getString(R.string.sinCuenta) + " ", this.getString(R.string.botonRegistrar), this);
        FontHelper.applyFont(noAccountText, activity, this.getString(R.string.fuente_negrita_italica));
        FontHelper.applyFont(enterText = findViewById(R.id.textoEntrar), activity, getString(R.string.fuente_normal));

        loginForm = findViewById(R.id.login_form);
        loginStatus = findViewById(R.id.login_status);
        loginStatusMessage = (TextView) findViewById(R.id.login_status_message);
        cancelLogin = (TextView) findViewById(R.id.cancelarLogin);
        // OR keeps the existing paint flags and only adds the underline.
        cancelLogin.setPaintFlags(cancelLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (errorMessage != null) {
            AlertDialogHelper.showAlert(getString(R.string.tituloAlertLogin), errorMessage, activity);
        }
    }

    /**
     * Registra el receptor de conectividad si todavía no está registrado
     */
    private void registerConnectivityReceiver() {
        // The null check stops the same activity from registering a second receiver. onDestroy
        // only clears the field after unregistering succeeds.
        if (connectivityReceiver == null) {
            connectivityReceiver = ConnectivityReceivers.createConnectivityReceiver();
            final IntentFilter filter = ConnectivityReceivers.getConnectivityFilter();
            registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * Muestra y esconde el formulario principal mediante una animación. Si show es true, el formulario desaparecerá y en caso contrario, aparecerá
     * @param show si true desaparece el formulario de login y si false lo muestra
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void genericShowAnimate(final boolean show) {
        // On API 13 (HONEYCOMB_MR2) and later the form fades. Earlier versions just switch
        // visibility. Note the inverted meaning: show == true hides the form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The form is made visible before fading so the fade is seen in both directions.
            loginForm.setVisibility(View.VISIBLE);
            loginForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    // GONE after fading out stops the transparent form from taking space and taps.
                    loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Inicializa la pantalla de login. Si el web view principal no existe, obtiene el USER-AGENT de un web view temporal; si existe, lo toma del mismo web view.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        activity = this;
        setContentView(R.layout.activity_login_screen);
        // This must be set before onResume, which reads autologin, remember and the saved
        // credentials from it.
        preferences = activity.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        // This only does something if another screen left the main web view alive.
        requestCurrentLocation();
        readIntentExtras();
        // Tells the first onResume to skip the form animation right after creation.
        this.justCreated = true;
        if (clearedOnCreate) {
            clearedOnCreate = false;
        }
        registerConnectivityReceiver();
        initViews();
        setListeners();
        hideKeyboard();
        if (WebViewManager.webView == null) {
            // With no main web view, a temporary WebView is built only to read the default user
            // agent. The flag records that origin.
            userAgent = new WebView(this).getSettings().getUserAgentString();
            LoginActivity.userAgentFromTempWebView = true;
        } else {
            userAgent = WebViewManager.webView.getSettings().getUserAgentString();
        }
    }

    /**
     * Al destruir la pantalla se elimina el broadcast
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // If unregisterReceiver throws, the error is logged and the field stays set.
        if (this.connectivityReceiver != null) {
            try {
                this.unregisterReceiver(this.connectivityReceiver);
                this.connectivityReceiver = null;
            } catch (final Exception ex) {
                Logger.logInfo("loginExc", ex + "");
            }
        }
    }

    /**
     * Vuelve a mostrar el formulario y carga los datos guardados del usuario
     */
    @Override
    protected void onResume() {
        super.onResume();
        // On a later resume, such as returning from the loading screen, the form that attemptLogin
        // faded out is shown again.
        if (!this.justCreated) {
            this.genericShowAnimate(false);
        }
        this.justCreated = false;
        // The checkbox is bound here, not in initViews, so rememberCheckBox is null until the
        // first onResume.
        FontHelper.applyFont(rememberCheckBox = (CheckBox) this.findViewById(R.id.checkBoxRecordar), activity, this.getString(R.string.fuente_normal));
        this.loadSavedUser();
        // The checkbox is shown only when autologin is "1". The password is loaded only when
        // remember is also "1". INVISIBLE keeps its layout space.
        if (this.getAutologin().equals("1")) {
            this.showRememberCheckBox();
            if (this.getRememberMe().equals("1")) {
                this.rememberCheckBox.setChecked(true);
                this.loadSavedPassword();
            }
        } else {
            this.hideRememberCheckBox();
        }
    }

    /**
     * El usuario remueve la pantalla de login de su vista
     */
    @Override
    public void onStop() {
        super.onStop();
        AnalyticsHelper.onActivityStop(this);
    }

    /**
     * Comprueba que se han introducido además de un nombre de usuario, su respectiva contraseña.
     * En el caso de que no los haya introducido arroja el error a los campos de edición pertinentes. En caso contrario inicia el login
     */
    public void attemptLogin() {
        // Old errors are cleared first so only the current problems are flagged.
        this.userField.setError(null);
        this.passwordField.setError(null);

        this.userName = this.userField.getText().toString();
        this.password = this.passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The password is checked before the user name, so when both are empty the focus ends on
        // the user field.
        if (TextUtils.isEmpty(this.password)) {
            this.passwordField.setError(this.getString(R.string.errorPasswordRequired));
            focusView = this.passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(this.userName)) {
            this.userField.setError(this.getString(R.string.errorUsuarioRequired));
            focusView = this.userField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Order: hide the form, open the loading screen, then start the login. The manager is
            // created for its effects and not kept.
            this.genericShowAnimate(true);
            startActivity(new Intent(this, AlertDialogLoading.class));
            new LoginRequest(this, this, this.rememberCheckBox.isChecked(), this.userName, this.password, false);
            this.hideKeyboard();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen. The loading screen is also finished if it is still open, so
        // it is not left behind.
        super.onBackPressed();
        if (AlertDialogLoading.loadingActivity != null) {
            AlertDialogLoading.loadingActivity.finish();
        }
    }
}

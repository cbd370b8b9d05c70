/*
 * Warns the user that the chosen community differs from the current one and lets them stay or
 * move. onCreate reads the intent extras first, because the names, texts and button actions all
 * depend on them. It then resolves both community names through CommunityCacheUtil and builds the
 * styled texts and click handlers. The go button closes the screen and passes the extras to
 * CommunitySwitcher to load the selected community. The stay button opens LoginActivity when
 * hacerLogin is set, and otherwise just closes.
 */
package com.fensaren.kirolbet.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.fonts.AutoResizeTextView;
import com.fensaren.kirolbet.fonts.CustomTypefaceSpan;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.managers.CommunityCacheUtil;
import com.fensaren.kirolbet.managers.CommunitySwitcher;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.web.AlertDialogLoading;

public class AvisoLoginUnico extends AppCompatActivity {

    private String codEmpresa;
    private String password;
    private String user;
    private boolean hacerLogin;

    /**
     * Flags for where the notice was opened from; both are false when the extra is absent.
     */
    private boolean desdeRegistro;
    private boolean desdeAjustes;

    private String cancelacionURL;
    private String redireccionURL;


    private Context context;
    private Activity activity;

    private String nombreEmpresa;

    /**
     * Asset paths for the two typefaces: the medium one for whole button texts, the black one for
     * the community name inside them.
     */
    String fontMedium = "fonts/Gotham-MediumIta.ttf";
    String fontBlack = "fonts/Gotham-BlackIta.ttf";
    private String nombrePermanecer;

    private ActionBar actionBar;

    @SuppressWarnings("deprecation")
    private void setupActionBar() {
        actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Set the custom action bar layout
            actionBar.setCustomView(R.layout.custom_actionbar_corporativa);

            // Disable the default and enable the custom
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    private void readIntentExtras() {
        // Missing booleans read as false and missing strings as null, so callers must supply
        // codEmpresa for the names to resolve.
        Bundle intentExtras = getIntent().getExtras();
        codEmpresa = intentExtras.getString("codEmpresa");
        user = intentExtras.getString("user");
        password = intentExtras.getString("password");
        hacerLogin = intentExtras.getBoolean("hacerLogin");

        desdeRegistro = intentExtras.getBoolean("desdeRegistro");
        // The two URLs are only read when coming from registration; otherwise redireccionURL stays
        // null when handed to CommunitySwitcher.
        if (desdeRegistro) {
            cancelacionURL = intentExtras.getString("cancelacionURL");
            redireccionURL = intentExtras.getString("redireccionURL");
        }

        desdeAjustes = intentExtras.getBoolean("desdeAjustes");
    }

    private void loadNames() {
        // The same info index is used for both names: nombreEmpresa comes from the selected code,
        // nombrePermanecer from the community currently saved in preferences.
        nombreEmpresa = CommunityCacheUtil.getCommunityInfo(codEmpresa, 1, this);

        nombrePermanecer = CommunityCacheUtil.getCommunityInfo(PrefsUtils
                .getCommunityId(this), 1, this);
    }

    private void setupBlueBanner() {
        TextView barraAzul = (TextView) findViewById(R.id.textoBarraAzul);
        // The blue banner shows the selection text for a plain switch, and the "your user belongs"
        // text when a login is pending.
        if (!hacerLogin)
            barraAzul.setText(this.getString(R.string.textoPantallaAvisoSeleccion).toUpperCase());
        else
            barraAzul.setText(this.getString(R.string.textoTuUsuarioPertenece).toUpperCase());
        FontHelper.applyFont(barraAzul, this, getString(R.string.fuente_intermedia_italica));
    }

    private void setupGrayBanner() {
        TextView barraGris = (AutoResizeTextView) findViewById(R.id.textoBarraGris);
        barraGris.setText((this.getString(R.string.nombreApp) + " " + nombreEmpresa).toUpperCase());
        FontHelper.applyFont(barraGris, this, getString(R.string.fuente_intermedia_italica));
    }

    private void setupBigHint() {
        FontHelper.applyFont((TextView) findViewById(R.id.hazloGrandeAvisoSeleccion),
                this, getString(R.string.fuente_negrita_italica));
    }

    private void setupStayButton() {
        RelativeLayout botonPermanecer = ((RelativeLayout) findViewById(R.id.botonPermanecer));
        botonPermanecer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With hacerLogin set, staying means logging in to the current community;
                // otherwise the notice just closes.
                if (hacerLogin) {
                    goToLogin();
                } else {
                    dismiss();
                }
            }
        });
    }

    private void setupGoButton() {
        RelativeLayout botonIrA = ((RelativeLayout) findViewById(R.id.botonIrA));
        botonIrA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notice is finished before the switch starts, and CommunitySwitcher still
                // receives this activity as both context and activity.
                finish();

                CommunitySwitcher communitySwitcher = new CommunitySwitcher(
                        codEmpresa, user,
                        password, context, activity, hacerLogin,
                        desdeRegistro, redireccionURL, desdeAjustes);
                communitySwitcher.loadCommunity();
            }
        });
    }

    private void setupGoText() {
        TextView botonIrA = (AutoResizeTextView) findViewById(R.id.textoIrA);
        // Establecer texto y fuente del botón
        FontHelper.applyFont(botonIrA, this, fontMedium);


        // The format receives the app name and the company name joined by a newline, and the whole
        // result is uppercased.
        String text = String.format(
                this.getString(R.string.textoIrAKirolbet),
                this.getString(R.string.nombreApp) + "\n" + nombreEmpresa)
                .toUpperCase();

        Spannable spannable = new SpannableString(text);
        FontHelper.applyFont(botonIrA, this, fontMedium);
        Typeface negrita = Typeface.createFromAsset(getAssets(), fontBlack);

        CustomTypefaceSpan span = new CustomTypefaceSpan("", negrita);
        // The span covers only the company name. For the text "IR A APP\nNORTE" with company
        // "Norte", indexOf returns 9 and fin is 9 + 5 = 14. The name must occur in the formatted
        // text for the offsets to be valid.
        int indexParteATransformar = text.indexOf(nombreEmpresa.toUpperCase());
        int fin = indexParteATransformar + nombreEmpresa.length();
        spannable.setSpan(span, indexParteATransformar, fin,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        botonIrA.setText(spannable);
    }

    private void setupStayText() {
        TextView permanecer = (AutoResizeTextView) findViewById(R.id.textoPermanecer);

        FontHelper.applyFont(permanecer, this, fontMedium);

        String text = String.format(this.getString(R.string.textoPermanecerEn),
                this.getString(R.string.nombreApp) + "\n" + nombrePermanecer)
                .toUpperCase();
        Spannable spannable = new SpannableString(text);
        FontHelper.applyFont(permanecer, this, fontMedium);
        Typeface negrita = Typeface.createFromAsset(getAssets(), fontBlack);

        CustomTypefaceSpan span = new CustomTypefaceSpan("", negrita);
        // Same span logic as the go text, applied to the community the user would stay in.
        int indexParteATransformar = text.indexOf(nombrePermanecer
                .toUpperCase());
        int fin = indexParteATransformar + nombrePermanecer.length();
        spannable.setSpan(span, indexParteATransformar, fin,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        permanecer.setText(spannable);
    }

    protected void goToLogin() {
        // Cerrar el loading si está abierto
        Activity loadingAlert = AlertDialogLoading.loadingActivity;
        if (loadingAlert != null) {
            loadingAlert.finish();
        }
        finish();
        Intent inte_loguearse = new Intent(context, LoginActivity.class);
        startActivity(inte_loguearse);
    }

    protected void dismiss() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aviso_login_unico);
        // context and activity hold this instance for use inside the anonymous click listeners.
        context = this;
        activity = this;
        // readIntentExtras must come before loadNames and every setup call, since they read
        // codEmpresa and hacerLogin.
        readIntentExtras();
        setupActionBar();
        // The names must be loaded before setupGoText and setupStayText build their spans.
        loadNames();
        setupGoText();
        setupStayText();
        setupStayButton();
        setupGoButton();
        setupBigHint();
        setupBlueBanner();
        setupGrayBanner();
    }

}

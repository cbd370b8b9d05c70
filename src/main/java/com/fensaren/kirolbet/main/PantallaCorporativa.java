/*
 * Shows a list of community titles, lets the user pick one, then moves on to the next screen.
 * onCreate reads the intent extras and wires every title to onCommunityClick. If ElegirComunidad
 * reports no cached communities, a click shows a toast and starts a CommunityLoader. Otherwise it
 * loads the chosen community through CommunitySwitcher when it differs from the stored one, then
 * runs finishSelection. finishSelection records the tutorial as done, opens the notification
 * tutorial, MainActivity or Welcome, and finishes this activity.
 */
package com.fensaren.kirolbet.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.managers.CommunityLoader;
import com.fensaren.kirolbet.managers.CommunitySwitcher;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.notification.DialogTutorialNotificaciones;
import com.fensaren.kirolbet.welcome.Welcome;

import org.json.JSONException;

public class PantallaCorporativa extends AppCompatActivity {
    /**
     * Ids are kept as strings because selectCommunity compares them with the string that
     * PrefsUtils.getCommunityId returns.
     */
    private String euskadiId = "1";
    private String spareCommunityId = "2";
    private String laRiojaId = "5";
    private String defaultCommunityId = "7";
    private String canariasId = "9";
    private Context context;
    private ActionBar actionBar;
    private String currentCommunity;
    private SharedPreferences preferences;
    private String urlParse;
    private boolean hasUrlParse = false;
    private TextView euskadiTitle, navarraTitle, laRiojaTitle, canariasTitle, estatalTitle, galiciaTitle, castillaLeonTitle, restoTitle;
    private Activity activity;
    private String fromTutorial;

    /**
     * Switches only when the id differs from the stored community or none is stored yet (empty
     * string). Picking the current one again skips the reload, but the caller still finishes the
     * screen. currentCommunity must already have been set by setListeners.
     */
    private void selectCommunity(final String id) {
        if (!currentCommunity.equals(id) || currentCommunity.equals("")) {
            openUrl(id);
        }
    }

    private void onCommunityClick(final View seleccion) {
        // Without cached communities no selection is made and finishSelection is not reached, so
        // the screen stays open while CommunityLoader is started with a null second argument.
        if (!ElegirComunidad.hasCachedCommunities(context)) {
            this.showNoCommunitiesToast();
            new CommunityLoader(this.context, null, this.preferences);
        } else {
            if (seleccion.getId() == R.id.tituloComunidadEuskadi) {
                selectCommunity(euskadiId);
            } else if (seleccion.getId() == R.id.tituloComunidadLaRioja) {
                selectCommunity(laRiojaId);
            } else if (seleccion.getId() == R.id.tituloComunidadCanarias) {
                selectCommunity(canariasId);
            } else {
                // Every other title, that is the navarraTitle, estatalTitle, galiciaTitle,
                // castillaLeonTitle and restoTitle views, lands here and selects
                // defaultCommunityId.
                selectCommunity(defaultCommunityId);
            }
            finishSelection();
        }
    }

    private void readExtras() {
        final Bundle extras = this.getIntent().getExtras();
        // When the intent carries no extras at all, fromTutorial still becomes "false" and
        // urlParse stays null, so finishSelection can call equals on fromTutorial without a null
        // check.
        if (extras != null) {
            this.fromTutorial = extras.getString("desdeTutorial");
            if (this.fromTutorial == null) {
                this.fromTutorial = "false";
            }
            this.urlParse = extras.getString("urlParse");
            // hasUrlParse records only whether the extra was present; an empty string still counts
            // as present.
            if (this.urlParse != null) {
                this.hasUrlParse = true;
            }
        } else {
            this.fromTutorial = "false";
        }
    }

    private void findViews() {
        this.euskadiTitle = (TextView) this.findViewById(R.id.tituloComunidadEuskadi);
        this.navarraTitle = (TextView) this.findViewById(R.id.tituloComunidadNavarra);
        this.laRiojaTitle = (TextView) this.findViewById(R.id.tituloComunidadLaRioja);
        this.canariasTitle = (TextView) this.findViewById(R.id.tituloComunidadCanarias);
        this.estatalTitle = (TextView) this.findViewById(R.id.tituloComunidadEstatal);
        this.galiciaTitle = (TextView) this.findViewById(R.id.tituloComunidadGalicia);
        this.castillaLeonTitle = (TextView) this.findViewById(R.id.tituloComunidadCastillaLeon);
        this.restoTitle = (TextView) this.findViewById(R.id.tituloComunidadResto);
    }

    private void openWelcome() {
        final Intent intent = new Intent(this.context, Welcome.class);
        intent.putExtra("desdeCorporativa", "true");
        this.startActivity(intent);
    }

    private void openMainWithUrl() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("urlParse", this.urlParse);
        this.startActivity(intent);
    }

    private void showNoCommunitiesToast() {
        Toast.makeText(this.context, this.context.getString(R.string.mensajeSinComunidades), Toast.LENGTH_LONG).show();
    }

    private void setupActionBar() {
        this.actionBar = this.getSupportActionBar();
        if (this.actionBar != null) {
            // getSupportActionBar returns null when the theme has no action bar, so the custom bar
            // is configured only when one exists; elevation 0 removes its shadow.
            this.actionBar.setCustomView(R.layout.custom_actionbar_corporativa);
            this.actionBar.setDisplayShowTitleEnabled(false);
            this.actionBar.setDisplayShowCustomEnabled(true);
            this.actionBar.setDisplayUseLogoEnabled(false);
            this.actionBar.setDisplayShowHomeEnabled(false);
            this.actionBar.setElevation(0);
        }
    }

    private void setCommunityFonts() {
        FontHelper.applyFont(this.euskadiTitle, this.context, this.getString(R.string.fuente_negrita_doble_italica));
        FontHelper.applyFont(this.navarraTitle, this.context, this.getString(R.string.fuente_negrita_doble_italica));
        FontHelper.applyFont(this.laRiojaTitle, this.context, this.getString(R.string.fuente_negrita_doble_italica));
        FontHelper.applyFont(this.canariasTitle, this.context, this.getString(R.string.fuente_negrita_doble_italica));
        FontHelper.applyFont(this.estatalTitle, this.context, this.getString(R.string.fuente_negrita_doble_italica));
        FontHelper.applyFont(this.galiciaTitle, this.context, this.getString(R.string.fuente_negrita_doble_italica));
        FontHelper.applyFont(this.castillaLeonTitle, this.context, this.getString(R.string.fuente_negrita_doble_italica));
        FontHelper.applyFont(this.restoTitle, this.context, this.getString(R.string.fuente_negrita_doble_italica));
    }

    private void setSloganFont() {
        final TextView text = (TextView) this.findViewById(R.id.hazloGrandeCorporativa);
        FontHelper.applyFont(text, this.context, this.getString(R.string.fuente_negrita_italica));
    }

    private void setTitleFont() {
        final TextView text = (TextView) this.findViewById(R.id.tituloSelecciona);
        FontHelper.applyFont(text, this.context, this.getString(R.string.fuente_intermedia_italica));
    }

    private void setFonts() {
        this.setTitleFont();
        this.setCommunityFonts();
        this.setSloganFont();
    }

    private void setListeners() {
        // Read once when the listeners are attached; selectCommunity compares every later click
        // against this value for the life of the screen.
        currentCommunity = PrefsUtils.getCommunityId(this.context);
        euskadiTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onCommunityClick(view);
            }
        });
        navarraTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onCommunityClick(view);
            }
        });
        laRiojaTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onCommunityClick(view);
            }
        });
        estatalTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onCommunityClick(view);
            }
        });
        canariasTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onCommunityClick(view);
            }
        });
        galiciaTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onCommunityClick(view);
            }
        });
        castillaLeonTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onCommunityClick(view);
            }
        });
        restoTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onCommunityClick(view);
            }
        });
    }

    protected void openUrl(final String id) {
        // Only the id varies with the click; every other CommunitySwitcher argument is a fixed
        // empty string or false flag.
        new CommunitySwitcher(id, "", "", context, activity, false, false, "", false).loadCommunity();
    }

    public void markTutorialDone() {
        final SharedPreferences.Editor editor = preferences.edit();
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.putBoolean("tutorialHecho", true);
        editor.apply();
    }

    protected void openNextScreen() {
        final Intent intent;
        // The config_notificaciones resource picks the route. "1" opens the notification tutorial
        // marked as coming from the tutorial; any other value opens MainActivity at the host plus
        // the index link.
        if (this.getString(R.string.config_notificaciones).equals("1")) {
            intent = new Intent(this.context, DialogTutorialNotificaciones.class);
            intent.putExtra("desdeTutorial", "true");
            this.startActivity(intent);
        } else {
            intent = new Intent(this.context, MainActivity.class);
            intent.putExtra("URL_EXTRA", PrefsUtils.getHost(this.context) + this.getString(R.string.linkIndex));
            this.startActivity(intent);
        }
    }

    protected void finishSelection() {
        this.markTutorialDone();
        // Route priority: coming from the tutorial wins over a parsed URL, which wins over the
        // Welcome default. For example, desdeTutorial "true" with urlParse set still goes to
        // openNextScreen, and the URL is not passed on.
        if (this.fromTutorial.equals("true")) {
            this.openNextScreen();
        } else if (this.hasUrlParse) {
            this.openMainWithUrl();
        } else {
            this.openWelcome();
        }
        // Runs after every branch, so this screen closes once a selection is made.
        this.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pantalla_corporativa);
        this.activity = this;
        this.context = this;
        // Order matters here. Context and preferences are set before anything uses them, views are
        // found before fonts and listeners touch them, and extras are read before any click can
        // reach finishSelection.
        this.preferences = PrefsUtils.getPrefs(this);
        this.setupActionBar();
        this.findViews();
        this.readExtras();
        this.setFonts();
        this.setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Does not call super, so the back key is ignored and the screen can be left only by picking a
     * community.
     */
    @Override
    public void onBackPressed() {
    }

    public static void preload(final Context context) throws JSONException {

    }
}

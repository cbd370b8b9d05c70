/*
 * Lets the user pick a community from a spinner built from community.json in the files directory,
 * and applies the choice. initViews reads the saved community, then loads the list. Depending on a
 * config string, it either reads the file as is or only when its cache entry is still fresh.
 * Without entries, it starts CommunityLoader and turns the button into a retry button;
 * showCommunitySpinner fills the spinner once entries exist. Saving a different community either
 * opens AvisoLoginUnico or, from the tutorial, stores it directly; when the screen was also opened
 * from settings, it resets session, caches and locale and reloads menu, competitions and home
 * page.
 */
package com.fensaren.kirolbet.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.CommunityLoader;
import com.fensaren.kirolbet.managers.CompetitionLoader;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.LoginRequest;
import com.fensaren.kirolbet.managers.MenuInfoLoader;
import com.fensaren.kirolbet.managers.NetworkUtils;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.UiStyler;
import com.fensaren.kirolbet.managers.AndroidVersion;
import com.fensaren.kirolbet.managers.VersionTracker;
import com.fensaren.kirolbet.notification.DialogTutorialNotificaciones;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.preferences.LimpiarCacheActivity;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class ElegirComunidad extends AppCompatActivity {
    /**
     * Read from the "idComunidad" preference in readSavedCommunity, defaulting to "0", and
     * compared with selectedCode on save.
     */
    public static String savedCode;

    /**
     * Static so other classes can read the code and host chosen on the last save.
     */
    public static String selectedCode;

    public static String comunidadHost;
    private String selectedHost;

    private final String prefsName = "KJ_USER_PREFS";

    /**
     * Index 0 is always the placeholder added by buildEntries, so spinner position i is entries
     * index i.
     */
    ArrayList<Community> entries = new ArrayList<Community>();

    /**
     * Static reference to the activity, assigned in onCreate before initViews uses it.
     */
    private static Context appContext;

    private Spinner spinner;
    private TextView actionText;
    private JsonArray communitiesJson;

    private View saveButton;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private boolean hayComunidades;

    private ElegirComunidad activity;

    private ProgressBar cargando;

    private boolean cargarInicio;
    public static String userIdKey = "userId";


    /**
     * Both intent flags are kept as the strings "true" or "false" and compared with equals.
     */
    private String fromSettings;
    private String fromTutorial;


    private ActionBar actionBar;

    @SuppressWarnings("deprecation")
    private void setupActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.hide();
        }
    }

    private void saveSelection() {
        // Comprueba si el valor elegido es válido
        if (isValidSelection()) {
            // Accedemos a las preferencias para establecer que ha seleccionado una comunidad
            SharedPreferences.Editor editor = prefs.edit();
            // This local editor shadows the field; the flag is only committed by the apply calls
            // further down.
            editor.putBoolean("haSeleccionadoComunidad", true);

            // Código de la comunidad seleccionada
            selectedCode = entries.get(spinner.getSelectedItemPosition()).getCode();
            comunidadHost = entries.get(spinner.getSelectedItemPosition()).getUrl();
            // Picking the community already saved does nothing: the editor is not applied and the
            // screen stays open.
            if (!savedCode.equals(selectedCode) && selectedCode != null) {
                // Outside the tutorial, the switch is handed to AvisoLoginUnico with empty
                // credentials and hacerLogin false, so its stay button only closes the notice.
                if (!fromTutorial.equals("true")) {
                    Intent aviso = new Intent(appContext, AvisoLoginUnico.class);
                    aviso.putExtra("user", "");
                    aviso.putExtra("password", "");
                    aviso.putExtra("codEmpresa", selectedCode);
                    aviso.putExtra("hacerLogin", false);
                    // Indicar si el aviso llega desde ajustes
                    aviso.putExtra("desdeAjustes", fromSettings.equals("true"));
                    startActivity(aviso);
                } else {


                    //En caso de venir de el tutorial inicial
                    if (fromSettings.equals("true")) {
                        // The reset runs before the new community is written, because
                        // resetAppState clears caches and the session of the old one.
                        resetAppState();
                    }

                    selectedHost = comunidadHost;
                    editor.putString("idComunidad", selectedCode);
                    editor.putString("hostComunidad", comunidadHost);
                    // Applied here so that the new id and host are stored before the menu,
                    // competition and home loads below start.
                    editor.apply();

                    // Cargar la información del menú y actualizar competiciones
                    if (fromSettings.equals("true")) {
                        loadMenuInfo();

                        // Carga competiciones
                        syncCompetitions();
                    }


                    if (fromSettings.equals("true")) {
                        reloadHomeIfReady();

                    }


                    // Registrar el host actual
                    String hostTodaviaNoCambiado = PrefsUtils.getHost(appContext);
                    Logger.logInfo("comunidad", "host=>" + hostTodaviaNoCambiado);

                    // Comprobar versión
                    VersionTracker vt = new VersionTracker(appContext, prefs);
                    vt.checkVersionInfo();


                }

                // Commits haSeleccionadoComunidad on both branches; in the tutorial branch, the
                // community keys were already applied above.
                editor.apply();


                // On a first launch, the menu info is loaded and the notifications tutorial opens on
                // the index page of the new base URL.
                if (ListadoNotificaciones.mainNotLaunched) {
                    loadMenuInfo();
                    Intent mostrarTutorial = new Intent(appContext, DialogTutorialNotificaciones.class);

                    String linkIndex = PrefsUtils.getHost(appContext)
                            + getString(R.string.linkIndex);
                    mostrarTutorial.putExtra("URL_EXTRA", linkIndex);
                    startActivity(mostrarTutorial);
                    finish();
                } else {
                    finish();
                }
            }
        } else {
            // Reached when the placeholder at position 0 is still selected.
            Toast toast = Toast
                    .makeText(appContext, getString(R.string.toastSeleccionaComunidadValida), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Only checks that the file exists, not its age; callers combine this with
     * CacheManager.isEntryExpired where freshness matters.
     */
    public static boolean hasCachedCommunities(Context ctx) {
        // Accedemos a la información de las comunidades
        File archivoCache = new File(ctx.getFilesDir() + "/community.json");
        Logger.logInfo("aitor", "archivoCache : " + archivoCache.exists());
        return archivoCache.exists();
    }

    private boolean isValidSelection() {
        // Position 0 is the "select a community" placeholder, so any other position counts as
        // valid.
        return spinner.getSelectedItemPosition() != 0;
    }


    private void syncCompetitions() {
        NetworkInfo ni = NetworkUtils.getActiveNetworkInfo(appContext);
        // Competitions are only reloaded when a network is connected and available, and either the
        // "Competiciones" cache has expired or a cleanup is forced. The forced flag is passed on
        // to CompetitionLoader, whose reference is not kept.
        if (ni != null) {
            boolean cacheExpiredForce = CacheManager.isCompetitionCleanupExpired(appContext);
            if (ni.isConnected() && ni.isAvailable() &&
                    (CacheManager.isCompetitionCacheExpired(
                            "Competiciones", appContext) || cacheExpiredForce)) {
                @SuppressWarnings("unused")
                CompetitionLoader competitionLoader = new CompetitionLoader(
                        appContext, cacheExpiredForce);
            }
        }
    }

    private void readIntentFlags() {
        // Leer datos
        Bundle datos = getIntent().getExtras();
        if (datos != null) {
            // If extras exist but desdeAjustes is missing, the screen counts as opened from
            // settings. If there are no extras at all, both flags are "false".
            fromSettings = datos.getString("desdeAjustes");
            fromTutorial = datos.getString("desdeTutorial");

            if (fromSettings == null)
                fromSettings = "true";
            if (fromTutorial == null)
                fromTutorial = "false";
        } else {
            fromSettings = "false";
            fromTutorial = "false";
        }
    }

    private void clearSession() {
        // The session is only cleared while the shared web view exists. Clearing empties the
        // stored userId, resets the menu login entry and title, notifies MainActivity and drops
        // the session id and session cookie.
        if (WebViewManager.webView != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(userIdKey, "");
            editor.apply();

            FragmentSlidingMenuList.menuAdapter.resetLoginItem();

            // Cambiamos el titulo del la opción del menu
            MainActivity.optionsMenu.findItem(R.id.login).setTitle(R.string.lateral_login);
            MainActivity.onLoginStateChanged(Boolean.FALSE);
            LoginRequest.sessionId = null;
            CookieManager.getInstance().removeSessionCookie();
        }
    }

    @SuppressWarnings("unchecked")
    private void buildEntries() {
        // Cleared first so rebuilding from a fresh file does not duplicate entries.
        entries.clear();
        // The placeholder has code "-1"; isValidSelection rejects it by position.
        entries.add(new Community("-1", getString(R.string.tituloLabelSeleccionaComunidad), "hostSelecciona", false));

        for (int i = 0; i < communitiesJson.size(); i++) {
            JsonObject dataObject = (JsonObject) communitiesJson.get(i);

            String commId = dataObject.get("Codigo").getAsString();
            String url = dataObject.get("URL").getAsString();
            // Each community must have an Idioma object for the current language code, and the
            // displayed name comes from its NombrePortal.
            JsonObject idiomaEntry = dataObject
                    .getAsJsonObject("Idioma").getAsJsonObject(LocaleManager.getLanguageCode(appContext));
            String name = idiomaEntry.get("NombrePortal").getAsString();
            entries.add(new Community(commId, name, url, false));
        }
    }

    private void loadHomePage() {
        // Borrar cache de paginas
        LimpiarCacheActivity.clearCacheFiles(this);

        String linkIndex = LocaleManager.replaceLangPath(
                getString(R.string.linkIndex), appContext);
        WebViewManager.webView.loadUrl(PrefsUtils.getHost(appContext)
                + linkIndex);
    }

    private void resetAppState() {
        // The field editor must be created before resetUpdateReminder writes to it; the single
        // apply at the end commits that write together.
        editor = prefs.edit();
        clearSession();
        CacheManager.clearCaches(appContext);
        CacheManager.clearMarkersCache(appContext);
        resetUpdateReminder();
        applySpanishLocale();
        noop();
        editor.apply();
    }

    private void selectCurrentItem() {
        // Mostrar el nombrePortal seleccionado
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getCode().equals(savedCode)) {
                spinner.setSelection(i, true);
            }
        }
    }

    private void loadCommunitiesFile() {
        Gson gson = new Gson();
        try {
            // Reads the file whatever its age; on an IOException, such as a missing file,
            // hayComunidades stays false and entries are left unchanged.
            FileReader reader = new FileReader(appContext.getFilesDir() + "/community.json");
            communitiesJson = gson.fromJson(reader, JsonArray.class);
            reader.close();
            buildEntries();
            hayComunidades = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readSavedCommunity() {
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        savedCode = prefs.getString("idComunidad", "0");
    }

    @SuppressWarnings("unchecked")
    private void loadCommunitiesOrDownload() {
        Gson gson = new Gson();
        try {
            // The file is used only if it exists and the "communities_cache" entry has not
            // expired. When called from initViews, spinner is still null here, so the hiding is
            // left to initViews.
            if (hasCachedCommunities(appContext) && !CacheManager.isEntryExpired("communities_cache", appContext)) {
                Logger.logInfo("infoFrag", "cargar comunidades existe archivo");
                FileReader reader = new FileReader(appContext.getFilesDir() + "/community.json");
                communitiesJson = gson.fromJson(reader, JsonArray.class);
                reader.close();
                buildEntries();
                hayComunidades = true;
            } else {
                Logger.logInfo("infoFrag", "no existe el archivo, hay que descargarlo");
                if (spinner != null) {
                    spinner.setVisibility(View.INVISIBLE);
                }
                hayComunidades = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void resetUpdateReminder() {
        // Sets the noMostrarMensajeActuHasta value to 0 in the pending editor; resetAppState
        // applies it.
        editor.putLong("noMostrarMensajeActuHasta", 0);
    }

    private void applySpanishLocale() {
        // Switches to "es-es" with path "/esp/", then resets the options menu titles from
        // resources so they show in the new language.
        LocaleManager.setLanguage(appContext, "es-es", "/esp/");

        // Rerender del menu
        FragmentSlidingMenuList.menuLoaded = true;
        if (MainActivity.optionsMenu != null) {
            MainActivity.optionsMenu.findItem(R.id.action_settings)
                    .setTitle(R.string.action_settings);
            MainActivity.optionsMenu.findItem(R.id.salir).setTitle(R.string.salir);
            MainActivity.optionsMenu.findItem(R.id.menu).setTitle(R.string.menu);
            MainActivity.optionsMenu.findItem(R.id.notification).setTitle(
                    R.string.notificaciones_opciones);
        }
    }

    private void noop() {
    }

    private void loadMenuInfo() {
        @SuppressWarnings("unused")
        MenuInfoLoader menuLoader = new MenuInfoLoader(appContext, prefs, false);
    }

    private void bindSaveButton() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });
    }

    private void bindRetryButton() {
        // The retry button reuses saveButton: each tap creates a new CommunityLoader for this
        // activity.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                @SuppressWarnings("unused")
                CommunityLoader cl = new CommunityLoader(appContext, activity, prefs);

            }
        });
    }

    private Bitmap backgroundBMP;

    private void setBackgroundImage() {
        ScrollView ll = (ScrollView) findViewById(R.id.login_form);

        // The drawable named "fondo" is looked up by name, and the decoded bitmap is kept so
        // onDestroy can recycle it.
        int imgResource = getResources().getIdentifier("drawable/fondo", null, this.getPackageName());

        backgroundBMP = BitmapFactory.decodeResource(getResources(), imgResource);

        ll.setBackgroundDrawable(new BitmapDrawable(getResources(), backgroundBMP));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are read before any view setup, since saveSelection and onBackPressed depend
        // on them.
        readIntentFlags();
        setContentView(R.layout.activity_elegir_comunidad);
        setBackgroundImage();
        appContext = this;
        activity = this;
        setupActionBar();
        cargarInicio = true;
        initViews();
    }

    /**
     * inicializa las vistas necesarias::
     * -spiner de diferentes comunidades
     * -textoBoton
     * -botonGuardarComunidad || botonReintentar en caso de no haber comunidades guardadas
     * @see Spinner
     * @see TextView
     * @see View
     */
    public void initViews() {
        String configComunidad = getString(R.string.config_comunidades_sin_descarga);
        cargando = (ProgressBar) findViewById(R.id.cargandoComunidades);
        // The progress bar is only styled on versions above API 15.
        if (AndroidVersion.getSdkVersion() > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            UiStyler.styleProgressBar(activity, cargando);
        }
        readSavedCommunity();
        // Config "0" uses the file only while its cache entry is fresh; any other value reads the
        // file regardless of age.
        if (configComunidad.equals("0"))
            loadCommunitiesOrDownload();
        else
            loadCommunitiesFile();
        saveButton = findViewById(R.id.botonGuardarComunidad);
        actionText = (TextView) findViewById(R.id.textoEntrar);
        FontHelper.applyFont(actionText, this, getString(R.string.fuente_normal));
        spinner = (Spinner) findViewById(R.id.spinnerComunidades);
        Logger.logInfo("hayComunidades", "" + hayComunidades);
        if (hayComunidades) {
            showCommunitySpinner();
        } else {
            //no hay comunidades guardadas
            // cargar CommunityLoader
            new CommunityLoader(appContext, activity, prefs);
            // MENSAJE DE ESPERA *****
            cargando.setVisibility(View.VISIBLE);
            cargarInicio = false;
            actionText.setText(getString(R.string.reintentarComunidad));
            spinner.setVisibility(View.INVISIBLE);
            bindRetryButton();
        }
    }

    /**
     * Una vez obtenidos los datos de las diferentes comunidades, mediante un arrayListado se vuelcan los datos
     * necesarios para el spinner.
     */
    public void showCommunitySpinner() {
        @SuppressWarnings("unchecked")
        ArrayList<String> spinnerContent = new ArrayList<String>();
        // One row per entry, so that spinner positions stay the entry indexes.
        for (int i = 0; i < entries.size(); i++) {
            spinnerContent.add(entries.get(i).getName());
        }
        // Each spinner row is an entry name in entries order, with the placeholder as the first
        // row.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item, spinnerContent);
        cargando.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);

        spinner.setAdapter(adapter);
        // The saved community is selected only after the adapter is set, because setSelection
        // indexes the adapter's rows.
        selectCurrentItem();

        actionText.setText(getString(R.string.btnGuardarComunidad));
        bindSaveButton();
    }

    @Override
    public void onBackPressed() {
        //Dependiendo de si se viene de los ajustes (true) o del tutorial (false)
        if (fromSettings.equals("true")) {
            finish();
        }
    }

    public void reloadHomeIfReady() {
        // Does nothing while no shared web view exists.
        if (WebViewManager.webView != null) {
            loadHomePage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the bitmap decoded in setBackgroundImage.
        backgroundBMP.recycle();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}

/*
 * Builds the app's sliding side menu as a ListFragment whose MenuAdapter draws each Record by its
 * numeric type and handles taps on it. onAttach stores the activity in the static context, then
 * onActivityCreated creates the preferences and the adapter and calls buildMenu. buildMenu appends
 * fixed rows gated by config strings and preferences, sport rows from a JSON config (a cached file
 * per community and language, or a bundled asset), and language rows. Most state is static and
 * shared by the fragment, the adapter and the static helpers, so helpers such as buildMenu and
 * changeLanguage need onAttach and onActivityCreated to have run first. Every rebuild shown here
 * clears the adapter's items before calling buildMenu, because buildMenu only appends. A tap on a
 * row loads a URL into the shared WebView, starts another activity, or changes a flag such as
 * showAllSports or showAllLanguages and rebuilds the list.
 */
package com.fensaren.kirolbet.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.managers.CacheManager;
import com.fensaren.kirolbet.managers.CommunityCacheUtil;
import com.fensaren.kirolbet.managers.CommunityLoader;
import com.fensaren.kirolbet.managers.CompetitionLoader;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.LoginStatusChecker;
import com.fensaren.kirolbet.managers.MenuInfoLoader;
import com.fensaren.kirolbet.managers.NetworkUtils;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.fensaren.kirolbet.managers.TokenLoader;
import com.fensaren.kirolbet.map.MapView;
import com.fensaren.kirolbet.notification.ListadoNotificaciones;
import com.fensaren.kirolbet.web.WebViewManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSlidingMenuList extends ListFragment {

    // URL of the selected menu option
    public static String selectedUrl = "";

    // Set once a menu download from the server has been started
    public static boolean menuLoaded = false;

    // Whether the full sport list (not just the top 5) should be shown
    public static boolean showAllSports = false;

    /**
     * The more-languages row sets this to true. While it is true and there are more languages than
     * maxLanguages, buildLanguageItems lists every language, and buildMenu leaves out the
     * more-languages row.
     */
    private static boolean showAllLanguages = false;
    /**
     * The number of language entries buildLanguageItems may add. It is recomputed on every call
     * from languageCount, maxLanguages and showAllLanguages.
     */
    private static int languageLimit;
    /**
     * The total number of entries in menuObject. buildMenu compares it with maxLanguages to decide
     * whether to add the more-languages row.
     */
    private static int languageCount;
    /**
     * Shared by all static helpers and assigned in onAttach; nothing here works before that.
     */
    public static Context context;
    /**
     * Assigned in onActivityCreated. It is read for the stored user id, the promos URL and the
     * language path.
     */
    static SharedPreferences preferences;
    /**
     * Filled with the host in onActivityCreated, after the first buildMenu has already run.
     */
    private static String baseUrl;
    /**
     * Parsed from the maxIdiomasMostrar string resource. It sets how many languages appear before
     * the more-languages row.
     */
    private static int maxLanguages;
    /**
     * The more-languages row sets this to true, and it is set back to false once a deferred
     * language change has run.
     */
    private static boolean languageChangePending = false;
    /**
     * The community id for which the default web-card row is left out. This applies only in
     * buildMenu's last fallback branch.
     */
    private static String excludedRegionId = "7";
    /**
     * The sport list from ConfigData. loadMenuData sets it, and it keeps its previous value when
     * parsing fails.
     */
    private static JsonArray menuArray;
    /**
     * Maps language codes to language path strings. It is read by buildLanguageItems and returned
     * by getMenuObject.
     */
    private static JsonObject menuObject;
    private static Iterator<Map.Entry<String, JsonElement>> languageIterator;
    /**
     * Keyed by the two-letter label shown on a language row, with the language code and path as
     * the value. Row taps look up their title here to tell a language row from other rows.
     */
    private static HashMap<String, StringPair> languageMap;
    public ListView menuListView = null;
    /**
     * Static so that the static helpers, buildMenu above all, can append rows to it without
     * holding a fragment instance.
     */
    public static MenuAdapter menuAdapter;

    /**
     * Only appends to the list. buildMenu calls notifyDataSetChanged once, after all rows are in.
     */
    private static void addMenuItem(Record item) {
        menuAdapter.addItem(item);
    }

    /**
     * Reloads the option menu titles from resources so they follow the locale that was just set.
     * MainActivity.optionsMenu must already exist and hold all six ids.
     */
    private static void updateMenuTitles() {
        MainActivity.optionsMenu.findItem(R.id.camera).setTitle(R.string.escanearBoleto);
        MainActivity.optionsMenu.findItem(R.id.action_settings).setTitle(R.string.action_settings);
        MainActivity.optionsMenu.findItem(R.id.salir).setTitle(R.string.salir);
        MainActivity.optionsMenu.findItem(R.id.notification).setTitle(R.string.notificaciones_opciones);
        MainActivity.optionsMenu.findItem(R.id.refrescar).setTitle(R.string.boton_refrescar);
        MainActivity.optionsMenu.findItem(R.id.map).setTitle(R.string.mapas);
    }

    /**
     * The key names the current community and language. For example, community "3" with language
     * "esp" gives "caducidadCompeticiones_3_esp". changeLanguage calls this before
     * LocaleManager.setLanguage, so the old language's entry is the one zeroed.
     */
    private static void clearCompetitionsCache() {
        String cacheKey = "caducidadCompeticiones_" + PrefsUtils.getCommunityId(FragmentSlidingMenuList.context)
                + "_" + LocaleManager.getLanguageCode(FragmentSlidingMenuList.context);

        PrefsUtils.putLong(cacheKey, 0L, FragmentSlidingMenuList.context);
    }

    /**
     * A user id that is empty or missing gives the login row, which links to linkLogin. Any stored
     * id gives a row labelled as logout that links to linkMiCuenta. Both rows use type 4, and the
     * row click handler tells them apart by the title text.
     */
    private static Record createAccountItem() {
        if (!preferences.getString(WebViewManager.USER_ID_KEY, "").equals("")) {
            return new Record(context.getResources().getString(R.string.lateral_logout),
                    R.drawable.cuenta, 4, context.getString(R.string.linkMiCuenta));
        } else {
            return new Record(context.getResources().getString(R.string.lateral_login),
                    R.drawable.cuenta, 4, context.getString(R.string.linkLogin));
        }
    }

    /**
     * Opens def_<language>.json from the assets when MenuDataCache reports it available, and
     * otherwise falls back to def_esp.json. For example, "eng" opens def_eng.json when that asset
     * is available. It returns null when opening fails, after printing the stack trace.
     */
    public static JsonReader loadMenuDefinition(String language) {
        AssetManager assetManager = context.getResources().getAssets();
        JsonReader jsonStream = null;

        InputStream inputStream;

        try {
            if (MenuDataCache.isAssetAvailable(context, language)) {
                Logger.logInfo("infoFrag", "existe el archivo def_" + language + ".json");
                inputStream = assetManager.open("def_" + language + ".json");
            } else {
                Logger.logInfo("infoFrag", "no existe el archivo def_" + language + ".json");
                inputStream = assetManager.open("def_esp.json");
            }

            // The asset bytes are decoded as ISO-8859-1, so the JSON files must be in that
            // encoding for accented labels to come out right.
            jsonStream = new JsonReader(new InputStreamReader(inputStream, "ISO-8859-1"));

        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonStream;
    }

    /**
     * For app types 0, 1 and 2 it builds "<host>/Mobile/LogRedirect?redirectTo=/<path>&tk=<token>"
     * and hands it to an ACTION_VIEW intent. For example, path "cuenta", token "T" and type "1"
     * give "<host>/Mobile/LogRedirect?redirectTo=/cuenta&tk=T".
     */
    public static void openLoginRedirect(String redirectPath, Activity activity, String loginToken, String appType) {
        String baseUrl = PrefsUtils.getHost(context);
        LocaleManager.getLanguageCode(context);
        String url = "";

        try {
            // A value that isn't numeric makes parseInt throw NumberFormatException, and the catch
            // below logs it, so no intent is started. Any number other than 0, 1 or 2 leaves url
            // empty.
            int typeOfApp = Integer.parseInt(appType);

            switch (typeOfApp) {
                case 1:
                case 2:
                case 0: {
                    url = baseUrl + "/Mobile/LogRedirect?redirectTo=/" + redirectPath + "&tk=" + loginToken;
                }
            }

            Logger.logInfo("ingresoApps", "" + Uri.parse(url));
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            Logger.logInfo("excingresoApps", "" + ex);
        }
    }


    /**
     * A url containing "http" is opened unchanged. Any other url is treated as a relative path and
     * wrapped in the host's RedirectSession endpoint for the current language, with the session
     * token and the path as query values.
     */
    public static void openSessionRedirect(String url, Activity activity, String sessionToken) {
        String baseUrl = PrefsUtils.getHost(activity);
        String lang = LocaleManager.getLanguageCode(activity);
        String redirectUrl = "";
        boolean newUrl = url.contains("http") || url.contains("https");
        boolean active = false;

        if (!newUrl) {
            redirectUrl = baseUrl + "/" + lang + "/Application/RedirectSession" + "?" + "token" + "=" + sessionToken + "&" + "url" + "=" + url;
            // The separator before nredirect depends only on whether the given url has its own
            // "?". For example, "/a?b=1" gives "...&url=/a?b=1&nredirect=1", while "/a" gives
            // "...&url=/a?nredirect=1".
            active = url.contains("?") ? true : false;
            redirectUrl += active ? "&" + "nredirect" + "=" + "1" :
                    "?" + "nredirect" + "=" + "1";
        } else {
            redirectUrl = url;
        }

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl)));
    }

    /**
     * The path is the files directory plus menuData_<community>_<language>.json. For example,
     * community "3" and language "esp" give menuData_3_esp.json, and loadMenuData reads that same
     * path.
     */
    public static boolean hasMenuCache() {
        File cacheFile = new File(context.getFilesDir() + "/menuData_" + PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context) + ".json");
        Logger.logInfo("menuCache", "archivoCache : " + cacheFile.exists());
        return cacheFile.exists();
    }

    /**
     * When there is no network info, nothing happens. Otherwise a CompetitionLoader is created
     * when the cleanup has expired, or when the device is connected and available and the
     * "Competiciones" cache has expired. The cleanup flag is passed on to the loader.
     */
    private static void loadCompetitions() {
        NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(context);

        if (networkInfo != null) {
            boolean expiredCleanupNeeded = CacheManager.isCompetitionCleanupExpired(context);

            // The cleanup case is ORed outside the connectivity check, so an expired cleanup alone
            // is enough to create the loader.
            boolean cacheExpired = (networkInfo.isConnected()
                    && networkInfo.isAvailable()
                    && CacheManager.isCompetitionCacheExpired("Competiciones", context))
                    || expiredCleanupNeeded;

            if (cacheExpired) {
                new CompetitionLoader(context, expiredCleanupNeeded);
            }
        }
    }

    /**
     * A CommunityLoader is created only when the communities_cache entry has expired. The instance
     * is not kept.
     */
    private static void loadCommunities() {
        String cacheKey = "communities_cache";

        if (CacheManager.isEntryExpired(cacheKey, context)) {
            new CommunityLoader(context, null, preferences);
        }
    }

    /**
     * This path does not rebuild the list itself. The current rows stay until something else
     * rebuilds it.
     */
    private static void loadMenuFromServer() {
        new MenuInfoLoader(context, preferences, true);
        menuLoaded = true;
    }

    /**
     * Adds at most five sport rows unless showAllSports is set, and then adds all of them. For
     * example, with 8 sports it adds 5, and buildMenu adds the more-sports row. After that row is
     * tapped, all 8 are added. Each entry takes its label from "titulo" when present and otherwise
     * from "display". Its "value" picks the icon and builds the link linkDeporte/<value>.
     */
    private static void addSportItems() {
        if (menuArray != null) {
            int maxItemsToShow = 5;

            if (showAllSports) {
                maxItemsToShow = menuArray.size();
            }

            int i = 0;

            while (i < menuArray.size() && i < maxItemsToShow) {
                try {
                    JsonObject sportObject = (JsonObject) menuArray.get(i);
                    String displayName;

                    if (sportObject.has("titulo")) {
                        displayName = sportObject.get("titulo").getAsString();
                    } else {
                        displayName = sportObject.get("display").getAsString();
                    }

                    String sportValue = sportObject.get("value").getAsString();
                    JSONObject json = new JSONObject();
                    json.put("display", displayName);
                    json.put("value", sportValue);

                    // Sport rows use type 2, which gets the plain row layout and the general row
                    // click handler.
                    Record record = new Record(displayName, getSportIconId(sportValue),
                            2, context.getString(R.string.linkDeporte) + "/" + sportValue);

                    addMenuItem(record);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                i++;
            }
        }
    }

    /**
     * Needs menuObject from loadMenuData. The limit is every entry when there are more than
     * maxLanguages and showAllLanguages is set, and maxLanguages otherwise. For example, 7
     * languages with a maximum of 4 add the first 4 in iteration order. With 3 languages the limit
     * is still 4, but the iterator stops after 3.
     */
    public static void buildLanguageItems() {
        languageMap = new HashMap<String, StringPair>();
        Set<Map.Entry<String, JsonElement>> languageSet = menuObject.entrySet();
        languageIterator = languageSet.iterator();
        languageLimit = languageSet.size();
        languageCount = languageLimit;
        Logger.logInfo("idioma", "" + languageLimit);

        if (languageCount > maxLanguages && showAllLanguages) {
            languageLimit = languageCount;
        } else {
            languageLimit = maxLanguages;
        }

        int languageIndex = 0;

        while (languageIterator.hasNext() && languageIndex < languageLimit) {
            Logger.logInfo("idioma", "limite: " + languageLimit + " count: " + languageIndex);
            Map.Entry<String, JsonElement> languageEntry = languageIterator.next();
            String languageCode = languageEntry.getKey();
            String languagePath = languageEntry.getValue().getAsString();
            String displayName = null;

            // The row label is the first two characters of the path value, upper-cased with the
            // current locale. For example, "eus" gives "EU". A value shorter than two characters
            // leaves the label null.
            Pattern pattern = Pattern.compile("^(..)");
            Matcher matcher = pattern.matcher(languagePath);

            if (matcher.find()) {
                displayName = matcher.group(1).toUpperCase(LocaleManager.getCurrentLocale());
            }

            Record languageRecord = new Record(displayName, R.drawable.logo_grande,
                    5, context.getString(R.string.linkIndex));

            // Two paths that share their first two characters give the same key. The later entry
            // replaces the earlier one in the map, though both rows are added.
            languageMap.put(displayName, new StringPair(languageCode, languagePath));
            addMenuItem(languageRecord);
            languageIndex++;
            Logger.logInfo("key", "" + displayName);
        }
    }

    /**
     * Does nothing for a label that isn't in languageMap. Otherwise it switches the locale with
     * the language path and "/<code>/", refreshes communities, and then updates the menu: a
     * cached, unexpired menu file is rebuilt at once, while a missing or expired one starts a
     * server load. Last, it renames the option items, checks competitions, and tells the page's
     * apiApp.changeLanguage the new code.
     */
    public static void changeLanguage(String languageName) {
        StringPair languageInfo = languageMap.get(languageName);

        if (languageInfo != null) {
            clearCompetitionsCache();
            LocaleManager.setLanguage(context, languageInfo.getSecondValue(), "/" + languageInfo.firstValue + "/");
            loadCommunities();

            if (MenuDataCache.hasCachedFile(context)) {
                Logger.logInfo("infoFrag", "el archivo existe");

                if (MenuDataCache.isExpired(context, preferences)) {
                    Logger.logInfo("infoFrag", "el archivo ha caducado");
                    showAllSports = false;
                    loadMenuFromServer();
                } else {
                    Logger.logInfo("infoFrag", "podemos usar el que hay guardado");
                    showAllSports = false;
                    // The list must be emptied first because buildMenu appends to whatever is
                    // already there.
                    menuAdapter.items.clear();
                    buildMenu();
                }
            } else {
                Logger.logInfo("infoFrag", "el archivo no existe");
                loadMenuFromServer();
            }

            updateMenuTitles();
            loadCompetitions();
            // Needs WebViewManager.webView to exist. The code is passed as the second argument and
            // the first is left empty.
            WebViewManager.webView.loadUrl("javascript:apiApp.changeLanguage('','" + languageInfo.getFirstValue() + "')");
        }
    }

    public static JsonObject getMenuObject() {
        return menuObject;
    }

    /**
     * Looks up a drawable named "i" plus the sport code, so code "5" looks up "i5". When no such
     * drawable exists, the id is 0 and the "ayuda" drawable is used instead.
     */
    private static int getSportIconId(String sportCode) {
        String iconFileName = "drawable/" + "i" + sportCode;
        int iconId = context.getResources().getIdentifier(iconFileName, null, context.getPackageName());

        if (iconId == 0) {
            iconFileName = "drawable/" + "ayuda";
            iconId = context.getResources().getIdentifier(iconFileName, null, context.getPackageName());
        }

        return iconId;
    }

    /**
     * Prefers the cached menu file for the current community and language, and otherwise parses
     * the bundled definition. On a JSON or file error it prints the trace and leaves menuArray and
     * menuObject as they were.
     */
    private static void loadMenuData() {
        Gson gson = new Gson();

        try {
            String currentLang = LocaleManager.getLanguageCode(context);
            ConfigData configData;

            if (hasMenuCache()) {
                Logger.logInfo("infoFrag", "cargar lateral existe archivo");
                configData = gson.fromJson(new FileReader(context.getFilesDir() + "/menuData_"
                        + PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context) + ".json"), ConfigData.class);
            } else {
                configData = gson.fromJson(loadMenuDefinition(currentLang), ConfigData.class);
            }

            menuArray = configData.sportList;
            menuObject = configData.listaIdiomas;
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        } catch (JsonIOException ex) {
            ex.printStackTrace();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only appends rows, so callers must clear the items first or the rows are duplicated. The
     * order is: search, home, account, optional rows, the sports section with sport rows, the
     * optional community block, languages, then others, ending with help and the full web row. All
     * records are built up front, and the flags below decide which ones are added.
     */
    public static void buildMenu() {
        Logger.logInfo("idioma", "idiomaAlRefrescar" + Locale.getDefault());
        // The search row is type 0. getView uses only its icon, so the label and the "Sin enlace"
        // link are never shown.
        Record searchRecord = new Record(context.getResources().getString(R.string.lateral_inicio), R.drawable.lupa, 0, "Sin enlace");
        Record homeRecord = new Record(context.getResources().getString(R.string.lateral_inicio), R.drawable.home, 2, context.getString(R.string.linkIndex));
        Record accountRecord = createAccountItem();
        Record liveRecord = new Record(context.getResources().getString(R.string.lateral_live), R.drawable.live_lateral, 2, context.getString(R.string.linkLive));
        Record scanRecord = new Record(context.getResources().getString(R.string.lateral_kirolpocket), R.drawable.lateral_mis_boletos, 2, context.getString(R.string.linkKirolPocket));
        Record kscardRecord = new Record(context.getResources().getString(R.string.lateral_tjtwebempresa), R.drawable.ks_i_kscard_menulat, 2, context.getString(R.string.linkTjPocket));
        Record tjweb = new Record(context.getResources().getString(R.string.lateral_tjtwebempresa), R.drawable.lateral_tjtweb, 2, context.getString(R.string.linkTjtWeb));
        Record statsRecord = new Record(context.getResources().getString(R.string.lateral_estadisticas), R.drawable.lateral_estadisticas, 2, context.getString(R.string.linkEstadisticas));

        if (LoginStatusChecker.isUserLoggedIn(context)) {
            new Record(context.getResources().getString(R.string.lateral_mi_cuenta),
                    R.drawable.old_micuenta, 4, context.getString(R.string.linkMiCuenta));
        }

        Record casinoRecord = new Record(context.getResources().getString(R.string.lateral_casino), R.drawable.lateral_casino, 2, context.getString(R.string.linkCasino));
        Record sportsRecord = new Record(context.getResources().getString(R.string.lateral_deportes), R.drawable.logo_grande, 3, "miURL");
        Record i18Record = new Record(context.getResources().getString(R.string.lateral_microSiteMundial), R.drawable.i18, 2, context.getString(R.string.linkMicrositeMundial));
        Record galgosRecord = new Record(context.getResources().getString(R.string.lateral_galgos), R.drawable.galgos, 2, context.getString(R.string.linkGalgos));
        Record masRecord = new Record(context.getResources().getString(R.string.lateral_mas_deportes), R.drawable.mas_deportes, 6, context.getString(R.string.linkMasDeportes));
        new Record(context.getResources().getString(R.string.lateral_menos_deportes), R.drawable.menos_deportes, 7, context.getString(R.string.linkMasDeportes));
        Record idiomaRecord = new Record(context.getResources().getString(R.string.lateral_idioma), R.drawable.logo_grande, 3, "sinURL");
        Record masIdiomas = new Record(context.getResources().getString(R.string.lateral_mas_idiomas), R.drawable.mas_deportes, 8,
                PrefsUtils.getHost(context));
        Record otrosRecord = new Record(context.getResources().getString(R.string.lateral_otros), R.drawable.logo_grande, 3, "sinURL");
        Record notificacionesRecord = new Record(context.getResources().getString(R.string.lateral_notificaciones),
                R.drawable.notificacion_old, 2, "sinURL");
        Record appNameRecord = new Record(context.getResources().getString(R.string.nombreApp).toUpperCase(),
                R.drawable.logo_grande, 3, "sinURL");
        // The label of the community-switch row comes from CommunityCacheUtil with info index 1
        // for the current community.
        Record cambioComunidad = new Record(CommunityCacheUtil.getCommunityInfo(PrefsUtils.getCommunityId(context), 1, context),
                R.drawable.cambiar_android, 9, context.getString(R.string.linkWebCompleta));
        Record licenciaComunidad = new Record(context.getResources().getString(R.string.nombreApp).toUpperCase(),
                R.drawable.logo_grande, 10, "sinURL");
        Record ayudaRecord = new Record(context.getResources().getString(R.string.lateral_ayuda),
                R.drawable.ayuda, 2, context.getString(R.string.linkAyuda));
        Record webCompletaRecord = new Record(context.getString(R.string.lateral_web_completa), R.drawable.expand, 2,
                context.getString(R.string.linkWebCompleta));
        Record scanBoletoRecord = new Record(context.getResources().getString(R.string.escanearBoleto), R.drawable.lateral_escaner, 11,
                context.getString(R.string.linkBoleto));
        Record mapsRecord = new Record(context.getResources().getString(R.string.mapas), R.drawable.lateral_mapa, 12,
                context.getString(R.string.linkBoleto));
        // The promos URL is read from preferences when the record is built. The row is added only
        // when that value is not empty.
        Record promosRecord = new Record(context.getResources().getString(R.string.lateral_promos_url), R.drawable.ic_icono_promos, 2,
                preferences.getString("promosUrl", ""));

        addMenuItem(searchRecord);
        addMenuItem(homeRecord);
        addMenuItem(accountRecord);

        // Logged-in users get a second account row, linking to linkMiCuenta, right after the login
        // or logout row.
        if (LoginStatusChecker.isUserLoggedIn(context)) {
            addMenuItem(new Record(context.getResources().getString(R.string.lateral_mi_cuenta), R.drawable.old_micuenta, 4, context.getString(R.string.linkMiCuenta)));
        }

        addMenuItem(liveRecord);

        // Config flags are string resources that count as on only when they equal "1".
        if (context.getString(R.string.config_escaner_de_boletos).equals("1")) {
            addMenuItem(scanRecord);
        }

        if (PrefsUtils.getString("casinoAvailable", context).equals("true")) {
            addMenuItem(casinoRecord);
        }

        if (!PrefsUtils.getString("promosUrl", context).equals("")) {
            addMenuItem(promosRecord);
        }

        if (context.getString(R.string.config_notificaciones).equals("1")) {
            addMenuItem(notificacionesRecord);
        }

        // Chooses at most one web-card row. It adds the card row when areaPocketAvailable is
        // "true", and otherwise tjweb when tarjetaWebAvailable is "true". When tarjetaWebAvailable
        // is not "false" (unset, for example), it falls back to config_tjtweb, but skips the
        // excluded community. For example, unset preference, config "1" and community "7" add
        // nothing.
        if (PrefsUtils.getString("areaPocketAvailable", context).equals("true")) {
            addMenuItem(kscardRecord);
        } else if (PrefsUtils.getString("tarjetaWebAvailable", context).equals("true")) {
            addMenuItem(tjweb);
        } else if (!PrefsUtils.getString("tarjetaWebAvailable", context).equals("false")) {
            if (context.getString(R.string.config_tjtweb).equals("1")) {
                if (!PrefsUtils.getCommunityId(context).equals(excludedRegionId)) {
                    addMenuItem(tjweb);
                }
            }
        }

        if (PrefsUtils.getString("betRadarStatsMobileActive", context).equals("true")) {
            addMenuItem(statsRecord);
        }

        addMenuItem(sportsRecord);

        if (PrefsUtils.getString("microSiteMundialAvailable", context).equals("true")) {
            addMenuItem(i18Record);
        }

        // Must run before addSportItems and buildLanguageItems, because both read the fields it
        // sets.
        loadMenuData();
        addSportItems();

        if (context.getString(R.string.config_galgos).equals("1")) {
            addMenuItem(galgosRecord);
        }

        // The more-sports row is added whenever the list is truncated, even when there are 5
        // sports or fewer. In that case its tap opens the more-sports page.
        if (!showAllSports) {
            addMenuItem(masRecord);
        }

        if (context.getString(R.string.config_comunidades).equals("1")) {
            addMenuItem(appNameRecord);
            addMenuItem(cambioComunidad);
            addMenuItem(licenciaComunidad);
        }

        addMenuItem(idiomaRecord);
        buildLanguageItems();

        // The more-languages row appears only when some languages are hidden.
        if (languageCount > maxLanguages && !showAllLanguages) {
            addMenuItem(masIdiomas);
        }

        addMenuItem(otrosRecord);

        if (context.getString(R.string.config_escaner_de_boletos).equals("1")) {
            addMenuItem(scanBoletoRecord);
        }

        if (context.getString(R.string.config_red_terrestre).equals("1")) {
            addMenuItem(mapsRecord);
        }

        addMenuItem(ayudaRecord);
        addMenuItem(webCompletaRecord);
        // One notification covers all the appends above.
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * preferences and the adapter must exist before buildMenu runs. maxLanguages must parse as an
     * integer, or NumberFormatException is thrown. context is set earlier in onAttach.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        preferences = PrefsUtils.getPrefs(context);
        menuAdapter = new MenuAdapter();
        menuListView = getListView();
        // Throws NumberFormatException if the resource doesn't parse as an integer, and this
        // happens before the first build.
        maxLanguages = Integer.parseInt(getString(R.string.maxIdiomasMostrar));
        setListAdapter(menuAdapter);
        super.onActivityCreated(savedInstanceState);
        buildMenu();
        applyListStyle();
        baseUrl = PrefsUtils.getHost(context);

        // Collapses the sport list each time the menu closes. A tap on a language row later
        // replaces this listener.
        MainActivity.slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                showAllSports = false;
            }
        });
    }

    /**
     * Draws a one-pixel divider in the menu separator colour and sets the list background.
     */
    private void applyListStyle() {
        int dividerColor = getResources().getColor(R.color.color_separador_menu_lateral);
        menuListView.setDivider(new ColorDrawable(dividerColor));
        menuListView.setDividerHeight(1);
        menuListView.setBackgroundResource(R.drawable.color_menu_lateral);
    }

    /**
     * Stores the activity as the static context used by every helper, and keeps its launch intent.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        launchIntent = activity.getIntent();
    }

    //region INNER CLASSES
    public class MenuAdapter extends BaseAdapter {
        public ArrayList<Record> items = new ArrayList<Record>();
        /**
         * Built when the adapter is created, so getActivity must not be null at that point.
         */
        private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        /**
         * Identifies the tapped row by its title text, not by its type or url. The checks run in
         * order: language rows, login, maps, scan, then help, full web and promos through
         * TokenLoader, then notifications, community switch, logout, betslip, and a plain URL load
         * for anything else.
         */
        private void setRowClickListener(View item, final int position) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("NewApi")
                public void onClick(View clickedView) {
                    TextView titleView = (TextView) clickedView.findViewById(R.id.row_title);
                    TextView cambiarTexto = (TextView) clickedView.findViewById(R.id.cambiar);
                    String title = "" + titleView.getText();
                    // Stores the saved language path in the fragment field, defaulting to "/esp/".
                    languagePath = preferences.getString("idioma", "/esp/");
                    String url = getItem(position).getUrl();
                    // Builds the host plus the row's relative url, and then localizes it below.
                    // The result is compared with the WebView's current URL.
                    selectedUrl = PrefsUtils.getHost(context) + url;
                    Logger.logInfo("array", "entraOnClickListener");

                    if (languageMap.containsKey(title)) {
                        // The language changes only after the menu has closed. This replaces the
                        // listener set in onActivityCreated, so it also resets showAllSports.
                        MainActivity.slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
                            // A one-shot guard, so the language changes only on the first close
                            // after the tap, even though the listener stays installed.
                            boolean active = true;

                            @Override
                            public void onClosed() {
                                showAllSports = false;
                                if (active) {
                                    active = false;
                                    changeLanguage(title);
                                    languageChangePending = false;
                                }
                            }
                        });

                    }

                    Logger.logInfo("array", "mData =>" + items.size());
                    Logger.logInfo("array", "" + position);
                    selectedUrl = LocaleManager.localizeUrl(selectedUrl, context);
                    String currentWebViewUrl = WebViewManager.webView.getUrl();
                    // Avoids reloading a page the WebView is already showing.
                    boolean sameUrl = selectedUrl.equals(currentWebViewUrl);
                    WebViewManager.isMobilePage();

                    // Starts LoginActivity with the session cookie taken from the current page URL
                    // and with that URL itself.
                    if (title.equals(context.getString(R.string.lateral_login))) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("COOKIE_SESSION", WebViewManager.getCookieValue(currentWebViewUrl, WebViewManager.SESSION_COOKIE));
                        intent.putExtra("urlActual", WebViewManager.webView.getUrl());
                        startActivity(intent);

                    } else if (title.equals(context.getString(R.string.mapas))) {
                        Intent intent = new Intent(context, MapView.class);
                        startActivity(intent);
                    } else if (title.equals(context.getString(R.string.escanearBoleto))) {
                        MainActivity.startScan(getActivity(), 0);
                    } else if (title.equals(context.getString(R.string.lateral_ayuda)) || title.equals(context.getString(R.string.lateral_web_completa))
                            || title.equals(context.getString(R.string.lateral_promos_url))) {
                        // Help, full web and promos go through TokenLoader with the row's relative
                        // url, and then the menu is closed.
                        new TokenLoader(context, preferences, url);
                        MainActivity.slidingMenu.showContent();
                    } else {
                        if (title.equals(context.getString(R.string.lateral_notificaciones))) {
                            if (context.getString(R.string.config_notificaciones).equals("1")) {
                                Intent intent = new Intent(context, ListadoNotificaciones.class);
                                startActivity(intent);
                            }
                        } else if (cambiarTexto != null) {
                            Intent intent = new Intent(context, ElegirComunidad.class);
                            intent.putExtra("desdeAjustes", "true");
                            startActivity(intent);
                        } else if (title.equals(context.getString(R.string.lateral_logout))) {
                            final String currentLang = LocaleManager.getLanguageCode(context);
                            WebViewManager.webView.loadUrl("javascript:apiApp.logOut('" + currentLang + "')");
                            MainActivity.slidingMenu.showContent();
                        } else if (title.equals(context.getString(R.string.lateral_boleto))) {
                            WebViewManager.webView.loadUrl("javascript:apiApp.toggleBetslip()");
                            MainActivity.slidingMenu.showContent();
                        } else {
                            // A language row also ends up here. It loads nothing, but showContent
                            // still closes the menu, and closing the menu fires the deferred
                            // language change.
                            if (!sameUrl) {
                                if (!languageMap.containsKey(title)) {
                                    WebViewManager.loadUrl(LocaleManager.localizeUrl(url, context), context, Boolean.FALSE);
                                }
                            }

                            MainActivity.slidingMenu.showContent();
                        }
                    }
                }
            });
        }

        /**
         * The threshold of 5 matches addSportItems' default limit. With more sports it expands the
         * list in place, and with 5 or fewer it opens the more-sports page.
         */
        private void setMoreSportsClickListener(View item, final int position) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    int MAX_MENU_ITEMS_IN_ROW = 5;

                    if (menuArray.size() > MAX_MENU_ITEMS_IN_ROW) {
                        Logger.logInfo("masDep", ">5");
                        showAllSports = true;
                        items.clear();
                        buildMenu();
                        notifyDataSetChanged();
                    } else {
                        String url = LocaleManager.localizeUrl(getString(R.string.linkMasDeportes), context);
                        WebViewManager.loadUrl(url, context, Boolean.FALSE);
                        MainActivity.slidingMenu.showContent();
                    }
                }
            });
        }

        /**
         * Shows every language and marks a language change as pending, then rebuilds the list in
         * place.
         */
        private void setLanguagesClickListener(View item, final int position) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    Logger.logInfo("pulsa", "enIdiomas");
                    showAllLanguages = true;
                    languageChangePending = true;
                    items.clear();
                    buildMenu();
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Expands the sport list and rebuilds it. This is used by type 7 rows.
         */
        private void setAllSportsClickListener(View item, final int position) {
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    showAllSports = true;
                    items.clear();
                    buildMenu();
                    notifyDataSetChanged();
                }
            });
        }

        public void addItem(Record item) {
            items.add(item);
        }

        @Override
        public Record getItem(int index) {
            return items.get(index);
        }

        /**
         * The record at posicionBotonLogin is edited, but the list is then cleared and rebuilt.
         * The row shown afterwards comes from createAccountItem, which depends on the stored user
         * id. posicionBotonLogin must be a valid index, or getItem throws.
         */
        public void resetLoginItem() {
            Record loginItem = menuAdapter.getItem(Integer.parseInt(context.getString(R.string.posicionBotonLogin)));
            loginItem.setLabel(context.getString(R.string.lateral_login));
            loginItem.setUrl(context.getString(R.string.linkLogin));
            loginItem.setIconId(R.drawable.cuenta);
            items.clear();
            // The first notification shows the empty list, and buildMenu notifies again once the
            // rows are back.
            menuAdapter.notifyDataSetChanged();
            buildMenu();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * getItemViewType returns the record type, so every type used must stay within 0 to 12.
         */
        @Override
        public int getViewTypeCount() {
            return 13;
        }

        @Override
        public int getItemViewType(int position) {
            // The record type is used directly as the view type.
            return getItem(position).getType();
        }

        @Override
        @SuppressLint("NewApi")
        public View getView(final int position, View itemView, ViewGroup parent) {
            int itemType = getItemViewType(position);
            ViewHolder holder = new ViewHolder();

            switch (itemType) {
                case 0:
                    itemView = inflater.inflate(R.layout.sliding_menu_search, null);
                    final EditText searchEditText = (EditText) itemView.findViewById(R.id.buscador);
                    // The font is loaded from the asset path stored in fuente_menu_lateral.
                    searchEditText.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.fuente_menu_lateral)));
                    final ImageView clearButton = (ImageView) itemView.findViewById(R.id.borrar);
                    holder.icon = (ImageView) itemView.findViewById(R.id.lupa);

                    clearButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchEditText.setText("");
                        }
                    });

                    searchEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence changedText, int start, int before, int count) {
                            // Shows the clear button once any text is typed. Clearing the field
                            // does not hide it again.
                            if (changedText.length() > 0) {
                                clearButton.setVisibility(clearButtonVisibility);
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence changedText, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable changedText) {
                        }
                    });

                    searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                String textoBusqueda = searchEditText.getText().toString();

                                // Searches shorter than 4 characters only show a warning toast.
                                // For example, "tenis" has 5 characters, so its text is appended
                                // to link_busqueda with the language path replaced.
                                if (searchEditText.getText().length() < 4) {
                                    Toast.makeText(context, getString(R.string.lateral_buscador_warning), toastDuration).show();
                                } else {
                                    String url = LocaleManager.replaceLangPath(getString(R.string.link_busqueda), context) + textoBusqueda;
                                    WebViewManager.loadUrl(url, context, Boolean.FALSE);
                                    MainActivity.slidingMenu.showContent();
                                }
                            }

                            // Returning false leaves the action unconsumed, so the default
                            // handling of the editor action still runs.
                            return false;
                        }
                    });

                    break;
                case 2:
                case 11:
                case 12:
                    itemView = inflater.inflate(R.layout.sliding_menu_dark_row, null);
                    holder.title = (TextView) itemView.findViewById(R.id.row_title);
                    holder.icon = (ImageView) itemView.findViewById(R.id.row_icon);
                    setRowClickListener(itemView, position);
                    break;
                case 3:
                    // Section headers have no click listener.
                    itemView = inflater.inflate(R.layout.sliding_menu_dark_row_section, null);
                    holder.title = (TextView) itemView.findViewById(R.id.row_title);
                    break;
                case 4:
                    itemView = inflater.inflate(R.layout.sliding_menu_dark_row, null);
                    holder.title = (TextView) itemView.findViewById(R.id.row_title);
                    holder.icon = (ImageView) itemView.findViewById(R.id.row_icon);
                    setRowClickListener(itemView, position);
                    break;
                case 5:
                    // Language rows use a layout without an icon. Their taps go through the
                    // general row handler, which finds the title in languageMap.
                    itemView = inflater.inflate(R.layout.sliding_menu_dark_row_idiomas, null);
                    holder.title = (TextView) itemView.findViewById(R.id.row_title);
                    setRowClickListener(itemView, position);
                    break;
                case 6:
                    itemView = inflater.inflate(R.layout.sliding_menu_dark_row, null);
                    holder.title = (TextView) itemView.findViewById(R.id.row_title);
                    holder.icon = (ImageView) itemView.findViewById(R.id.row_icon);
                    setMoreSportsClickListener(itemView, position);
                    break;
                case 7:
                    itemView = inflater.inflate(R.layout.sliding_menu_dark_row, null);
                    holder.title = (TextView) itemView.findViewById(R.id.row_title);
                    holder.icon = (ImageView) itemView.findViewById(R.id.row_icon);
                    setAllSportsClickListener(itemView, position);
                    break;
                case 8:
                    itemView = inflater.inflate(R.layout.sliding_menu_dark_row, null);
                    holder.title = (TextView) itemView.findViewById(R.id.row_title);
                    holder.icon = (ImageView) itemView.findViewById(R.id.row_icon);
                    setLanguagesClickListener(itemView, position);
                    break;
                case 9:
                    itemView = inflater.inflate(R.layout.sliding_menu_dark_row_cambio_comunidad, null);
                    holder.title = (TextView) itemView.findViewById(R.id.row_title);
                    holder.icon = (ImageView) itemView.findViewById(R.id.row_icon);
                    setRowClickListener(itemView, position);
                    break;
                case 10:
                    itemView = inflater.inflate(R.layout.sliding_menu_dark_row_licencia_comunidad, null);
                    // The licence row's text comes from CommunityCacheUtil with info index 3 in
                    // the second switch, not from the record's label.
                    holder.title = (TextView) itemView.findViewById(R.id.textoLicencia);
                    setRowClickListener(itemView, position);
                    break;
                default:
                    break;
            }

            // The holder is stored as the tag but is never read back, since every call inflates a
            // fresh row.
            itemView.setTag(holder);

            switch (itemType) {
                case 2:
                case 11:
                case 12:
                    Record simpleRecord = items.get(position);
                    holder.title.setText(simpleRecord.getLabel());
                    holder.icon.setImageDrawable(getResources().getDrawable(simpleRecord.getIconId()));
                    break;
                case 4:
                    Record accountRecord = items.get(position);
                    holder.title.setText(accountRecord.getLabel());
                    holder.icon.setImageDrawable(getResources().getDrawable(accountRecord.getIconId()));
                    break;
                case 5:
                    Record languageRecord = items.get(position);
                    holder.title.setText(languageRecord.getLabel());
                    break;
                case 3:
                    Record sectionRecord = items.get(position);
                    holder.title.setText(sectionRecord.getLabel());
                    break;
                case 6:
                    Record moreRecord = items.get(position);
                    holder.title.setText(moreRecord.getLabel());
                    holder.icon.setImageDrawable(getResources().getDrawable(moreRecord.getIconId()));
                    break;
                case 7:
                    Record allSportsRecord = items.get(position);
                    holder.title.setText(allSportsRecord.getLabel());
                    holder.icon.setImageDrawable(getResources().getDrawable(allSportsRecord.getIconId()));
                    break;
                case 8:
                    Record moreLanguagesRecord = items.get(position);
                    holder.title.setText(moreLanguagesRecord.getLabel());
                    holder.icon.setImageDrawable(getResources().getDrawable(moreLanguagesRecord.getIconId()));
                    break;
                case 9:
                    Record changeCommunityRecord = items.get(position);
                    holder.title.setText(changeCommunityRecord.getLabel());
                    holder.icon.setImageDrawable(getResources().getDrawable(changeCommunityRecord.getIconId()));
                    break;
                case 10:
                    holder.title.setText(CommunityCacheUtil.getCommunityInfo(PrefsUtils.getCommunityId(context), 3, context));
                    break;
                case 0:
                    Record searchBoxRecord = items.get(position);
                    holder.icon.setImageDrawable(getResources().getDrawable(searchBoxRecord.getIconId()));
                    break;
                default:
                    break;
            }

            return itemView;
        }

        /**
         * Runs only when isAdded() returns true. The rebuild takes the account row from the stored user
         * id.
         */
        public void refreshAccountItem() {
            // The guard is needed because the fragment's getString needs the fragment to be
            // attached.
            if (isAdded()) {
                Record accountItem = menuAdapter.getItem(Integer.parseInt(context.getString(R.string.posicionBotonLogin)));
                accountItem.setLabel(getString(R.string.lateral_mi_cuenta));
                accountItem.setUrl(context.getString(R.string.linkMiCuenta));
                accountItem.setIconId(R.drawable.cuenta);
                items.clear();
                menuAdapter.notifyDataSetChanged();

                buildMenu();
            }
        }
    }

    /**
     * Holds the title and icon views of one inflated row. Either one stays null when the row's
     * layout has no such view.
     */
    public static class ViewHolder {
        public TextView title;
        public ImageView icon;
    }

    //endregion

    //region UTIL VALUES
    String languagePath = "";
    /**
     * Used by the search box's TextWatcher when it shows the clear button.
     */
    int clearButtonVisibility = View.VISIBLE;
    int searchRowMode = 1;
    int searchRowState = 2;
    /**
     * The duration of the warning shown for searches that are too short.
     */
    int toastDuration = Toast.LENGTH_LONG;
    /**
     * Assigned from the activity's intent in onAttach.
     */
    Intent launchIntent = null;
    //endregion
}

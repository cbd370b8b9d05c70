/*
 * Keeps the app language as a path segment such as "/esp/", stored under "idioma" in the
 * KJ_USER_PREFS preferences, and applies a matching Locale to the default locale and to the app
 * resources. initLanguage runs first: it stores appContext and prefs, picks a path from the device
 * language when none is saved, and applies the locale. setLanguage and applyLanguageFromPath
 * change the language later. The URL helpers swap the "/esp/" segment in server links for the
 * stored path.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;

import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.StringPair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaleManager {

    /**
     * Set only by initLanguage. isLanguageSupported and the registration step in setLanguage read
     * it, so initLanguage must run before them.
     */
    private static Context appContext;
    /**
     * Several methods reassign it. saveLanguagePath writes through it without loading it, so one
     * of those methods must have run first.
     */
    static SharedPreferences prefs;

    /**
     * Replaces every "/esp/" in the link with the stored path. When nothing is stored, the default
     * "/esp/" leaves the link unchanged. Example: ".../esp/apuestas" with "/eus/" stored becomes
     * ".../eus/apuestas".
     */
    public static String replaceLangPath(String linkPet, Context context){
        prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        String idioma = prefs.getString("idioma", "/esp/");
        linkPet = linkPet.replace("/esp/", idioma);
        return linkPet;

    }

    /**
     * Only URLs that contain "/esp/" are changed, and only when the stored code is not "esp".
     * Spanish URLs pass through without calling replaceLangPath.
     */
    public static String localizeUrl(String url, Context context) {
        String langCode;
        if(url.contains("/esp/")){
            langCode=getLanguageCode(context);
            if(!langCode.equals("esp")){
                url = replaceLangPath(url, context);
            }
        }
        return url;
    }

    /**
     * idioma is split on '-' or '_' into language and country, so "en_GB" gives Locale("en",
     * "GB"). A string without either separator has no second part, and index 1 throws.
     */
    public static void setLanguage(Context context, String idioma, String languagePath) {
        prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        Logger.logInfo("idioma", "idioma antes de split =>" + idioma);
        String[] idiomSegmentado = idioma.split("-|_");
        String lang = idiomSegmentado[0];
        String country = idiomSegmentado[1];
        Locale locale = new Locale(lang, country);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
        SharedPreferences.Editor editor = prefs.edit();
        // The stored path is languagePath, not the locale string above.
        editor.putString("idioma", languagePath);
        editor.apply();
        // After the path is stored, the device is registered again through SubscriptionManager if
        // a non-empty RegistrationToken is saved. This step uses appContext, which initLanguage
        // sets.
        String registrationToken = PrefsUtils.getString("RegistrationToken",appContext);
        if(registrationToken != null && !registrationToken.equals("")){
            new SubscriptionManager(appContext).registerDevice(PrefsUtils.getString("RegistrationToken",appContext));
        }

    }


    /**
     * Reads the languageList object from the def_esp.json asset and checks whether the upper-cased
     * code is one of the keys built by parseLanguageList; for example, "eu" is looked up as "EU".
     * A read or JSON error returns false, which makes initLanguage fall back to Spanish.
     */
    private static boolean isLanguageSupported(String preInitIdiom) {
        AssetManager assetManager = appContext.getResources().getAssets();
        InputStream inputStream;
        BufferedReader reader;
        StringBuilder builder;
        String line;
        JSONObject json;
        JSONObject languageList;
        HashMap<String, StringPair> languages;

        try {
            inputStream = assetManager.open("def_esp.json");
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            json = new JSONObject(builder.toString());
            languageList = json.getJSONObject("languageList");
            languages = parseLanguageList(languageList);
            return languages.containsKey(preInitIdiom.toUpperCase(getCurrentLocale()));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * "vacio" marks that no path is saved yet. On the first run a path is derived from the device
     * locale and stored. Later runs only map the saved path back to a locale and store nothing.
     */
    public static void initLanguage(Context context) {
        appContext = context;
        prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        String savedIdiom = prefs.getString("idioma", "vacio");
        if (savedIdiom.equals("vacio")) {
            // Takes the first two characters of the locale string, so "eu_ES" gives "eu". A
            // supported language outside the listed ones, or an unsupported language, falls back
            // to "/esp/" and es_ES.
            String deviceLang = context.getResources().getConfiguration().locale.toString().substring(0, 2);
            if (isLanguageSupported(deviceLang)) {
                if (deviceLang.equals("eu")) {
                    saveLanguagePath("/eus/");
                    applyLocale("eu_ES", context);
                } else if (deviceLang.equals("en")) {
                    saveLanguagePath("/eng/");
                    applyLocale("en_GB", context);
                } else if (deviceLang.equals("pt")) {
                    saveLanguagePath("/por/");
                    applyLocale("pt_PT", context);
                } else if (deviceLang.equals("fr")) {
                    saveLanguagePath("/fre/");
                    applyLocale("fr_FR", context);
                } else if (deviceLang.equals("gl")) {
                    saveLanguagePath("/gal/");
                    applyLocale("gl_ES", context);
                } else if (deviceLang.equals("de")) {
                    saveLanguagePath("/deu/");
                    applyLocale("de_DE", context);
                } else if (deviceLang.equals("ca")) {
                    saveLanguagePath("/cat/");
                    applyLocale("ca_ES", context);
                } else {
                    saveLanguagePath("/esp/");
                    applyLocale("es_ES", context);
                }
            }else{
                saveLanguagePath("/esp/");
                applyLocale("es_ES", context);
            }
        } else {
            if (savedIdiom.equals("/eus/")) {
                applyLocale("eu_ES", context);
            } else if (savedIdiom.equals("/eng/")) {
                applyLocale("en_GB", context);
            } else if (savedIdiom.equals("/por/")) {
                applyLocale("pt_PT", context);
            } else if (savedIdiom.equals("/fre/")) {
                applyLocale("fr_FR", context);
            } else if (savedIdiom.equals("/gal/")) {
                applyLocale("gl_ES", context);
            } else if (savedIdiom.equals("/deu/")) {
                applyLocale("de_DE", context);
            } else if (savedIdiom.equals("/cat/")) {
                applyLocale("ca_ES", context);
            } else {
                applyLocale("es_ES", context);
            }
        }
    }

    /**
     * Keys the map by the first two characters of each value, upper-cased with the current default
     * locale, and stores the original key and value as a StringPair. For example, a value
     * "Euskara" under key "x" is stored as "EU" -> (x, Euskara). Values shorter than two
     * characters get a null key. A later value with the same two letters replaces an earlier one.
     */
    public static HashMap<String, StringPair> parseLanguageList(JSONObject languageListJson) {
        HashMap<String, StringPair> languages = new HashMap<String, StringPair>();
        Iterator<?> keys = languageListJson.keys();
        int languageListSize;

        languageListSize = languageListJson.length();
        int idx = 0;

        String key;
        String value;
        String languageCode;

        while (keys.hasNext() && idx < languageListSize) {
            try {
                key = (String) keys.next();
                value = languageListJson.getString(key);
                languageCode = null;
                Pattern pattern = Pattern.compile("^(..)");
                Matcher matcher = pattern.matcher(value);
                if (matcher.find()) {
                    languageCode = matcher.group(1).toUpperCase(getCurrentLocale());
                }
                languages.put(languageCode, new StringPair(key, value));
                idx += 1;
                Logger.logInfo("key", "" + languageCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return languages;
    }

    /**
     * Only "/esp/" and "/eng/" are handled. Any other path leaves both the locale and the stored
     * path unchanged.
     */
    public static void applyLanguageFromPath(String languagePath, Context context) {
        if (languagePath.equals("/esp/")) {
            setLanguage(context, "es_es", "/esp/");
        } else if (languagePath.equals("/eng/")) {
            setLanguage(context, "en_GB", "/eng/");
        }
    }

    /**
     * Removes every slash from the stored path, so "/eus/" gives "eus". With nothing stored the
     * result is "esp".
     */
    public static String getLanguageCode(Context context) {
        prefs = context.getSharedPreferences("KJ_USER_PREFS", Context.MODE_PRIVATE);
        String activeIdiom = prefs.getString("idioma", "/esp/");
        return activeIdiom.replace("/", "");
    }

    /**
     * applyLocale and setLanguage replace the default locale, so upper-casing in this class
     * follows the last locale applied.
     */
    public static Locale getCurrentLocale(){
        return Locale.getDefault();
    }





    /**
     * Performs the same locale switch as setLanguage, with the same '-' or '_' split rule, but
     * stores nothing and does not register the device again.
     */
    public static void applyLocale(String idiom, Context context){
        String[] localeParts = idiom.split("-|_");
        String lang = localeParts[0];
        String country = localeParts[1];
        Locale locale = new Locale(lang, country);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
    }

    /**
     * apply() makes the new value readable through prefs at once and writes it to disk later.
     */
    public static void saveLanguagePath(String languagePath) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("idioma", languagePath);
        editor.apply();
    }
}

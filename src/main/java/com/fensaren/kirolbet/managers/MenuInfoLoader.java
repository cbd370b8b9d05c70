/*
 * Fetches the side-menu data from the server when the network is up; on a 200 reply it stores
 * feature flags through PrefsUtils, writes the language and sport lists to a JSON file per
 * community and language, and rebuilds the sliding menu if its adapter exists. Work starts in the
 * constructor: loadMenuInfo builds headers, sends the GET, and its success callback runs
 * onMenuResponse and then MenuDataCache.saveExpiry. The language iterator and the two parsed lists
 * are fields set in applyMenuData and read by fillLanguages and fillSports.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MenuDataCache;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpMessage;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuInfoLoader {

    private Context context;
    private SharedPreferences prefs;
    private JSONObject languageList;
    private JSONArray sportList;
    private Iterator languageKeys;
    private boolean forceUpdate;

    public MenuInfoLoader(Context context, SharedPreferences prefs, boolean forceUpdate){
            this.context = context;
            this.prefs = prefs;
            this.forceUpdate = forceUpdate;
            // Without network nothing is requested, so neither the file nor the expiry changes.
            if(NetworkUtils.isNetworkAvailable(context)) {
                loadMenuInfo();
            }
    }

    private void applyMenuData(JSONObject responseJSON)
    {
        try{
            // Both lists are read before any flag, so a reply missing either jumps to the catch
            // and stores no flag and no file.
            languageList = responseJSON.getJSONObject("languageList");
            sportList = responseJSON.getJSONArray("sportList");

            if(responseJSON.has("casinoAvailable"))
                PrefsUtils.putString("casinoAvailable", responseJSON.getString("casinoAvailable"), context);

            if(responseJSON.has("microSiteMundialAvailable"))
                PrefsUtils.putString("microSiteMundialAvailable", responseJSON.getString("microSiteMundialAvailable"), context);

            if(responseJSON.has("betRadarStatsMobileActive"))
                PrefsUtils.putString("betRadarStatsMobileActive", responseJSON.getString("betRadarStatsMobileActive"), context);

            if(responseJSON.has("tarjetaWebAvailable"))
                PrefsUtils.putString("tarjetaWebAvailable", responseJSON.getString("tarjetaWebAvailable"), context);

            if(responseJSON.has("promosUrl"))
                PrefsUtils.putString("promosUrl", responseJSON.getString("promosUrl"), context);

            if(responseJSON.has("freebetActive"))
                PrefsUtils.putString("freebetActive", responseJSON.getString("freebetActive"), context);

            // The other flags are simply not written when absent; this one is written as false
            // when the reply omits it.
            if(responseJSON.has("areaPocketAvailable"))
                PrefsUtils.putString("areaPocketAvailable", responseJSON.getString("areaPocketAvailable"), context);
            else
                PrefsUtils.putString("areaPocketAvailable", "false", context);

            // The iterator lives in a field that fillLanguages consumes in a single pass.
            languageKeys = languageList.keys();
            JSONObject menuData = new JSONObject();
            JSONObject languages = new JSONObject();
            JSONArray sports = new JSONArray();

            fillLanguages(languages);
            Logger.logInfo("langList", ""+languageList);
            menuData.put("languageList", languages);

            fillSports(sports);
            menuData.put("sportList", sports);

            writeMenuFile(menuData);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    private void writeMenuFile(JSONObject menuData)
    {
        try {
            // One file per community and language, overwritten each time; with community id 7 and
            // language es the name is menuData_7_es.json.
            String fileName = context.getFilesDir() + "/" + "menuData_" + PrefsUtils.getCommunityId(context) + "_" + LocaleManager.getLanguageCode(context) + ".json";
            FileWriter writer = new FileWriter(fileName);
            writer.write(menuData.toString());
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void fillLanguages(JSONObject languages)
    {
        // A key whose value cannot be read as a string is skipped silently; the rest are stored
        // lower-cased in the current locale.
        while (languageKeys.hasNext()) {
            String key = (String) languageKeys.next();
            try {
                languages.put(key, languageList.getString(key).toLowerCase(LocaleManager.getCurrentLocale()));
            } catch (JSONException e) {}
        }
    }

    private void fillSports(JSONArray sports)
    {
        JSONObject sport;
        // The try wraps the whole loop, so a bad entry stops it and the sports added so far are
        // still written to the file.
        try {
            for (int i = 0; i < sportList.length(); i++) {
                sport = (JSONObject) sportList.get(i);
                String newDisplay = sport.getString("display");
                String value = sport.getString("value");
                /*Nos traemos de WebService el valor de display con sport
                * y capitalizamos solo la primera palabra. */
                JSONObject newSport = new JSONObject();
                newSport.put("display", capitalize(newDisplay));
                newSport.put("value", value);
                Logger.logInfo("alex", "titulo " +newDisplay+" value "+value);
                sports.put(newSport);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String capitalize(String str)
    {
        Locale locale = LocaleManager.getCurrentLocale();
        // Upper-cases only the first character and lower-cases the rest, so LIGA DE CAMPEONES
        // becomes Liga de campeones; an empty display throws StringIndexOutOfBoundsException.
        return str.substring(0, 1).toUpperCase(locale) + str.substring(1).toLowerCase(locale);
    }

    private void loadMenuInfo() {

        String strUrl = context.getString(R.string.link_obtener_sport_list);
        String link = PrefsUtils.getHost(context)+ "/" +LocaleManager.replaceLangPath(strUrl, context);

        Header[] headers = buildHeaders(link);
        // A request that could not be built is not sent, as without network.
        if (headers == null) return;

        RequestParams params = new RequestParams();

        Logger.logInfo("menuInfo","Peticion menuInfo");

        // Only the JSON-object success callback is overridden, so a failed request changes neither
        // the menu nor the expiry.
        HttpClientHelper.get(context, headers, link, params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJSON) {
                Logger.logInfo("menuInfo", "Response=>" + responseJSON + "  Status Code =>" + statusCode);
                onMenuResponse(statusCode, responseJSON);
                // Runs after onMenuResponse, so on a 200 the expiry is stamped for the file written
                // just before.
                MenuDataCache.saveExpiry(context, prefs);
            }
        });
    }

    /**
     * Uses the API client only to build a GET request with empty headers, parameters and body plus
     * the device's ANDROID_ID and language, and returns just its headers.
     */
    private Header[] buildHeaders(String link) {
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        JSONObject bodyJSON = new JSONObject();

        HttpMessage request = null;
        try {
            request = ApiClient.buildRequest(link, headers, "GET", params, bodyJSON, Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID), ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(context));
        } catch (HttpException e) {
            e.printStackTrace();
            return null;
        }
        return request.getAllHeaders();
    }

    protected void onMenuResponse(int statusCode, JSONObject responseJSON) {
        // Other statuses are ignored; the menu is rebuilt only after applyMenuData has written the
        // file, and only if the adapter already exists.
        if(statusCode == 200){
            applyMenuData(responseJSON);
            if(FragmentSlidingMenuList.menuAdapter!=null) {
                FragmentSlidingMenuList.menuAdapter.items.clear();
                FragmentSlidingMenuList.buildMenu();
            }
        }
    }
}

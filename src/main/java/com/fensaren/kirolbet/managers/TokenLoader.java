/*
 * Asks the server for a session token by sending the stored seed in a JSON POST, then opens
 * pageUrl through FragmentSlidingMenuList.openSessionRedirect with whatever token it holds. The
 * request starts in the constructor and only when the network is available; without it no page is
 * opened. The token field is set only by a 200 reply and read when the page opens.
 */
package com.fensaren.kirolbet.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.FragmentSlidingMenuList;
import com.fensaren.kirolbet.main.Logger;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenLoader {

    private Context context;
    private SharedPreferences prefs;
    private final String pageUrl;
    private String token;

    public TokenLoader(Context context, SharedPreferences prefs, String pageUrl){
        this.context = context;
        this.prefs = prefs;
        this.pageUrl = pageUrl;

        if(NetworkUtils.isNetworkAvailable(context)) {
            requestToken();
        }
    }

    private void parseToken(JSONObject responseJSON)
    {
        // optString yields an empty string when the key is absent, so a 200 reply without a token
        // sends "" rather than null.
        this.token = responseJSON.optString("token");
    }

    private HttpEntity entityOf(HttpUriRequest request){
        // The cast holds only for requests that carry a body, such as the POST built below.
        return ((HttpEntityEnclosingRequestBase) request).getEntity();
    }

    private void requestToken() {
        String strUrl = context.getString(R.string.link_obtener_token);
        String link = PrefsUtils.getHost(context)+ "/" +strUrl;

        HttpUriRequest request = buildTokenRequest(link);
        // If the request cannot be built, the page opens at once without a token.
        if (request == null) {
            openExternalPage();
            return;
        }
        HttpEntity body = entityOf(request);
        // Set before the headers are read, so the header sent includes it; setHeader replaces any
        // Content-Type already present.
        request.setHeader("Content-Type", "application/json");

        // Every callback opens the page, so a failed or non-200 call still opens it, with token
        // still null.
        HttpClientHelper.post(context, request.getAllHeaders(), link, body, new JsonHttpResponseHandler(){

            @Override
            public void onFailure(int statusCode, Header[] h, String res, Throwable t) {
                Logger.logInfo("openExternal","Failure statusCode=> " + statusCode+" Response=> "+res);
                openExternalPage();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJSON) {
                Logger.logInfo("openExternal", "Success status=> " + statusCode+ " Response=> "+ responseJSON);
                onTokenResponse(statusCode, responseJSON);
                openExternalPage();
            }

            @Override
            public void onFailure(int statusCode, Header[] h, Throwable t, JSONObject res) {
                openExternalPage();
            }
        });
    }

    private HttpUriRequest buildTokenRequest(String link) {
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        JSONObject bodyJSON = new JSONObject();
        // The seed goes into the body before the request is built, since the builder receives the
        // finished body.
        addSeed(bodyJSON);

        HttpUriRequest request = null;
        try {
            request = ApiClient.buildRequest(link, headers, "POST", params, bodyJSON, Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID), ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(context));
        } catch (HttpException e) {
            e.printStackTrace();
        }
        return request;
    }

    private void addSeed(JSONObject bodyJSON)
    {
        try {
            // A missing seed is sent as an empty string.
            bodyJSON.put("seed", prefs.getString("seed", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * context must be an Activity, since it is cast here.
     */
    protected void openExternalPage() {
        // What the page's ANDAPPINTERFACE.openExternalPage does, without the web screen's WebView,
        // which is not there on the home screen; a null token is written as the text "null".
        FragmentSlidingMenuList.openSessionRedirect(pageUrl, (Activity) context, token);
    }

    protected void onTokenResponse(int statusCode, JSONObject responseJSON) {
        // Other statuses leave token as it was.
        if(statusCode == 200)
        {
            parseToken(responseJSON);
        }
    }
}

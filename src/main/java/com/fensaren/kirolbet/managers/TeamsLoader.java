/*
 * Downloads the teams of one competition for the subscriptions screen and passes a non-empty list
 * to TeamsSubscriptionTask. fetchTeams builds a GET through ApiClient only to take its headers,
 * then calls HttpClientHelper.get with empty parameters and routes the outcome to
 * handleTeamsResponse or showLoadError. The static SubscriptionsAdapter.loading flag is reset on
 * every outcome; failures and empty lists also set showingCompetitions and hide the progress bar
 * held by ListadoSuscripciones.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.suscriptions.Competition;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.SubscriptionsAdapter;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpMessage;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request starts in the constructor. Only a non-empty 200 response reaches TeamsSubscriptionTask.
 */
public class TeamsLoader {

    private Context context;
    private int competitionId;
    private String sectionName;
    private int position;

    private SharedPreferences preferences;
    private Competition subscription;

    public TeamsLoader(Context aContext, Competition aSubscription, String aSection, int aPosition) {

        context = aContext;
        competitionId = aSubscription.getId();
        sectionName = aSection;
        subscription = aSubscription;
        position = aPosition;

        preferences = PrefsUtils.getPrefs(aContext);

        fetchTeams();
    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Static so it needs no instance; does nothing when the shared progress bar field is null.
     */
    public static void hideProgressBar() {
        ProgressBar progressBar = ListadoSuscripciones.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void fetchTeams() {

        String resource = context.getString(R.string.link_obtener_equipos_de_una_competicion) + competitionId;
        String url = PrefsUtils.getHost(context) + "/" + LocaleManager.replaceLangPath(resource, context);
        // getRequestHeaders returns null only when ApiClient throws HttpException.
        Header[] headers = getRequestHeaders(url);
        if (headers == null) {
            // The request could not be built: it fails as a failed download does.
            new Handler(Looper.getMainLooper()).post(this::showLoadError);
            return;
        }
        RequestParams params = new RequestParams();
        HttpClientHelper.get(context, headers, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                Logger.logInfo("sus", "Response=>" + response + "  Status Code =>" + statusCode);

                handleTeamsResponse(statusCode, response);
                // Runs after handleTeamsResponse, so loading is false here even while
                // TeamsSubscriptionTask has just been started.
                SubscriptionsAdapter.loading = false;
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable e, JSONObject response) {
                showLoadError();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                showLoadError();
            }
        });
    }

    private Header[] getRequestHeaders(String url) {
        Map<String, String> headers = new HashMap<>();
        Map<String, String> urlParams = new HashMap<>();
        JSONObject requestBody = new JSONObject();

        HttpMessage request = null;
        try {
            request = ApiClient.buildRequest(url,
                    headers,
                    "GET",
                    urlParams,
                    requestBody,
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                    ApiClient.ContentType.JSON,
                    LocaleManager.getLanguageCode(context));
        } catch (HttpException e) {
            e.printStackTrace();
            return null;
        }

        // Only the headers of the built request are used; its empty body is discarded.
        return request.getAllHeaders();
    }

    protected void showLoadError() {
        showToast(context.getString(R.string.error_descarga_equipos));

        SubscriptionsAdapter.loading = false;
        SubscriptionsAdapter.showingCompetitions = true;
        hideProgressBar();
    }

    /**
     * A 200 with a non-empty array starts TeamsSubscriptionTask with a null URL argument; a 200
     * with an empty array hides the progress bar, shows a message and returns to the competitions
     * list; any other status only resets the two flags, without a toast or hiding the progress
     * bar.
     */
    protected void handleTeamsResponse(int statusCode, JSONArray response) {
        if (statusCode == 200) {
            if (response.length() > 0) {
                TeamsSubscriptionTask processTeamsListTask = new TeamsSubscriptionTask(context, subscription, sectionName, position, response);

                processTeamsListTask.execute((URL) null);
            } else {
                hideProgressBar();
                showToast(context.getString(R.string.no_hay_equipos_en_competicion));
                SubscriptionsAdapter.loading = false;
                SubscriptionsAdapter.showingCompetitions = true;
            }
        } else {
            SubscriptionsAdapter.loading = false;
            SubscriptionsAdapter.showingCompetitions = true;
        }
    }
}

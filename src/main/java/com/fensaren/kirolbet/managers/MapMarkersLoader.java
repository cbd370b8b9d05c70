/*
 * Downloads the map markers from the server for a MapView and hands the JSON response to
 * MarkersTask, or shows an error toast and hides the progress bar. The constructor starts the
 * work. With a connection it builds ApiClient headers for a GET and sends the request through
 * HttpClientHelper, whose success callback runs onMarkersResponse. Without a connection it reports
 * the error at once. The MapView serves as the Context for connectivity, strings, preferences and
 * the toast.
 */
package com.fensaren.kirolbet.managers;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.map.MapView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MapMarkersLoader {
    private MapView mapView;
    private SharedPreferences prefs;
    private ActionBar actionBar;

    /**
     * The preferences are used only to pass them on to MarkersTask.
     */
    public MapMarkersLoader(MapView mapView, SharedPreferences prefs, ActionBar actionBar) {
        this.mapView = mapView;
        this.prefs = prefs;
        this.actionBar = actionBar;

        if (NetworkUtils.isConnected(mapView)) {
            requestMarkers();
        } else {
            showMarkersError();
        }
    }

    private void hideProgress() {
        // MapView.progressBar is static and may be null, so it is checked before it is hidden.
        if (MapView.progressBar != null) {
            MapView.progressBar.setVisibility(View.GONE);
        }
    }

    private void requestMarkers() {
        Header[] headers;
        String url, linkPeticion;
        linkPeticion = mapView.getString(R.string.link_obtener_markers);
        // A slash is placed between host and link, and only the link has its language path
        // replaced.
        url = PrefsUtils.getHost(mapView) + "/" + LocaleManager.replaceLangPath(linkPeticion, mapView);

        headers = buildMarkersHeaders(url);
        if (headers == null) {
            // The request could not be built: it fails as a failed download does.
            new Handler(Looper.getMainLooper()).post(this::showMarkersError);
            return;
        }

        RequestParams params = new RequestParams();
        HttpClientHelper.get(mapView, headers, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Logger.logInfo("sus", "Response=>" + throwable + "  Status Code =>" + statusCode);
                showMarkersError();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logInfo("sus", "Response=>" + response + "  Status Code =>" + statusCode);
                onMarkersResponse(statusCode, response);
            }
        });
    }

    /**
     * Every failure path calls this: no connection, a request that could not be built, a failed
     * download and a non-200 status.
     */
    private void showMarkersError() {
        hideProgress();
        Toast.makeText(
                mapView,
                mapView.getString(R.string.errorObtenerMarkers),
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * The request is built only to take the headers ApiClient computes; HttpClientHelper.get sends the
     * GET itself.
     */
    private Header[] buildMarkersHeaders(String url) {
        Map<String, String> headers = new HashMap();
        Map<String, String> parameters = new HashMap<String, String>();
        JSONObject jsonData = new JSONObject();
        HttpMessage request = null;

        try {

            request = ApiClient.buildRequest(url, headers, "GET", parameters, jsonData, Settings.Secure.getString(mapView.getContentResolver(),
                    Settings.Secure.ANDROID_ID), ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(mapView));
        } catch (HttpException e) {
            e.printStackTrace();
            // A null result tells requestMarkers that the request could not be built.
            return null;
        }

        return request.getAllHeaders();
    }

    protected void onMarkersResponse(int statusCode, JSONObject response) {
        // Only HTTP 200 starts MarkersTask, which receives the map view, the preferences and the
        // whole response. Any other status shows the error toast.
        if (statusCode == HttpURLConnection.HTTP_OK) {
            MarkersTask markersTask = new MarkersTask(this.mapView, this.prefs, response);
            markersTask.execute(new URL[]{null});
        } else {
            showMarkersError();
        }
    }
}

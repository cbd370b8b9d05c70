/*
 * Fetches the community list from the API at construction time, caches it to community.json and
 * lets the community-selection view build itself. A configuration flag decides the path: "0"
 * downloads when online, "1" skips the download and starts the view at once, and anything else, or
 * "0" while offline, only shows a "no communities" toast. On an HTTP 200 response the JSON is
 * written to disk, the view is initialised and an expiry time is stored in preferences. Request
 * headers come from a request built by ApiClient and are then sent through HttpClientHelper.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.ElegirComunidad;
import com.fensaren.kirolbet.main.Logger;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpMessage;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityLoader {
	private Context context;
	private SharedPreferences preferences;
	private ElegirComunidad communityView;

	/**
	 * FileWriter truncates any earlier file, so each successful download fully replaces the cache
	 * read by CommunityCacheUtil; a write error is only printed and the caller still initialises
	 * the view.
	 */
	private void saveCache(JSONArray response) {
		try {
			FileWriter fw = new FileWriter(context.getFilesDir() + "/community.json");
			fw.write(response.toString());
			fw.close();
			readCache();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * communityView may be null, in which case the download still fills the cache but no view is
	 * started.
	 */
	public CommunityLoader(Context context, ElegirComunidad communityView, SharedPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
		this.communityView = communityView;

		// Example: with the flag "0" and no network, neither the download nor the "1" branch runs,
		// so the toast is shown.
		String noComm = context.getString(R.string.config_comunidades_sin_descarga);

		if (NetworkUtils.isConnected(context) && noComm.equals("0")) {
			this.downloadCommunities();

		} else if (noComm.equals("1")) {
			// No requerimos seleccionar comunidad

			if (communityView != null) {
				communityView.initViews();
			}

		} else {

			this.showNoCommunities();

		}

	}

	private void showNoCommunities() {
		Toast.makeText(context, context.getString(R.string.mensajeSinComunidades), Toast.LENGTH_LONG).show();
	}

	/**
	 * Parses the freshly written file with Gson; a missing file is only printed.
	 */
	private void readCache() {
		Gson gson = new Gson();

		JsonArray jsonArray = null;
		try {
			jsonArray = gson.fromJson(new FileReader(context.getFilesDir() + "/community.json"), JsonArray.class);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void downloadCommunities() {

		// Installs the default SSL socket factory on the shared HTTP client
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpClientHelper.setSocketFactory(sf);
		} catch (Exception e) {
		}

		String link = context.getString(R.string.link_obtener_comunidades_api);

		// The host comes from a resource string and the path has its language segment replaced for
		// the current locale.
		String url = context.getString(R.string.host) + LocaleManager.replaceLangPath(link, context);

		// ApiClient builds a full request only so its headers can be reused on the
		// HttpClientHelper call; null means building failed.
		Header[] headers = buildHeaders(url);
		if (headers == null) {
			// The request could not be built: it fails as a failed download does.
			new Handler(Looper.getMainLooper()).post(this::showNoCommunities);
			return;
		}
		RequestParams params = new RequestParams();
		HttpClientHelper.get(context, headers, url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				Logger.logInfo("sus", "Response=>" + response + "  Status Code =>" + statusCode);
				CommunityLoader.this.onCommunitiesReceived(statusCode, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable response, JSONObject errorResponse) {
				Logger.logInfo("sus", "Response=>" + response + "  Status Code =>" + statusCode);
				// Any failure, whatever the status code, ends in the same toast; nothing is
				// cached.
				showNoCommunities();
			}

		});
	}

	/**
	 * The request is a GET with empty headers, params and JSON body, tagged with the device
	 * ANDROID_ID and current language code; an HttpException is printed and reported as null.
	 */
	private Header[] buildHeaders(String url) {
		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> params = new HashMap<String, String>();

		JSONObject jsonObject = new JSONObject();
		HttpMessage req = null;
		try {
			req = ApiClient.buildRequest(url, headers, "GET", params, jsonObject, Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID), ApiClient.ContentType.JSON, LocaleManager.getLanguageCode(context));
		} catch (HttpException e1) {
			e1.printStackTrace();
			return null;
		}
		return req.getAllHeaders();
	}

	protected void onCommunitiesReceived(int statusCode, JSONArray response) {
		// Only 200 counts as success; other codes reaching onSuccess leave the cache and view
		// untouched.
		if (statusCode == 200) {
			this.saveCache(response);
			if (communityView != null) {
				communityView.initViews();
			}
			// Expiry is the current time plus a configured millisecond count, e.g. a value of
			// 86400000 stores a time one day ahead under "communities_cache".
			PrefsUtils.putLong("communities_cache", System.currentTimeMillis() + Long.valueOf(context.getString(R.string.caducidadComunidadesMiliseconds)), context);
		}
	}

}

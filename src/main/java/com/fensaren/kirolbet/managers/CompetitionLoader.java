/*
 * Downloads the competition list from the selected community host as soon as it is constructed and
 * hands a 200 response to CompetitionsUpdateTask together with the reload flag. Headers are taken
 * from a GET request built by ApiClient. When that build fails or the download fails, the
 * subscriptions screen progress bar is hidden and an error toast is shown.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpMessage;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompetitionLoader {
	private Context context;
	/**
	 * Not used here beyond being passed to CompetitionsUpdateTask.
	 */
	private Boolean reload;

	private void showToast(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Static so the failure paths can hide the bar through the screen's static field; it does
	 * nothing when that screen has no bar set.
	 */
	public static void hideProgress() {
		if (ListadoSuscripciones.progressBar != null) {
			ListadoSuscripciones.progressBar.setVisibility(View.GONE);
		}
	}

	public CompetitionLoader(Context context, boolean reload) {
		this.context = context;
		this.reload = reload;

		this.downloadCompetitions();
	}

	private void downloadCompetitions() {
		String link = context.getString(R.string.link_obtener_competiciones);

		// Unlike CommunityLoader, the host comes from stored preferences, so a community must be
		// chosen first; a "/" joins it to the localised path.
		String url = PrefsUtils.getHost(context) + "/" + LocaleManager.replaceLangPath(link, context);

		Header[] headers = buildHeaders(url);
		if (headers == null) {
			// The request could not be built: it fails as a failed download does.
			new Handler(Looper.getMainLooper()).post(() -> {
				hideProgress();
				showToast(context.getString(R.string.error_descarga_competiciones));
			});
			return;
		}
		RequestParams params = new RequestParams();
		HttpClientHelper.get(context, headers, url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				Logger.logInfo("sus", "Response=>" + response + "  Status Code =>" + statusCode);
				Logger.logInfo("caducidadSuscripciones", "------------ Descargadas competiciones");
				CompetitionLoader.this.onCompetitionsReceived(statusCode, response);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable response, JSONObject errorResponse) {
				CompetitionLoader.hideProgress();
				showToast(context.getString(R.string.error_descarga_competiciones));
			}
		});
	}

	/**
	 * Builds a GET with empty headers, params and body plus the device ANDROID_ID and language; an
	 * HttpException is printed and gives null, which the caller treats as a failed download.
	 */
	private Header[] buildHeaders(String url) {
		HashMap<String, String> headers = new HashMap<String, String>();
		HashMap<String, String> params = new HashMap<String, String>();

		JSONObject jsonObject = new JSONObject();
		HttpMessage req = null;
		try {
			req = ApiClient.buildRequest(
					url,
					headers,
					"GET",
					params,
					jsonObject,
					Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
					ApiClient.ContentType.JSON,
					LocaleManager.getLanguageCode(context));
		} catch (HttpException e1) {
			e1.printStackTrace();
			return null;
		}
		return req.getAllHeaders();
	}

	protected void onCompetitionsReceived(int statusCode, JSONArray response) {
		// A non-200 status reaching onSuccess starts nothing, and the progress bar is not hidden
		// here.
		if (statusCode == 200) {
			(new CompetitionsUpdateTask(context, response, reload)).execute(new URL[] {
				null
			});
		}
	}
}

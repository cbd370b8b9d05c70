/*
 * Registers the device's push token with the notification server. onHandleIntent takes the "token"
 * extra and stores it in preferences under "RegistrationToken". It then builds a JSON POST whose
 * body reads that token back, so the token must be stored before the request is built. The
 * request's headers and entity are passed to HttpClientHelper, and the response handlers only log
 * the outcome. Any exception along this path is swallowed by onHandleIntent.
 */
package com.fensaren.kirolbet.notification;

import android.app.IntentService;
import android.content.Intent;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.managers.HttpClientHelper;
import com.fensaren.kirolbet.managers.LocaleManager;
import com.fensaren.kirolbet.managers.PrefsUtils;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmRegistrationIntentService extends IntentService {
    private static final String[] DEFAULT_TOPICS = {"global"};

    public GcmRegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * The cast holds for the POST built below; a request type without a body would throw
     * ClassCastException. If the request is null, the call throws and onHandleIntent's catch ends
     * the work silently.
     */
    private HttpEntity getRequestEntity(HttpUriRequest request) {
        HttpEntityEnclosingRequestBase entityRequest = (HttpEntityEnclosingRequestBase) request;
        return entityRequest.getEntity();
    }
    
    /**
     * Creates the http POST request that registers this device on the notification server
     * @return http POST to register the current phone ID
     */
    private HttpUriRequest buildRegistrationRequest(String fullUrl) {
        // Query parameters and extra headers are left empty; all registration data travels in the
        // JSON body.
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> headers = new HashMap<String, String>();

        JSONObject body = new JSONObject();
        fillRegistrationJson(body);

        HttpUriRequest request = null;

        try {
            request = ApiClient.buildRequest(
                    fullUrl, headers, "POST", params, body,
                    Settings.Secure.getString(getContentResolver(),
                            Settings.Secure.ANDROID_ID),
                    ApiClient.ContentType.JSON,
                    LocaleManager.getLanguageCode(this));

        } catch (HttpException e) {
            e.printStackTrace();
        }

        // Null when ApiClient.buildRequest threw HttpException.
        return request;
    }

    /**
     * Fills the registration JSON sent to the notification server
     * @param body JSONObject with the register info
     */
    private void fillRegistrationJson(JSONObject body) {
        try {
            // Reads the token back from preferences, so it depends on onHandleIntent having stored
            // it first.
            body.put("RegistrationId", PrefsUtils.getString("RegistrationToken", this));
            body.put("DeviceType", "Android");
            body.put("DeviceId", Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            body.put("Language", LocaleManager.getLanguageCode(this));
            body.put("Enterprise", getString(R.string.empresa_GCM));

            // The registration token is left out of the log
            JSONObject loggedBody = new JSONObject(body.toString());
            loggedBody.remove("RegistrationId");
            Logger.logInfo("smartphonenotificationsvc-gcm", loggedBody.toString(4));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the current phone ID into the server
     * @param registration GCM Registration Token
     */
    private void sendRegistrationToken(String registration) {
        Logger.logInfo("REGIS", "TOKEN=> received");

        String url = getString(R.string.host_temporal_GCM) + getString(R.string.link_anadir_dispositivo_GCM);
        HttpUriRequest request = buildRegistrationRequest(url);
        HttpEntity entity = getRequestEntity(request);
        // Set on the request itself so that getAllHeaders below carries the JSON content type into
        // the post.
        request.setHeader("Content-Type", "application/json");
        // The post is asynchronous. Failure and success only log the status code and response
        // text, and a failed registration is not retried here.
        HttpClientHelper.post(this, request.getAllHeaders(), url, entity, new TextHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] responseHeaders, String responseString,
                                  Throwable throwable) {
                Logger.logInfo("sus", "GCM REG INTENT SEND REGISTRATION FAIL POST=> " + statusCode + "  Status Code =>" + responseString);

            }

            @Override
            public void onSuccess(int statusCode, Header[] responseHeaders, String responseString) {
                Logger.logInfo("sus", "GCM REG INTENT SEND REGISTRATION OK POST=> " + statusCode + "  Status Code POST=>" + responseString);

            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PrefsUtils.getPrefs(this);
        try {
            String registrationToken = intent.getStringExtra("token");
            Logger.logInfo("REGIS", "SENDERID=> " + getString(R.string.gcm_defaultSenderId));
            // A null or empty token ends the work without storing or sending anything.
            if(registrationToken == null || registrationToken.isEmpty()) return;

            PrefsUtils.putString("RegistrationToken", registrationToken, this);

            sendRegistrationToken(registrationToken);

        } catch (Exception e) {
            // Registration errors are ignored
        }
    }
}

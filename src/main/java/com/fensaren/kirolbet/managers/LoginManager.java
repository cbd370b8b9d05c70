/*
 * Asks the server whether the user is logged in and copies the answer into local state. When the
 * device is connected, the constructor POSTs to the is-logged endpoint with a JSON body that holds
 * the balance type, using the headers and entity from ApiClient. On a 200 response,
 * onLoginResponse resets BetTotals and fills deposit, prize and bonus-wallet balances. It then
 * stores the user name, counts active promotions with BonusCounter and saves that count. The main
 * user menu is refreshed only for a non-empty user name. Failures are only logged. prefs is
 * static, so each new instance replaces the one every instance uses.
 */
package com.fensaren.kirolbet.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.api.ApiClient;
import com.fensaren.kirolbet.bonus.BonusCounter;
import com.fensaren.kirolbet.main.BetTotals;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.main.MainActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    public static String userIdKey = "userId";

    private Context context;
    /**
     * Static and reassigned by every constructor, so all instances share the most recently fetched
     * prefs.
     */
    private static SharedPreferences prefs;
    private int availableBonuses;

    /**
     * With no connection, no request is sent and nothing is updated.
     */
    public LoginManager(Context context) {
        this.context = context;
        prefs = PrefsUtils.getPrefs(context);
        if(NetworkUtils.isConnected(this.context)){
            checkLoginStatus();
        }
    }

    private void saveBonusCount() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("bonosDisponibles", availableBonuses);
        editor.apply();
    }

    /**
     * The cast holds only for requests that carry a body, such as the POST built by
     * buildLoginRequest. Any other request type throws ClassCastException.
     */
    private HttpEntity getRequestEntity(HttpUriRequest request) {
        return ((HttpEntityEnclosingRequestBase) request).getEntity();
    }

    private void checkLoginStatus() {
        String url = PrefsUtils.getHost(context) + "/" + context.getString(R.string.link_is_logged_api);
        HttpUriRequest requestMessage = buildLoginRequest(url);
        // If the request could not be built, the check is skipped without any callback.
        if (requestMessage == null) return;
        Header headers[] = requestMessage.getAllHeaders();
        HttpEntity entity = getRequestEntity(requestMessage);
        HttpClientHelper.post(context, headers, url, entity, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Logger.logInfo("isLogged", "Response=>" + response + "  Status Code =>" + statusCode);
                onLoginResponse(statusCode, response);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.logInfo("isLogged", "StatusCode =>" + statusCode);
            }
        });
    }

    /**
     * Returns null when ApiClient throws HttpException. checkLoginStatus tests for that null.
     */
    private HttpUriRequest buildLoginRequest(String url) {
        HashMap<String, String> headers = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        JSONObject jsonParams = new JSONObject();
        addLoginType(jsonParams);
        HttpUriRequest requestMessage = null;
        try {
            requestMessage = ApiClient.buildRequest(
                    url,
                    headers,
                    "POST",
                    params,
                    jsonParams,
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                    ApiClient.ContentType.JSON,
                    LocaleManager.getLanguageCode(context)
            );
        } catch (HttpException e) {
            e.printStackTrace();
        }
        return requestMessage;
    }

    /**
     * If the put fails, the error is only printed and the body is sent without "TipoSaldoLogin".
     */
    private void addLoginType(JSONObject jsonParams) {
        try {
            jsonParams.put("TipoSaldoLogin", BalanceTypeResolver.resolve());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the same id under both "usr" and userIdKey.
     */
    public void saveUserName(String IDPlayer) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("usr", IDPlayer);
        editor.putString(userIdKey, IDPlayer);
        editor.apply();
    }

    protected void onLoginResponse(int statusCode, JSONObject response) {
        if (statusCode == 200) {
            BetTotals.reset();
            BalanceTypeResolver.resolve();
            response.optString("isLogged");
            // optString gives "" when "userName" is absent. That "" is then saved as the user and
            // the menu update below is skipped.
            String idPlayer = response.optString("userName");
            JSONObject Saldos = response.optJSONObject("Saldos");
            // Without Saldos (e.g. a logged-out user) the totals keep their reset values.
            if (Saldos != null) {
                //Saldo
                BetTotals.setDepositBalance(Saldos.optDouble("SaldoDeposito"));
                BetTotals.setPrizeBalance(Saldos.optDouble("SaldoPremios"));
            }
            //Cartera Bonos
            JSONObject bonos = Saldos != null ? Saldos.optJSONObject("CarterasSaldosBonos") : null;
            saveUserName(idPlayer);
            if(bonos != null){
                BetTotals.setBetBalance(bonos.optDouble("Apuesta"));
                BetTotals.setCasinoBalance(bonos.optDouble("Casino"));
                BetTotals.setSlotsBalance(bonos.optDouble("Slots"));
            }

            // optJSONArray gives null when "InfoPromos" is absent, and that null is passed to
            // BonusCounter.
            availableBonuses = BonusCounter.countActive(response.optJSONArray("InfoPromos"), context);

            saveBonusCount();

            // For example, "userName":"p123" refreshes the menu, while a missing or empty name
            // does not.
            if(!idPlayer.equals("")){
                Logger.logInfo("usuarioSaldo", "IsLogged");
                MainActivity.updateUserMenu();
            }
        }
    }
}

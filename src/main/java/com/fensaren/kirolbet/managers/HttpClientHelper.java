package com.fensaren.kirolbet.managers;

import android.content.Context;

import com.fensaren.av.main.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

/**
 * Helper class that wraps the loopj {@link AsyncHttpClient}, configuring timeouts and cookies.
 */
public class HttpClientHelper {

    /**
     * The one client every request goes through, so the timeout, cookie store and SSL factory set
     * below apply to the requests.
     */
    private static final AsyncHttpClient httpClient = new AsyncHttpClient();

    /**
     * Shared by every cookie request. It is created on first use and kept for the life of the
     * process.
     */
    private static PersistentCookieStore cookieStore;

    private static void clearCookieStore() {
        cookieStore.clear();
    }

    /**
     * Only the first call builds the store, so later calls reuse the store tied to the first
     * context.
     */
    private static void ensureCookieStore(Context context) {
        if (cookieStore == null) {
            cookieStore = new PersistentCookieStore(context);
            httpClient.setCookieStore(cookieStore);
        }
    }

    /**
     * Matches {@link AsyncHttpClient#get(Context, String, Header[], RequestParams, AsyncHttpResponseHandler)}.
     */
    public static void get(Context context, Header[] headers, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // The timeOutPeticiones resource must hold a plain integer, or Integer.parseInt throws
        // NumberFormatException.
        applyTimeout(Integer.parseInt(context.getString(R.string.timeOutPeticiones)));
        httpClient.get(context, url, headers, params, responseHandler);
    }

    /**
     * Matches {@link AsyncHttpClient#get(Context, String, Header[], RequestParams, AsyncHttpResponseHandler)}.
     */
    public static void getWithCookies(Context context, Header[] headers, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        applyTimeout(Integer.parseInt(context.getString(R.string.timeOutPeticiones)));
        // The store must exist before it is cleared. cookieStore starts as null, so swapping these
        // two lines would throw on the first call.
        ensureCookieStore(context);
        // Each cookie request starts from an empty store, so cookies kept from earlier responses
        // are dropped.
        clearCookieStore();
        httpClient.get(context, url, headers, params, responseHandler);
    }


    /**
     * Matches {@link AsyncHttpClient#get(String, AsyncHttpResponseHandler)}.
     */
    public static void getSimple(Context context, String url, AsyncHttpResponseHandler responseHandler) {
        applyTimeout(Integer.parseInt(context.getString(R.string.timeOutPeticiones)));
        // Here the context is used only to read the timeout. No headers or params are sent.
        httpClient.get(url, responseHandler);
    }


    /**
     * Matches {@link AsyncHttpClient#post(Context, String, Header[], HttpEntity, String, AsyncHttpResponseHandler)}.
     */
    public static void post(Context context, Header[] headers, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
        applyTimeout(Integer.parseInt(context.getString(R.string.timeOutPeticiones)));
        httpClient.post(context, url, headers, entity, "", responseHandler);
    }

    /**
     * Matches {@link AsyncHttpClient#post(Context, String, Header[], HttpEntity, String, AsyncHttpResponseHandler)}.
     */
    public static void postWithCookies(Context context, Header[] headers, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
        applyTimeout(Integer.parseInt(context.getString(R.string.timeOutPeticiones)));
        ensureCookieStore(context);
        clearCookieStore();
        httpClient.post(context, url, headers, entity, "", responseHandler);
    }


    private static void applyTimeout(int timeout) {
        httpClient.setTimeout(timeout);
    }


    public static void setSocketFactory(SSLSocketFactory sf) {
        httpClient.setSSLSocketFactory(sf);
    }


}

/*
 * Turns a URL, method, parameters and optional JSON body into an HttpClient request, and can also
 * send it. buildRequest picks the request shape from the method and from whether a body is given,
 * then sets headers: the caller's map first, then DeviceId, Language and Accept. executeRequest
 * wraps buildRequest, reads the timeout from a string resource and runs the request on a newly
 * built client. addQueryParams is the helper both request shapes use to put params in the query
 * string.
 */
package com.fensaren.kirolbet.api;

import android.content.Context;

import com.fensaren.av.main.R;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

/**
 * Builds the requests sent to the operator's API: the caller's headers plus the device id and
 * language, GET params in the query string, and for a POST a JSON body (or the params as a form
 * when there is no body).
 */
public class ApiClient {

    /** What the response is asked to be sent as (Accept header). */
    public enum ContentType {
        JSON("application/json");

        private final String mimeType;

        ContentType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getMimeType() {
            return mimeType;
        }
    }

    /**
     * Only GET and POST are accepted, compared ignoring case, so "post" also works; any other
     * method ends in HttpException. A malformed url also becomes an HttpException, with the
     * URISyntaxException as its cause.
     */
    public static HttpUriRequest buildRequest(String url, Map<String, String> headers, String method,
                                              Map<String, String> params, JSONObject body, String deviceId,
                                              ContentType contentType, String language) throws HttpException {
        HttpUriRequest request;
        try {
            URIBuilder uri = new URIBuilder(url);
            if ("GET".equalsIgnoreCase(method)) {
                addQueryParams(uri, params);
                request = new HttpGet(uri.build());
            } else if ("POST".equalsIgnoreCase(method)) {
                HttpPost post = new HttpPost();
                // With a JSON body the params cannot share the entity, so they go into the query
                // string instead; the StringEntity is tagged application/json.
                if (body != null) {
                    addQueryParams(uri, params);
                    post.setEntity(new StringEntity(body.toString(),
                            cz.msebera.android.httpclient.entity.ContentType.APPLICATION_JSON));
                } else {
                    // Without a body the params are sent as a UTF-8 url-encoded form; null params
                    // give an empty form.
                    List<NameValuePair> form = new ArrayList<>();
                    if (params != null) {
                        for (Map.Entry<String, String> p : params.entrySet()) {
                            form.add(new BasicNameValuePair(p.getKey(), p.getValue()));
                        }
                    }
                    post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
                }
                // The URI is set only after any query params are added, so a POST with a body
                // sends them in the URL.
                post.setURI(uri.build());
                request = post;
            } else {
                throw new HttpException("Unsupported method: " + method);
            }
        } catch (URISyntaxException e) {
            throw new HttpException("Invalid url: " + url, e);
        }

        // setHeader replaces rather than adds, and the fixed headers are set after the caller's. A
        // caller's DeviceId, Language or Accept entry is overwritten whenever the matching
        // argument is non-null.
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                request.setHeader(h.getKey(), h.getValue());
            }
        }
        if (deviceId != null) {
            request.setHeader("DeviceId", deviceId);
        }
        if (language != null) {
            request.setHeader("Language", language);
        }
        if (contentType != null) {
            request.setHeader("Accept", contentType.getMimeType());
        }
        return request;
    }

    /**
     * Builds the request as {@link #buildRequest} does and sends it synchronously, with the
     * timeOutPeticiones timeout. Must not run on the main thread.
     */
    public static HttpResponse executeRequest(String url, Map<String, String> headers, String method,
                                              Map<String, String> params, JSONObject body, String deviceId,
                                              ContentType contentType, String language, Context context)
            throws HttpException, IOException {
        HttpUriRequest request = buildRequest(url, headers, method, params, body, deviceId, contentType, language);
        // The resource must hold a plain integer, or parseInt throws NumberFormatException. The
        // same value, in milliseconds, limits both connecting and waiting for data.
        int timeout = Integer.parseInt(context.getString(R.string.timeOutPeticiones));
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();
        // A new client is built for every call, so requests share no connection pool.
        return HttpClients.custom().setDefaultRequestConfig(config).build().execute(request);
    }

    private static void addQueryParams(URIBuilder uri, Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                uri.addParameter(p.getKey(), p.getValue());
            }
        }
    }
}

package com.fensaren.kirolbet.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One request as the app sends it (api.ApiClient): query parameters, a form body (params without
 * a JSON body) or a JSON body, and the headers DeviceId and Language.
 */
class Req {

    final HttpExchange ex;
    final String path;
    final JsonObject community;
    /** "http://host:port" as the request reached it. */
    final String root;
    /** root plus the community prefix the request came with. */
    final String base;
    final Map<String, String> params = new HashMap<>();
    JsonObject json;

    Req(HttpExchange ex, String path, JsonObject community, String prefix) throws IOException {
        this.ex = ex;
        this.path = path;
        this.community = community;
        String host = ex.getRequestHeaders().getFirst("Host");
        this.root = "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort());
        this.base = root + prefix;
        parseForm(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            json = JsonParser.parseString(body).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                JsonElement v = e.getValue();
                params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else if (!body.isEmpty()) {
            parseForm(body);
        }
        if (json == null) json = new JsonObject();
    }

    private void parseForm(String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            if (!k.isEmpty()) params.put(k, v);
        }
    }

    String param(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    String header(String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    /** The device: header DeviceId (ApiClient), else the body's DeviceId or IdDevice. */
    String deviceId() {
        String d = header("DeviceId");
        if (d.isEmpty()) d = param("DeviceId");
        if (d.isEmpty()) d = param("IdDevice");
        return d;
    }

    String cookie(String name) {
        String all = header("Cookie");
        for (String c : all.split(";")) {
            int i = c.indexOf('=');
            if (i > 0 && c.substring(0, i).trim().equals(name)) return c.substring(i + 1).trim();
        }
        return "";
    }

    /** The language path code: the path's own segment when the route has one, else the Language header. */
    String lang(String fromPath) {
        if (fromPath != null && !fromPath.isEmpty()) return fromPath;
        String l = header("Language");
        return l.isEmpty() ? "esp" : l;
    }

    String communityCode() {
        return community.get("Codigo").getAsString();
    }
}

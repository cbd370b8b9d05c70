package com.fensaren.kirolbet.betslips;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.fensaren.kirolbet.StandIn;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.web.WebViewManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Set-up shared by the ticket and betslip tests: a fresh install, the page host and the stand-in's HTTP API. */
public final class TicketTestSupport {
    public static final String WON = "1000000000000000000000001";
    public static final String PENDING = "1000000000000000000000002";
    public static final String LOST = "1000000000000000000000003";

    private TicketTestSupport() {
    }

    /** A new install on a device of its own: no stored betslips, its own ANDROID_ID for the servers. */
    public static Context freshInstall(String device) throws Exception {
        StandIn.ensure();
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        while (DatabaseManager.ready) DatabaseManager.close();
        app.deleteDatabase("KRJKADB.db");
        new DatabaseManager(app);
        return app;
    }

    /** The main web view with the page's bridge, set up by WebViewManager as the main screen does. */
    public static WebView openPage() {
        WebViewManager.webView = null;
        WebViewManager.INSTANCE.init(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        return WebViewManager.webView;
    }

    public static WebViewManager.JsBridge bridge(WebView page) {
        return (WebViewManager.JsBridge) shadowOf(page).getJavascriptInterface("ANDAPPINTERFACE");
    }

    /** The betslips as the page's bridge lists them (syncBoletos), by id. */
    public static JsonObject listed(WebViewManager.JsBridge bridge, String id) {
        for (JsonElement e : JsonParser.parseString(bridge.syncBoletos()).getAsJsonArray()) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    public static int listedCount(WebViewManager.JsBridge bridge) {
        return JsonParser.parseString(bridge.syncBoletos()).getAsJsonArray().size();
    }

    /** The last javascript call the app made into the page. */
    public static String lastPageCall(WebView page) {
        String url = shadowOf(page).getLastLoadedUrl();
        return url == null ? "" : url;
    }

    /** POSTs a JSON body to the stand-in (as the given device) and returns its answer. */
    public static JsonElement server(String path, JsonObject body, String device) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8787" + path).openConnection();
        c.setRequestMethod(body == null ? "GET" : "POST");
        c.setRequestProperty("DeviceId", device);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The server's current state of a ticket (its answer to the bulk query). */
    public static JsonObject serverTicket(String code, String device) throws Exception {
        JsonObject item = new JsonObject();
        item.addProperty("canal", "WEB");
        item.addProperty("codBarras", code);
        JsonArray list = new JsonArray();
        list.add(item);
        JsonObject body = new JsonObject();
        body.addProperty("listaBoletos", list.toString());
        return server("/api/boletos/consulta", body, device).getAsJsonArray().get(0).getAsJsonObject();
    }

    /** The push channels the push server holds for the device. */
    public static JsonArray channels(String device) {
        try {
            return server("/push/dispositivos/" + device, null, device).getAsJsonObject().getAsJsonArray("Channels");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void subscribe(String device, String... channels) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("DeviceId", device);
        body.addProperty("EnterpriseId", 1);
        JsonArray list = new JsonArray();
        for (String c : channels) list.add(c);
        body.add("Channels", list);
        server("/push/canales/suscribir", body, device);
    }
}

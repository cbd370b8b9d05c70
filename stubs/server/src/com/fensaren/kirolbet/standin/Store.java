package com.fensaren.kirolbet.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The data the stand-in answers from: the files of the data directory, loaded once (times given in
 * minutes relative to the load), plus the state that requests change (sessions, ticket states,
 * balances, push subscriptions, device reports). Changes live in memory until the server stops.
 */
public class Store {

    final Path dir;
    final long loadedAt = System.currentTimeMillis();
    final Map<String, JsonObject> communities = new LinkedHashMap<>();
    final JsonObject catalog;
    final Map<Integer, JsonObject> competitions = new LinkedHashMap<>();
    final Map<Integer, String> teamNames = new HashMap<>();
    final Map<Integer, JsonObject> events = new LinkedHashMap<>();
    final JsonArray outlets;
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> tickets = new LinkedHashMap<>();
    final JsonObject app;

    /** Logged-in sessions by ASP.NET_SessionId; each holds the user name, aspxAuth and tokenSeed. */
    final Map<String, JsonObject> sessions = new HashMap<>();
    final Map<String, String> sessionByDevice = new HashMap<>();
    final Map<String, Integer> failedLogins = new HashMap<>();
    /** Last ticket each device asked about (the charge request names none). */
    final Map<String, String> lastTicketByDevice = new HashMap<>();
    final Map<String, JsonObject> pushDevices = new HashMap<>();
    final Map<String, Set<String>> channelsByDevice = new HashMap<>();
    final Map<String, JsonObject> deviceReports = new HashMap<>();

    private Store(Path dir) throws IOException {
        this.dir = dir;
        for (JsonElement c : read("comunidades.json").getAsJsonArray()) {
            communities.put(c.getAsJsonObject().get("Codigo").getAsString(), c.getAsJsonObject());
        }
        catalog = read("catalogo.json").getAsJsonObject();
        for (JsonElement c : catalog.getAsJsonArray("competiciones")) {
            JsonObject comp = c.getAsJsonObject();
            competitions.put(comp.get("value").getAsInt(), comp);
            for (JsonElement t : comp.getAsJsonArray("equipos")) {
                teamNames.put(t.getAsJsonObject().get("value").getAsInt(), t.getAsJsonObject().get("display").getAsString());
            }
        }
        for (JsonElement e : catalog.getAsJsonArray("eventos")) {
            JsonObject ev = e.getAsJsonObject();
            ev.addProperty("inicio", minutesFromLoad(ev, "inicioMinutos"));
            events.put(ev.get("IdEvento").getAsInt(), ev);
        }
        outlets = read("locales.json").getAsJsonArray();
        for (JsonElement u : read("usuarios.json").getAsJsonArray()) {
            users.put(u.getAsJsonObject().get("usuario").getAsString().toLowerCase(), u.getAsJsonObject());
        }
        for (JsonElement t : read("boletos.json").getAsJsonArray()) {
            JsonObject ticket = t.getAsJsonObject();
            ticket.addProperty("fecha", minutesFromLoad(ticket, "fechaMinutos"));
            ticket.addProperty("cierre", minutesFromLoad(ticket, "cierreMinutos"));
            tickets.put(ticket.get("codigo").getAsString(), ticket);
        }
        app = read("app.json").getAsJsonObject();
    }

    public static Store load(Path dir) throws IOException {
        return new Store(dir);
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8));
    }

    private long minutesFromLoad(JsonObject o, String key) {
        return loadedAt + (o.has(key) ? o.get(key).getAsLong() : 0L) * 60000L;
    }

    JsonObject community(String code) {
        return communities.get(code);
    }

    JsonObject nationalCommunity() {
        for (JsonObject c : communities.values()) {
            if (c.has("Nacional") && c.get("Nacional").getAsBoolean()) return c;
        }
        return communities.values().iterator().next();
    }

    /** The text of a {"esp":..,"eus":..} object in the language, else in Spanish. */
    static String text(JsonObject texts, String lang) {
        return (texts.has(lang) ? texts.get(lang) : texts.get("esp")).getAsString();
    }

    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    /** ASP.NET JSON date as the app parses it: "/Date(1700000000000+0100)/". */
    static String netDate(long ms) {
        int offsetMin = TimeZone.getDefault().getOffset(ms) / 60000;
        return String.format("/Date(%d%s%02d%02d)/", ms, offsetMin < 0 ? "-" : "+", Math.abs(offsetMin) / 60, Math.abs(offsetMin) % 60);
    }

    // ---- sessions ----

    synchronized JsonObject newSession(JsonObject user, String community, String deviceId) {
        JsonObject s = new JsonObject();
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        s.addProperty("sessionId", id);
        s.addProperty("aspxAuth", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        s.addProperty("tokenSeed", UUID.randomUUID().toString());
        s.addProperty("usuario", user.get("usuario").getAsString().toLowerCase());
        s.addProperty("comunidad", community);
        sessions.put(id, s);
        if (!deviceId.isEmpty()) {
            String old = sessionByDevice.put(deviceId, id);
            if (old != null && !old.equals(id)) sessions.remove(old);
        }
        return s;
    }

    /** The session the request carries: cookie ASP.NET_SessionId or .ASPXAUTH, else its device's. */
    synchronized JsonObject session(Req req) {
        String id = req.cookie("ASP.NET_SessionId");
        if (sessions.containsKey(id)) return sessions.get(id);
        String auth = req.cookie(".ASPXAUTH");
        for (JsonObject s : sessions.values()) {
            if (!auth.isEmpty() && s.get("aspxAuth").getAsString().equals(auth)) return s;
        }
        String byDevice = sessionByDevice.get(req.deviceId());
        return byDevice == null ? null : sessions.get(byDevice);
    }

    synchronized boolean endSession(JsonObject s) {
        if (s == null) return false;
        sessionByDevice.values().remove(s.get("sessionId").getAsString());
        return sessions.remove(s.get("sessionId").getAsString()) != null;
    }

    synchronized JsonObject sessionBySeed(String seed) {
        for (JsonObject s : sessions.values()) {
            if (!seed.isEmpty() && s.get("tokenSeed").getAsString().equals(seed)) return s;
        }
        return null;
    }
}

package com.fensaren.kirolbet.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Public data: communities, menu, competitions, teams, events, outlets and banners.
 */
class CatalogApi {

    private static final long LIVE_MS = 2 * 3600 * 1000L;

    static void register(StandInServer s, Store st) {
        // CommunityLoader: R.string.host + link_obtener_comunidades_api.
        s.route("GET", "/api/(\\w+)/community\\.json", (r, m) -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : st.communities.values()) {
                JsonObject o = new JsonObject();
                String url = r.root + (c == st.nationalCommunity() ? "" : "/c/" + c.get("Codigo").getAsString());
                o.add("Codigo", c.get("Codigo"));
                o.add("Nombre", c.get("Nombre"));
                o.addProperty("Host", url);
                o.addProperty("URL", url);
                o.add("Idioma", c.get("Idioma"));
                out.add(o);
            }
            return out;
        });
        // MenuInfoLoader: languageList, sportList and the community's flags (as strings).
        s.route("GET", "/api/(\\w+)/menu", (r, m) -> {
            String lang = r.lang(m.group(1));
            JsonObject out = new JsonObject();
            out.add("languageList", st.catalog.get("idiomas"));
            JsonArray sports = new JsonArray();
            for (JsonElement e : st.catalog.getAsJsonArray("deportes")) {
                JsonObject sport = new JsonObject();
                sport.addProperty("display", Store.text(e.getAsJsonObject().getAsJsonObject("nombre"), lang));
                sport.add("value", e.getAsJsonObject().get("value"));
                sports.add(sport);
            }
            out.add("sportList", sports);
            for (Map.Entry<String, JsonElement> flag : r.community.getAsJsonObject("Opciones").entrySet()) {
                out.addProperty(flag.getKey(), flag.getValue().getAsString().replace("/esp/", "/" + lang + "/"));
            }
            return out;
        });
        // CompetitionsUpdateTask: value (int), display, varios (the statistics link that the subscriptions screen opens).
        s.route("GET", "/api/(\\w+)/competiciones", (r, m) -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : st.competitions.values()) {
                JsonObject o = new JsonObject();
                o.add("value", c.get("value"));
                o.addProperty("display", Store.text(c.getAsJsonObject("nombre"), r.lang(m.group(1))));
                o.addProperty("varios", r.base + "/Mobile/" + r.lang(m.group(1)) + "/Estadisticas/" + c.get("estadisticas").getAsString());
                out.add(o);
            }
            return out;
        });
        // TeamsLoader / TeamsSubscriptionTask: [{value, display}].
        s.route("GET", "/api/(\\w+)/equipos/(\\d+)", (r, m) -> {
            JsonObject comp = st.competitions.get(Integer.parseInt(m.group(2)));
            if (comp == null) return StandInServer.Reply.json(404, Store.error("Competición desconocida"));
            return comp.getAsJsonArray("equipos");
        });
        // SubscriptionSyncTask: events of the competitions whose ids follow the path (GET) ...
        s.route("GET", "/api/eventos/competiciones/([\\d,]*)", (r, m) ->
                events(st, ids(m.group(1)), true));
        // ... or of the teams in parameter id (POST).
        s.route("POST", "/api/eventos/equipos", (r, m) -> events(st, ids(r.param("id")), false));
        // EventInfoTask: one event; the id may carry a prefix ("ev-123").
        s.route("GET", "/api/eventos/evento/([^/]+)", (r, m) -> {
            String digits = m.group(1).replaceAll("[^0-9]", "");
            JsonObject ev = digits.isEmpty() ? null : st.events.get(Integer.parseInt(digits));
            if (ev == null) return StandInServer.Reply.json(404, Store.error("Evento desconocido"));
            return event(st, ev);
        });
        // MapMarkersLoader / MarkersTask: the outlets of the request's community.
        s.route("GET", "/api/(\\w+)/locales", (r, m) -> {
            JsonArray list = new JsonArray();
            for (JsonElement o : st.outlets) {
                if (o.getAsJsonObject().get("comunidad").getAsString().equals(r.communityCode())) list.add(o);
            }
            JsonObject out = new JsonObject();
            out.add("locales", list);
            return out;
        });
        // ImageCacheLoader / HomeBannerManager: the banners shown to the community.
        s.route("GET", "/api/(\\w+)/banners", (r, m) -> {
            String lang = r.lang(m.group(1));
            JsonArray out = new JsonArray();
            for (JsonElement e : st.app.getAsJsonArray("banners")) {
                JsonObject b = e.getAsJsonObject();
                if (b.has("comunidad") && !b.get("comunidad").getAsString().equals(r.communityCode())) continue;
                JsonObject o = new JsonObject();
                o.addProperty("UrlImagen", "/banners/" + b.get("id").getAsString() + ".png");
                o.addProperty("UrlDestino", b.get("UrlDestino").getAsString().replace("/esp/", "/" + lang + "/"));
                o.add("Destino", b.get("Destino"));
                o.addProperty("FechaInicio", String.valueOf(st.loadedAt + b.get("inicioMinutos").getAsLong() * 60000L));
                o.addProperty("FechaCaducidad", String.valueOf(st.loadedAt + b.get("finMinutos").getAsLong() * 60000L));
                out.add(o);
            }
            return out;
        });
        // The banner images: a PNG in the banner's colour.
        s.route("GET", "/banners/([\\w-]+)\\.png", (r, m) -> {
            for (JsonElement e : st.app.getAsJsonArray("banners")) {
                JsonObject b = e.getAsJsonObject();
                if (b.get("id").getAsString().equals(m.group(1))) {
                    return new StandInServer.Reply(200, "image/png", png(Color.decode(b.get("color").getAsString())));
                }
            }
            return StandInServer.Reply.json(404, Store.error("Imagen desconocida"));
        });
    }

    private static Set<Integer> ids(String list) {
        Set<Integer> ids = new HashSet<>();
        for (String id : list.split(",")) {
            if (id.trim().matches("\\d+")) ids.add(Integer.parseInt(id.trim()));
        }
        return ids;
    }

    /** Events of the given competitions (or teams) that have not finished. */
    private static JsonArray events(Store st, Set<Integer> ids, boolean byCompetition) {
        JsonArray out = new JsonArray();
        for (JsonObject ev : st.events.values()) {
            boolean match = byCompetition ? ids.contains(ev.get("IdCompeticion").getAsInt())
                    : ids.contains(team(ev, "IdEquipoCasa")) || ids.contains(team(ev, "IdEquipoVisitante"));
            if (match && status(ev) != 2) out.add(event(st, ev));
        }
        return out;
    }

    private static int team(JsonObject ev, String key) {
        return ev.has(key) ? ev.get(key).getAsInt() : 0;
    }

    /** 0 not started, 1 live (up to two hours after the start), 2 finished. */
    static int status(JsonObject ev) {
        long now = System.currentTimeMillis();
        long start = ev.get("inicio").getAsLong();
        return now < start ? 0 : now < start + LIVE_MS ? 1 : 2;
    }

    static JsonObject event(Store st, JsonObject ev) {
        JsonObject o = new JsonObject();
        o.add("IdEvento", ev.get("IdEvento"));
        o.add("IdCompeticion", ev.get("IdCompeticion"));
        o.addProperty("IdEquipoCasa", team(ev, "IdEquipoCasa"));
        o.addProperty("IdEquipoVisitante", team(ev, "IdEquipoVisitante"));
        o.addProperty("Status", status(ev));
        o.addProperty("FechaHoraInicio", Store.netDate(ev.get("inicio").getAsLong()));
        o.addProperty("DescEvento", description(st, ev));
        return o;
    }

    static String description(Store st, JsonObject ev) {
        if (ev.has("DescEvento")) return ev.get("DescEvento").getAsString();
        return st.teamNames.get(team(ev, "IdEquipoCasa")) + " - " + st.teamNames.get(team(ev, "IdEquipoVisitante"));
    }

    private static byte[] png(Color color) throws java.io.IOException {
        BufferedImage img = new BufferedImage(640, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 640, 240);
        g.setColor(color.brighter());
        g.fillRect(24, 24, 592, 192);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

package com.fensaren.kirolbet.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;

/**
 * Tickets: query of several codes (TicketQuery), charge (TicketChargeRequest) and the scanned
 * ticket lookup (TicketScanTask). estado: 0 pending, 1/3/5 won, 2/4 lost; sitCob: 0 not paid, 1 paid.
 */
class TicketApi {

    static void register(StandInServer s, Store st) {
        // Form: listaBoletos=[{"canal","codBarras","nuevo"}], codEmp, lang, isApp. One answer per code, in order.
        s.route("POST", "/api/boletos/consulta", (r, m) -> {
            synchronized (st) {
                JsonArray out = new JsonArray();
                boolean first = true;
                for (JsonElement e : JsonParser.parseString(r.param("listaBoletos")).getAsJsonArray()) {
                    String code = e.getAsJsonObject().get("codBarras").getAsString();
                    JsonObject t = find(st, r, code);
                    if (t == null) {
                        JsonObject none = Store.error("Boleto no encontrado");
                        none.addProperty("resultado", "0");
                        none.addProperty("codBarras", code);
                        out.add(none);
                        continue;
                    }
                    if (first) st.lastTicketByDevice.put(r.deviceId(), code);
                    first = false;
                    out.add(current(st, t));
                }
                return out;
            }
        });
        // Form without fields (the app sends none): charges the ticket the device asked about last,
        // or codBoleto / codBarras when given. A paid prize goes to the logged-in user, if any.
        s.route("POST", "/api/boletos/cobro", (r, m) -> {
            synchronized (st) {
                String code = !r.param("codBoleto").isEmpty() ? r.param("codBoleto")
                        : !r.param("codBarras").isEmpty() ? r.param("codBarras") : st.lastTicketByDevice.get(r.deviceId());
                JsonObject t = code == null ? null : find(st, r, code);
                JsonObject rdo = new JsonObject();
                if (t == null) {
                    rdo.addProperty("Resultado", "0");
                    rdo.addProperty("Mensaje", "No hay boleto que cobrar.");
                } else if (!chargeable(t)) {
                    rdo.addProperty("Resultado", "0");
                    rdo.addProperty("Mensaje", t.get("sitCob").getAsInt() == 1 ? "El boleto ya está cobrado." : "El boleto no tiene premio.");
                } else {
                    t.addProperty("sitCob", 1);
                    JsonObject session = st.session(r);
                    if (session != null) {
                        JsonObject user = st.users.get(session.get("usuario").getAsString());
                        user.addProperty("saldoPremios", user.get("saldoPremios").getAsDouble() + t.get("premio").getAsDouble());
                    }
                    rdo.addProperty("Resultado", "1");
                    rdo.addProperty("Mensaje", "Boleto cobrado.");
                    rdo.add("Importe", t.get("premio"));
                }
                if (code != null) rdo.addProperty("CodBoleto", code);
                JsonObject out = new JsonObject();
                out.add("RdoCobroBoleto", rdo);
                out.addProperty("rdoCobro", rdo.get("Resultado").getAsString().equals("1") ? "true" : "false");
                return out;
            }
        });
        // Form: codBoleto, codEmp, isJson, isApp. Answers {IsValid, CobroBoletoPermitido, RdoConsultaBoleto{datos}}.
        s.route("POST", "/api/boletos/boleto", (r, m) -> {
            synchronized (st) {
                String code = r.param("codBoleto");
                JsonObject t = find(st, r, code);
                JsonObject out = new JsonObject();
                out.addProperty("IsValid", t != null);
                out.addProperty("CobroBoletoPermitido", t != null && chargeable(t));
                if (t == null) {
                    out.add("RdoConsultaBoleto", JsonNull.INSTANCE);
                    out.addProperty("Mensaje", "Boleto no encontrado");
                    return out;
                }
                st.lastTicketByDevice.put(r.deviceId(), code);
                JsonObject rdo = new JsonObject();
                rdo.add("datos", scanned(st, t));
                out.add("RdoConsultaBoleto", rdo);
                return out;
            }
        });
    }

    /** The ticket, if it belongs to the community named by codEmp (or the request's community). */
    private static JsonObject find(Store st, Req r, String code) {
        JsonObject t = st.tickets.get(code);
        String community = st.community(r.param("codEmp")) != null ? r.param("codEmp") : r.communityCode();
        return t != null && t.get("comunidad").getAsString().equals(community) ? t : null;
    }

    static boolean chargeable(JsonObject t) {
        int estado = t.get("estado").getAsInt();
        return (estado == 1 || estado == 3 || estado == 5) && t.get("sitCob").getAsInt() == 0;
    }

    private static int hour(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
    }

    /** The stored state in the app's betslip shape: {datos{codBol, estado, sitCob, ..., lineas[]}, id, ...}. */
    private static JsonObject current(Store st, JsonObject t) {
        JsonObject d = new JsonObject();
        d.add("codBol", t.get("codigo"));
        d.add("cuota", t.get("cuota"));
        d.add("eliminado", t.get("eliminado"));
        d.addProperty("fecha", Store.netDate(t.get("fecha").getAsLong()));
        d.addProperty("hora", hour(t.get("fecha").getAsLong()));
        d.add("importe", t.get("importe"));
        d.addProperty("numLineas", t.getAsJsonArray("lineas").size());
        d.add("premio", t.get("premio"));
        d.add("estado", t.get("estado"));
        d.add("sitCob", t.get("sitCob"));
        d.add("tipoApuesta", t.get("tipo"));
        d.addProperty("fechaCierre", Store.netDate(t.get("cierre").getAsLong()));
        d.addProperty("EstadoPayout", 0);
        d.addProperty("PremioPayout", 0);
        d.addProperty("CuotaPayout", 0);
        JsonArray lines = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("lineas")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject ev = st.events.get(l.get("evento").getAsInt());
            JsonObject o = new JsonObject();
            o.add("codEve", l.get("evento"));
            o.addProperty("descEve", CatalogApi.description(st, ev));
            o.add("codLinea", l.get("codLinea"));
            o.add("codMod", l.get("codMod"));
            o.add("descMod", l.get("descMod"));
            o.add("codPro", l.get("codPro"));
            o.add("descPro", l.get("descPro"));
            o.add("tipoPro", l.get("tipoPro"));
            o.addProperty("codCat", category(st, ev));
            o.addProperty("codSubCat", ev.get("IdCompeticion").getAsString());
            o.add("cuota", l.get("cuota"));
            o.addProperty("inicioEvento", Store.netDate(ev.get("inicio").getAsLong()));
            o.add("estadoLinea", l.get("estadoLinea"));
            o.add("resultado", l.get("resultado"));
            o.addProperty("idEquipoLocal", ev.has("IdEquipoCasa") ? ev.get("IdEquipoCasa").getAsString() : "");
            o.addProperty("idEquipoVisitante", ev.has("IdEquipoVisitante") ? ev.get("IdEquipoVisitante").getAsString() : "");
            o.addProperty("PayoutPosible", false);
            o.addProperty("PayoutRealizado", false);
            o.addProperty("CuotaPayout", 0);
            o.addProperty("ModalidadRelacionadaPayout", 0);
            o.add("ActionPayout", JsonNull.INSTANCE);
            lines.add(o);
        }
        d.add("lineas", lines);
        JsonObject out = new JsonObject();
        out.add("datos", d);
        out.addProperty("resultado", "1");
        out.addProperty("CobroBoletoPermitido", chargeable(t));
        out.add("codBarras", t.get("codigo"));
        return out;
    }

    /** The same ticket in the scan lookup's shape (Codigo, SitPremio, SitCobro, Lineas[{CodEve, ...}]). */
    private static JsonObject scanned(Store st, JsonObject t) {
        JsonObject n = current(st, t).getAsJsonObject("datos");
        JsonObject d = new JsonObject();
        String[][] keys = {{"Codigo", "codBol"}, {"Cuota", "cuota"}, {"Eliminado", "eliminado"}, {"FechaHora", "fecha"},
                {"Hora", "hora"}, {"Importe", "importe"}, {"NumApuestas", "numLineas"}, {"Premio", "premio"},
                {"SitPremio", "estado"}, {"SitCobro", "sitCob"}, {"Tipo", "tipoApuesta"}, {"FechaCierre", "fechaCierre"}};
        for (String[] k : keys) d.add(k[0], n.get(k[1]));
        String[][] lineKeys = {{"CodEve", "codEve"}, {"DescEve", "descEve"}, {"Cuota", "cuota"}, {"CodSit", "estadoLinea"},
                {"CodMod", "codMod"}, {"CodPro", "codPro"}, {"codCat", "codCat"}, {"TipoPro", "tipoPro"},
                {"DescPro", "descPro"}, {"DescMod", "descMod"}, {"CodLinea", "codLinea"}, {"Resultados", "resultado"},
                {"inicioEvento", "inicioEvento"}, {"idEquipoLocal", "idEquipoLocal"},
                {"idEquipoVisitante", "idEquipoVisitante"}, {"CodSubcat", "codSubCat"}, {"ActionPayout", "ActionPayout"}};
        JsonArray lines = new JsonArray();
        for (JsonElement e : n.getAsJsonArray("lineas")) {
            JsonObject o = new JsonObject();
            for (String[] k : lineKeys) o.add(k[0], e.getAsJsonObject().get(k[1]));
            lines.add(o);
        }
        d.add("Lineas", lines);
        return d;
    }

    /** The sport category (codCat) of the event's competition. */
    private static int category(Store st, JsonObject ev) {
        String sport = st.competitions.get(ev.get("IdCompeticion").getAsInt()).get("deporte").getAsString();
        for (JsonElement e : st.catalog.getAsJsonArray("deportes")) {
            if (e.getAsJsonObject().get("value").getAsString().equals(sport)) return e.getAsJsonObject().get("categoria").getAsInt();
        }
        return 0;
    }
}

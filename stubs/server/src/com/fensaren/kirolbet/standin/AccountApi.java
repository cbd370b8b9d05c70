package com.fensaren.kirolbet.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Login (LoginRequest), is-logged with balances (LoginManager), logoff (LogoffManager) and the
 * session token (TokenLoader).
 */
class AccountApi {

    /** loginCode values that LoginRequest handles. */
    static final int OK = 0, USER_STATE = 1, PENDING_ACCEPTANCE = 2, REJECTED = 3, OTHER_COMMUNITY = 5;
    /** EstadoUsuario: 1 active, 2 blocked, 3 unverified (may enter), 4 self-excluded. */
    static final int ACTIVE = 1, UNVERIFIED = 3;

    static void register(StandInServer s, Store st) {
        // Form params Username, Password, IdDevice, TipoSaldoLogin, RedirectUrl, IsMobile.
        s.route("POST", "/api/(\\w+)/usuario/login", (r, m) -> {
            synchronized (st) {
                return login(st, r, r.lang(m.group(1)));
            }
        });
        // JSON body {TipoSaldoLogin}; the session comes from the cookies or the DeviceId header.
        s.route("POST", "/api/usuario/isLogged", (r, m) -> {
            synchronized (st) {
                JsonObject session = st.session(r);
                JsonObject user = session == null ? null : st.users.get(session.get("usuario").getAsString());
                JsonObject out = new JsonObject();
                out.addProperty("isLogged", user == null ? "0" : "1");
                out.addProperty("userName", user == null ? "" : user.get("usuario").getAsString());
                out.add("Saldos", balances(user));
                out.add("InfoPromos", user != null && user.has("promos") ? user.get("promos") : new JsonArray());
                return out;
            }
        });
        s.route("POST", "/api/(\\w+)/usuario/logoff", (r, m) -> {
            JsonObject out = new JsonObject();
            out.addProperty("logOff", st.endSession(st.session(r)));
            return StandInServer.Reply.json(200, out)
                    .header("Set-Cookie", "ASP.NET_SessionId=; Path=/; Max-Age=0")
                    .header("Set-Cookie", ".ASPXAUTH=; Path=/; Max-Age=0");
        });
        // JSON body {seed}: the tokenSeed a login gave; answers a fresh token for that session.
        s.route("POST", "/api/usuario/token", (r, m) -> {
            JsonObject session = st.sessionBySeed(r.param("seed"));
            JsonObject out = new JsonObject();
            if (session == null) {
                // No session behind the seed (a guest): no token, and the page opens as for a guest.
                out.addProperty("token", "");
                return out;
            }
            String token = UUID.randomUUID().toString();
            synchronized (st) {
                session.addProperty("token", token);
            }
            out.addProperty("token", token);
            return out;
        });
    }

    private static Object login(Store st, Req r, String lang) {
        String name = r.param("Username").trim().toLowerCase();
        JsonObject user = st.users.get(name);
        JsonObject out = new JsonObject();
        JsonObject result = new JsonObject();
        JsonObject validation = new JsonObject();
        int code;
        String message = "";
        JsonObject session = null;

        if (user == null || !user.get("password").getAsString().equals(r.param("Password"))) {
            code = REJECTED;
            st.failedLogins.merge(name, 1, Integer::sum);
            message = "Usuario o contraseña incorrectos.";
        } else if (!user.get("comunidad").getAsString().equals(r.communityCode())) {
            code = OTHER_COMMUNITY;
            message = "Tu usuario pertenece a otra comunidad.";
        } else {
            st.failedLogins.remove(name);
            int state = user.get("estadoUsuario").getAsInt();
            JsonObject pending = user.has("pendientes") ? user.getAsJsonObject("pendientes") : new JsonObject();
            boolean anyPending = pending.has("PoliticaPrivacidad") && pending.get("PoliticaPrivacidad").getAsBoolean()
                    || pending.has("Contrato") && pending.get("Contrato").getAsBoolean();
            if (state != ACTIVE) {
                code = USER_STATE;
                message = state == UNVERIFIED ? "Tu cuenta está pendiente de verificación."
                        : state == 2 ? "Tu usuario está bloqueado." : "Tu usuario está autoexcluido.";
            } else {
                code = anyPending ? PENDING_ACCEPTANCE : OK;
            }
            validation.addProperty("EstadoUsuario", state);
            if (state == ACTIVE || state == UNVERIFIED) {
                session = st.newSession(user, r.communityCode(), r.deviceId());
                JsonObject basic = new JsonObject();
                basic.add("CodCli", user.get("codCli"));
                result.add("DatosBasicos", basic);
                JsonObject account = new JsonObject();
                account.add("UserName", user.get("usuario"));
                account.add("Saldos", balances(user));
                account.add("InfoPromos", user.has("promos") ? user.get("promos") : new JsonArray());
                result.add("DatosCuenta", account);
                result.add("AceptacionesPendientes", pending);
            }
        }
        result.add("ValidationResult", validation);

        out.addProperty("url", "/Mobile/" + lang + "/Index");
        out.addProperty("sessionId", session == null ? "" : session.get("sessionId").getAsString());
        out.addProperty("aspxAuth", session == null ? "" : session.get("aspxAuth").getAsString());
        out.addProperty("isLogged", session == null ? "0" : "1");
        out.addProperty("codEmpresa", user == null ? r.communityCode() : user.get("comunidad").getAsString());
        out.addProperty("loginCode", code);
        out.addProperty("numeroIntentosLogin", String.valueOf(st.failedLogins.getOrDefault(name, 0)));
        out.addProperty("loginMessage", message);
        out.addProperty("autoLogin", session == null ? "0" : user.get("autoLogin").getAsString());
        out.addProperty("tokenSeed", session == null ? "" : session.get("tokenSeed").getAsString());
        out.add("loginResult", result);
        StandInServer.Reply reply = StandInServer.Reply.json(200, out);
        if (session != null) {
            reply.header("Set-Cookie", "ASP.NET_SessionId=" + session.get("sessionId").getAsString() + "; Path=/; HttpOnly")
                    .header("Set-Cookie", ".ASPXAUTH=" + session.get("aspxAuth").getAsString() + "; Path=/; HttpOnly");
        }
        return reply;
    }

    /** Saldos{SaldoTotal, SaldoDeposito, SaldoPremios, CarterasSaldosBonos{Apuesta, Casino, Slots}}; zeros without a user. */
    static JsonObject balances(JsonObject user) {
        double deposit = user == null ? 0 : user.get("saldoDeposito").getAsDouble();
        double prizes = user == null ? 0 : user.get("saldoPremios").getAsDouble();
        JsonObject b = user != null && user.has("bonos") ? user.getAsJsonObject("bonos") : null;
        JsonObject wallets = new JsonObject();
        for (String k : new String[]{"Apuesta", "Casino", "Slots"}) {
            wallets.addProperty(k, b != null && b.has(k) ? b.get(k).getAsDouble() : 0.0);
        }
        JsonObject saldos = new JsonObject();
        saldos.addProperty("SaldoTotal", String.format(java.util.Locale.ROOT, "%.2f", deposit + prizes));
        saldos.addProperty("SaldoDeposito", deposit);
        saldos.addProperty("SaldoPremios", prizes);
        saldos.add("CarterasSaldosBonos", wallets);
        return saldos;
    }
}

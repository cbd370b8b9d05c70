package com.fensaren.kirolbet.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app itself: version check (AppVersionChecker), install/update reports (DeviceInfoSender),
 * the update APK, and the push server (device registration, channel subscribe/unsubscribe).
 */
class AppApi {

    static void register(StandInServer s, Store st) {
        // {versionServidor, urlDescarga, dgp}; with ?version=a.b.c.d also whether it is older than the held one.
        s.route("GET", "/api/app/version", (r, m) -> {
            JsonObject v = st.app.getAsJsonObject("version");
            boolean dgp = v.get("dgp").getAsBoolean();
            JsonObject out = new JsonObject();
            out.add("versionServidor", v.get("versionServidor"));
            out.addProperty("urlDescarga", dgp ? v.get("paquete").getAsString() : r.base + "/descargas/" + v.get("apk").getAsString());
            out.addProperty("dgp", dgp);
            if (!r.param("version").isEmpty()) {
                out.addProperty("actualizar", compare(r.param("version"), v.get("versionServidor").getAsString()) < 0);
            }
            return out;
        });
        s.route("POST", "/api/app/instalacion", (r, m) -> report(st, r, "instalacion"));
        s.route("POST", "/api/app/actualizacion", (r, m) -> report(st, r, "actualizacion"));
        // The update APK: data/apk/<name> when present, else an archive naming the held version.
        s.route("GET", "/descargas/([\\w.-]+\\.apk)", (r, m) -> {
            JsonObject v = st.app.getAsJsonObject("version");
            if (!v.get("apk").getAsString().equals(m.group(1))) return StandInServer.Reply.json(404, Store.error("No existe"));
            Path file = st.dir.resolve("apk").resolve(m.group(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : archive(v.get("versionServidor").getAsString());
            return new StandInServer.Reply(200, "application/vnd.android.package-archive", body)
                    .header("Content-Disposition", "attachment; filename=\"" + m.group(1) + "\"");
        });
        // Push server. Registration: {RegistrationId, DeviceType, DeviceId, Enterprise, Language}.
        s.route("POST", "/push/dispositivos", (r, m) -> {
            String device = r.param("DeviceId");
            if (device.isEmpty()) return StandInServer.Reply.json(400, Store.error("Falta DeviceId"));
            synchronized (st) {
                st.pushDevices.put(device, r.json);
                return device(st, device);
            }
        });
        // {DeviceId, EnterpriseId, Channels[]}: channels kept per device.
        s.route("POST", "/push/canales/suscribir", (r, m) -> channels(st, r, true));
        s.route("POST", "/push/canales/desuscribir", (r, m) -> channels(st, r, false));
        s.route("GET", "/push/dispositivos/([^/]+)", (r, m) -> {
            synchronized (st) {
                return device(st, m.group(1));
            }
        });
    }

    private static Object channels(Store st, Req r, boolean subscribe) {
        String device = r.param("DeviceId");
        if (device.isEmpty() || !r.json.has("Channels") || !r.json.get("Channels").isJsonArray()) {
            return StandInServer.Reply.json(400, Store.error("Faltan DeviceId o Channels"));
        }
        synchronized (st) {
            Set<String> set = st.channelsByDevice.computeIfAbsent(device, k -> new TreeSet<>());
            for (JsonElement c : r.json.getAsJsonArray("Channels")) {
                if (subscribe) set.add(c.getAsString()); else set.remove(c.getAsString());
            }
            return device(st, device);
        }
    }

    private static JsonObject device(Store st, String device) {
        JsonObject out = new JsonObject();
        out.addProperty("DeviceId", device);
        out.addProperty("Registrado", st.pushDevices.containsKey(device));
        if (st.pushDevices.containsKey(device)) out.add("Dispositivo", st.pushDevices.get(device));
        JsonArray list = new JsonArray();
        for (String c : st.channelsByDevice.getOrDefault(device, new TreeSet<>())) list.add(c);
        out.add("Channels", list);
        return out;
    }

    /** {IdUnico, VersionApp, Fecha, ...}: kept per device and kind; insertOk 1 when stored. */
    private static JsonObject report(Store st, Req r, String kind) {
        JsonObject out = new JsonObject();
        boolean ok = !r.param("IdUnico").isEmpty() && !r.param("VersionApp").isEmpty();
        if (ok) {
            synchronized (st) {
                st.deviceReports.computeIfAbsent(r.param("IdUnico"), k -> new JsonObject()).add(kind, r.json);
            }
        }
        out.addProperty("insertOk", ok ? 1 : 0);
        return out;
    }

    /** Compares dotted versions numerically ("3.1.9.0" < "3.2.0.0"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /**
     * Builds a zip whose only entry is a JAR-style META-INF/MANIFEST.MF holding the version.
     * Android cannot install such an archive, because an installable package needs
     * AndroidManifest.xml and compiled code, even though the download route sends it with the APK
     * content type.
     */
    private static byte[] archive(String version) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nImplementation-Version: " + version + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}

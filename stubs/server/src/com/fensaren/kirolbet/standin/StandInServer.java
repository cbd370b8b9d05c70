package com.fensaren.kirolbet.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the operator's servers (site API and push server), on loopback. Paths are the ones
 * of res/values/links.xml. A path may start with "/c/<Codigo>", the base URL that community.json
 * gives each community; without it the request belongs to the community marked "Nacional".
 * Answers are computed from the store loaded from stubs/server/data.
 *
 * Start: {@code mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.fensaren.kirolbet.standin.StandInServer} (port: -Dstandin.port, data
 * directory: -Dstandin.data).
 */
public class StandInServer {

    public static final int DEFAULT_PORT = 8787;

    /** Handles one matched route; returns a JsonElement (sent as 200 JSON) or a Reply. */
    interface Handler {
        Object handle(Req req, Matcher m) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private static final Pattern COMMUNITY_PREFIX = Pattern.compile("^/c/([^/]+)(/.*)$");

    private final List<Route> routes = new ArrayList<>();
    private final Store store;
    private final HttpServer http;

    private StandInServer(int port, Store store) throws IOException {
        this.store = store;
        CatalogApi.register(this, store);
        AccountApi.register(this, store);
        TicketApi.register(this, store);
        AppApi.register(this, store);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts on loopback at the given port (0 picks a free one) with the data of the data directory. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port, Store.load(dataDir()));
    }

    public static StandInServer start(int port, Path dataDir) throws IOException {
        return new StandInServer(port, Store.load(dataDir));
    }

    /** -Dstandin.data, else stubs/server/data under the working directory (the project's basedir). */
    public static Path dataDir() {
        String dir = System.getProperty("standin.data");
        if (dir != null) return Paths.get(dir);
        Path p = Paths.get("stubs", "server", "data");
        if (!Files.isDirectory(p)) p = Paths.get("data");
        return p;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    void route(String method, String regex, Handler handler) {
        routes.add(new Route(method, regex, handler));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            JsonObject community = store.nationalCommunity();
            String prefix = "";
            Matcher cm = COMMUNITY_PREFIX.matcher(path);
            if (cm.matches()) {
                community = store.community(cm.group(1));
                prefix = "/c/" + cm.group(1);
                path = cm.group(2);
            }
            reply = null;
            boolean pathKnown = false;
            if (community == null) {
                reply = Reply.json(404, Store.error("Comunidad desconocida"));
            } else {
                for (Route r : routes) {
                    Matcher m = r.pattern.matcher(path);
                    if (!m.matches()) continue;
                    pathKnown = true;
                    if (!r.method.equals(ex.getRequestMethod())) continue;
                    Req req = new Req(ex, path, community, prefix);
                    Object out = r.handler.handle(req, m);
                    reply = out instanceof Reply ? (Reply) out : Reply.json(200, (JsonElement) out);
                    break;
                }
                if (reply == null) {
                    reply = Reply.json(pathKnown ? 405 : 404, Store.error(pathKnown ? "Método no permitido" : "No encontrado: " + path));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Store.error(String.valueOf(e)));
        }
        for (String[] h : reply.headers) ex.getResponseHeaders().add(h[0], h[1]);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    /** A response: status, content type, body and extra headers. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        Reply header(String name, String value) {
            headers.add(new String[]{name, value});
            return this;
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.getInteger("standin.port", DEFAULT_PORT);
        StandInServer server = start(port);
        System.out.println("Stand-in server on http://localhost:" + server.port() + " (data: " + dataDir().toAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}

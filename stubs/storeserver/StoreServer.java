/*
 * Stand-in for the e-book store's API server, which can't be had: a small local HTTP server
 * (the JDK's com.sun.net.httpserver) on 127.0.0.1 that answers from the data files in stubs/data.
 * One handler per path prefix; other parts add theirs with handle(prefix, handler).
 */
package storeserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StoreServer {
    /** The port the app's server setting names (R.string.domain 127.0.0.1:18080); tests use any free port (0). */
    public static final int DEFAULT_PORT = 18080;

    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** The folder of the data files: bookshelf.json, recommended.json, files/, fonts/ and the others' files. */
    public final File dataDir;

    private StoreServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        BookshelfHandler bookshelf = new BookshelfHandler(new File(dataDir, "bookshelf.json"));
        handle("/api/v1/me/contents", bookshelf);
        handle("/api/v1/me/content/", bookshelf);
        handle("/api/v1/me/series/", new RecommendedHandler(new File(dataDir, "recommended.json")));
        handle("/api/v1/me/licenses/", new LicenseHandler());
        handle("/files/", new FileHandler("/files/", new File(dataDir, "files")));
        handle("/fonts/", new FileHandler("/fonts/", new File(dataDir, "fonts")));
        CoinHandler coins = new CoinHandler(new File(dataDir, "coin_products.json"));
        handle("/api/v1/coin/", coins);
        handle("/api/v1/me/coin/", coins);
        handle(com.solvania.pushtracker.PushTrackerHandler.CONTEXT, new com.solvania.pushtracker.PushTrackerHandler());
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) with the data of stubs/data (or -Dstore.data). */
    public static StoreServer start(int port) throws IOException {
        StoreServer s = new StoreServer(new File(System.getProperty("store.data", "stubs/data")), port);
        s.server.start();
        return s;
    }

    public void handle(String prefix, HttpHandler handler) {
        server.createContext(prefix, handler);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The API root to give the app's setting, ending in "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Reads a JSON data file into maps and lists; whole numbers become Long. */
    public static Object readJson(File file) throws IOException {
        return whole(JSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    private static Object whole(Object value) {
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            return ((Double) value).longValue();
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put((String) e.getKey(), whole(e.getValue()));
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(whole(o));
            return list;
        }
        return value;
    }

    /** Sends body as JSON, with the server's clock as server_time, as every API reply carries it. */
    public static void sendJson(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        body.put("server_time", serverTime());
        byte[] bytes = JSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, bytes);
    }

    public static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static Map<String, Object> error(String error, String description) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("error_description", description);
        return body;
    }

    public static String serverTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** Decodes a query string or a form body: each name with its values in order. */
    public static Map<String, List<String>> params(String encoded) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    public static String param(Map<String, List<String>> params, String name, String fallback) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }

    /** Runs the server until the process ends: args[0] is the port (default 0), the base URL is printed. */
    public static void main(String[] args) throws IOException {
        StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.getBaseUrl());
    }
}

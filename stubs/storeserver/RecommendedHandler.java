/*
 * Part of the store API stand-in (see StoreServer): a series' recommended contents, from
 * recommended.json (series id -> list of contents).
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RecommendedHandler implements HttpHandler {
    private static final Pattern RECOMMENDED = Pattern.compile("/api/v1/me/series/(\\d+)/recommended");

    private final Map<String, Object> bySeries;

    @SuppressWarnings("unchecked")
    RecommendedHandler(File data) throws IOException {
        bySeries = (Map<String, Object>) StoreServer.readJson(data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(HttpExchange exchange) throws IOException {
        Matcher m = RECOMMENDED.matcher(exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || !m.matches()) {
            StoreServer.sendJson(exchange, 404, StoreServer.error("not_found", "No such resource."));
            return;
        }
        List<Object> list = (List<Object>) bySeries.getOrDefault(m.group(1), new ArrayList<>());
        StoreServer.sendJson(exchange, 200, BookshelfHandler.contents(list, list.size()));
    }
}

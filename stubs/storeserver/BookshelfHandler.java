/*
 * Part of the store API stand-in (see StoreServer): the user's bookshelf from bookshelf.json,
 * paged by head_id, by ids, and the reading state the app uploads, which it keeps in memory.
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BookshelfHandler implements HttpHandler {
    private static final Pattern READING_STATE = Pattern.compile("/api/v1/me/content/(\\d+)/reading_state");

    /** {"series": {...}, "content": {...}} pairs in the order the store lists them. */
    private final List<Map<String, Object>> pairs;

    @SuppressWarnings("unchecked")
    BookshelfHandler(File data) throws IOException {
        pairs = (List<Map<String, Object>>) ((Map<String, Object>) StoreServer.readJson(data)).get("contents");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, List<String>> query = StoreServer.params(exchange.getRequestURI().getRawQuery());
        Matcher readingState = READING_STATE.matcher(path);
        synchronized (pairs) {
            if ("GET".equals(method) && path.equals("/api/v1/me/contents")) {
                page(exchange, Long.parseLong(StoreServer.param(query, "head_id", "0")),
                        Integer.parseInt(StoreServer.param(query, "per_time", "20")));
            } else if ("GET".equals(method) && path.equals("/api/v1/me/contents/target")) {
                List<Object> found = new ArrayList<>();
                List<String> ids = query.getOrDefault("content_id[]", new ArrayList<>());
                for (Map<String, Object> pair : pairs) {
                    if (ids.contains(String.valueOf(content(pair).get("id")))) found.add(pair);
                }
                StoreServer.sendJson(exchange, 200, contents(found, found.size()));
            } else if ("PATCH".equals(method) && readingState.matches()) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                updateReadingState(exchange, Long.parseLong(readingState.group(1)), StoreServer.params(body));
            } else {
                StoreServer.sendJson(exchange, 404, StoreServer.error("not_found", "No such resource."));
            }
        }
    }

    /** The page starting at the content head_id (0: the first), and the id that starts the next. */
    private void page(HttpExchange exchange, long headId, int perTime) throws IOException {
        int start = 0;
        while (headId != 0 && start < pairs.size() && !Long.valueOf(headId).equals(content(pairs.get(start)).get("id"))) {
            start++;
        }
        int end = Math.min(start + perTime, pairs.size());
        Map<String, Object> reply = contents(new ArrayList<>(pairs.subList(start, end)), pairs.size());
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("next_head_id", end < pairs.size() ? content(pairs.get(end)).get("id") : null);
        reply.put("pagination", pagination);
        StoreServer.sendJson(exchange, 200, reply);
    }

    private void updateReadingState(HttpExchange exchange, long id, Map<String, List<String>> form) throws IOException {
        for (Map<String, Object> pair : pairs) {
            Map<String, Object> content = content(pair);
            if (Long.valueOf(id).equals(content.get("id"))) {
                content.put("reading_progress_status", Long.parseLong(StoreServer.param(form, "reading_progress_status", "0")));
                content.put("last_opened_position", StoreServer.param(form, "last_opened_position", ""));
                content.put("last_read_at", StoreServer.param(form, "last_read_at", null));
                StoreServer.sendJson(exchange, 200, new LinkedHashMap<>());
                return;
            }
        }
        StoreServer.sendJson(exchange, 404, StoreServer.error("not_found", "The content is not on the bookshelf."));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> content(Map<String, Object> pair) {
        return (Map<String, Object>) pair.get("content");
    }

    static Map<String, Object> contents(List<Object> list, int count) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("contents", list);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("response", response);
        reply.put("count", count);
        return reply;
    }
}

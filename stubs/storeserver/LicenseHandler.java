/*
 * Part of the store API stand-in (see StoreServer): the content licence server. It can't be had
 * and grants nothing: every request is refused as not licensed (422, which the app reads as a
 * refused licence, not as a lost session).
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;

final class LicenseHandler implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StoreServer.sendJson(exchange, 422, StoreServer.error("not_licensed", "This content is not licensed."));
    }
}

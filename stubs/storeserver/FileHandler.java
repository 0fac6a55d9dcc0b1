/*
 * Part of the store API stand-in (see StoreServer): serves the files under a folder of stubs/data
 * (content files under a licence's url_prefix, fonts).
 */
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class FileHandler implements HttpHandler {
    private final String prefix;
    private final File root;

    FileHandler(String prefix, File root) {
        this.prefix = prefix;
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath().substring(prefix.length()));
        boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
        if (!"GET".equals(exchange.getRequestMethod()) || !inside || !file.isFile()) {
            StoreServer.send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        StoreServer.send(exchange, 200, Files.readAllBytes(file.toPath()));
    }
}

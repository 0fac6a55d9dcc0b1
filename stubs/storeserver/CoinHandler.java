/*
 * Part of the store API stand-in (see StoreServer): the coin products of coin_products.json (the
 * billing stand-in sells the same SKUs), and the verification of a coin purchase's receipt, which it
 * accepts only as the billing stand-in issued it, and each one once.
 */
package storeserver;

import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CoinHandler implements HttpHandler {
    private final File data;
    /** The receipts already turned into coins. */
    private final Set<String> credited = new HashSet<>();

    CoinHandler(File data) {
        this.data = data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && path.equals("/api/v1/coin/products")) {
            List<Object> coins = new ArrayList<>();
            for (Object product : (List<?>) StoreServer.readJson(data)) {
                Map<String, Object> coin = new LinkedHashMap<>();
                coin.put("id", ((Map<?, ?>) product).get("productId"));
                coins.add(coin);
            }
            Map<String, Object> products = new LinkedHashMap<>();
            products.put("product_coins", coins);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("response", products);
            body.put("count", coins.size());
            StoreServer.sendJson(exchange, 200, body);
        } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/v1/me/coin/android/buy")) {
            Map<String, List<String>> form = StoreServer.params(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String receipt = StoreServer.param(form, "receipt", null);
            boolean valid = InAppBillingService.isIssued(receipt, StoreServer.param(form, "signature", null));
            synchronized (credited) {
                valid = valid && credited.add(receipt);
            }
            if (valid) {
                StoreServer.sendJson(exchange, 200, new LinkedHashMap<>());
            } else {
                StoreServer.sendJson(exchange, 422, StoreServer.error("invalid_receipt",
                        "The receipt was not issued by the store, or its coins were given already."));
            }
        } else {
            StoreServer.sendJson(exchange, 404, StoreServer.error("not_found", "No such resource."));
        }
    }
}

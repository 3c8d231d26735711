// Stand-in for the pedometer's reward server (not in this repository), which NotificationStepService
// reports steps to with GET v2/reward/callback. A small HTTP server on loopback: it checks each
// report's eventToken against its eventId the way the app makes it (SHA-1 hex of the eventId followed
// by the shared secret), keeps the latest step count per uid, prints what it received and answers
// 200, or 403 for a bad token.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RewardServer {
    private static final String EVENT_TOKEN_SECRET_KEY = "YOUR_EVENT_TOKEN_SECRET_KEY";

    private final HttpServer server;
    private final Map<String, Integer> stepCounts = new ConcurrentHashMap<>();
    private final AtomicInteger reports = new AtomicInteger();

    public RewardServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/reward/callback", this::callback);
        server.start();
    }

    /** The base URL that JS hands to JalroLia.setServerBaseUrl. */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    /** The latest step count reported for uid with a valid token, or null. */
    public Integer stepCount(String uid) {
        return stepCounts.get(uid);
    }

    /** How many reports came with a valid token. */
    public int reports() {
        return reports.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void callback(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        boolean valid = query.containsKey("eventId") && token(query.get("eventId")).equals(query.get("eventToken"));
        if (valid) {
            stepCounts.put(query.get("uid"), Integer.parseInt(query.get("stepCount")));
            reports.incrementAndGet();
        }
        int status = valid ? 200 : 403;
        System.out.println("RewardServer: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String token(String eventId) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest((eventId + EVENT_TOKEN_SECRET_KEY).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the conversion tracker's collector (an ad-conversion service, not in this repository),
// which the tracker POSTs its batches to: <prefix>/<appId>/event (queued events) and
// <prefix>/<appId>/heartbeat. A small HTTP server on loopback: it inflates a deflated body
// (Content-Encoding: deflate), keeps and prints each batch, answers 200, a heartbeat with the sampling
// config {"samplingRate":100,"samplingInfos":[]}, and 400 for a body that is not a JSON array.
// The tracker is pointed at it with the system property ntracker.collector.url = url().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class TrackerCollector {
    public static final String PREFIX = "/nlog/sdk/v1/";
    private static final String SAMPLING = "{\"samplingRate\":100,\"samplingInfos\":[]}";

    /** One batch received: the request's path and its (inflated) JSON body. */
    public record Batch(String path, String body) {
        public boolean isHeartbeat() {
            return path.endsWith("/heartbeat");
        }
    }

    private final HttpServer server;
    private final List<Batch> received = new ArrayList<>();

    private TrackerCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::collect);
        server.start();
    }

    /** Starts on the given port (0: one the system chooses). */
    public static TrackerCollector start(int port) throws IOException {
        return new TrackerCollector(port);
    }

    /** The base URL, followed by the app id: the value of ntracker.collector.url. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PREFIX;
    }

    /** The batches received so far, oldest first. */
    public synchronized List<Batch> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void collect(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean heartbeat = path.endsWith("/heartbeat");
        int status = 404;
        String answer = null;
        if (exchange.getRequestMethod().equals("POST") && (heartbeat || path.endsWith("/event"))) {
            InputStream in = exchange.getRequestBody();
            if ("deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new InflaterInputStream(in);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("[") && body.endsWith("]")) {
                synchronized (this) {
                    received.add(new Batch(path, body));
                }
                status = 200;
                answer = heartbeat ? SAMPLING : null;
            } else {
                status = 400;
            }
            System.out.println("TrackerCollector: POST " + path + " -> " + status + " " + body);
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        if (answer != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Runs on its own: java stubs/standin/TrackerCollector.java [port]. */
    public static void main(String[] args) throws IOException {
        TrackerCollector collector = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("TrackerCollector: listening; start the app with -Dntracker.collector.url=" + collector.url());
    }
}

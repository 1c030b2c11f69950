/*
 * Starts a JDK HttpServer on a free local port and points the app's base URL at it, so every app
 * request lands here. The server answers on its own threads while tests read on the main thread,
 * so the request list is only touched under its lock. waitFor pumps the Robolectric main looper
 * between short sleeps, so that Volley's answers get delivered.
 */
package toshiba.parkus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tests' own server on 127.0.0.1, which MainActivity.baseUrl is pointed at: it records each
 * request, echoes what is posted and answers GET AvailabilityEdges with {@link #edges}.
 */
class RecordingServer implements AutoCloseable {

    private final HttpServer server;
    /** Each request as {route, query, body}; the route is the path after /parkus/. */
    private final List<String[]> requests = new ArrayList<>();
    volatile String edges = "[]";

    RecordingServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for baseUrl; a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/parkus/", exchange -> {
            String route = exchange.getRequestURI().getPath().substring("/parkus/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests) {
                requests.add(new String[]{route, exchange.getRequestURI().getQuery(), body});
            }
            // Routes starting with get/ answer with edges, and every other route gets its own body
            // echoed back.
            byte[] answer = (route.startsWith("get/") ? edges : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The server must be created before the app makes any request, because loadHeatmap reads
        // baseUrl each time it builds a URL.
        MainActivity.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/parkus";
    }

    /** The bodies (item 2) or queries (item 1) of the requests to one route, in arrival order. */
    List<String> received(String route, int item) {
        List<String> out = new ArrayList<>();
        synchronized (requests) {
            for (String[] request : requests) {
                if (request[0].equals(route)) {
                    out.add(request[item]);
                }
            }
        }
        return out;
    }

    int count() {
        synchronized (requests) {
            return requests.size();
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds: answers arrive on other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms make the ten seconds. The condition is checked before each sleep, so
        // one that already holds returns at once. On timeout the method returns quietly and leaves
        // the caller's assertions to fail.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void close() {
        // stop(0) shuts down without waiting for open exchanges to finish.
        server.stop(0);
    }
}

/*
 * Stand-in for the ParkUs server, written for this project: the real server is not available
 * here. Plain Java with no dependencies; start it with `java stubs/UploadServer.java PORT` and
 * point the app at it with MainActivity.baseUrl = "http://127.0.0.1:PORT/parkus".
 * It keeps what it is sent in memory, prints one line per request, and computes the heatmap
 * (GET /parkus/get/AvailabilityEdges) from the parking-availability reports it holds.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    /** Route name (SensorsData, FeedbackData, ...) to the bodies received on it. */
    static final Map<String, List<String>> saved = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/parkus/save/", UploadServer::save);
        server.createContext("/parkus/get/AvailabilityEdges", UploadServer::edges);
        server.start();
        System.out.println("UploadServer listening on 127.0.0.1:" + args[0]);
    }

    static void save(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring("/parkus/save/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        System.out.println("POST " + route + " " + body);
        boolean isArray = route.equals("SensorsData");
        if (!exchange.getRequestMethod().equals("POST") || !List.of("SensorsData", "FeedbackData",
                "ParkingAvailabilityData", "LocationData").contains(route) || !body.startsWith(isArray ? "[" : "{")) {
            answer(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        synchronized (saved) {
            saved.computeIfAbsent(route, k -> new ArrayList<>()).add(body);
        }
        // The answer is what was stored: the same array, or the same object.
        answer(exchange, 200, body);
    }

    static void edges(HttpExchange exchange) throws IOException {
        System.out.println("GET AvailabilityEdges " + exchange.getRequestURI().getQuery());
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        double latitude, longitude, radius;
        try {
            latitude = Double.parseDouble(query.get("latitude"));
            longitude = Double.parseDouble(query.get("longitude"));
            radius = Double.parseDouble(query.get("radius"));
        } catch (RuntimeException e) {
            answer(exchange, 400, "{\"error\":\"latitude, longitude and radius are required\"}");
            return;
        }
        StringBuilder out = new StringBuilder("[");
        synchronized (saved) {
            for (String report : saved.getOrDefault("ParkingAvailabilityData", List.of())) {
                double destinationLatitude = Double.parseDouble(field(report, "destinationLatitude"));
                double destinationLongitude = Double.parseDouble(field(report, "destinationLongitude"));
                if (metres(latitude, longitude, destinationLatitude, destinationLongitude) > radius) {
                    continue;
                }
                if (out.length() > 1) {
                    out.append(',');
                }
                out.append("{\"startLatitude\":").append(destinationLatitude)
                        .append(",\"startLongitude\":").append(destinationLongitude)
                        .append(",\"endLatitude\":").append(Double.parseDouble(field(report, "latitude")))
                        .append(",\"endLongitude\":").append(Double.parseDouble(field(report, "longitude")))
                        .append(",\"parkingAvailability\":\"").append(field(report, "parkingAvailability")).append("\"}");
            }
        }
        answer(exchange, 200, out.append(']').toString());
    }

    /** The value of a key in a flat JSON object, quoted or not. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}\\s]+)").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the council's servers, which can't be reached here. On one loopback port it
 * serves the API under /api/ (get_cities.php and get_subjects_sub.php from stubs/data, and
 * add_report.php, which keeps each report and answers with a new moked hash), the site under /
 * (app/get.events.php?id= from stubs/data/events.json) and the URL shortener: a POST of
 * {"longUrl": ...} to /shorten answers {"id": short URL}, and the short URL redirects to the
 * long one.
 */
public class CouncilServer {

    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<String> links = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    /** Starts serving on the given port of 127.0.0.1; 0 takes a free one. */
    public CouncilServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/get_cities.php", exchange -> answer(exchange, 200, data("cities.json")));
        server.createContext("/api/get_subjects_sub.php", exchange -> answer(exchange, 200, data("subjects.json")));
        server.createContext("/api/add_report.php", this::report);
        server.createContext("/app/get.events.php", this::event);
        server.createContext("/shorten", this::shorten);
        server.createContext("/s/", this::redirect);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void report(HttpExchange exchange) throws IOException {
        reports.add(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        answer(exchange, 200, "{\"moked_hash\": \"" + UUID.randomUUID().toString().replace("-", "") + "\"}");
    }

    private void event(HttpExchange exchange) throws IOException {
        String id = form(exchange.getRequestURI().getRawQuery()).get("id");
        try {
            JSONObject item = new JSONObject(data("events.json")).optJSONObject(String.valueOf(id));
            answer(exchange, 200, item == null ? "{}" : new JSONObject().put("item", item).toString());
        } catch (JSONException e) {
            answer(exchange, 500, "{}");
        }
    }

    private void shorten(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            links.add(new JSONObject(body).getString("longUrl"));
            answer(exchange, 200, new JSONObject().put("id", url() + "s/" + (links.size() - 1)).toString());
        } catch (JSONException e) {
            answer(exchange, 400, "{\"error\": \"longUrl is missing\"}");
        }
    }

    private void redirect(HttpExchange exchange) throws IOException {
        try {
            String link = links.get(Integer.parseInt(exchange.getRequestURI().getPath().substring(3)));
            exchange.getResponseHeaders().set("Location", link);
            answer(exchange, 302, "");
        } catch (RuntimeException e) {
            answer(exchange, 404, "");
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String data(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs", "data", name)), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

/*
 * Keeps the scores it is sent in memory, highest first. A score is placed after any equal or
 * higher ones and answered with its 1-based place; any other request gets the best entries, eight
 * unless top is given.
 */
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

/**
 * Stand-in for the online score server, which cannot be had here. It runs with the JDK alone,
 * listens on 127.0.0.1 and keeps in memory the scores it is sent:
 *   java stubs/ScoreServer.java [port]      (port 8765 by default)
 * GET /scores?score=S&name=N&info1=..&info2=.. stores the score and answers its place, 1 the best.
 * GET /scores?top=K answers the best K entries as NAME@SCORE@NAME@SCORE...
 */
public final class ScoreServer {
    private final List<String> names = new ArrayList<>();
    private final List<Integer> scores = new ArrayList<>();

    public static HttpServer start(int port) throws IOException {
        ScoreServer table = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/scores", exchange -> {
            byte[] reply = table.answer(query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private synchronized String answer(Map<String, String> request) {
        if (request.containsKey("score")) {
            int score = Integer.parseInt(request.get("score"));
            int place = 0;
            while (place < scores.size() && scores.get(place) >= score) {
                place++;
            }
            scores.add(place, score);
            names.add(place, request.getOrDefault("name", ""));
            return Integer.toString(place + 1);
        }
        int count = Math.min(Integer.parseInt(request.getOrDefault("top", "8")), scores.size());
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < count; i++) {
            list.append(i == 0 ? "" : "@").append(names.get(i)).append('@').append(scores.get(i));
        }
        return list.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("score server on http://127.0.0.1:" + port + "/scores");
    }
}

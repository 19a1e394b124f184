// Stand-in for the calls configuration service that ConfLlamadas talks to (not part of the app
// build). Run: java stubs/calls-server/CallsConfigServer.java [port]   (default 8080)
// GET  /parentalcontrol/get_calls_config.php?sec=..&snumber=S            -> "E\nS\n" (0 when unset)
// POST /parentalcontrol/set_calls_config.php?sec=..&snumber=S&ent=E&sal=O -> stores (E,O), "OK"
// Any sec value is accepted; one (ent, sal) pair is kept per snumber. A repeated POST stores the
// same pair again, so Volley's retry is harmless.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CallsConfigServer {
    private static final Map<String, int[]> configs = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/parentalcontrol/get_calls_config.php", exchange -> {
            Map<String, String> q = query(exchange);
            int[] c = configs.getOrDefault(q.getOrDefault("snumber", ""), new int[]{0, 0});
            reply(exchange, 200, c[0] + "\n" + c[1] + "\n");
        });
        server.createContext("/parentalcontrol/set_calls_config.php", exchange -> {
            Map<String, String> q = query(exchange);
            try {
                int ent = Integer.parseInt(q.get("ent"));
                int sal = Integer.parseInt(q.get("sal"));
                configs.put(q.getOrDefault("snumber", ""), new int[]{ent, sal});
                reply(exchange, 200, "OK");
            } catch (Exception e) {
                reply(exchange, 400, "missing ent/sal");
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("calls config stand-in on http://127.0.0.1:" + port);
    }
}

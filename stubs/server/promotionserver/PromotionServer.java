/*
 * Stand-in for the SDK's promotion server and its ads config (the maker's ad server, which cannot
 * be had here): a small local server on 127.0.0.1 that answers each endpoint from what it was sent.
 * It issues tokens, records the devices that register or upload their info, lists promotions by
 * key from stubs/server/promotions.json, and serves stubs/server/ads-config.json at /ads/config.
 * Start it with: mvn -q test-compile exec:java -Dexec.mainClass=promotionserver.PromotionServer
 * -Dexec.classpathScope=test [-Dexec.args=PORT] (PORT defaults to 8080).
 */
package promotionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PromotionServer {
    static final String DATA_DIR = "stubs/server/";
    static final int CODE_SUCCESS = 6000;
    static final int CODE_BAD_REQUEST = 8001;
    static final int CODE_INVALID_TOKEN = 8002;

    /** Issued token to the device id it was bound to. */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Device id to the fields it registered or uploaded. */
    final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public PromotionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/login/binding", exchange -> bind(readForm(exchange)));
        route("/limit/api/sdk/register", this::record);
        route("/limit/api/sdk/device/info", this::record);
        route("/limit/api/sdk/promotion/self", this::promotions);
        route("/ads/config", exchange -> new JSONObject(read("ads-config.json")));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject bind(Map<String, String> form) throws Exception {
        String deviceId = form.get("bind-id");
        if (deviceId == null || deviceId.isEmpty()) {
            return status(CODE_BAD_REQUEST, "bind-id is required");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, deviceId);
        return status(CODE_SUCCESS, "success").put("data", new JSONObject().put("token", token));
    }

    private JSONObject record(HttpExchange exchange) throws Exception {
        if (!hasToken(exchange)) {
            return status(CODE_INVALID_TOKEN, "invalid token");
        }
        JSONObject fields = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        JSONObject device = devices.computeIfAbsent(fields.optString("device_id"), id -> new JSONObject());
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            device.put(key, fields.get(key));
        }
        return status(CODE_SUCCESS, "success");
    }

    private JSONObject promotions(HttpExchange exchange) throws Exception {
        if (!hasToken(exchange)) {
            return status(CODE_INVALID_TOKEN, "invalid token");
        }
        String key = parse(exchange.getRequestURI().getRawQuery()).get("key");
        JSONArray listed = new JSONObject(read("promotions.json")).optJSONArray(key == null ? "" : key);
        return status(CODE_SUCCESS, "success").put("data", listed == null ? new JSONArray() : listed);
    }

    private boolean hasToken(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        return token != null && tokens.containsKey(token);
    }

    private static JSONObject status(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        return parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return values;
    }

    private static String read(String dataFile) throws IOException {
        return new String(Files.readAllBytes(Paths.get(DATA_DIR, dataFile)), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private interface Answer {
        JSONObject answer(HttpExchange exchange) throws Exception;
    }

    /** Every endpoint answers 200 with a JSON body; a request it can't read gets CODE_BAD_REQUEST. */
    private void route(String path, Answer answer) {
        server.createContext(path, exchange -> {
            String body;
            try {
                body = answer.answer(exchange).toString();
            } catch (Exception e) {
                body = "{\"code\":" + CODE_BAD_REQUEST + ",\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    public static void main(String[] args) throws IOException {
        PromotionServer server = new PromotionServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Promotion server listening on http://127.0.0.1:" + server.getPort() + "/");
    }
}

/*
 * Stand-in for the market and account server (market.example cannot be reached here): the JDK's
 * HttpServer on 127.0.0.1, serving api.php, history.php and account.php from stubs/market-data.json.
 * Sessions and push tokens live in memory; while down is set, every request gets 503.
 */
package market;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MarketServer {
    /** Push tokens by installation_id, as register_push and unregister_push leave them. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    public volatile boolean down;
    final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    final JSONObject data;
    final HttpServer server;

    public MarketServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/market-data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject reply = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject member = sessions.get(session(exchange));
            if (down) code = 503;
            else if (path.equals("/api.php")) {
                reply.put("updated_at", data.get("updated_at")).put("coins", data.get("coins"));
                if (member != null) reply.put("access", new JSONObject().put("viewer_id", member.get("id"))
                        .put("relative_score", member.get("relative_score")).put("tier_id", member.get("tier_id")));
            } else if (path.equals("/history.php")) code = history(exchange, reply);
            else if (path.equals("/account.php")) code = account(exchange, member, reply);
            else code = 404;
        } catch (JSONException | RuntimeException error) {
            code = 400;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
    }

    static String session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";"))
                if (part.trim().startsWith("session=")) return part.trim().substring(8);
        return "";
    }

    /** The last days points of a known coin's history. */
    int history(HttpExchange exchange, JSONObject reply) throws JSONException {
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) query.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        String symbol = query.get("coin");
        int days = Integer.parseInt(query.get("days"));
        JSONArray coins = data.getJSONArray("coins");
        boolean known = false;
        for (int i = 0; i < coins.length(); i++) known |= coins.getJSONObject(i).getString("symbol").equals(symbol);
        if (!known) return 404;
        JSONArray all = data.getJSONObject("history").optJSONArray(symbol), points = new JSONArray();
        if (all != null) for (int i = Math.max(0, all.length() - days); i < all.length(); i++) points.put(all.get(i));
        reply.put("points", points);
        return 200;
    }

    int account(HttpExchange exchange, JSONObject member, JSONObject reply) throws IOException, JSONException {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String action = body.getString("action");
        if (action.equals("login")) {
            JSONArray members = data.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject candidate = new JSONObject(members.getJSONObject(i).toString());
                if (candidate.getString("email").equalsIgnoreCase(body.optString("email"))
                        && candidate.remove("password").equals(body.optString("password"))) {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, candidate);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/; HttpOnly");
                    reply.put("ok", true).put("member", candidate);
                    return 200;
                }
            }
            reply.put("ok", false).put("error", "Wrong email or password");
            return 200;
        }
        if (action.equals("logout")) {
            sessions.remove(session(exchange));
            reply.put("ok", true).put("member", JSONObject.NULL);
            return 200;
        }
        if (member == null) {
            reply.put("ok", false).put("error", "Not signed in");
            return 401;
        }
        if (action.equals("register_push")) tokens.put(body.getString("installation_id"), body.getString("token"));
        else if (action.equals("unregister_push")) tokens.remove(body.getString("installation_id"));
        else return 400;
        reply.put("ok", true);
        return 200;
    }
}

// Stands in for the app's own REST backend (users, data sync, licences), which can't be had: a small loopback HTTP server.
package com.renlavan.batchmanager.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps users and synced rows in memory while it runs. Answers are JSON {error, message, data}.
 * <ul>
 * <li>POST user/register (name, email, phone, password), user/login (email, password): data
 * {id, username, email, token, licence}; POST user/logout (token); POST user/reset (email): data is a
 * text; GET user/by_id?id=, user/by_email?email=: data {id, username, email, phone, licence}.</li>
 * <li>POST licence/activate (token, key): always refused.</li>
 * <li>POST sync/{table} with {userId, lastServerId, new[], updated[], trash[server ids]}: data
 * {synced[{id, serverId, lastModified}], updates[{id, lastModified}], newData[], modified[], trash[ids]},
 * over that user's own tables.</li>
 * </ul>
 */
public class Backend {

    /**
     * Serves an in-memory account and row-sync API over HTTP on the loopback address, from start
     * until stop. Every request passes through handle, which is synchronized, so the maps are
     * touched by one request at a time. Query parameters, plus form-encoded body fields for paths
     * outside sync/, feed the user routes. Accounts, passwords and session tokens are keyed by a
     * random user id. Sync keeps one Table per user id and table name; each stored row or deletion
     * takes that table's next sequence number, and a client's lastServerId picks out the changes
     * it has not yet been sent.
     */
    private final HttpServer server;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Table> tables = new HashMap<>();

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend(port);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** Listens on the port of the app's api_url setting, or on the port given as the argument. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : settingPort(new File("src/main/res/values/api.xml"));
        start(port);
        System.out.println("Backend stand-in listening on 127.0.0.1:" + port);
    }

    static int settingPort(File apiXml) throws Exception {
        NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(apiXml)
                .getElementsByTagName("string");
        for (int i = 0; i < strings.getLength(); i++) {
            Element e = (Element) strings.item(i);
            if (e.getAttribute("name").equals("api_url")) return URI.create(e.getTextContent().trim()).getPort();
        }
        throw new IllegalArgumentException("no api_url in " + apiXml);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        if (!path.startsWith("sync/")) params.putAll(form(body));

        JsonObject answer;
        int status = 200;
        switch (path) {
            case "user/register": answer = register(params); break;
            case "user/login": answer = login(params); break;
            case "user/logout": answer = logOut(params); break;
            case "user/reset": answer = reset(params); break;
            case "user/by_id": answer = userAnswer(users.get(params.get("id"))); break;
            case "user/by_email": answer = userAnswer(findByEmail(params.get("email"))); break;
            case "licence/activate": answer = refuse("This licence key is not valid."); break;
            default:
                if (path.startsWith("sync/") && exchange.getRequestMethod().equals("POST")) {
                    answer = sync(path.substring("sync/".length()), new JsonParser().parse(body).getAsJsonObject());
                } else {
                    answer = refuse("Not found");
                    status = 404;
                }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // <editor-fold desc="users">
    private JsonObject register(Map<String, String> p) {
        String email = p.getOrDefault("email", "");
        if (email.isEmpty() || p.getOrDefault("password", "").isEmpty()) return refuse("Email and password are required");
        if (findByEmail(email) != null) return refuse("An account with this email already exists");
        JsonObject user = new JsonObject();
        user.addProperty("id", UUID.randomUUID().toString());
        user.addProperty("username", p.getOrDefault("name", ""));
        user.addProperty("email", email);
        user.addProperty("phone", p.getOrDefault("phone", ""));
        user.addProperty("licence", "limited");
        users.put(user.get("id").getAsString(), user);
        passwords.put(user.get("id").getAsString(), p.get("password"));
        return session(user);
    }

    private JsonObject login(Map<String, String> p) {
        JsonObject user = findByEmail(p.get("email"));
        if (user == null || !passwords.get(user.get("id").getAsString()).equals(p.get("password")))
            return refuse("Wrong email or password");
        return session(user);
    }

    private JsonObject session(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("id").getAsString());
        JsonObject data = user.deepCopy();
        data.remove("phone");
        data.addProperty("token", token);
        return ok("Welcome", data);
    }

    private JsonObject logOut(Map<String, String> p) {
        if (tokens.remove(p.get("token")) == null) return refuse("Not signed in");
        return ok("Signed out", null);
    }

    private JsonObject reset(Map<String, String> p) {
        JsonObject user = findByEmail(p.get("email"));
        if (user == null) return refuse("No account with this email");
        JsonObject answer = ok("Reset", null);
        answer.addProperty("data", "A password reset was requested for " + user.get("email").getAsString());
        return answer;
    }

    private JsonObject userAnswer(JsonObject user) {
        return user == null ? refuse("User not found") : ok("User found", user.deepCopy());
    }

    private JsonObject findByEmail(String email) {
        for (JsonObject user : users.values())
            if (user.get("email").getAsString().equalsIgnoreCase(email)) return user;
        return null;
    }
    // </editor-fold>

    // <editor-fold desc="sync">
    /** One user's table of rows. Every write takes the next number of the table's sequence. */
    private static class Table {
        long sequence;
        final Map<String, JsonObject> rows = new LinkedHashMap<>();
        final Map<String, Long> changedAt = new HashMap<>();
        final Map<String, Long> deletedAt = new LinkedHashMap<>();
    }

    private JsonObject sync(String name, JsonObject request) {
        String userId = request.has("userId") ? request.get("userId").getAsString() : "";
        if (userId.isEmpty()) return refuse("Not signed in");
        Table table = tables.computeIfAbsent(userId + "/" + name, n -> new Table());
        long since = request.has("lastServerId") ? request.get("lastServerId").getAsLong() : 0;
        Set<String> sent = new HashSet<>();
        JsonArray synced = new JsonArray();
        JsonArray updates = new JsonArray();

        for (JsonElement id : array(request, "trash")) {
            if (id.isJsonNull()) continue;
            String rowId = null;
            for (JsonObject row : table.rows.values())
                if (row.get("serverId").getAsLong() == id.getAsLong()) rowId = row.get("id").getAsString();
            if (rowId != null) {
                table.rows.remove(rowId);
                table.changedAt.remove(rowId);
                table.deletedAt.put(rowId, ++table.sequence);
            }
        }
        for (String kind : new String[]{"new", "updated"}) {
            for (JsonElement element : array(request, kind)) {
                JsonObject row = element.getAsJsonObject().deepCopy();
                String id = row.get("id").getAsString();
                boolean known = table.rows.containsKey(id);
                long change = ++table.sequence;
                row.addProperty("serverId", known ? table.rows.get(id).get("serverId").getAsLong() : change);
                row.addProperty("lastModified", System.currentTimeMillis());
                table.rows.put(id, row);
                table.changedAt.put(id, change);
                table.deletedAt.remove(id);
                sent.add(id);

                JsonObject ack = new JsonObject();
                ack.addProperty("id", id);
                if (kind.equals("new") || !known) {
                    ack.addProperty("serverId", row.get("serverId").getAsLong());
                    ack.addProperty("lastModified", row.get("lastModified").getAsLong());
                    synced.add(ack);
                } else {
                    ack.addProperty("lastModified", row.get("lastModified").getAsLong());
                    updates.add(ack);
                }
            }
        }

        // Rows changed after the client's last server id that it did not send itself.
        JsonArray newData = new JsonArray();
        JsonArray modified = new JsonArray();
        for (JsonObject row : table.rows.values()) {
            String id = row.get("id").getAsString();
            if (sent.contains(id) || table.changedAt.get(id) <= since) continue;
            (row.get("serverId").getAsLong() > since ? newData : modified).add(row.deepCopy());
        }
        JsonArray trash = new JsonArray();
        for (Map.Entry<String, Long> deleted : table.deletedAt.entrySet())
            if (deleted.getValue() > since) trash.add(deleted.getKey());

        JsonObject data = new JsonObject();
        data.add("synced", synced);
        data.add("updates", updates);
        data.add("newData", newData);
        data.add("modified", modified);
        data.add("trash", trash);
        return ok("Synchronized " + name, data);
    }

    private static JsonArray array(JsonObject request, String name) {
        return request.has(name) && request.get(name).isJsonArray() ? request.getAsJsonArray(name) : new JsonArray();
    }
    // </editor-fold>

    private static JsonObject ok(String message, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.addProperty("message", message);
        if (data != null) answer.add("data", data);
        return answer;
    }

    private static JsonObject refuse(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", true);
        answer.addProperty("message", message);
        return answer;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}

// Stand-in for the app's backend (ASP.NET page methods under /Phone/), which can't be had here.
// It keeps users, sessions and each area's records in memory, starting from seed.json, and
// computes every answer from them. Start it with: BackendServer [port] (default 8086).
package com.belnotro.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {

    /** A page method: the posted JSON and the caller's session in, the "d" object out. */
    interface Method {
        JsonElement call(JsonObject body, Session session) throws Exception;
    }

    /** The caller as its cookie tells it; userId is null when the cookie names no live session. */
    static class Session {
        String zcid;
        String userId;
    }

    final Gson gson = new Gson();
    final HttpServer server;
    final Map<String, Method> methods = new HashMap<>();
    /** The seed's collections, changed as the app submits. */
    public final JsonObject db;
    /** zcid -> user id, and each user's latest zcid. */
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String> latestSession = new HashMap<>();
    /** Head images by user id. */
    final Map<String, byte[]> heads = new HashMap<>();
    /** How often each path was asked for. */
    final Map<String, Integer> hits = new HashMap<>();
    /** The latest SMS captcha sent to each mobile, until it is used. */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();

    public BackendServer(int port) throws Exception {
        db = gson.fromJson(new InputStreamReader(resource("seed.json"), StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement e : db.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            // seed.json holds the typed passwords; the store keeps their md5, as the app sends them
            user.addProperty("Password", md5(str(user, "Password")));
            InputStream head = BackendServer.class.getResourceAsStream("/heads/" + str(user, "UserId") + ".png");
            if (head != null) {
                heads.put(str(user, "UserId"), head.readAllBytes());
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        UserMethods.register(this);
        AccountMethods.register(this);
        NoticeMethods.register(this);
        RepairMethods.register(this);
        VisitorMethods.register(this);
        GymMethods.register(this);
        DiningMethods.register(this);
        CinemaMethods.register(this);
        CardMethods.register(this);
        ExpressMethods.register(this);
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        s.start();
        System.out.println("backend stand-in on " + s.address());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. http://127.0.0.1:8086, the value for the app's belnotro.server setting. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Session session = session(ex.getRequestHeaders().getFirst("Cookie"));
            count(path);
            if (path.equals("/Phone/AvatorDown.aspx")) {
                send(ex, 200, "image/png", heads.get(query(ex, "userId")));
            } else if (path.equals("/Phone/PosterDown.aspx")) {
                send(ex, 200, "image/png", CinemaMethods.poster(this, query(ex, "id")));
            } else if (path.equals("/Phone/AvatorUp.aspx")) {
                Map<String, byte[]> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
                String userId = new String(parts.get("userId"), StandardCharsets.UTF_8);
                if (session.userId == null || !session.userId.equals(userId) || parts.get("avator") == null) {
                    sendJson(ex, error(13, "请重新登录"));
                } else {
                    heads.put(userId, parts.get("avator"));
                    sendJson(ex, ok());
                }
            } else if (path.startsWith("/Phone/Download/")) {
                send(ex, 200, "application/octet-stream", ("update " + path).getBytes(StandardCharsets.UTF_8));
            } else if (methods.containsKey(path)) {
                String text = new String(body, StandardCharsets.UTF_8).trim();
                JsonObject params = text.isEmpty() ? new JsonObject() : gson.fromJson(text, JsonObject.class);
                sendJson(ex, methods.get(path).call(params, session), setCookie(session));
            } else {
                send(ex, 404, "text/plain", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", null);
        }
    }

    synchronized void count(String path) {
        hits.merge(path, 1, Integer::sum);
    }

    /** How often the path, e.g. "/Phone/AppUser.aspx/Login", was asked for. */
    public synchronized int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** Registers a page method under its path, e.g. "AppUser.aspx/Login". */
    void method(String name, Method method) {
        methods.put("/Phone/" + name, method);
    }

    synchronized Session session(String cookie) {
        Session s = new Session();
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("zcid")) {
                    s.zcid = kv[1];
                }
            }
        }
        s.userId = s.zcid == null ? null : sessions.get(s.zcid);
        return s;
    }

    /** Starts a new session for the user; an older one of the same user stops counting. */
    synchronized void login(Session session, String userId) {
        session.zcid = UUID.randomUUID().toString().replace("-", "");
        session.userId = userId;
        sessions.put(session.zcid, userId);
        latestSession.put(userId, session.zcid);
    }

    synchronized void logout(Session session) {
        sessions.remove(session.zcid);
        latestSession.remove(session.userId, session.zcid);
    }

    /** 0 for the user's current session, 14 when the user has logged in again since, else 13. */
    synchronized int sessionState(Session session) {
        if (session.userId == null) {
            return 13;
        }
        return session.zcid.equals(latestSession.get(session.userId)) ? 0 : 14;
    }

    String setCookie(Session session) {
        return session.zcid != null && session.userId != null ? "zcid=" + session.zcid + "; path=/" : null;
    }

    JsonObject findUser(String key, String value) {
        for (JsonElement e : db.getAsJsonArray("users")) {
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject ok() {
        JsonObject d = new JsonObject();
        d.addProperty("ErrorCode", 0);
        d.addProperty("ErrorMsg", "");
        return d;
    }

    /** Page pageNumber (from 1) of pageSize rows, as the paged lists answer it: the page's rows and the total. */
    static JsonObject page(List<JsonObject> all, int pageNumber, int pageSize) {
        JsonArray rows = new JsonArray();
        for (int i = Math.max((pageNumber - 1) * pageSize, 0); i < Math.min(pageNumber * pageSize, all.size()); i++) {
            rows.add(all.get(i));
        }
        JsonObject d = ok();
        d.addProperty("total", all.size());
        d.add("rows", rows);
        return d;
    }

    /** Copies the keys' values from one object into another, and returns that one. */
    static JsonObject copy(JsonObject to, JsonObject from, String... keys) {
        for (String key : keys) {
            to.add(key, from.get(key));
        }
        return to;
    }

    static JsonObject error(int code, String msg) {
        JsonObject d = new JsonObject();
        d.addProperty("ErrorCode", code);
        d.addProperty("ErrorMsg", msg);
        return d;
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static InputStream resource(String name) {
        return BackendServer.class.getResourceAsStream("/" + name);
    }

    static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String part : q.split("&")) {
                String[] kv = part.split("=", 2);
                if (kv.length == 2 && kv[0].equals(key)) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    void sendJson(HttpExchange ex, JsonElement d) throws IOException {
        sendJson(ex, d, null);
    }

    void sendJson(HttpExchange ex, JsonElement d, String cookie) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("d", d);
        if (cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (body == null) {
            status = 404;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

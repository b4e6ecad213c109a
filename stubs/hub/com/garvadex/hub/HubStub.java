/*
 * Stand-in for the hub (中枢), the app's server, which can't be had here. A small HTTP server on
 * 127.0.0.1 that answers every call CoreClient makes. Accounts, hashed passwords and session
 * tokens are real state; the AI answers are plain stand-ins computed from each request.
 * Settings (environment variables when run alone, or the settings map): HUB_PORT (8765),
 * AUTH_TOKEN, INSTALL_CODE, APP_VERSION, APP_NOTES, APP_APK (the package file to serve).
 */
package com.garvadex.hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;

public class HubStub {
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    private final Map<String, String[]> users = new HashMap<>();      // name -> {salt, hash}
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> name
    private final Map<String, Integer> pages = new ConcurrentHashMap<>();   // package -> times
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public static void main(String[] args) throws Exception {
        HubStub hub = new HubStub();
        for (String k : new String[]{"AUTH_TOKEN", "INSTALL_CODE", "APP_VERSION", "APP_NOTES", "APP_APK"})
            if (System.getenv(k) != null) hub.settings.put(k, System.getenv(k));
        String port = System.getenv("HUB_PORT");
        hub.start(port == null ? 8765 : Integer.parseInt(port));
        System.out.println("hub stand-in on http://127.0.0.1:" + hub.port());
    }

    public HubStub start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws java.io.IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            JSONObject in = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            switch (path) {
                case "/health": json(ex, 200, new JSONObject().put("ok", true).put("name", "中枢替身").put("version", "stub-1")); return;
                case "/auth/status": {
                    boolean has;
                    synchronized (users) { has = !users.isEmpty(); }
                    json(ex, 200, new JSONObject().put("has_user", has).put("can_register", !setting("INSTALL_CODE").isEmpty()));
                    return;
                }
                case "/auth/register": register(ex, in); return;
                case "/auth/login": login(ex, in); return;
                default:
            }
            String user = authorized(ex);
            if (user == null) { error(ex, 401, "令牌无效或已过期，请重新登录"); return; }
            switch (path) {
                case "/auth/logout": sessions.remove(bearer(ex)); json(ex, 200, new JSONObject().put("ok", true)); return;
                case "/auth/password": password(ex, in, user); return;
                case "/chat": json(ex, 200, new JSONObject().put("reply", chat(in))); return;
                case "/vision": json(ex, 200, new JSONObject().put("reply", vision(in))); return;
                case "/stt": json(ex, 200, new JSONObject().put("text", stt(in))); return;
                case "/tts": send(ex, 200, "audio/wav", tone(in.optString("text").length())); return;
                case "/promo": {
                    String pkg = in.optString("package");
                    int times = pages.merge(pkg, 1, Integer::sum);
                    int lines = in.optString("text").isEmpty() ? 0 : in.optString("text").split("\n").length;
                    json(ex, 200, new JSONObject().put("reply", "记下 " + lines + " 行权益（第 " + times + " 次采集 " + pkg + "）"));
                    return;
                }
                case "/agent/step": json(ex, 200, agentStep(in)); return;
                case "/app/latest":
                    json(ex, 200, new JSONObject().put("version", setting("APP_VERSION").isEmpty() ? "1.1.1113.2030" : setting("APP_VERSION"))
                            .put("notes", setting("APP_NOTES")).put("url", "/app/apk"));
                    return;
                case "/app/apk": {
                    File apk = new File(setting("APP_APK"));
                    if (!apk.isFile()) { error(ex, 404, "没有安装包"); return; }
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                    return;
                }
                default: error(ex, 404, "没有这个接口：" + path);
            }
        } catch (Exception e) {
            error(ex, 400, "请求有误：" + e.getMessage());
        }
    }

    private String setting(String k) { return settings.getOrDefault(k, ""); }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    /** The caller's name, "" for the access token or an open hub, null when refused. */
    private String authorized(HttpExchange ex) {
        String t = bearer(ex);
        if (sessions.containsKey(t)) return sessions.get(t);
        String access = setting("AUTH_TOKEN");
        if (!access.isEmpty()) return access.equals(t) ? "" : null;
        synchronized (users) { return users.isEmpty() ? "" : null; }
    }

    private void register(HttpExchange ex, JSONObject in) throws Exception {
        String name = in.optString("username"), pw = in.optString("password");
        synchronized (users) {
            String code = setting("INSTALL_CODE");
            if (code.isEmpty()) { error(ex, 403, "服务器没开放注册（未配 INSTALL_CODE）"); return; }
            if (!name.matches("[A-Za-z0-9._-]{3,32}")) { error(ex, 400, "用户名要 3–32 位字母数字 ._-"); return; }
            if (pw.length() < 6) { error(ex, 400, "密码至少 6 位"); return; }
            if (users.containsKey(name)) { error(ex, 409, "用户名已被占用"); return; }
            users.put(name, hash(pw, null));
        }
        json(ex, 200, new JSONObject().put("token", session(name)).put("username", name));
    }

    private void login(HttpExchange ex, JSONObject in) throws Exception {
        String name = in.optString("username");
        if (!check(name, in.optString("password"))) { error(ex, 403, "用户名或密码不对"); return; }
        json(ex, 200, new JSONObject().put("token", session(name)).put("username", name));
    }

    private void password(HttpExchange ex, JSONObject in, String user) throws Exception {
        if (!check(user, in.optString("old_password"))) { error(ex, 403, "原密码不对"); return; }
        if (in.optString("new_password").length() < 6) { error(ex, 400, "新密码至少 6 位"); return; }
        synchronized (users) { users.put(user, hash(in.optString("new_password"), null)); }
        sessions.values().removeIf(user::equals);
        json(ex, 200, new JSONObject().put("ok", true));
    }

    private boolean check(String name, String pw) throws Exception {
        String[] u;
        synchronized (users) { u = users.get(name); }
        return u != null && u[1].equals(hash(pw, u[0])[1]);
    }

    private String[] hash(String pw, String salt) throws Exception {
        if (salt == null) {
            byte[] s = new byte[16];
            random.nextBytes(s);
            salt = Base64.getEncoder().encodeToString(s);
        }
        byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(pw.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256)).getEncoded();
        return new String[]{salt, Base64.getEncoder().encodeToString(h)};
    }

    private String session(String name) {
        byte[] t = new byte[24];
        random.nextBytes(t);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
        sessions.put(token, name);
        return token;
    }

    // ── 替身的"AI"：每个回答都从请求算出来 ──

    private static String chat(JSONObject in) {
        String q = in.optString("text").trim();
        JSONArray h = in.optJSONArray("history");
        int turns = 0;
        for (int i = 0; h != null && i < h.length(); i++) if ("user".equals(h.optJSONObject(i).optString("role"))) turns++;
        return "（替身）你问「" + q + "」，共 " + q.codePointCount(0, q.length()) + " 个字"
                + (turns > 0 ? "；接着前面 " + turns + " 轮" : "") + "。";
    }

    private static String vision(JSONObject in) throws Exception {
        java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(in.optString("image"))));
        if (img == null) return "（替身）这不是一张能读的图片。";
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < img.getHeight(); y += 4) for (int x = 0; x < img.getWidth(); x += 4) {
            int p = img.getRGB(x, y);
            r += (p >> 16) & 255; g += (p >> 8) & 255; b += p & 255; n++;
        }
        return String.format("（替身）%s 这张图 %d×%d，平均颜色 #%02X%02X%02X。", in.optString("question"),
                img.getWidth(), img.getHeight(), r / n, g / n, b / n);
    }

    /** Speech to text stand-in: tells how long and how loud the speech was; "" for silence. */
    private static String stt(JSONObject in) {
        byte[] wav = Base64.getDecoder().decode(in.optString("audio"));
        ByteBuffer bb = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = wav.length >= 44 ? bb.getInt(24) : 16000, samples = Math.max(0, (wav.length - 44) / 2);
        double sum = 0;
        for (int i = 0; i < samples; i++) { double s = bb.getShort(44 + i * 2) / 32768.0; sum += s * s; }
        int loud = samples == 0 ? 0 : (int) Math.round(Math.sqrt(sum / samples) * 100);
        if (loud == 0) return "";
        return String.format("听到一段 %.1f 秒的话，音量 %d%%", samples / (double) rate, loud);
    }

    /** A 440 Hz tone, 0.15 s a character, as 16 kHz mono WAV. */
    private static byte[] tone(int chars) {
        int samples = 16000 * Math.max(1, chars) * 15 / 100;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 16000) * 8000));
        return b.array();
    }

    /** Agent stand-in: tap the frame's centre, type the goal, go back, then done. */
    private static JSONObject agentStep(JSONObject in) throws Exception {
        int step = in.optInt("step", 1);
        java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(in.optString("image"))));
        int w = img == null ? 0 : img.getWidth(), h = img == null ? 0 : img.getHeight();
        switch (step) {
            case 1: return new JSONObject().put("action", "tap").put("x", w / 2).put("y", h / 2).put("say", "点屏幕中间");
            case 2: return new JSONObject().put("action", "type").put("text", in.optString("goal")).put("say", "输入目标");
            case 3: return new JSONObject().put("action", "back").put("say", "返回");
            default: return new JSONObject().put("action", "done").put("say", "完成：" + in.optString("goal"));
        }
    }

    private static void json(HttpExchange ex, int code, JSONObject o) throws java.io.IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String msg) throws java.io.IOException {
        try { json(ex, code, new JSONObject().put("error", msg)); } catch (org.json.JSONException e) { throw new java.io.IOException(e); }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }
}

package com.garvadex.jarvis;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Talks to the hub over HTTP with JSON bodies. The token goes out as a bearer header; a failed
 * call throws with the hub's message, and a 401 throws {@link AuthException}.
 */
public class CoreClient {
    /** The hub answered 401: the token is missing, wrong or expired. */
    public static class AuthException extends IOException {
        AuthException(String msg) { super(msg); }
    }

    private final Context ctx;
    private final String base, token;

    public CoreClient(Context ctx, String baseUrl, String token) {
        this.ctx = ctx.getApplicationContext();
        String b = baseUrl == null ? "" : baseUrl.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        this.base = b;
        this.token = token == null ? "" : token.trim();
    }

    /** 一行给人看的连接结果；不抛异常。 */
    public String health() {
        try {
            JSONObject r = new JSONObject(new String(call("GET", "/health", null, 4000), StandardCharsets.UTF_8));
            return "已连接 " + base + "：" + r.optString("name", "中枢") + " " + r.optString("version", "");
        } catch (Exception e) {
            return "连不上 " + (base.isEmpty() ? "（未填地址）" : base) + "：" + reason(e);
        }
    }

    public JSONObject authStatus() throws IOException { return get("/auth/status"); }

    public JSONObject authRegister(String user, String password, String installCode) throws IOException {
        return post("/auth/register", obj("username", user, "password", password, "install_code", installCode));
    }

    public JSONObject authLogin(String user, String password) throws IOException {
        return post("/auth/login", obj("username", user, "password", password));
    }

    /** 通知中枢作废当前会话令牌；结果不重要，失败返回 false。 */
    public boolean authLogout() {
        try { post("/auth/logout", new JSONObject()); return true; } catch (Exception e) { return false; }
    }

    public JSONObject authChangePassword(String oldPassword, String newPassword) throws IOException {
        return post("/auth/password", obj("old_password", oldPassword, "new_password", newPassword));
    }

    /** history: earlier turns as [{role, content}], or null for a single turn. */
    public String chat(String text, JSONArray history) throws IOException {
        JSONObject body = obj("text", text);
        if (history != null) put(body, "history", history);
        return post("/chat", body).optString("reply");
    }

    public String vision(String question, File jpeg) throws IOException {
        return post("/vision", obj("question", question, "image", b64(jpeg))).optString("reply");
    }

    public String stt(byte[] wav) throws IOException {
        return post("/stt", obj("audio", Base64.encodeToString(wav, Base64.NO_WRAP))).optString("text");
    }

    /** The hub's speech for text, saved as a WAV file in the cache. */
    public File tts(String text) throws IOException {
        byte[] wav = call("POST", "/tts", bytes(obj("text", text)), 60000);
        File f = new File(ctx.getCacheDir(), "tts.wav");
        try (OutputStream o = new FileOutputStream(f)) { o.write(wav); }
        return f;
    }

    public String promo(String pkg, String pageText) throws IOException {
        return post("/promo", obj("package", pkg, "text", pageText)).optString("reply");
    }

    /** One agent step: {action: tap|type|back|done, x, y, text, say}. */
    public JSONObject agentStep(String goal, int step, File jpeg) throws IOException {
        JSONObject body = obj("goal", goal, "image", b64(jpeg));
        put(body, "step", step);
        return post("/agent/step", body);
    }

    /** {version, notes, url} of the newest app package. */
    public JSONObject latest() throws IOException { return get("/app/latest"); }

    /** An address on the hub (a path such as /app/apk) made whole. */
    public String resolve(String url) { return url.startsWith("http") ? url : base + url; }

    HttpURLConnection open(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(Math.min(timeoutMs, 8000));
        c.setReadTimeout(timeoutMs);
        c.setRequestProperty("User-Agent", "jarvis-android");
        if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    private JSONObject get(String path) throws IOException { return parse(call("GET", path, null, 15000)); }

    private JSONObject post(String path, JSONObject body) throws IOException {
        return parse(call("POST", path, bytes(body), 60000));
    }

    private byte[] call(String method, String path, byte[] body, int timeoutMs) throws IOException {
        HttpURLConnection c = open(base + path, timeoutMs);
        try {
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream o = c.getOutputStream()) { o.write(body); }
            }
            int code = c.getResponseCode();
            byte[] data = readAll(code >= 400 ? c.getErrorStream() : c.getInputStream());
            if (code >= 400) {
                String msg = "HTTP " + code;
                try { msg = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("error", msg); } catch (Exception ignore) {}
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) throw new AuthException("401 " + msg);
                throw new IOException(msg);
            }
            return data;
        } finally { c.disconnect(); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) return new byte[0];
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384]; int n;
            while ((n = i.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static JSONObject parse(byte[] data) throws IOException {
        try { return new JSONObject(new String(data, StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IOException("中枢的回答不是 JSON"); }
    }

    private static byte[] bytes(JSONObject o) { return o.toString().getBytes(StandardCharsets.UTF_8); }

    private static String b64(File f) throws IOException {
        return Base64.encodeToString(Files.readAllBytes(f.toPath()), Base64.NO_WRAP);
    }

    private static JSONObject obj(String... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    static String reason(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}

package com.garvadex.jarvis;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat sessions kept in the app's preferences: an index of ids, the current id, and for each
 * session its title (the first question), its last time and its log lines with their times.
 */
public class ChatStore {
    public static class Info {
        public final String id, title;
        public final long ts;
        Info(String id, String title, long ts) { this.id = id; this.title = title; this.ts = ts; }
    }

    public static class Line {
        public final String text;
        public final long ts;
        Line(String text, long ts) { this.text = text; this.ts = ts; }
    }

    private static Prefs store;

    /** The service's log is written to the current session of these prefs. */
    static void init(Prefs prefs) { store = prefs; }

    public static synchronized String newSession(Prefs prefs) {
        String id = "s" + System.currentTimeMillis();
        JSONArray ids = ids(prefs);
        while (ids.toString().contains("\"" + id + "\"")) id += "x";
        ids.put(id);
        prefs.sp.edit().putString("chatIds", ids.toString())
                .putString("chat_" + id, session("", System.currentTimeMillis(), new JSONArray()).toString())
                .putString("chatCurrent", id).apply();
        return id;
    }

    public static synchronized String currentId(Prefs prefs) {
        String id = prefs.sp.getString("chatCurrent", "");
        return id.isEmpty() ? newSession(prefs) : id;
    }

    public static synchronized void switchTo(Prefs prefs, String id) {
        prefs.sp.edit().putString("chatCurrent", id).apply();
    }

    /** Newest first. */
    public static synchronized List<Info> list(Prefs prefs) {
        List<Info> out = new ArrayList<>();
        JSONArray ids = ids(prefs);
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            JSONObject s = load(prefs, id);
            out.add(new Info(id, s.optString("title", ""), s.optLong("ts", 0)));
        }
        out.sort((a, b) -> Long.compare(b.ts, a.ts));
        return out;
    }

    public static synchronized List<Line> lines(Prefs prefs, String id) {
        List<Line> out = new ArrayList<>();
        JSONArray arr = load(prefs, id).optJSONArray("lines");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONArray l = arr.optJSONArray(i);
            if (l != null) out.add(new Line(l.optString(1), l.optLong(0)));
        }
        return out;
    }

    /** Writes the service's log as the current session's lines. */
    static synchronized void keep(List<String> lines, List<Long> times) {
        if (store == null) return;
        String id = currentId(store);
        JSONArray arr = new JSONArray();
        String title = "";
        long ts = load(store, id).optLong("ts", System.currentTimeMillis());
        for (int i = 0; i < lines.size(); i++) {
            String text = lines.get(i);
            if (i < times.size()) ts = times.get(i);
            arr.put(new JSONArray().put(ts).put(text));
            if (title.isEmpty() && text.startsWith("你：")) title = text.substring(2).trim();
        }
        store.sp.edit().putString("chat_" + id, session(title, ts, arr).toString()).apply();
    }

    private static JSONArray ids(Prefs prefs) {
        try { return new JSONArray(prefs.sp.getString("chatIds", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    private static JSONObject load(Prefs prefs, String id) {
        try { return new JSONObject(prefs.sp.getString("chat_" + id, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    private static JSONObject session(String title, long ts, JSONArray lines) {
        try { return new JSONObject().put("title", title).put("ts", ts).put("lines", lines); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}

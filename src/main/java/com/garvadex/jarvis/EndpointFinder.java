package com.garvadex.jarvis;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a hub that answers: the given address first, then the candidates in R.array.hub_candidates.
 */
public final class EndpointFinder {
    public interface Callback {
        void onFound(String url);
        void onNotFound();
    }

    private EndpointFinder() {}

    /** True when url's /health answers 200 within timeoutMs. */
    public static boolean probe(Context ctx, String url, int timeoutMs) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            CoreClient cc = new CoreClient(ctx, url, "");
            HttpURLConnection c = cc.open(cc.resolve("/health"), timeoutMs);
            try { return c.getResponseCode() == HttpURLConnection.HTTP_OK; } finally { c.disconnect(); }
        } catch (Exception e) {
            return false;
        }
    }

    /** The first address that answers, or null. Blocks: call it off the main thread. */
    public static String find(Context ctx, String extra, int timeoutMs) {
        List<String> tries = new ArrayList<>();
        if (extra != null && !extra.trim().isEmpty()) tries.add(extra.trim());
        for (String c : ctx.getResources().getStringArray(R.array.hub_candidates)) if (!tries.contains(c)) tries.add(c);
        for (String url : tries) if (probe(ctx, url, timeoutMs)) return url;
        return null;
    }

    public static void findAsync(Context ctx, String extra, int timeoutMs, Callback cb) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String url = find(ctx, extra, timeoutMs);
            main.post(() -> { if (url != null) cb.onFound(url); else cb.onNotFound(); });
        }, "jarvis-find-hub").start();
    }
}

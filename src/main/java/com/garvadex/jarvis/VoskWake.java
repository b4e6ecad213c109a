/*
 * Keeps an offline Chinese speech recognizer listening for the wake word "贾维斯" or "jarvis", then
 * collects the sentence spoken after it. Static helpers download the model zip, unpack it into a
 * staging folder and move it to modelDir, after which modelReady is true and start can build the
 * shared Model, a Recognizer and a SpeechService on a background thread. Recognition events go
 * from listener into handle, which uses findWake to set awake, appends final text to query and
 * re-arms finishQuery on the main Handler. doFinishQuery passes the sentence to cb.onQuery once
 * SILENCE_MS passes without new text, then returns to waiting for the wake word. stop sets
 * stopped, which handle, restart, onTimeout and doFinishQuery check before acting.
 */
package com.garvadex.jarvis;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

/**
 * 【离线喊「贾维斯」】本地唤醒词检测。
 *
 * 怎么实现的：
 *   用离线中文识别（Vosk，约 44MB 小模型）一直听，
 *   持续把听到的音转成**汉字**，然后在汉字串里找"贾维斯"的**发音签名**
 *   （贾=jia / 维=wei / 斯=si → 拼音"jiaweisi"）——不管 ASR 把它识别成了
 *   贾/假/加/价…只要发音是 jiaweisi/jiawei/xiaojia 就认为你喊了它。
 *   英文 jarvis 也直接认。
 *
 * 行为：
 *   未唤醒：只监听找唤醒词。命中后回调 onWake，进入提问模式。
 *   提问模式：把你后续说的话记下来（含唤醒词本身后面的整句），
 *            停顿后结束，把整句交给调用方（onQuery）。
 *            一整句结束后自动回到未唤醒，等下一次"贾维斯"。
 *
 * 用法：
 *   1) downloadModelAsync(ctx, progress) 后台下载模型（首次，~44MB，需联网）
 *   2) modelReady(ctx) 为真后，new VoskWake(ctx, cb).start() 开始常驻听
 *   3) 命中唤醒 → cb.onWake()；拿到整句 → cb.onQuery(query)
 *
 * 模型解压到本 App 私有目录。
 */
public class VoskWake {

    /** 小型中文模型目录名（与下载包里的目录一致）。 */
    public static final String MODEL_DIR_NAME = "vosk-model-small-cn-0.22";
    /** 提问模式下，最近一次识别到文字后等待多久没有新文字才算说完。 */
    private static final long SILENCE_MS = 1600L;
    /** 模型下载地址：先试第一个，不是 HTTP 200 再试第二个（官方源）。 */
    public static final String[] MODEL_URLS = {
        "https://models.example/models/vosk-model-small-cn-0.22.zip",
        "https://alphacephei.com/vosk/models/vosk-model-small-cn-0.22.zip",// 官方源，备用
    };
    /**
     * downloadModelAsync tries this address first and then only MODEL_URLS[1], so entries after
     * the second are not reached.
     */
    public static final String MODEL_URL = MODEL_URLS[0];  // 首选地址

    /**
     * onWake and onQuery are always posted to the main Handler, and onStatus is too when it comes
     * from the instance status helper.
     */
    public interface Callback {
        void onWake();                 // 命中"贾维斯"
        void onQuery(String query);    // 提问句说完：整句交给调用方
        void onStatus(String msg);     // 状态/错误文字（主线程）
    }

    private final Context ctx;
    private final Callback cb;
    /**
     * The finishQuery timer runs on this main-looper Handler, so doFinishQuery executes on the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // 模型只加载一次，进程内复用
    private static Model cachedModel;
    private Recognizer recognizer;
    private SpeechService speech;

    // 运行状态（后台线程写、判断读，用 volatile）
    private volatile boolean awake = false;     // 是否已喊唤醒词、正在录一句提问
    private volatile boolean stopped = false;   // 是否已 stop
    /**
     * Set when the wake word shows up in a partial result; the next final result in question mode
     * strips the wake word before appending, then clears this flag.
     */
    private volatile boolean partialWake = false; // 唤醒词出现在 partial 里，同一句的 final 还没到
    /**
     * Appended to by handle, then read and cleared by doFinishQuery when the sentence ends.
     */
    private final StringBuilder query = new StringBuilder(); // 提问累积
    /**
     * Updated for every non-empty result, partial or final, so ongoing partials keep the question
     * open.
     */
    private long lastTextAt = 0;                // 最近一次识别到文字的时间
    /**
     * A single Runnable instance, so removeCallbacks in scheduleFinish and shutdown can cancel the
     * pending check.
     */
    private final Runnable finishQuery = this::doFinishQuery;

    public VoskWake(Context ctx, Callback cb) {
        this.ctx = ctx.getApplicationContext();
        this.cb = cb;
    }

    // ── 模型管理（下载/解压放后台线程） ────────────────────────────────

    /** 模型解压到的目录（App 私有）。 */
    public static File modelDir(Context ctx) {
        return new File(ctx.getFilesDir(), MODEL_DIR_NAME);
    }
    public static boolean modelReady(Context ctx) {
        File d = modelDir(ctx);
        // Ready only means the directory exists and is non-empty; its contents are not checked.
        return d.isDirectory() && d.listFiles() != null && d.listFiles().length > 0;
    }

    /** 后台下载并解压模型（~44MB）。progress 回调当前状态文字。
     *  解压到 app 私有目录 → 之后离线可用。需联网（一次性）。 */
    public static void downloadModelAsync(Context ctx, Consumer<String> progress) {
        final Context app = ctx.getApplicationContext();
        // Runs on the "vosk-model-dl" thread, so progress is called on that thread, not the main
        // thread.
        new Thread(() -> {
            File tmpZip = new File(app.getCacheDir(), "vosk-model-small-cn.zip");
            try {
                status(progress, "开始下载语音模型（约 44MB，建议连 WiFi）…");
                // 先试首选地址，不通再试官方源
                HttpURLConnection conn = (HttpURLConnection) new URL(MODEL_URL).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(180000);
                conn.setRequestProperty("User-Agent", "jarvis-android");
                int code = conn.getResponseCode();
                // The fallback is used only for a non-200 reply; an exception while connecting
                // goes straight to the catch below.
                if (code != HttpURLConnection.HTTP_OK && MODEL_URLS.length > 1) {
                    status(progress, "自家站点暂无模型（HTTP " + code + "），改走官方源（会比较慢）…");
                    conn.disconnect();
                    conn = (HttpURLConnection) new URL(MODEL_URLS[1]).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(180000);
                    conn.setRequestProperty("User-Agent", "jarvis-android");
                    code = conn.getResponseCode();
                }
                if (code != HttpURLConnection.HTTP_OK) { conn.disconnect(); status(progress, "下载失败：HTTP " + code); return; }
                // The length is -1 when the server sends none, which is why the total is only
                // shown when positive.
                long total = conn.getContentLengthLong();
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(tmpZip)) {
                    byte[] buf = new byte[65536];
                    long got = 0; int n;
                    long lastReport = 0;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n); got += n;
                        // 3L*1024*1024 = 3,145,728 bytes; MB values use integer division, so
                        // 3,145,728 of 46,000,000 bytes shows "3MB / 43MB".
                        if (got - lastReport >= 3L * 1024 * 1024) {   // 每 3MB 报一次
                            lastReport = got;
                            status(progress, "已下载 " + (got / 1048576) + "MB"
                                   + (total > 0 ? " / " + (total / 1048576) + "MB" : ""));
                        }
                    }
                }
                status(progress, "下载完成，正在解压…");
                // The archive is expected to contain a top-level MODEL_DIR_NAME folder. It is
                // unpacked beside the model and moved into place only once whole, so a broken or
                // cut-short unpack never counts as ready.
                File stage = new File(app.getFilesDir(), MODEL_DIR_NAME + ".unzip");
                int unpacked = unzip(tmpZip, stage);
                // Success is judged by the modelReady call below, not by renameTo's return value.
                new File(stage, MODEL_DIR_NAME).renameTo(modelDir(app));
                tmpZip.delete();
                if (modelReady(app)) status(progress, "语音模型已就绪（解出 " + unpacked + " 个文件）✓ 现在可以离线喊「贾维斯」了");
                else status(progress, "解压后没找到模型目录，请重试");
            } catch (Exception e) {
                status(progress, "下载失败：" + e);
            }
        }, "vosk-model-dl").start();
    }

    /** 解压 .zip 到 destParent，返回解出的文件数。 */
    private static int unzip(File zip, File destParent) throws Exception {
        int count = 0;
        // Entries whose canonical path does not start with this path plus a separator are skipped
        // and not counted; the separator keeps a sibling like "x.unzip2" from matching the prefix
        // "x.unzip".
        String parentPath = destParent.getCanonicalPath();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry e; byte[] buf = new byte[65536];
            while ((e = zin.getNextEntry()) != null) {
                File out = new File(destParent, e.getName());
                if (!out.getCanonicalPath().startsWith(parentPath + File.separator)) continue; // 防 zip slip
                if (e.isDirectory()) { out.mkdirs(); continue; }
                // Parent folders are created here because a zip may list a file without a separate
                // directory entry for its folder.
                out.getParentFile().mkdirs();
                int n;
                try (FileOutputStream fo = new FileOutputStream(out)) {
                    while ((n = zin.read(buf)) > 0) fo.write(buf, 0, n);
                }
                // Counts written files only; directory entries and skipped entries are not
                // included.
                count++;
            }
        }
        return count;
    }

    private static void status(Consumer<String> p, String m) { if (p != null) p.accept(m); }

    // ── 启动 / 停止 常驻监听 ───────────────────────────────────────

    /** 开始常驻离线听「贾维斯」。需模型已 ready。返回是否成功启动。 */
    public boolean start() {
        // false only means the model is missing; true means a background start was launched, and
        // load failures are reported later through onStatus.
        if (!modelReady(ctx)) return false;
        stopped = false;
        awake = false;
        query.setLength(0);
        new Thread(() -> {
            try {
                // The model is static and loaded from disk only by the first start in the process;
                // later starts and restarts reuse it.
                if (cachedModel == null) cachedModel = new Model(modelDir(ctx).getAbsolutePath());
                // The recognizer and SpeechService are both given 16000 Hz, so the recorded audio
                // matches what the recognizer expects.
                recognizer = new Recognizer(cachedModel, 16000.0f);
                speech = new SpeechService(recognizer, 16000.0f);   // 自带麦克风录音
                // stop may have been called while the model was loading, so the service is torn
                // down instead of started.
                if (stopped) { shutdown(); return; }                 // 起得慢、已被叫停
                speech.startListening(listener);
                status("待命中 —— 说「贾维斯」（本地识别，离线）");
            } catch (Exception e) {
                status("本地唤醒词启动失败：" + e);
                shutdown();
            }
        }, "vosk-start").start();
        return true;
    }

    public void stop() { stopped = true; shutdown(); }

    private synchronized void shutdown() {
        // stop and shutdown are wrapped separately so a failure in one still lets the other run
        // and speech is cleared.
        if (speech != null) { try { speech.stop(); } catch (Exception ig) {} try { speech.shutdown(); } catch (Exception ig) {} speech = null; }
        recognizer = null;
        awake = false;
        // Cancels the pending end-of-sentence check; a check re-posted by doFinishQuery is still
        // stopped by its own stopped test.
        main.removeCallbacks(finishQuery);
    }
    private void status(String s) { main.post(() -> cb.onStatus(s)); }

    /** 识别超时后重建识别器，继续长期监听。 */
    private void restart() {
        // Rebuilds the recognizer and speech service on the already loaded cachedModel so
        // listening continues after a timeout.
        if (stopped) return;
        shutdownSpeech();
        try {
            recognizer = new Recognizer(cachedModel, 16000.0f);
            speech = new SpeechService(recognizer, 16000.0f);
            speech.startListening(listener);
        } catch (Exception e) { status("本地识别重启失败：" + e); }
    }
    private synchronized void shutdownSpeech() {
        if (speech != null) { try { speech.stop(); } catch (Exception ig) {} try { speech.shutdown(); } catch (Exception ig) {} speech = null; }
        recognizer = null;
    }

    // ── 识别事件 → 发音签名唤醒词检测 / 提问聚合 ─────────────────────

    private final RecognitionListener listener = new RecognitionListener() {
        // Partial results only keep the question timer alive while awake, while onResult and
        // onFinalResult are both handled as final text.
        @Override public void onPartialResult(String hyp) { handle(hyp, false); }
        @Override public void onResult(String hyp)        { handle(hyp, true); }
        @Override public void onFinalResult(String hyp)   { handle(hyp, true); }
        @Override public void onError(Exception e)        { status("本地识别出错，稍后自动重来：" + e); }
        // Restarts only when idle; while a question is being recorded the timeout is ignored and
        // finishQuery ends the sentence.
        @Override public void onTimeout()                 { if (!stopped && !awake) restart(); }
    };

    // ── 发音签名表 ──
    // 单字 → 拼音（贾/维/斯及其近音字，容忍 ASR 识别成同音字）
    private static final String[][] PY = {
        {"贾","jia"},{"假","jia"},{"佳","jia"},{"加","jia"},{"家","jia"},{"甲","jia"},{"驾","jia"},{"夹","jia"},{"稼","jia"},{"价","jia"},{"架","jia"},
        {"维","wei"},{"为","wei"},{"伟","wei"},{"卫","wei"},{"围","wei"},{"唯","wei"},{"威","wei"},{"违","wei"},{"微","wei"},{"韦","wei"},{"位","wei"},{"味","wei"},{"未","wei"},{"委","wei"},{"尾","wei"},{"喂","wei"},{"蔚","wei"},{"魏","wei"},
        {"斯","si"},{"丝","si"},{"思","si"},{"死","si"},{"师","si"},{"四","si"},{"私","si"},{"司","si"},{"似","si"},{"撕","si"},{"嘶","si"},{"肆","si"},
        // 附带：小贾（xiaojia）
        {"小","xiao"},{"晓","xiao"},{"肖","xiao"},{"校","xiao"},{"笑","xiao"},{"效","xiao"},
    };
    // 唤醒词签名集合：贾(jia)+维(wei)+斯(si) = "jiaweisi"
    private static final String[] WAKE_SOUNDS = { "jiaweisi", "jiawei", "xiaojia" };

    /** 从 Vosk 结果 JSON 取出文字（final 取 text，否则取 partial），去掉空白；出错返回空串。 */
    private static String textOf(String json, boolean isFinal) {
        if (json == null) return "";
        try {
            JSONObject o = new JSONObject(json);
            String t = o.optString(isFinal ? "text" : "partial", "");
            // Whitespace is removed so words the recognizer separated by spaces, such as "贾 维 斯",
            // become one continuous string for matching.
            return (t == null ? "" : t).replaceAll("\\s+", "");   // 去空格成连续串
        } catch (Exception e) { return ""; }
    }
    /** 单字→拼音；表里没有的字母/数字原样（小写）保留，其他字符返回空串。 */
    private static String soundOf(char ch) {
        // Linear scan of PY comparing the first character of each key.
        for (String[] e : PY) if (e[0].charAt(0) == ch) return e[1]; // 查表：贾/维/斯/小…
        // Han characters outside PY also count as letters, so they are kept as themselves; such a
        // sound can't begin any signature, so couldExtend ends the scan there.
        return Character.isLetterOrDigit(ch)  // 字母/数字直接保留
                ? String.valueOf(Character.toLowerCase(ch)) : "";
    }
    /** 签名串前缀是否可能延伸到某个完整唤醒签名（"jia"可能是"jiawei"的开头→续听） */
    private static boolean couldExtend(String key) {
        // Example: "jia" and "jiawei" are prefixes of "jiaweisi" and return true, while "jiaxiao"
        // matches nothing and returns false.
        for (String target : WAKE_SOUNDS) if (target.startsWith(key)) return true;
        return false;
    }

    /** 在 text 里按发音签名找"贾维斯"。命中回那段原文（如"假为思"），没有 null。
     *  同时支持 ① 英文 jarvis  ② 中文唤醒词发音（容忍贾/假/加/价 各种近音） */
    static String findWake(String text) {
        if (text == null) return null;
        // ① 英文整词：有人念 jarvis 直接认
        if (text.toLowerCase().contains("jarvis")) return "jarvis";
        // ② 中文发音签名：从每个位置累积拼音，凑够完整唤醒签名即命中。
        //    累积中途发现"凑不完了"立刻放弃本位置；记下最长的完整命中。
        for (int i = 0; i < text.length(); i++) {
            StringBuilder key = new StringBuilder();
            StringBuilder raw = new StringBuilder();
            String lastMatch = null;
            // Looks at no more than six characters from each start position.
            for (int j = i; j < text.length() && j < i + 6; j++) {
                String s = soundOf(text.charAt(j));
                if (s.isEmpty()) continue;          // 非字母数字字符跳过（如标点）
                key.append(s);
                raw.append(text.charAt(j));
                String k = key.toString();
                // A later, longer match overwrites an earlier one: for "假为思吗", "假为" matches at
                // "jiawei", then "假为思" at "jiaweisi", and "吗" stops the scan.
                for (String target : WAKE_SOUNDS) if (k.equals(target)) lastMatch = raw.toString();
                if (!couldExtend(k)) break;          // 凑不出完整签名了 → 换下一个起点
            }
            // The first start position that completes any signature wins; later positions are not
            // tried.
            if (lastMatch != null) return lastMatch;  // 这个起点凑出了完整唤醒签名 → 命中
        }
        return null;
    }

    /** text 里唤醒词 hit 之后的部分。 */
    private static String afterWake(String text, String hit) {
        int idx = text.toLowerCase().indexOf(hit);
        // If hit doesn't appear verbatim, for instance because a skipped character sat between its
        // characters, the whole text is returned.
        return idx >= 0 ? text.substring(idx + hit.length()) : text;
    }

    private void handle(String hypJson, boolean isFinal) {
        if (stopped) return;
        String text = textOf(hypJson, isFinal);
        if (text.isEmpty()) return;
        lastTextAt = System.currentTimeMillis();

        if (!awake) {
            // 待命：找"贾维斯"
            String hit = findWake(text);
            if (hit != null) {
                awake = true;
                // 唤醒词之后的部分算提问起始（找原词位置）
                String rest = afterWake(text, hit);
                query.setLength(0);
                // 在 partial 里喊到时，同一句的 final 会带着唤醒词整句再来，提问从那里取
                partialWake = !isFinal;
                if (isFinal && !rest.trim().isEmpty()) query.append(rest.trim());
                main.post(cb::onWake);
                // Starts the timer right away, so silence after the wake word still ends the
                // question with "没听清".
                scheduleFinish();
            }
        } else {
            // 提问中：累积 final 文本（partial 只用来续计时）
            if (isFinal) {
                String t = text.trim();
                // Example: a partial "贾维斯" woke the listener, then the final "贾维斯今天天气" yields hit
                // "贾维斯" and t becomes "今天天气".
                String hit = partialWake ? findWake(t) : null;
                if (hit != null) t = afterWake(t, hit).trim();
                partialWake = false;
                if (!t.isEmpty()) {
                    // Separate final segments are joined with one space.
                    if (query.length() > 0 && !query.toString().endsWith(" ")) query.append(' ');
                    query.append(t);
                }
            }
            scheduleFinish();
        }
    }

    /** 重新计时：1.9 秒后检查这句话是否说完。 */
    private void scheduleFinish() {
        main.removeCallbacks(finishQuery);
        // Each event pushes the check 1900 ms past the latest result.
        main.postDelayed(finishQuery, 1900);
    }

    private void doFinishQuery() {
        if (stopped) return;
        if (!awake) return;
        long idle = System.currentTimeMillis() - lastTextAt;
        // Example: if idle is 1400 ms and query has text, the check runs again 200 ms later; an
        // empty query skips this wait and ends immediately.
        if (idle < SILENCE_MS && query.length() > 0) { main.postDelayed(this::doFinishQuery, SILENCE_MS - idle); return; }
        String q = query.toString().trim();
        // awake is cleared before the callback, so the next result is checked for the wake word
        // again.
        awake = false;        // 一句问完，回到待命
        query.setLength(0);
        if (q.isEmpty()) { status("没听清，再说一次吧"); return; }
        main.post(() -> cb.onQuery(q));
    }
}

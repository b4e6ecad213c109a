package com.garvadex.jarvis;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The assistant itself: standby in the foreground, questions typed or spoken, answers spoken,
 * screen looks, the agent, page collection and patrol. The screens talk to it with action
 * intents and read its status and log.
 */
public class JarvisService extends Service {
    public static volatile String status = "未启动";
    /** Chat and system lines; logTimes holds their times. Both are guarded by log. */
    public static final List<String> log = new ArrayList<>();
    public static final List<Long> logTimes = new ArrayList<>();
    public static volatile Runnable onUpdate;
    public static volatile boolean needLogin = false;
    public static volatile boolean screenOk = false;

    private static final String ACT = "com.garvadex.jarvis.";
    private static final String READY = "待命中…点麦克风或打字提问";
    private static final String READY_WAKE = "待命中…喊「贾维斯」或点麦克风";
    private static final int NOTE_ID = 1;
    private static final int ASK_MS = 6000, PTT_MAX_MS = 60000, RATE = 16000;
    private static final int AGENT_STEPS = 12;
    private static final long PAGE_WAIT_MS = 3000;

    private Prefs prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private TextToSpeech tts;
    private MediaPlayer player;
    private SpeechRecognizer recognizer;
    private VoskWake wake;
    private MediaProjection projection;
    private boolean projecting;
    private volatile boolean dropSpeech, agentRunning, agentStop;
    /** The recording under way for the hub's speech recognition, or null. */
    private volatile Take take;

    private static class Take {
        volatile boolean on = true, drop;
    }

    public static void addLog(String line) {
        List<String> lines;
        List<Long> times;
        synchronized (log) {
            log.add(line);
            logTimes.add(System.currentTimeMillis());
            lines = new ArrayList<>(log);
            times = new ArrayList<>(logTimes);
        }
        ChatStore.keep(lines, times);
        update();
    }

    public static void clearHistory() {
        synchronized (log) { log.clear(); logTimes.clear(); }
        ChatStore.keep(new ArrayList<>(), new ArrayList<>());
        update();
    }

    /** Replaces the log with a session's lines, so the chat and the multi-turn context follow it. */
    public static void setHistory(List<ChatStore.Line> lines) {
        synchronized (log) {
            log.clear(); logTimes.clear();
            for (ChatStore.Line l : lines) { log.add(l.text); logTimes.add(l.ts); }
        }
        update();
    }

    private static void update() {
        Runnable u = onUpdate;
        if (u != null) u.run();
    }

    private static void setStatus(String s) { status = s; update(); }

    private String idle() { return wake != null ? READY_WAKE : READY; }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = new Prefs(this);
        tts = new TextToSpeech(this, st -> { if (st == TextToSpeech.SUCCESS) tts.setLanguage(Locale.CHINA); });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { setStatus(idle()); }
            @Override public void onError(String id) { setStatus(idle()); }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null || intent.getAction() == null ? ACT + "START" : intent.getAction();
        foreground();
        switch (action.substring(action.lastIndexOf('.') + 1)) {
            case "START": standby(); break;
            case "TEXT": {
                String text = intent.getStringExtra("text");
                if (text != null && !text.trim().isEmpty()) worker.execute(() -> ask(text.trim()));
                break;
            }
            case "IMAGE": {
                String path = intent.getStringExtra("imagePath");
                if (path != null) worker.execute(() -> askImage("这张图里是什么？", new File(path)));
                break;
            }
            case "ASK": listen(false); break;
            case "PTT_START": listen(true); break;
            case "PTT_STOP": endSpeech(false); break;
            case "PTT_CANCEL": endSpeech(true); break;
            case "LOOK": worker.execute(this::look); break;
            case "SCREEN_GRANT": grant(intent); break;
            case "AGENT": agent(intent.getStringExtra("goal")); break;
            case "AGENT_STOP": agentStop = true; break;
            case "PROMO": worker.execute(this::promo); break;
            case "PATROL": worker.execute(this::patrol); break;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        agentStop = true;
        endSpeech(true);
        if (wake != null) { wake.stop(); wake = null; }
        if (recognizer != null) { recognizer.destroy(); recognizer = null; }
        if (player != null) { player.release(); player = null; }
        tts.shutdown();
        if (projection != null) projection.stop();
        projection = null;
        screenOk = false;
        worker.shutdownNow();
        setStatus("已停止");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    // ── 前台通知 ──

    private void foreground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("jarvis", "贾维斯待命", NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "jarvis")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle("贾维斯")
                .setContentText(agentRunning ? "正在代你操作" : "待命中")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE));
        if (agentRunning) b.addAction(0, "停止操作", PendingIntent.getService(this, 1,
                new Intent(this, JarvisService.class).setAction(ACT + "AGENT_STOP"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 14 allows the mediaProjection type only while a grant is being taken or held.
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | (projecting ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
            startForeground(NOTE_ID, b.build(), type);
        } else {
            startForeground(NOTE_ID, b.build());
        }
    }

    private void standby() {
        if (prefs.voskEnabled() && VoskWake.modelReady(this)) {
            if (wake == null) {
                wake = new VoskWake(this, new VoskWake.Callback() {
                    @Override public void onWake() { setStatus("在听…说完停一下"); }
                    @Override public void onQuery(String q) { worker.execute(() -> ask(q)); }
                    @Override public void onStatus(String msg) { setStatus(msg); }
                });
                if (!wake.start()) wake = null;
            }
        } else if (prefs.voskEnabled()) {
            addLog("· 离线唤醒模型还没下载：去设置里点「离线语音模型」");
        } else if (wake != null) {
            wake.stop(); wake = null;   // 离线唤醒词关了：不再听
        }
        setStatus(idle());
        schedulePatrol();
    }

    private void schedulePatrol() {
        AlarmManager am = getSystemService(AlarmManager.class);
        PendingIntent pi = PendingIntent.getForegroundService(this, 2,
                new Intent(this, JarvisService.class).setAction(ACT + "PATROL"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (!prefs.patrolEnabled()) { am.cancel(pi); return; }
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, prefs.patrolHour());
        at.set(Calendar.MINUTE, 0); at.set(Calendar.SECOND, 0); at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_MONTH, 1);
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    // ── 提问与回答 ──

    private CoreClient client() { return new CoreClient(this, prefs.baseUrl(), prefs.authToken()); }

    /** The earlier turns of the log as [{role, content}], at most the last ten. */
    private static JSONArray history() {
        List<String> lines;
        synchronized (log) { lines = new ArrayList<>(log); }
        JSONArray out = new JSONArray();
        int from = Math.max(0, lines.size() - 40);
        for (String l : lines.subList(from, lines.size())) {
            String role = l.startsWith("你：") ? "user" : l.startsWith("贾维斯：") ? "assistant" : null;
            if (role == null) continue;
            try { out.put(new JSONObject().put("role", role).put("content", l.substring(l.indexOf('：') + 1).trim())); }
            catch (Exception ignore) {}
        }
        while (out.length() > 10) out.remove(0);
        return out;
    }

    private void ask(String q) {
        JSONArray hist = prefs.multiTurn() ? history() : null;
        addLog("你：" + q);
        setStatus("思考中…");
        try { answer(client().chat(q, hist)); } catch (Exception e) { fail(e); }
    }

    private void askImage(String question, File jpeg) {
        setStatus("思考中…");
        try { answer(client().vision(question, jpeg)); } catch (Exception e) { fail(e); }
    }

    private void answer(String reply) {
        addLog("贾维斯：" + reply);
        speak(reply);
    }

    private void fail(Exception e) {
        if (e instanceof CoreClient.AuthException) {
            needLogin = true;
            addLog("· 登录已失效（401），请重新登录");
            setStatus("令牌失效（401），请重新登录");
        } else {
            addLog("· 出错了：" + CoreClient.reason(e));
            setStatus(idle());
        }
    }

    private void speak(String text) {
        setStatus("播报中…");
        if (prefs.serverTts()) {
            try {
                File wav = client().tts(text);
                main.post(() -> {
                    try {
                        if (player != null) player.release();
                        player = new MediaPlayer();
                        player.setDataSource(wav.getAbsolutePath());
                        player.setOnCompletionListener(p -> setStatus(idle()));
                        player.prepare();
                        player.start();
                    } catch (Exception e) { fail(e); }
                });
            } catch (Exception e) { fail(e); }
            return;
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "reply");
    }

    // ── 听：系统识别，或录音交给中枢识别 ──

    private void listen(boolean ptt) {
        dropSpeech = false;
        if (prefs.serverStt()) {
            Take old = take;
            if (old != null) { old.drop = true; old.on = false; }
            Take t = take = new Take();
            new Thread(() -> record(t, ptt ? PTT_MAX_MS : ASK_MS), "jarvis-rec").start();
        } else {
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(this);
                recognizer.setRecognitionListener(new Heard());
            }
            recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN"));
        }
        setStatus("在听…");
    }

    /** Push-to-talk released (drop=false: recognise what was said) or cancelled. */
    private void endSpeech(boolean drop) {
        dropSpeech = drop;
        Take t = take;
        take = null;
        if (t != null) { t.drop = drop; t.on = false; }
        else if (recognizer != null) { if (drop) recognizer.cancel(); else recognizer.stopListening(); }
        setStatus(drop ? idle() : "识别中…");
    }

    private class Heard implements RecognitionListener {
        @Override public void onResults(Bundle b) {
            ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String text = r == null || r.isEmpty() ? "" : r.get(0).trim();
            if (dropSpeech) return;
            if (text.isEmpty()) { addLog("· 没听清，再说一次吧"); setStatus(idle()); return; }
            worker.execute(() -> ask(text));
        }
        @Override public void onError(int error) {
            if (!dropSpeech) addLog("· 没听清（识别错误 " + error + "）");
            setStatus(idle());
        }
        @Override public void onEndOfSpeech() { setStatus("识别中…"); }
        @Override public void onReadyForSpeech(Bundle b) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float v) {}
        @Override public void onBufferReceived(byte[] b) {}
        @Override public void onPartialResults(Bundle b) {}
        @Override public void onEvent(int t, Bundle b) {}
    }

    /** Records 16 kHz mono PCM until released or maxMs, then asks the hub what was said. */
    private void record(Take t, int maxMs) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        AudioRecord rec = null;
        try {
            int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            rec.startRecording();
            byte[] buf = new byte[size];
            long until = System.currentTimeMillis() + maxMs;
            while (t.on && System.currentTimeMillis() < until) {
                int n = rec.read(buf, 0, buf.length);
                if (n > 0) pcm.write(buf, 0, n);
            }
        } catch (Exception e) {
            addLog("· 录音失败：" + CoreClient.reason(e));
        } finally {
            if (rec != null) { try { rec.stop(); } catch (Exception ignore) {} rec.release(); }
        }
        if (t.drop || pcm.size() == 0) { if (take == null) setStatus(idle()); return; }
        worker.execute(() -> {
            setStatus("识别中…");
            try {
                String text = client().stt(wav(pcm.toByteArray())).trim();
                if (text.isEmpty()) { addLog("· 没听清，再说一次吧"); setStatus(idle()); }
                else ask(text);
            } catch (Exception e) { fail(e); }
        });
    }

    private static byte[] wav(byte[] pcm) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        byte[] out = new byte[44 + pcm.length];
        System.arraycopy(h.array(), 0, out, 0, 44);
        System.arraycopy(pcm, 0, out, 44, pcm.length);
        return out;
    }

    // ── 看屏幕与代操作 ──

    private void grant(Intent it) {
        Intent data = it.getParcelableExtra("resultData");
        projecting = true;
        foreground();
        try {
            MediaProjectionManager mpm = getSystemService(MediaProjectionManager.class);
            projection = mpm.getMediaProjection(it.getIntExtra("resultCode", 0), data);
        } catch (Exception e) {
            addLog("· 截屏授权失败：" + CoreClient.reason(e));
        }
        if (projection != null) {
            projection.registerCallback(new MediaProjection.Callback() {
                @Override public void onStop() { projection = null; screenOk = false; }
            }, main);
        }
        projecting = projection != null;
        screenOk = projecting;
        addLog(screenOk ? "· 截屏已授权" : "· 没拿到截屏授权");
    }

    /** One frame of the screen as a JPEG in the cache, or null. */
    private File capture() throws Exception {
        MediaProjection mp = projection;
        if (mp == null) return null;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        ImageReader reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
        VirtualDisplay vd = mp.createVirtualDisplay("jarvis-look", w, h, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        try {
            Image img = null;
            for (int i = 0; i < 30 && img == null; i++) {
                img = reader.acquireLatestImage();
                if (img == null) Thread.sleep(100);
            }
            if (img == null) return null;
            Image.Plane p = img.getPlanes()[0];
            int rowPixels = p.getRowStride() / p.getPixelStride();
            Bitmap full = Bitmap.createBitmap(rowPixels, h, Bitmap.Config.ARGB_8888);
            full.copyPixelsFromBuffer(p.getBuffer());
            img.close();
            Bitmap frame = Bitmap.createBitmap(full, 0, 0, w, h);
            File out = new File(getCacheDir(), "look.jpg");
            try (FileOutputStream fo = new FileOutputStream(out)) { frame.compress(Bitmap.CompressFormat.JPEG, 80, fo); }
            return out;
        } finally {
            if (vd != null) vd.release();
            reader.close();
        }
    }

    private void look() {
        if (projection == null) { addLog("· 还没授权截屏：先点「授权截屏」，再让我看"); return; }
        setStatus("看屏幕…");
        try {
            File frame = capture();
            if (frame == null) { addLog("· 没截到屏幕，再试一次"); setStatus(idle()); return; }
            askImage("看看我屏幕上是什么？", frame);
        } catch (Exception e) { fail(e); }
    }

    private void agent(String goal) {
        if (goal == null || goal.trim().isEmpty()) return;
        if (projection == null) { addLog("· 还没授权截屏，没法代你操作"); return; }
        if (!JarvisA11yService.ready()) { addLog("· 读屏采集服务没开，没法代你点屏幕"); return; }
        agentStop = false;
        agentRunning = true;
        foreground();
        addLog("你：代我操作：" + goal.trim());
        setStatus("操作中…");
        worker.execute(() -> {
            int step = 1;
            boolean done = false;
            try {
                for (; step <= AGENT_STEPS && !agentStop && !done; step++) {
                    File frame = capture();
                    if (frame == null) { addLog("· 没截到屏幕，停止操作"); break; }
                    JSONObject a = client().agentStep(goal.trim(), step, frame);
                    String act = a.optString("action");
                    addLog("· 第 " + step + " 步：" + act + " " + a.optString("say"));
                    JarvisA11yService svc = JarvisA11yService.instance;
                    if ("done".equals(act)) done = true;
                    else if (svc == null) { addLog("· 读屏采集服务断开了"); break; }
                    else if ("tap".equals(act)) svc.tap(a.optInt("x"), a.optInt("y"));
                    else if ("type".equals(act)) svc.type(a.optString("text"));
                    else if ("back".equals(act)) svc.back();
                    if (!done) Thread.sleep(800);
                }
                if (done) addLog("贾维斯：" + "操作完成：" + goal.trim());
                else if (agentStop) addLog("· 已停止操作");
                else if (step > AGENT_STEPS) addLog("· 走了 " + AGENT_STEPS + " 步还没完成，先停下");
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                fail(e);
            }
            agentRunning = false;
            main.post(this::foreground);
            if (!needLogin) setStatus(idle());
        });
    }

    // ── 采集页面权益与巡检 ──

    private void promo() {
        JarvisA11yService svc = JarvisA11yService.instance;
        if (svc == null) { addLog("· 读屏采集没开：去设置里打开「贾维斯」无障碍"); return; }
        String[] page = svc.readPage();
        if (page == null) { addLog("· 读不到当前页面"); return; }
        collect(page);
    }

    /** page = {package, text}. True when the hub recorded it. */
    private boolean collect(String[] page) {
        if (!JarvisA11yService.allowed(prefs, page[0])) {
            addLog("· " + page[0] + " 不在采集名单里，没有采集");
            return false;
        }
        try {
            addLog("· 已采集 " + page[0] + "：" + client().promo(page[0], page[1]));
            return true;
        } catch (Exception e) { fail(e); return false; }
    }

    private void patrol() {
        JarvisA11yService svc = JarvisA11yService.instance;
        if (svc == null) { addLog("· 巡检需要读屏采集：去设置里打开「贾维斯」无障碍"); return; }
        List<String> apps = JarvisA11yService.whitelist(prefs);
        if (apps.isEmpty()) { addLog("· 采集名单是空的，没有要巡检的 App"); return; }
        setStatus("巡检操作中…");
        int ok = 0;
        for (String pkg : apps) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch == null) { addLog("· 巡检：没装 " + pkg); continue; }
            startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            try { Thread.sleep(PAGE_WAIT_MS); } catch (InterruptedException e) { return; }
            String[] page = svc.readPage();
            if (page == null || !pkg.equals(page[0])) { addLog("· 巡检：" + pkg + " 没打开"); continue; }
            if (collect(page)) ok++;
        }
        addLog("· 巡检完成：" + apps.size() + " 个 App，采集成功 " + ok + " 个");
        setStatus(idle());
    }
}

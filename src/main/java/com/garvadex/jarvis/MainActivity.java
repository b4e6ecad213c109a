/*
 * Runs the assistant's main screen: it shows either a home pane or a chat pane, draws
 * JarvisService's shared log as chat bubbles, and turns every user action into an intent action
 * sent to JarvisService through startForegroundService. These actions include typed text,
 * push-to-talk gestures, quick cards, drawer items, shared content and launcher shortcuts. State
 * is shared with the service through static fields: log and logTimes (copied while holding the
 * lock on log), status, needLogin, and onUpdate, which holds refresh only between onResume and
 * onPause. Login is checked on a background thread, which then opens LoginActivity or a token
 * dialog, and the results are stored in Prefs. Background threads post back with runOnUiThread
 * before they touch views.
 */
package com.garvadex.jarvis;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Request codes matched in onRequestPermissionsResult (REQ_PERMS) and onActivityResult
     * (REQ_SCREEN); they must stay distinct so each result reaches the right handler.
     */
    private static final int REQ_PERMS = 1001;
    private static final int REQ_SCREEN = 1002;

    /**
     * Created in onCreate and read by nearly every handler for the base URL, tokens and flags, so
     * no listener here may run before onCreate.
     */
    private Prefs prefs;
    private TextView tvStatus;
    private LinearLayout chatContainer;
    private ScrollView chatScroll;
    private EditText etInput;
    private TextView pttHint;
    /**
     * Shown and hidden by toggleKeyboard; homePane and chatPane below are swapped by refresh
     * according to viewMode and whether the log is empty.
     */
    private android.view.View inputRow;
    private android.view.View dotStatus;
    private android.view.View homePane, chatPane;
    // 0=跟随状态 1=强制首页 2=强制对话
    private int viewMode = 0;
    /**
     * The view last pressed for push-to-talk; startMicPulse animates it and does nothing until the
     * first ACTION_DOWN sets it.
     */
    private android.view.View micView;
    /**
     * The running pulse animator; it is cancelled and cleared before a new one starts, so at most
     * one pulse runs at a time.
     */
    private ObjectAnimator micPulse;

    /**
     * Bound to the main looper so that pttTick runs on the UI thread and can change pttHint
     * directly.
     */
    private final android.os.Handler pttHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Zero means no recording is running: ACTION_DOWN sets it, ACTION_UP and ACTION_CANCEL reset
     * it, and pttTick stops rescheduling itself once it sees zero.
     */
    private long pttStartedAt = 0;
    /**
     * True while the finger is above the cancel threshold, so the tick leaves the
     * release-to-cancel text on screen instead of overwriting it with the timer.
     */
    private boolean pttCancelling = false;
    /**
     * Posted 3 s after a long press is sent; the next ACTION_DOWN removes it so that a stale hide
     * cannot hide the hint of a new recording.
     */
    private final Runnable hideHint = () -> { if (pttHint != null) pttHint.setVisibility(android.view.View.GONE); };
    /**
     * Reposts itself every 500 ms while a recording runs and shows the elapsed time as m:ss; for
     * example, 75 s after the press gives 75/60=1 and 75%60=15, shown as 1:15.
     */
    private final Runnable pttTick = new Runnable() {
        @Override public void run() {
            // Any one of these three conditions ends the loop because nothing is reposted; a later
            // ACTION_DOWN starts a fresh loop.
            if (pttHint == null || pttHint.getVisibility() != android.view.View.VISIBLE || pttStartedAt == 0) return;
            long sec = (System.currentTimeMillis() - pttStartedAt) / 1000;
            if (!pttCancelling) {
                pttHint.setText(String.format(java.util.Locale.CHINA,
                        "正在听 %d:%02d · 松开发送 · 上滑取消", sec / 60, sec % 60));
            }
            pttHandler.postDelayed(this, 500);
        }
    };

    /**
     * Binds views and listeners, then asks for permissions, draws the chat, and handles the launch
     * intent only on a fresh start. It also probes the endpoint, may ask for screen capture,
     * checks for an update, and 2.5 s later checks login unless the update dialog is open.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_chat);
        prefs = new Prefs(this);
        tvStatus = findViewById(R.id.tvStatus);
        chatContainer = findViewById(R.id.chatContainer);
        chatScroll = findViewById(R.id.chatScroll);
        etInput = findViewById(R.id.etInput);
        pttHint = findViewById(R.id.pttHint);
        inputRow = findViewById(R.id.inputRow);
        dotStatus = findViewById(R.id.dotStatus);
        homePane = findViewById(R.id.homePane);
        chatPane = findViewById(R.id.chatPane);

        // 标题：点一下回到首页
        findViewById(R.id.brandTitle).setOnClickListener(v -> { viewMode = 1; refresh(); });
        // 首页快捷卡片
        findViewById(R.id.cardLook).setOnClickListener(v -> { startSvc("com.garvadex.jarvis.LOOK"); Toast.makeText(this,"正在看屏幕…",Toast.LENGTH_SHORT).show(); });
        findViewById(R.id.cardAgent).setOnClickListener(v -> promptAgent());
        findViewById(R.id.cardBrief).setOnClickListener(v -> sendTextToService("帮我生成今天的简报"));
        findViewById(R.id.cardJob).setOnClickListener(v -> sendTextToService("把岗位都读一遍，再用我的简历排序"));

        // 页头/首屏：日期 + 问候
        ((TextView) findViewById(R.id.tvMeta)).setText(new java.text.SimpleDateFormat("M 月 d 日 EEEE",
                java.util.Locale.CHINA).format(new java.util.Date()));
        // The greeting is picked from the first matching hour bound (<6, <11, <14, <18, otherwise
        // evening); for example, 13:00 fails 13<11 and passes 13<14, so the noon greeting is
        // chosen.
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        String hi = hour < 6 ? "夜深了" : hour < 11 ? "早上好" : hour < 14 ? "中午好" : hour < 18 ? "下午好" : "晚上好";
        TextView greet = findViewById(R.id.tvGreeting);
        if (greet != null) {
            String who = prefs.sessionUser();
            // With no remembered user name, a generic form of address is added only when
            // prefs.token() is non-empty; otherwise the greeting stands alone.
            if (who == null || who.trim().isEmpty()) who = prefs.token().isEmpty() ? "" : "主人";
            greet.setText(who.isEmpty() ? hi : hi + "，" + who);
        }
        // 最近会话摘要（点击进入完整对话）
        tvRecentText = findViewById(R.id.tvRecentText);
        tvRecentTime = findViewById(R.id.tvRecentTime);
        findViewById(R.id.rowRecent).setOnClickListener(v -> { viewMode = 2; refresh(); });

        // 顶栏"更多"和菜单键都打开侧栏
        findViewById(R.id.btnMore).setOnClickListener(v -> openDrawer());
        // 侧栏：历史会话 / 新建 / 外观 / 待命 / 设置 / 退出
        findViewById(R.id.btnMenu).setOnClickListener(v -> openDrawer());
        findViewById(R.id.drawerScrim).setOnClickListener(v -> closeDrawer());
        // Starts a new ChatStore session and empties the service history so that the next request
        // carries no earlier context, then forces the home view before redrawing.
        findViewById(R.id.btnNewChat).setOnClickListener(v -> {
            ChatStore.newSession(prefs);
            JarvisService.setHistory(new java.util.ArrayList<>());
            viewMode = 1; renderChat(); refresh(); closeDrawer();
        });
        findViewById(R.id.btnDrawerTheme).setOnClickListener(v -> showThemeDialog());
        findViewById(R.id.btnDrawerSettings).setOnClickListener(v -> { closeDrawer(); startActivity(new Intent(this, SettingsActivity.class)); });
        findViewById(R.id.btnStandbyDrawer).setOnClickListener(v -> { closeDrawer(); toggleStandby(); });
        findViewById(R.id.btnDrawerLogout).setOnClickListener(v -> { closeDrawer(); confirmLogout(); });
        TextView dver = findViewById(R.id.drawerVersion);
        if (dver != null) dver.setText("v1.1.1113.2030");
        updateThemeLabel();
        setupMic();

        findViewById(R.id.btnSend).setOnClickListener(v -> sendText());
        // Sends on the IME send or done action, or on a hardware Enter key-down; checking
        // ACTION_DOWN stops one physical press from sending twice, and returning true consumes the
        // event.
        etInput.setOnEditorActionListener((tv, a, e) -> {
            if (a == EditorInfo.IME_ACTION_SEND || a == EditorInfo.IME_ACTION_DONE
                    || (e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER && e.getAction() == KeyEvent.ACTION_DOWN)) {
                sendText(); return true;
            }
            return false;
        });

        ensurePerms();
        renderChat();
        if (b == null) handleExternalIntent(getIntent());   // 重建（换主题、旋转）时不再重发分享
        autoDetectEndpoint();
        maybeAskScreenCapture();
        AppUpdater.checkAsync(this, prefs);   // 启动时静默查一次新版
        // 稍后检查登录状态；更新弹窗正在显示时不打断
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (!AppUpdater.isUpdateDialogShowing()) ensureAuth();
        }, 2500);
    }

    // 顶栏"更多"下拉菜单：清空 / 待命 / 设置 / 退出 / 改密码
    private void showMoreMenu(android.view.View anchor) {
        // Measuring with UNSPECIFIED gives the popup's natural width before it is shown, which the
        // right-alignment offset below needs.
        android.view.View v = getLayoutInflater().inflate(R.layout.popup_more_menu, null);
        v.measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED);
        android.widget.PopupWindow pw = new android.widget.PopupWindow(v,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        pw.setOutsideTouchable(true); pw.setFocusable(true); pw.setElevation(8 * getResources().getDisplayMetrics().density);
        v.findViewById(R.id.itemClear).setOnClickListener(x -> { pw.dismiss(); JarvisService.clearHistory(); renderChat(); });
        v.findViewById(R.id.itemStandby).setOnClickListener(x -> { pw.dismiss(); toggleStandby(); });
        v.findViewById(R.id.itemSettings).setOnClickListener(x -> { pw.dismiss(); startActivity(new Intent(this, SettingsActivity.class)); });
        v.findViewById(R.id.itemLogout).setOnClickListener(x -> { pw.dismiss(); confirmLogout(); });
        v.findViewById(R.id.itemChangePwd).setOnClickListener(x -> { pw.dismiss(); showChangePasswordDialog(); });
        // Worked example: an anchor 40 px wide at x=100 with a popup 300 px wide gives xoff=-260,
        // so the left edge would be at -160; at density 3, dp(8)=24, xoff grows by 24-(-160)=184
        // to -76, and the edge lands at 24 px.
        int[] loc = new int[2]; anchor.getLocationOnScreen(loc);
        int w = v.getMeasuredWidth();
        // 右对齐到按钮下方，留 8dp 边距
        int xoff = anchor.getWidth() - w;
        if (loc[0] + xoff < dp(8)) xoff += dp(8) - (loc[0] + xoff);
        pw.showAsDropDown(anchor, xoff, dp(8));
    }

    /**
     * Builds a 34dp square, dim-tinted, background-free icon button with 6dp padding and a right
     * margin; used for the copy and regenerate row under each bubble.
     */
    private ImageButton actionIcon(int drawableRes, String desc, android.view.View.OnClickListener l) {
        ImageButton b = new ImageButton(this);
        b.setImageResource(drawableRes);
        b.setContentDescription(desc);
        b.setColorFilter(getColor(R.color.jarvis_dim));
        b.setBackgroundResource(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(34), dp(34));
        lp.rightMargin = dp(6);
        b.setLayoutParams(lp);
        b.setPadding(dp(6), dp(6), dp(6), dp(6));
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Builds a small dim text link with extra right padding so that several can sit in one row.
     */
    private TextView actionButton(String label, android.view.View.OnClickListener l) {
        TextView b = new TextView(this);
        b.setText(label);
        b.setTextSize(12);
        b.setTextColor(getColor(R.color.jarvis_dim));
        b.setPadding(dp(2), dp(2), dp(14), dp(2));
        b.setOnClickListener(l);
        return b;
    }

    /**
     * Puts the text on the clipboard and shows a toast; clipboard errors are swallowed so a failed
     * copy never crashes the screen.
     */
    private void copyText(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("jarvis", text)); Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show(); }
        } catch (Exception ignore) {}
    }

    /**
     * Set by addBubble for user and assistant bubbles, so after renderChat they hold the newest
     * such lines among the rendered ones; regenerate resends lastUserText.
     */
    private String lastUserText = "";
    private String lastAiText = "";

    /**
     * Resends the last user question through sendTextToService, which also switches to the chat
     * view; if there is no question, a toast is shown instead.
     */
    private void regenerate() {
        if (lastUserText == null || lastUserText.trim().isEmpty()) {
            Toast.makeText(this, "没有可以重发的问题", Toast.LENGTH_SHORT).show();
            return;
        }
        sendTextToService(lastUserText);
    }

    // 侧栏会话列表：点击切换历史会话并显示
    private void renderDrawerSessions() {
        // Rebuilds the whole list each time the drawer opens, highlights the current session, and
        // shows an untitled session under a default title.
        LinearLayout box = findViewById(R.id.drawerSessions);
        if (box == null) return;
        box.removeAllViews();
        String cur = ChatStore.currentId(prefs);
        for (ChatStore.Info info : ChatStore.list(prefs)) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(dp(20), dp(10), dp(20), dp(10));
            boolean active = info.id.equals(cur);
            row.setBackgroundColor(active ? getColor(R.color.jarvis_accent_soft) : 0);
            TextView t = new TextView(this);
            t.setText(info.title == null || info.title.isEmpty() ? "新对话" : info.title);
            t.setTextSize(14); t.setSingleLine(true);
            t.setEllipsize(android.text.TextUtils.TruncateAt.END);
            t.setTextColor(getColor(active ? R.color.jarvis_accent : R.color.jarvis_text));
            row.addView(t);
            TextView tm = new TextView(this);
            // A timestamp of zero or less shows an empty time line instead of a 1970 date.
            tm.setText(info.ts > 0 ? new java.text.SimpleDateFormat("M-d HH:mm", java.util.Locale.CHINA)
                    .format(new java.util.Date(info.ts)) : "");
            tm.setTextSize(11); tm.setTextColor(getColor(R.color.jarvis_faint));
            row.addView(tm);
            final String target = info.id;
            // Switching copies the chosen session's lines into the service history so later
            // replies continue that session, then forces the chat view.
            row.setOnClickListener(v -> {
                ChatStore.switchTo(prefs, target);
                JarvisService.setHistory(ChatStore.lines(prefs, target));
                viewMode = 2; renderChat(); refresh(); closeDrawer();
            });
            box.addView(row);
        }
    }

    // 侧栏：从左侧滑出
    private void openDrawer() {
        // Nothing happens if the layout lacks the scrim or the drawer; the session list is
        // refreshed before the drawer becomes visible.
        android.view.View scrim = findViewById(R.id.drawerScrim);
        android.view.View d = findViewById(R.id.drawer);
        if (scrim == null || d == null) return;
        renderDrawerSessions();
        // 状态栏安全区（沉浸模式下抽屉别盖住时钟）
        int sb = 0, id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) sb = getResources().getDimensionPixelSize(id);
        d.setPadding(0, sb, 0, 0);
        scrim.setVisibility(android.view.View.VISIBLE);
        d.setVisibility(android.view.View.VISIBLE);
        // Before the first layout getWidth() is 0, so the drawer starts 286dp off screen instead
        // of at 0, where it would appear without sliding.
        d.setTranslationX(-(d.getWidth() > 0 ? d.getWidth() : dp(286)));
        d.animate().translationX(0).setDuration(180).start();
    }

    /**
     * The scrim disappears at once, but the drawer is set to GONE only in withEndAction, after the
     * slide finishes, so the animation stays visible.
     */
    private void closeDrawer() {
        android.view.View scrim = findViewById(R.id.drawerScrim);
        android.view.View d = findViewById(R.id.drawer);
        if (scrim == null || d == null) return;
        scrim.setVisibility(android.view.View.GONE);
        d.animate().translationX(-d.getWidth()).setDuration(160)
                .withEndAction(() -> d.setVisibility(android.view.View.GONE)).start();
    }

    private void updateThemeLabel() {
        TextView t = findViewById(R.id.btnDrawerTheme);
        if (t != null) t.setText("外观：" + JarvisApp.themeName(prefs.themeMode()));
    }

    /**
     * names and vals are parallel arrays; checked starts at 0 (follow system) and moves to
     * whichever value equals the stored mode.
     */
    private void showThemeDialog() {
        String[] names = {"跟随系统", "浅色", "深色"};
        int[] vals = {-1, 0, 1};
        int checked = 0;
        for (int i = 0; i < vals.length; i++) if (vals[i] == prefs.themeMode()) checked = i;
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("外观")
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    // After saving and applying the mode, recreate() rebuilds the activity in the
                    // new theme; onCreate then gets a non-null bundle and does not replay the
                    // launch intent.
                    prefs.setThemeMode(vals[which]);
                    JarvisApp.applyTheme(vals[which]);
                    d.dismiss(); closeDrawer(); recreate();
                })
                .setNegativeButton("取消", null).show();
    }

    private void confirmLogout() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("退出登录").setMessage("退出后需要重新登录才能继续使用。")
                .setPositiveButton("退出", (d, w) -> doLogout())
                .setNegativeButton("取消", null).show();
    }

    /**
     * The logout request runs on its own thread and its result is ignored; ensureAuth then opens a
     * login entry if prefs.authToken() is now empty.
     */
    private void doLogout() {
        // The client is built before the session token is cleared, so the logout request still
        // carries the old credentials.
        CoreClient logoutClient = new CoreClient(this, prefs.baseUrl(), prefs.authToken());
        prefs.setSessionToken("");
        new Thread(logoutClient::authLogout, "jarvis-logout").start();
        Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
        ensureAuth();
    }

    // 「代我操作」：用户给目标，交给服务看着屏幕一步步操作
    private void promptAgent() {
        if (!JarvisService.screenOk) {
            Toast.makeText(this, "先授权一次截屏，再让我代操作", Toast.LENGTH_LONG).show();
            requestScreenCapture(); return;
        }
        if (!JarvisA11yService.ready()) {
            Toast.makeText(this, "先开启读屏采集权限（设置里），我才能点屏幕", Toast.LENGTH_LONG).show();
            return;
        }
        android.widget.EditText input = new android.widget.EditText(this);
        input.setHint("例如：打开设置进入 Wi-Fi");
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("代我操作")
                .setMessage("我看着屏幕一步步点，最多 12 步；通知栏「停止操作」可随时喊停。")
                .setView(input)
                .setPositiveButton("开始", (d, w) -> {
                    String goal = input.getText().toString().trim();
                    // An empty goal simply closes the dialog without starting the agent.
                    if (goal.isEmpty()) return;
                    ContextCompat.startForegroundService(this, new Intent(this, JarvisService.class)
                            .setAction("com.garvadex.jarvis.AGENT").putExtra("goal", goal));
                })
                .setNegativeButton("取消", null).show();
    }

    // 显示/隐藏输入行和软键盘
    private void toggleKeyboard() {
        // Toggles the input row; showing it also focuses the field and asks for the soft keyboard,
        // while hiding it closes the keyboard through the field's window token.
        boolean show = inputRow.getVisibility() != android.view.View.VISIBLE;
        inputRow.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
        if (show) {
            etInput.requestFocus();
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(etInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        } else {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
        }
    }

    /**
     * Assigned in onCreate; addBubble writes the newest bubble's text, with newlines flattened,
     * and its time here for the home pane.
     */
    private TextView tvRecentText, tvRecentTime;

    // 对话页的语音按钮
    private void setupMic() {
        // Attaches the push-to-talk gesture only if the layout has the chat mic button.
        android.view.View mic = findViewById(R.id.btnMicChat);
        if (mic == null) return;
        attachMic(mic);
    }

    // 按住说话：按下开始录音，上滑超过阈值取消，松开发送；短按改为"说完停一下"的提问
    @SuppressLint("ClickableViewAccessibility")
    private void attachMic(android.view.View mic) {
        if (mic == null) return;
        final float[] downY = new float[1];
        final long[] downAt = new long[1];
        final boolean[] cancel = new boolean[1];
        mic.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false when permissions are missing makes the view receive no more
                    // events for this gesture, so no recording starts; ensurePerms has already
                    // shown the request.
                    if (!ensurePerms()) return false;
                    micView = v;
                    downY[0] = ev.getRawY(); downAt[0] = System.currentTimeMillis(); cancel[0] = false;
                    pttStartedAt = downAt[0]; pttCancelling = false;
                    v.setPressed(true);
                    pttHint.removeCallbacks(hideHint);
                    startSvc("com.garvadex.jarvis.PTT_START");
                    pttHint.setText("正在听 0:00 · 松开发送 · 上滑取消"); pttHint.setVisibility(android.view.View.VISIBLE);
                    // Removing before posting keeps a single tick loop even if an earlier one was
                    // still pending.
                    pttHandler.removeCallbacks(pttTick); pttHandler.postDelayed(pttTick, 500);
                    startMicPulse(true);
                    try { Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                          if (vb != null) vb.vibrate(20); } catch (Exception ignore) {}
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Moving up more than 72dp in raw screen coordinates enters cancel mode; at
                    // density 3 the threshold is 216 px, so a press at y=1000 moved to y=780 gives
                    // -220 < -216 and cancels.
                    if (ev.getRawY() - downY[0] < -dp(72)) {       // 上滑过阈值→取消
                        if (!cancel[0]) { cancel[0] = true; pttCancelling = true; pttHint.setText("松开取消"); v.setPressed(false); }
                    } else if (cancel[0]) {
                        cancel[0] = false; pttCancelling = false;   // 手指滑回→恢复
                        pttHint.setText("松开发送 · 上滑取消"); v.setPressed(true);
                    }
                    return true;
                // Release has three outcomes: in cancel mode the recording is cancelled; a press
                // under 300 ms cancels the recording and sends ASK instead; otherwise PTT_STOP
                // submits the audio and the hint hides 3 s later.
                case MotionEvent.ACTION_UP:
                    v.setPressed(false);
                    pttStartedAt = 0; pttHandler.removeCallbacks(pttTick);
                    startMicPulse(false);
                    long dur = System.currentTimeMillis() - downAt[0];
                    if (cancel[0]) { startSvc("com.garvadex.jarvis.PTT_CANCEL"); pttHint.setVisibility(android.view.View.GONE); }
                    else if (dur < 300) {      // 短按 → 听完停一下
                        startSvc("com.garvadex.jarvis.PTT_CANCEL"); pttHint.setVisibility(android.view.View.GONE);
                        startSvc("com.garvadex.jarvis.ASK");
                        Toast.makeText(this, "在听…说完停一下", Toast.LENGTH_SHORT).show();
                    } else { startSvc("com.garvadex.jarvis.PTT_STOP"); pttHint.setText("识别中…"); pttHint.postDelayed(hideHint, 3000); }
                    return true;
                // The system took the gesture away, so the recording is cancelled with the same
                // cleanup as a release, and nothing is sent.
                case MotionEvent.ACTION_CANCEL:
                    pttStartedAt = 0; pttHandler.removeCallbacks(pttTick);
                    startMicPulse(false);
                    startSvc("com.garvadex.jarvis.PTT_CANCEL");
                    pttHint.setVisibility(android.view.View.GONE);
                    v.setPressed(false); return true;
            }
            return false;
        });
    }

    /**
     * Always cancels any pulse and resets the scale to 1 first, so stopping never leaves the
     * button stretched; when on, it loops 1 → 1.07 → 1 every 900 ms without end.
     */
    private void startMicPulse(boolean on) {
        if (micView == null) return;
        if (micPulse != null) { micPulse.cancel(); micPulse = null; }
        micView.setScaleX(1f); micView.setScaleY(1f);
        if (!on) return;
        // 只对 scaleX 做脉冲
        micPulse = ObjectAnimator.ofFloat(micView, "scaleX", 1f, 1.07f, 1f);
        micPulse.setDuration(900); micPulse.setRepeatCount(ObjectAnimator.INFINITE);
        micPulse.start();
    }

    // 没有令牌时查一次账号状态，决定打开登录页、注册页还是令牌输入框
    private void ensureAuth() {
        String t = prefs.authToken();
        if (t != null && !t.trim().isEmpty()) {
            authPageShown = false;
            return;
        }
        // Once a login entry has been opened, later calls do nothing. The flag resets when a
        // non-empty auth token is present, here or when the page resumes after a sign-in.
        if (authPageShown) return;   // 已经打开过登录入口，不重复弹
        // The status query uses an empty token. If it fails, the defaults hasUser=true and
        // canRegister=false stand, so the login page is opened.
        CoreClient cc = new CoreClient(this, prefs.baseUrl(), "");
        new Thread(() -> {
            boolean hasUser = true, canR = false;
            try {
                JSONObject s = cc.authStatus();
                hasUser = s.optBoolean("has_user", true);
                canR = s.optBoolean("can_register", false);
            } catch (Exception ignore) {}
            final boolean h = hasUser, r = canR;
            // The flag is set on the UI thread right before the entry opens, so a later ensureAuth
            // call does nothing until an auth token appears.
            runOnUiThread(() -> { authPageShown = true; showAuthDialog(h, r); });
        }, "jarvis-auth-status").start();
    }

    private boolean authPageShown = false;

    // 有账号→登录页；可注册→注册页；都不行→填访问令牌
    private void showAuthDialog(boolean hasUser, boolean canRegister) {
        if (hasUser) startActivity(new Intent(this, LoginActivity.class));
        else if (canRegister) startActivity(new Intent(this, LoginActivity.class)
                .putExtra("register", true));
        else showLegacyTokenDialog();
    }
    // 辅助：建一个 EditText（保持登录/注册对话框代码的局部性）
    private EditText authField(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(inputType);
        return e;
    }

    // 注册：用户名 + 密码，成功即登录
    private void showRegisterDialog() {
        // The trimmed user name and untrimmed password go to submitAuth with an empty install
        // code; the length and character rules in the hints are not checked on the client.
        EditText user = authField("用户名（3–32 位字母数字 ._-）", InputType.TYPE_CLASS_TEXT);
        EditText pass = authField("密码（至少 6 位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        box.addView(user); box.addView(pass);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("创建你的账号")
                .setMessage("只需一次，不需要安装码；注册后以后自动登录。")
                .setView(box)
                .setPositiveButton("注册", (d, w) -> submitAuth(true,
                        user.getText().toString().trim(), pass.getText().toString(), ""))
                .setNegativeButton("稍后", (d, w) -> JarvisService.addLog("· 还没注册：聊天/语音都会 401"))
                .show();
    }

    // 登录：用户名 + 密码
    private void showLoginDialog() {
        EditText user = authField("用户名", InputType.TYPE_CLASS_TEXT);
        EditText pass = authField("密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The remembered user name is filled in so the user only has to type the password.
        String remember = prefs.sessionUser();
        if (remember != null && !remember.isEmpty()) user.setText(remember);
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        box.addView(user); box.addView(pass);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("登录贾维斯")
                .setMessage("登录一次，之后自动保持登录（90 天）。")
                .setView(box)
                .setPositiveButton("登录", (d, w) -> submitAuth(false,
                        user.getText().toString().trim(), pass.getText().toString(), ""))
                .setNegativeButton("稍后", (d, w) -> JarvisService.addLog("· 还没登录：聊天/语音都会 401"))
                .show();
    }

    // 账号安全：改密码（成功后须用新密码重新登录）
    private void showChangePasswordDialog() {
        // Changing the password needs a session token; without one the user is sent into the login
        // flow instead.
        if (prefs.sessionToken() == null || prefs.sessionToken().trim().isEmpty()) {
            Toast.makeText(this, "请先登录账号再改密码", Toast.LENGTH_SHORT).show();
            ensureAuth(); return;
        }
        EditText oldPw = authField("原密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText newPw = authField("新密码（至少 6 位）", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText newPw2 = authField("再输一次新密码", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        box.addView(oldPw); box.addView(newPw); box.addView(newPw2);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("修改密码")
                .setMessage("改完后所有设备都需要重新登录。")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    String o = oldPw.getText().toString(), n = newPw.getText().toString(), n2 = newPw2.getText().toString();
                    // The client checks only that the new password is at least 6 characters and
                    // typed the same twice; a failed check shows a toast, and the dialog has
                    // already closed, so the user must reopen it.
                    if (n.length() < 6) { Toast.makeText(this, "新密码至少 6 位", Toast.LENGTH_SHORT).show(); return; }
                    if (!n.equals(n2)) { Toast.makeText(this, "两次新密码不一致", Toast.LENGTH_SHORT).show(); return; }
                    CoreClient cc = new CoreClient(this, prefs.baseUrl(), prefs.authToken());
                    new Thread(() -> {
                        try {
                            // On success the session token is cleared and ensureAuth runs, so the
                            // user logs in again with the new password; on failure the message
                            // falls back to the exception's toString.
                            cc.authChangePassword(o, n);
                            runOnUiThread(() -> {
                                prefs.setSessionToken("");
                                JarvisService.addLog("· 密码已修改，请重新登录");
                                Toast.makeText(this, "密码已修改，请重新登录", Toast.LENGTH_LONG).show();
                                ensureAuth();
                            });
                        } catch (Exception e) {
                            String msg = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                            runOnUiThread(() -> Toast.makeText(this, "修改失败：" + msg, Toast.LENGTH_LONG).show());
                        }
                    }, "jarvis-chpass").start();
                })
                .setNegativeButton("取消", null).show();
    }

    // 注册/登录提交：调 CoreClient 拿 session token，失败给清晰提示
    private void submitAuth(boolean register, String username, String password, String installCode) {
        // Only empty fields are rejected here; the request itself uses a client with an empty
        // token because the user is not yet logged in.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        CoreClient cc = new CoreClient(this, prefs.baseUrl(), "");
        new Thread(() -> {
            try {
                JSONObject r = register
                        ? cc.authRegister(username, password, installCode)
                        : cc.authLogin(username, password);
                String token = r.optString("token", "");
                // The name stored and shown comes from the server response, falling back to the
                // typed user name when the response has none.
                String name = r.optString("username", username);
                // A response without a token is turned into an exception so that it takes the same
                // failure toast and log path as a network error.
                if (token.isEmpty()) throw new Exception("服务器没返回 token");
                runOnUiThread(() -> {
                    prefs.setSessionToken(token);
                    prefs.setSessionUser(name);
                    JarvisService.addLog("· 已登录：" + name);
                    Toast.makeText(this, "已登录：" + name, Toast.LENGTH_SHORT).show();
                    // After storing the session, the endpoint is probed again and the screen
                    // refreshed so that the status and greeting reflect the login.
                    autoDetectEndpoint();
                    refresh();
                });
            } catch (Exception e) {
                String msg = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                runOnUiThread(() -> {
                    JarvisService.addLog("· 登录失败：" + msg);
                    Toast.makeText(this, "登录失败：" + msg, Toast.LENGTH_LONG).show();
                });
            }
        }, "jarvis-auth").start();
    }

    private void showLegacyTokenDialog() {
        final EditText input = new EditText(this);
        input.setHint("粘贴服务器 .env 里的 AUTH_TOKEN");
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), 0);
        box.addView(input);
        Button paste = new Button(this);
        paste.setText("从剪贴板粘贴");
        // Reads the first item of the primary clip, coerced to text, and trims it into the field;
        // clipboard errors are ignored.
        paste.setOnClickListener(v -> {
            try {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null && cm.getPrimaryClip().getItemCount() > 0) {
                    CharSequence s = cm.getPrimaryClip().getItemAt(0).coerceToText(MainActivity.this);
                    if (s != null) input.setText(s.toString().trim());
                }
            } catch (Exception ignore) {}
        });
        box.addView(paste);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("填写访问令牌")
                .setMessage("服务器还没有账号体系（未配 INSTALL_CODE）。先填 AUTH_TOKEN，或者去服务器配好安装码再注册。")
                .setView(box)
                .setPositiveButton("保存", (d, w) -> {
                    // A blank value is not saved; a non-blank one is stored through setToken and
                    // endpoint detection runs again with it.
                    String v = input.getText().toString().trim();
                    if (!v.isEmpty()) {
                        prefs.setToken(v);
                        JarvisService.addLog("· 访问令牌已保存");
                        autoDetectEndpoint();
                    }
                })
                .setNegativeButton("稍后", (d, w) -> JarvisService.addLog("· 还没填令牌：聊天/语音/更新都会 401"))
                .show();
    }

    /**
     * Does the same thing as startService(String) further down: it starts JarvisService in the
     * foreground with just an action.
     */
    private void startSvc(String action) {
        ContextCompat.startForegroundService(this, new Intent(this, JarvisService.class).setAction(action));
    }

    /** 自动找中枢：当前地址能连上就不动；否则后台查找，找到就切换，找不到就提示用户检查网络或手填地址。 */
    private void autoDetectEndpoint() {
        // Runs only when automatic URL selection is on; the current URL is captured first so the
        // comparison below uses the value that was probed.
        if (!prefs.autoUrl()) return;
        final String current = prefs.baseUrl();
        new Thread(() -> {
            if (EndpointFinder.probe(this, current, 4000)) return;   // 当前地址通着，不打扰
            JarvisService.addLog("· 当前中枢连不上，正在自动寻找…");
            // addLog runs on this worker thread, and postChat then redraws on the UI thread so the
            // searching line appears at once.
            postChat();
            String found = EndpointFinder.find(this, null, 4000);
            runOnUiThread(() -> {
                if (found != null) {
                    // Prefs are written only when the found URL differs from the probed one;
                    // either way, the ready line is logged and the chat redrawn.
                    if (!found.equals(current)) {
                        prefs.setBaseUrl(found);
                        Toast.makeText(this, "已自动连接中枢：" + found, Toast.LENGTH_SHORT).show();
                    }
                    JarvisService.addLog("· 中枢已就绪：" + found);
                } else {
                    JarvisService.addLog("· 没找到可用中枢 —— 检查手机网络；也可在设置里手填地址");
                    Toast.makeText(this, "没找到可用中枢，请检查网络", Toast.LENGTH_LONG).show();
                }
                renderChat();
            });
        }, "jarvis-autodetect").start();
    }

    /**
     * Lets worker threads redraw the chat by posting renderChat to the UI thread.
     */
    private void postChat() { runOnUiThread(this::renderChat); }

    // ===== 屏幕捕捉授权（MediaProjection）=====
    // 先申请一次系统截屏授权；授权后「看看这个」会抓屏交给服务处理。
    private void maybeAskScreenCapture() {
        if (prefs.screenAsked()) return;       // 已经问过（授权或拒绝都不再烦）
        prefs.setScreenAsked(true);
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("让贾维斯能看屏幕？")
                .setMessage("需要系统授权一次「屏幕录制」。\n\n授权后：说「看看这个」、点「看屏幕」、或把截图分享给贾维斯，它就能看图回答。\n只在你说的时候抓一帧，不会后台偷看。")
                .setPositiveButton("去授权", (d, w) -> requestScreenCapture())
                .setNegativeButton("以后再说", null)
                .show();
    }

    /**
     * Opens the system screen capture consent screen; its result comes back in onActivityResult
     * under REQ_SCREEN.
     */
    private void requestScreenCapture() {
        try {
            MediaProjectionManager mpm = (MediaProjectionManager)
                    getSystemService(MEDIA_PROJECTION_SERVICE);
            if (mpm == null) { Toast.makeText(this, "系统不支持截屏授权", Toast.LENGTH_SHORT).show(); return; }
            startActivityForResult(mpm.createScreenCaptureIntent(), REQ_SCREEN);
        } catch (Exception e) {
            Toast.makeText(this, "打开截屏授权失败：" + e, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Other request codes are ignored here. On success, the result code and the returned
        // intent are passed to the service as extras for it to use.
        if (req != REQ_SCREEN) return;
        if (res == Activity.RESULT_OK && data != null) {
            // 先确保服务在跑，再把授权结果交给它
            startService("com.garvadex.jarvis.START");
            ContextCompat.startForegroundService(this, new Intent(this, JarvisService.class)
                    .setAction("com.garvadex.jarvis.SCREEN_GRANT")
                    .putExtra("resultCode", res).putExtra("resultData", data));
            Toast.makeText(this, "截屏已授权：说「看看这个」或点「看屏幕」", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "已取消截屏授权（可点「看屏幕」时再授权）", Toast.LENGTH_SHORT).show();
        }
    }

    // 待命开关：运行中就停止；否则检查权限后启动服务
    private void toggleStandby() {
        // Running is inferred from the status text: anything without either stopped marker counts
        // as running, so a null status (read as empty) also leads to a stop.
        String s = JarvisService.status == null ? "" : JarvisService.status;
        boolean active = !(s.contains("未启动") || s.contains("已停止"));
        if (active) {
            stopService(new Intent(this, JarvisService.class));
            // The status is written here so that refresh shows the stopped state immediately.
            JarvisService.status = "已停止";
            Toast.makeText(this, "已停止待命", Toast.LENGTH_SHORT).show();
            refresh();
        } else {
            // Without permissions the request dialog is shown and standby starts later from
            // onRequestPermissionsResult if the mic is granted.
            if (!ensurePerms()) return;      // 没权限会先去请求
            startService("com.garvadex.jarvis.START");
            Toast.makeText(this, "已开始待命：喊「贾维斯」或点麦克风", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.75, dp(8)=22.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void addBubble(String text, int type) { addBubble(text, type, 0); }

    /** 气泡 + 时间戳（HH:mm）。ts<=0 不显示时间。 */
    private void addBubble(String text, int type, long ts) {
        TextView tv = new TextView(this);
        tv.setText(text);
        if (type != 2 && tvRecentText != null) {   // 首页"最近"摘要同步
            tvRecentText.setText(text.replace('\n', ' '));
            // Without a timestamp, the home pane's recent row shows the current time instead.
            long shown = ts > 0 ? ts : System.currentTimeMillis();
            tvRecentTime.setText(new java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA).format(new java.util.Date(shown)));
        }
        tv.setTextSize(type == 2 ? 12 : 15);
        tv.setPadding(dp(14), dp(10), dp(14), dp(10));
        tv.setTextIsSelectable(true);
        if (type != 2) {
            tv.setBackgroundResource(type == 1 ? R.drawable.bubble_user : R.drawable.bubble_jarvis);
            tv.setTextColor(getColor(R.color.jarvis_text));
            // A long press copies the bubble's text as well, in addition to the copy icon.
            tv.setOnLongClickListener(v -> {
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) { cm.setPrimaryClip(ClipData.newPlainText("jarvis", text)); Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show(); }
                } catch (Exception ignore) {}
                return true;
            });
        } else {
            tv.setTextColor(getColor(R.color.jarvis_dim));
        }
        // 系统行居中；用户/贾维斯气泡整行对齐（右/左），让它像聊天
        if (type == 2) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(6); lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            chatContainer.addView(tv, lp);
        } else {
            // 聊天气泡 = [气泡 + 时间 + 动作行(复制/重新生成)] 包成一列
            LinearLayout wrap = new LinearLayout(this);
            wrap.setOrientation(LinearLayout.VERTICAL);
            if (type == 0) lastAiText = text;        // 记录最近一条回复
            if (type == 1)  lastUserText = text;      // 记录最近一条问题，供重新生成时重发
            wrap.addView(tv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (ts > 0) {                          // 时间贴气泡下方，跟随气泡左/右对齐
                TextView time = new TextView(this);
                time.setText(new java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA)
                        .format(new java.util.Date(ts)));
                time.setTextSize(10);
                time.setTextColor(getColor(R.color.jarvis_dim));
                time.setPadding(0, dp(3), 0, 0);
                LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tlp.gravity = (type == 1 ? android.view.Gravity.END : android.view.Gravity.START);
                wrap.addView(time, tlp);
            }
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setPadding(0, dp(4), 0, 0);
            actions.addView(actionIcon(R.drawable.ic_copy, "复制", v -> copyText(text)));
            // Only assistant bubbles get the regenerate icon, which resends lastUserText rather
            // than the question tied to that bubble.
            if (type == 0) actions.addView(actionIcon(R.drawable.ic_refresh, "重新生成", v -> regenerate()));
            wrap.addView(actions);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(6);
            lp.gravity = (type == 1 ? android.view.Gravity.END : android.view.Gravity.START);
            // The 56dp margin on the side away from the bubble's alignment offsets user and
            // assistant bubbles from each other.
            lp.leftMargin = (type == 1 ? dp(56) : 0); lp.rightMargin = (type == 1 ? 0 : dp(56));   // 错开
            chatContainer.addView(wrap, lp);
        }
    }

    /**
     * Rebuilds every chat view from a snapshot of the service log; copying under the log's lock
     * lets the service keep appending while the views are built.
     */
    private void renderChat() {
        if (chatContainer == null) return;
        chatContainer.removeAllViews();
        final java.util.List<String> lines;
        final java.util.List<Long> times;
        synchronized (JarvisService.log) {
            lines = new java.util.ArrayList<>(JarvisService.log);
            times = new java.util.ArrayList<>(JarvisService.logTimes);
        }
        if (lines.isEmpty()) {
            // 空态：欢迎词 + 快捷提问 + 当前中枢
            addBubble("你好，我是贾维斯（v1.1.1113.2030）。按住麦克风说话，或直接打字。", 0);
            addChips();
            addBubble("当前中枢：" + prefs.baseUrl(), 2);
        } else {
            // Only the last 120 lines are drawn; for example, a log of 300 lines starts at index
            // 180 and draws indices 180 to 299.
            int from = Math.max(0, lines.size() - 120);   // 只渲染最近 120 条，避免长会话卡
            for (int i = from; i < lines.size(); i++) {
                String line = lines.get(i);
                // When logTimes is shorter than the log, lines without a time get 0 and show no
                // time label.
                long ts = i < times.size() ? times.get(i) : 0;
                // The prefixes are two and four characters long including the full-width colon, so
                // the substrings drop exactly the prefix; other lines become system lines, with a
                // leading dot removed.
                if (line.startsWith("你：")) addBubble(line.substring(2).trim(), 1, ts);
                else if (line.startsWith("贾维斯：")) addBubble(line.substring(4).trim(), 0, ts);
                else addBubble(line.startsWith("·") ? line.substring(1).trim() : line, 2, ts);
            }
        }
        // Posted so the scroll runs after the new children are laid out; scrolling at once would
        // stop short of the bottom.
        chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
    }

    // 空态常用提问 chips（横向滚动），点一下直接发给贾维斯
    private void addChips() {
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Each pair is the chip label and the text actually sent to the service when the chip is
        // tapped.
        String[][] items = {
            {"今天天气", "今天天气怎么样"},
            {"今日简报", "帮我生成今天的简报"},
            {"看看这个", "看看这个"},
            {"代我操作", "代我操作，打开设置进入 Wi-Fi"},
        };
        for (String[] it : items) {
            TextView b = new TextView(this);
            b.setText(it[0]); b.setTextSize(13); b.setTextColor(getColor(R.color.jarvis_text));
            b.setBackgroundResource(R.drawable.bg_chip);
            b.setPadding(dp(14), dp(9), dp(14), dp(9));
            b.setOnClickListener(v -> sendTextToService(it[1]));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = dp(8); lp.topMargin = dp(6);
            row.addView(b, lp);
        }
        hs.addView(row);
        chatContainer.addView(hs, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void sendTextToService(String text) {
        // Sends START before TEXT so the service is running when the text arrives; the chat pane
        // appears on the next refresh.
        viewMode = 2;   // 点了提示词 -> 切进对话视图去看回复
        startSvc("com.garvadex.jarvis.START");
        ContextCompat.startForegroundService(this, new Intent(this, JarvisService.class)
                .setAction("com.garvadex.jarvis.TEXT").putExtra("text", text));
    }

    /**
     * Posts to the UI thread, so the service may call it through onUpdate from any thread. Mode 2
     * always shows chat, mode 1 always shows home, and mode 0 shows chat only when the log is
     * non-empty.
     */
    private void refresh() {
        runOnUiThread(() -> {
            tvStatus.setText(JarvisService.status);
            updateStatusDot();
            boolean hasChat;
            synchronized (JarvisService.log) { hasChat = !JarvisService.log.isEmpty(); }
            boolean showChat = viewMode == 2 || (viewMode != 1 && hasChat);
            if (homePane != null) homePane.setVisibility(showChat ? android.view.View.GONE : android.view.View.VISIBLE);
            if (chatPane != null) chatPane.setVisibility(showChat ? android.view.View.VISIBLE : android.view.View.GONE);
            renderChat();
        });
    }

    // 状态点小圆染色（红/绿/黄/灰）
    private void updateStatusDot() {
        if (dotStatus == null) return;
        String s = JarvisService.status == null ? "" : JarvisService.status;
        int color;
        // The checks run in order and the first match wins; for example, a status containing both
        // 401 and a working word turns red, not yellow.
        if (s.contains("令牌") || s.contains("401")) color = android.graphics.Color.parseColor("#E5484D");     // 红：鉴权问题
        else if (s.contains("未启动") || s.contains("已停止") || s.contains("断开")) color = android.graphics.Color.parseColor("#6B7280"); // 灰：未连
        else if (s.contains("播报") || s.contains("听") || s.contains("思考") || s.contains("识别") || s.contains("操作")) color = android.graphics.Color.parseColor("#F5A524"); // 黄：工作中
        else color = android.graphics.Color.parseColor("#2EC4B6");                                              // 绿：就绪
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL); d.setColor(color);
        dotStatus.setBackground(d);
    }

    @Override protected void onResume() {
        super.onResume();
        // Registers refresh so that service changes redraw this screen; onPause clears it so a
        // hidden activity is not called back.
        JarvisService.onUpdate = this::refresh;
        refresh();
        // 回到前台时查一次新版
        AppUpdater.onResume(this, prefs);
        // Once a token exists, the guard in ensureAuth is reset so a later logout or expired
        // session can open the login entry again.
        if (!prefs.authToken().trim().isEmpty()) authPageShown = false;   // 登录页登录后回来：退出或 401 时能再打开登录入口
        // 服务标记需要重新登录时：清掉会话令牌并走登录流程
        if (JarvisService.needLogin) {
            JarvisService.needLogin = false;
            prefs.setSessionToken("");     // 清掉过期 token
            ensureAuth();
        }
    }
    @Override protected void onPause() { super.onPause(); JarvisService.onUpdate = null; }

    /**
     * setIntent makes later getIntent calls return the newest intent, not the one that first
     * launched the activity.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); setIntent(i); handleExternalIntent(i); }

    /** 处理外部 Intent：① 系统分享（SEND=图片→看图，SEND=文字→当提问）；
     *  ② 快捷动作 LOOK 看屏幕、ASK 语音提问、START 待命、PROMO 采集权益。没有 action 的启动直接忽略。 */
    private void handleExternalIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();

        // A share counts as an image if its MIME type starts with image/, or if it has no type and
        // its URI contains an image extension anywhere, so a URI like .../photo.jpg?size=2 also
        // matches.
        if (Intent.ACTION_SEND.equals(action)) {
            String type = intent.getType();
            android.net.Uri uri = imageUriFrom(intent);
            boolean looksImage = (type != null && type.startsWith("image/"))
                    || (type == null && uri != null && uri.toString().matches(".*\\.(jpg|jpeg|png|webp|gif|bmp).*"));
            if (looksImage && uri != null) {
                String path = saveSharedImage(uri);
                if (path == null) {
                    JarvisService.addLog("· 分享的图片读取失败：" + uri);
                    Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                startService(new Intent(this, JarvisService.class)
                        .setAction("com.garvadex.jarvis.IMAGE").putExtra("imagePath", path));
                Toast.makeText(this, "已分享给贾维斯，正在看图…", Toast.LENGTH_SHORT).show();
                return;
            }
            // A share that is not an image is sent as a question using its trimmed EXTRA_TEXT;
            // empty text only adds a log line.
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text == null || text.trim().isEmpty()) {
                JarvisService.addLog("· 分享内容为空（type=" + type + "）");
                return;
            }
            startService(new Intent(this, JarvisService.class)
                    .setAction("com.garvadex.jarvis.TEXT").putExtra("text", text.trim()));
            Toast.makeText(this, "已分享给贾维斯", Toast.LENGTH_SHORT).show();
            return;
        }

        // 快捷动作：触发后关闭本页
        if ("com.garvadex.jarvis.LOOK".equals(action)) {
            startService("com.garvadex.jarvis.LOOK");
            Toast.makeText(this, "贾维斯正在看屏幕…", Toast.LENGTH_SHORT).show();
            finish();
        } else if ("com.garvadex.jarvis.ASK".equals(action)) {
            // Listening starts only when permissions are already granted, but the activity
            // finishes in both cases.
            if (ensurePerms()) { startService("com.garvadex.jarvis.ASK"); Toast.makeText(this, "贾维斯在听…", Toast.LENGTH_SHORT).show(); }
            finish();
        } else if ("com.garvadex.jarvis.START".equals(action)) {
            startService("com.garvadex.jarvis.START");
            Toast.makeText(this, "贾维斯已开始待命", Toast.LENGTH_SHORT).show();
            finish();
        } else if ("com.garvadex.jarvis.PROMO".equals(action)) {
            startService("com.garvadex.jarvis.PROMO");
            Toast.makeText(this, "正在采集当前页权益…", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /** 从 ACTION_SEND 取图片 Uri：优先 EXTRA_STREAM，回退 ClipData/Data。 */
    private android.net.Uri imageUriFrom(Intent intent) {
        // Returns null only when there is no EXTRA_STREAM, no usable ClipData item and no data
        // URI.
        Object ext = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (ext instanceof android.net.Uri) return (android.net.Uri) ext;
        android.content.ClipData clip = intent.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            android.net.Uri u = clip.getItemAt(0).getUri();
            if (u != null) return u;
        }
        return intent.getData();
    }

    /** 把分享的图片读出→宽度缩到≤1280→jpg→落到 cacheDir，返回本地路径（传给 IMAGE 动作）。 */
    private String saveSharedImage(android.net.Uri uri) {
        if (uri == null) return null;
        try {
            android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
            // First pass reads only the bounds; the doubling loop below then picks a power-of-two
            // sample size that brings both sides to 1600 or below.
            opts.inJustDecodeBounds = true;
            java.io.InputStream in = getContentResolver().openInputStream(uri);
            android.graphics.BitmapFactory.decodeStream(in, null, opts);
            if (in != null) in.close();
            int max = 1600, s = 1;
            while (opts.outWidth / s > max || opts.outHeight / s > max) s *= 2;
            opts.inJustDecodeBounds = false; opts.inSampleSize = s;
            in = getContentResolver().openInputStream(uri);
            android.graphics.Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in, null, opts);
            if (in != null) in.close();
            if (bmp == null) return null;
            // 宽度超过 1280 再等比缩小，然后压成 72% jpg
            int w = bmp.getWidth(), h = bmp.getHeight();
            int target = 1280;
            // Example: a 1500x1000 decode gives h=1000*1280/1500=853 and w=1280; narrower images
            // are kept as they are.
            if (w > target) { h = h * target / w; w = target; bmp = android.graphics.Bitmap.createScaledBitmap(bmp, w, h, true); }
            // Every share writes the same cache file name, so a new share overwrites the previous
            // image; any exception on the way returns null.
            java.io.File out = new java.io.File(getCacheDir(), "shared-image.jpg");
            java.io.FileOutputStream fos = new java.io.FileOutputStream(out);
            bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 72, fos);
            fos.close();
            return out.getAbsolutePath();
        } catch (Exception e) { return null; }
    }

    private void sendText() {
        // The field is cleared before the local command check, so handled commands also leave it
        // empty.
        String text = etInput.getText().toString().trim();
        if (text.isEmpty()) return;
        etInput.setText("");
        if (handleLocalCommand(text)) return;           // 本地指令：不耗中枢，直接执行
        // Without permissions the text is not sent; it goes back into the field to send again.
        if (ensurePerms()) {
            Intent it = new Intent(this, JarvisService.class)
                    .setAction("com.garvadex.jarvis.TEXT").putExtra("text", text);
            ContextCompat.startForegroundService(this, it);
        } else etInput.setText(text);
    }

    /** 本地指令拦截：能在本地做的就不发给中枢。
     *  返回 true=已处理不走聊天。典型：开启截屏授权 / 看屏幕 / 待命。其余交给中枢。 */
    private boolean handleLocalCommand(String text) {
        // Spaces and both ASCII and full-width commas and periods are removed, then each wake-word
        // prefix is stripped once. Example: the wake word, a comma, then a look-at-this phrase and
        // a period reduce to just the phrase, which then matches the screen check.
        String s = text.replace(" ", "").replace("，", "").replace(",", "").replace("。", "").replace(".", "");
        for (String pre : new String[]{"贾维斯", "jarvis", "Jarvis"}) if (s.startsWith(pre)) s = s.substring(pre.length());
        // 开启「截屏授权」—— 跳系统授权页
        if (s.equals("授权截屏") || s.equals("截屏授权") || s.equals("屏幕授权")
                || s.equals("授权") || s.equals("开启截屏")) {
            JarvisService.addLog("· 收到「" + text + "」→ 打开截屏授权");
            postChat();
            requestScreenCapture();   // 系统授权页（授权后下次说「看看这个」即可截屏）
            return true;
        }
        // 看屏幕 —— 交给服务抓屏
        if (s.contains("看屏幕") || s.contains("看看这") || s.contains("看下这") || s.contains("看一下这")
                || s.contains("看看我") || s.equals("看这个") || s.contains("这是什么") || s.contains("这啥")) {
            // The logged line keeps the original, unnormalised text, tagged so it is clear the
            // request went to screen capture.
            JarvisService.addLog("你：" + text + "（看屏幕）");
            postChat();
            startService("com.garvadex.jarvis.LOOK");
            Toast.makeText(this, "正在看屏幕…", Toast.LENGTH_SHORT).show();
            return true;
        }
        // 待命开关
        if (s.equals("待命") || s.equals("启动") || s.equals("启动待命") || s.equals("开始待命")) {
            startService("com.garvadex.jarvis.START");
            Toast.makeText(this, "已开始待命", Toast.LENGTH_SHORT).show();
            return true;
        }
        if (s.equals("停止") || s.equals("停止待命") || s.equals("退出")) {
            stopService(new Intent(this, JarvisService.class));
            JarvisService.status = "已停止";
            Toast.makeText(this, "已停止待命", Toast.LENGTH_SHORT).show();
            refresh();
            return true;
        }
        if (s.equals("清空") || s.equals("清空上下文") || s.equals("清空对话")) {
            JarvisService.clearHistory();
            renderChat();
            return true;
        }
        // 设置 —— 打开设置页
        if (s.equals("设置")) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        // 采集当前页权益
        if (s.contains("采集优惠") || s.contains("记录优惠") || s.contains("采集权益")
                || s.contains("采集会员") || s.contains("采集当前页")) {
            JarvisService.addLog("你：" + text + "（采集当前页权益）");
            postChat();
            startService("com.garvadex.jarvis.PROMO");
            Toast.makeText(this, "正在采集当前页的权益…", Toast.LENGTH_SHORT).show();
            return true;
        }
        // Anything that matches no rule returns false, and sendText forwards it to the service as
        // chat.
        return false;
    }

    /**
     * Overloads Context.startService by parameter type; it takes an action string and always
     * starts JarvisService as a foreground service.
     */
    private void startService(String action) {
        Intent it = new Intent(this, JarvisService.class).setAction(action);
        ContextCompat.startForegroundService(this, it);
    }

    /**
     * Returns true only when nothing is missing; otherwise it requests the missing permissions and
     * returns false, so the caller drops the current action. The notification permission is added
     * only on Android 13 and later.
     */
    private boolean ensurePerms() {
        java.util.ArrayList<String> need = new java.util.ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.RECORD_AUDIO);
        // Android 13+ 还要申请通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) need.add(Manifest.permission.POST_NOTIFICATIONS);
        if (!need.isEmpty()) {
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_PERMS);
            return false;   // 先弹窗申请
        }
        return true;
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == REQ_PERMS) {
            // The mic permission is checked again directly instead of reading the results array;
            // standby starts whenever the mic is granted, even if notifications were refused.
            boolean mic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            if (mic) startService("com.garvadex.jarvis.START");   // 有麦克风权限就把待命拉起来
            else Toast.makeText(this, "没有麦克风权限，无法语音唤醒", Toast.LENGTH_LONG).show();
        }
    }
}

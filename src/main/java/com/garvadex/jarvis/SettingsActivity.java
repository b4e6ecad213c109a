/*
 * Loads saved settings from Prefs into the form when created, then wires buttons that open system
 * settings pages, probe for a server address, download the wake model and send action intents to
 * JarvisService as a foreground service. Save writes every field back to Prefs, then either stops
 * and restarts the service (when the access key or sensitivity changed) or just sends START. While
 * resumed, the activity puts refresh into the static JarvisService.onUpdate hook and clears it in
 * onPause; refresh redraws the service's static status and the tail of its log. START and ASK wait
 * on ensurePerms, and the permission callback sends START once the microphone is granted.
 */
package com.garvadex.jarvis;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request codes that tell the permission callback and the screen-capture result apart; they
     * only need to differ from each other.
     */
    private static final int REQ_PERMS = 1001;
    private static final int REQ_SCREEN = 1002;

    /**
     * Created in onCreate before any view is filled, and read or written by every handler below.
     */
    private Prefs prefs;
    private EditText etBaseUrl, etToken, etAccessKey, etSensitivity;
    /**
     * Each box mirrors one boolean pref; saveAndRestart reads all of them, and cbPatrol is also
     * read by the patrol-now button.
     */
    private CompoundButton cbServerTts, cbDshMode, cbServerStt, cbAutoStart, cbA11yAll, cbAutoCapture, cbMultiTurn, cbVosk, cbPatrol;
    private EditText etPatrolHour;
    private EditText etA11yWhitelist;
    private TextView tvStatus, tvLog;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_settings);
        prefs = new Prefs(this);

        // 折叠分组
        bindGroup(R.id.hdrBasic, R.id.groupBasic);
        bindGroup(R.id.hdrVoice, R.id.groupVoice);
        bindGroup(R.id.hdrAuto, R.id.groupAuto);
        bindGroup(R.id.hdrAdv, R.id.groupAdv);

        tvStatus = findViewById(R.id.tvStatus);
        tvLog = findViewById(R.id.tvLog);
        etBaseUrl = findViewById(R.id.etBaseUrl);
        etToken = findViewById(R.id.etToken);
        etAccessKey = findViewById(R.id.etAccessKey);
        etSensitivity = findViewById(R.id.etSensitivity);
        cbServerTts = findViewById(R.id.cbServerTts);
        cbDshMode = findViewById(R.id.cbDshMode);
        cbServerStt = findViewById(R.id.cbServerStt);
        cbAutoStart = findViewById(R.id.cbAutoStart);
        cbA11yAll = findViewById(R.id.cbA11yAll);
        cbAutoCapture = findViewById(R.id.cbAutoCapture);
        // Views hold edits only in memory until Save, except the patrol-now, auto-URL and
        // clear-URL buttons, which write their prefs straight away.
        cbAutoCapture.setChecked(prefs.autoCapture());
        cbMultiTurn = findViewById(R.id.cbMultiTurn);
        cbMultiTurn.setChecked(prefs.multiTurn());
        cbVosk = findViewById(R.id.cbVosk);
        cbVosk.setChecked(prefs.voskEnabled());
        findViewById(R.id.btnVoskModel).setOnClickListener(v -> {
            // When the model is already present, only a toast is shown and no download starts.
            if (VoskWake.modelReady(this)) {
                Toast.makeText(this, "语音模型已经就绪 ✓ 说「贾维斯」就能唤醒", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, "开始下载语音模型（约 44MB，建议 WiFi）", Toast.LENGTH_LONG).show();
            // Each progress message is wrapped in runOnUiThread, so the toast and status text are
            // touched on the main thread whatever thread reports it; tvStatus is null-checked
            // before use.
            VoskWake.downloadModelAsync(this, msg -> runOnUiThread(() -> {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                if (tvStatus != null) tvStatus.setText(msg);
            }));
        });

        cbPatrol = findViewById(R.id.cbPatrol);
        etPatrolHour = findViewById(R.id.etPatrolHour);
        cbPatrol.setChecked(prefs.patrolEnabled());
        etPatrolHour.setText(String.valueOf(prefs.patrolHour()));
        findViewById(R.id.btnOverlay).setOnClickListener(v -> {
            try {
                // The package: URI opens the overlay permission page for this app only; any
                // failure to start it is caught and shown as a toast.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
                Toast.makeText(this, "打开「允许显示在其他应用上层」开关", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "打不开悬浮窗设置：" + e, Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.btnPatrolNow).setOnClickListener(v -> {
            // The flag and hour are saved before PATROL is sent; an hour that doesn't parse is
            // ignored, so the stored hour stays as it was.
            prefs.setPatrolEnabled(cbPatrol.isChecked());
            try { prefs.setPatrolHour(Integer.parseInt(etPatrolHour.getText().toString().trim())); } catch (Exception ignored) {}
            Toast.makeText(this, "开始巡检（屏幕会短暂跳出其他 App）", Toast.LENGTH_LONG).show();
            Intent svc = new Intent(this, JarvisService.class).setAction("com.garvadex.jarvis.PATROL");
            ContextCompat.startForegroundService(this, svc);
        });
        findViewById(R.id.btnNotifyAccess).setOnClickListener(v -> {
            try {
                startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                Toast.makeText(this, "在列表里打开「贾维斯」的通知使用权", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "打不开通知使用权设置：" + e, Toast.LENGTH_LONG).show();
            }
        });
        etA11yWhitelist = findViewById(R.id.etA11yWhitelist);

        // Remaining fields are filled from prefs here; sensitivity is shown through String.valueOf
        // of the stored float.
        etBaseUrl.setText(prefs.baseUrl());
        etToken.setText(prefs.token());
        etAccessKey.setText(prefs.accessKey());
        etSensitivity.setText(String.valueOf(prefs.sensitivity()));
        cbServerTts.setChecked(prefs.serverTts());
        cbServerStt.setChecked(prefs.serverStt());
        cbDshMode.setChecked(prefs.dshMode());
        cbAutoStart.setChecked(prefs.autoStart());
        cbA11yAll.setChecked(prefs.a11yAllApps());
        etA11yWhitelist.setText(prefs.a11yWhitelist());
        findViewById(R.id.btnA11ySettings).setOnClickListener(v -> {
            try {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                Toast.makeText(this, "在列表里找到「贾维斯」并打开开关", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(this, "打不开系统无障碍设置：" + e, Toast.LENGTH_LONG).show();
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        // 一键找中枢：探测可用中枢并填进中枢地址
        findViewById(R.id.btnAutoUrl).setOnClickListener(v -> {
            Toast.makeText(this, "正在探测可用中枢…", Toast.LENGTH_SHORT).show();
            // On success the address is written both to the field and to prefs at once, with
            // auto-URL turned on, without waiting for Save.
            EndpointFinder.findAsync(this, null, 4000, new EndpointFinder.Callback() {
                @Override public void onFound(String url) {
                    etBaseUrl.setText(url);
                    prefs.setBaseUrl(url);
                    prefs.setAutoUrl(true);
                    Toast.makeText(SettingsActivity.this, "找到可用中枢：" + url, Toast.LENGTH_LONG).show();
                }
                @Override public void onNotFound() {
                    Toast.makeText(SettingsActivity.this, "没探测到可用中枢，请检查手机网络；也可手动填地址",
                            Toast.LENGTH_LONG).show();
                }
            });
        });
        // 清空中枢地址 = 重新启用自动探测
        findViewById(R.id.btnClearUrl).setOnClickListener(v -> {
            // An empty base URL together with autoUrl set to true is the state the toast describes
            // as going back to automatic probing.
            prefs.setBaseUrl("");
            prefs.setAutoUrl(true);
            etBaseUrl.setText("");
            Toast.makeText(this, "已恢复自动探测（下次打开 App 自动找）", Toast.LENGTH_SHORT).show();
        });
        findViewById(R.id.btnStart).setOnClickListener(v -> {
            // When permissions are missing, ensurePerms returns false and only shows the request,
            // and onRequestPermissionsResult later sends START, never ASK.
            if (ensurePerms()) startService("com.garvadex.jarvis.START");
        });
        findViewById(R.id.btnStop).setOnClickListener(v -> {
            stopJarvisService();
            // Status is set here directly because the service has been stopped, and refresh then
            // shows it.
            JarvisService.status = "已停止";
            refresh();
        });
        findViewById(R.id.btnAsk).setOnClickListener(v -> {
            if (ensurePerms()) startService("com.garvadex.jarvis.ASK");
        });
        findViewById(R.id.btnTest).setOnClickListener(v -> testConnection());
        findViewById(R.id.btnCheckUpdate).setOnClickListener(v ->
                AppUpdater.checkAsync(this, prefs, true));
        // 高级（开发者）一键展开/收起：地址、令牌、灵敏度、密钥四项
        findViewById(R.id.btnDevToggle).setOnClickListener(v -> {
            View addr = findViewById(R.id.boxAddr);
            // Visibility is decided by boxAddr alone: if it is GONE, willShow is true and all four
            // boxes become VISIBLE; if boxAddr is missing, willShow is false and the rest are
            // hidden.
            boolean willShow = addr != null && addr.getVisibility() != View.VISIBLE;
            for (View g : new View[]{addr, findViewById(R.id.boxToken),
                    findViewById(R.id.boxSens), findViewById(R.id.boxKey)}) {
                if (g != null) g.setVisibility(willShow ? View.VISIBLE : View.GONE);
            }
            ((TextView) v).setText(willShow ? "收起高级（开发者）" : "高级（开发者）");
        });
        findViewById(R.id.btnSave).setOnClickListener(v -> saveAndRestart());
        findViewById(R.id.btnClear).setOnClickListener(v -> {
            JarvisService.clearHistory();
            Toast.makeText(this, "已清空对话上下文", Toast.LENGTH_SHORT).show();
            refresh();
        });
        findViewById(R.id.btnScreen).setOnClickListener(v -> requestScreenCapture());
        findViewById(R.id.btnLook).setOnClickListener(v -> {
            // LOOK is sent without the ensurePerms check that START and ASK go through.
            startService("com.garvadex.jarvis.LOOK");
            refresh();
        });

        // Prompts for missing permissions on first open; the boolean result is ignored here.
        ensurePerms();
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refresh posts its work through runOnUiThread, so it can be called from any thread.
        JarvisService.onUpdate = this::refresh;
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the hook stops refresh from being called while the activity is paused.
        JarvisService.onUpdate = null;
    }

    /** 折叠分组：点标题展开/收起内容，标题前缀 ▸/▾ 同步变化 */
    private void bindGroup(int headerId, int groupId) {
        View header = findViewById(headerId);
        View group = findViewById(groupId);
        // Missing views leave the group without a click handler.
        if (header == null || group == null) return;
        header.setOnClickListener(v -> {
            boolean show = group.getVisibility() != View.VISIBLE;
            group.setVisibility(show ? View.VISIBLE : View.GONE);
            if (header instanceof TextView) {
                CharSequence cs = ((TextView) header).getText();
                String t = cs == null ? "" : cs.toString();
                // Header text is taken to start with a two-character prefix such as "▸ ", so "▸
                // 基本" becomes "▾ 基本" when opened; text of two characters or fewer is left
                // unchanged.
                if (t.length() > 2) ((TextView) header).setText((show ? "▾ " : "▸ ") + t.substring(2));
            }
        });
    }

    private void refresh() {
        runOnUiThread(() -> {
            tvStatus.setText("版本 1.1.1113.2030 · 状态：" + JarvisService.status);
            StringBuilder sb = new StringBuilder();
            synchronized (JarvisService.log) {
                int size = JarvisService.log.size();
                int from = Math.max(0, size - 40);
                for (int i = from; i < size; i++) {
                    sb.append(JarvisService.log.get(i)).append('\n');
                }
            }
            tvLog.setText(sb.toString());
        });
    }

    private void startService(String action) {
        Intent it = new Intent(this, JarvisService.class).setAction(action);
        // startForegroundService is used so the start is allowed while the app is in the
        // background on newer Android versions.
        ContextCompat.startForegroundService(this, it);
    }

    /** 申请截屏授权（MediaProjection），授权结果回传给服务做「看屏幕」 */
    private void requestScreenCapture() {
        try {
            MediaProjectionManager mpm = (MediaProjectionManager)
                    getSystemService(MEDIA_PROJECTION_SERVICE);
            // A missing projection service ends with a toast; other failures, including a failure
            // to create the intent, fall to the catch.
            if (mpm == null) {
                Toast.makeText(this, "系统不支持截屏授权", Toast.LENGTH_SHORT).show();
                return;
            }
            // The user's answer comes back to onActivityResult under REQ_SCREEN.
            startActivityForResult(mpm.createScreenCaptureIntent(), REQ_SCREEN);
        } catch (Exception e) {
            Toast.makeText(this, "打开截屏授权失败：" + e, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored.
        if (requestCode != REQ_SCREEN) return;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // 授权拿到，先确保常驻服务在跑
            startService("com.garvadex.jarvis.START");
            Intent it = new Intent(this, JarvisService.class)
                    .setAction("com.garvadex.jarvis.SCREEN_GRANT")
                    .putExtra("resultCode", resultCode)
                    .putExtra("resultData", data);
            ContextCompat.startForegroundService(this, it);
            Toast.makeText(this, "截屏已授权：说「看看这个」或点「看屏幕」", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "已取消截屏授权", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopJarvisService() {
        stopService(new Intent(this, JarvisService.class));
    }

    private void testConnection() {
        // Uses the current field text rather than saved prefs, so an unsaved address and token can
        // be tested.
        String url = etBaseUrl.getText().toString().trim();
        String token = etToken.getText().toString().trim();
        JarvisService.addLog("· 测试连接 " + url);
        Toast.makeText(this, "正在测试 " + url, Toast.LENGTH_SHORT).show();
        // health() runs on a separate thread named jarvis-test, and only the toast is posted back
        // to the UI thread.
        new Thread(() -> {
            String result = new CoreClient(this, url, token).health();
            JarvisService.addLog("· 结果：" + result);
            runOnUiThread(() -> Toast.makeText(this, result, Toast.LENGTH_LONG).show());
        }, "jarvis-test").start();
    }

    private void saveAndRestart() {
        // Old key and sensitivity are captured before any write, with a null key treated as empty
        // and trimmed, so they can be compared with the new values afterwards.
        String oldKey = prefs.accessKey() == null ? "" : prefs.accessKey().trim();
        float oldSens = prefs.sensitivity();
        prefs.setBaseUrl(etBaseUrl.getText().toString().trim());
        prefs.setToken(etToken.getText().toString().trim());
        prefs.setAccessKey(etAccessKey.getText().toString().trim());
        prefs.setServerTts(cbServerTts.isChecked());
        prefs.setServerStt(cbServerStt.isChecked());
        prefs.setDshMode(cbDshMode.isChecked());
        prefs.setAutoStart(cbAutoStart.isChecked());
        prefs.setA11yAllApps(cbA11yAll.isChecked());
        prefs.setAutoCapture(cbAutoCapture.isChecked());
        prefs.setMultiTurn(cbMultiTurn.isChecked());
        prefs.setVoskEnabled(cbVosk.isChecked());
        prefs.setPatrolEnabled(cbPatrol.isChecked());
        // An hour that doesn't parse leaves the previous hour saved.
        try { prefs.setPatrolHour(Integer.parseInt(etPatrolHour.getText().toString().trim())); } catch (Exception ignored) {}
        prefs.setA11yWhitelist(etA11yWhitelist.getText().toString().trim());
        try {
            // Clamped to 0.1..0.9: "1.5" saves 0.9, "0.05" saves 0.1, and text that doesn't parse
            // saves 0.6.
            float s = Float.parseFloat(etSensitivity.getText().toString().trim());
            prefs.setSensitivity(Math.max(0.1f, Math.min(0.9f, s)));
        } catch (Exception e) { prefs.setSensitivity(0.6f); }

        // A restart is needed only when the trimmed key or the sensitivity changed; floats are
        // compared with a 0.001 tolerance, so typing 0.60 over a stored 0.6 gives a difference of
        // 0 and no restart.
        boolean needRestart = !oldKey.equals(prefs.accessKey().trim()) || Math.abs(oldSens - prefs.sensitivity()) > 0.001f;
        if (needRestart) {
            Toast.makeText(this, "已保存，正在重启待命服务", Toast.LENGTH_SHORT).show();
            stopJarvisService();
            // START is posted on tvStatus after a delay instead of right after stopService; if
            // permissions are missing, the permission callback sends START instead.
            if (ensurePerms()) tvStatus.postDelayed(() -> startService("com.garvadex.jarvis.START"), 800);
        } else {
            Toast.makeText(this, "已保存（无需重启，截屏授权保持有效）", Toast.LENGTH_SHORT).show();
            startService("com.garvadex.jarvis.START");   // 确保待命服务在跑（截屏授权不受影响）
            refresh();
        }
    }

    private boolean ensurePerms() {
        // Collects only the permissions not yet granted; POST_NOTIFICATIONS is checked only on API
        // 33 (TIRAMISU) and above.
        ArrayList<String> need = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.RECORD_AUDIO);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (!need.isEmpty()) {
            // Returns false whenever a request is shown, so callers skip their start until the
            // callback runs.
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQ_PERMS);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] results) {
        super.onRequestPermissionsResult(requestCode, perms, results);
        if (requestCode == REQ_PERMS) {
            // Reads the current grant state instead of the results array; only the microphone
            // decides whether START is sent, so a refused notification permission does not block
            // it.
            boolean mic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            if (mic) startService("com.garvadex.jarvis.START");
            else Toast.makeText(this, "没有麦克风权限，无法语音唤醒", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The fade transition is applied on every finish, including the back button handler above.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}

/*
 * Robolectric tests of SettingsActivity, reached through the drawer by open(), that set and read
 * its views by id and check the saved prefs, the toasts, and JarvisService's static status and
 * log. The wake model download is tested offline: a JVM-wide URL handler factory answers https
 * requests from the static modelHosts map, host by host. Other protocols, such as the hub's http,
 * keep their default handlers. Each model test clears the map first, since the map outlives single
 * tests.
 */
package com.garvadex.jarvis;

import static org.junit.Assert.*;

import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The settings screen: fields, save rules, groups, service controls, system pages, wake model. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {
    /** What the model hosts answer, by host name; a missing host answers 404. */
    static final java.util.Map<String, byte[]> modelHosts = new java.util.concurrent.ConcurrentHashMap<>();

    /** Stands in for the model hosts below VoskWake: https goes to modelHosts. */
    @BeforeClass public static void standInForModelHosts() {
        // The factory can be set only once per JVM, and a later call throws an Error, which is
        // swallowed here. The first factory keeps serving because it reads the same static map.
        try {
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected java.net.URLConnection openConnection(URL u) {
                    return new HttpURLConnection(u) {
                        // The body is looked up when the connection is made, so a host must be in
                        // modelHosts before the download opens it. A missing host gives 404 and a
                        // length of -1.
                        final byte[] body = modelHosts.get(u.getHost());
                        @Override public int getResponseCode() { return body == null ? 404 : 200; }
                        @Override public long getContentLengthLong() { return body == null ? -1 : body.length; }
                        @Override public InputStream getInputStream() { return new ByteArrayInputStream(body); }
                        @Override public void connect() {}
                        @Override public void disconnect() {}
                        @Override public boolean usingProxy() { return false; }
                    };
                }
            });
        } catch (Error alreadySet) {}
    }

    /**
     * Sets token, hub address and screenAsked before launch, then opens settings from the drawer
     * and returns the activity on top.
     */
    private SettingsActivity open() throws Exception {
        prefs.setScreenAsked(true);
        prefs.setToken("t0ken");
        prefs.setBaseUrl(HUB);
        host.launch();
        host.settle(500);
        host.tap("btnMenu");
        host.tap("btnDrawerSettings");
        host.settle(300);
        return (SettingsActivity) host.top();
    }

    private String text(int id) { return ((TextView) host.top().findViewById(id)).getText().toString(); }

    private void set(int id, String v) { ((EditText) host.top().findViewById(id)).setText(v); }

    @Test public void fieldsLoadFromPrefsAndSaveFollowsTheRules() throws Exception {
        prefs.setAccessKey("k1");
        prefs.setPatrolHour(7);
        prefs.setA11yWhitelist("com.shop");
        prefs.setServerTts(true);
        open();
        assertEquals(HUB, text(R.id.etBaseUrl));
        assertEquals("t0ken", text(R.id.etToken));
        assertEquals("k1", text(R.id.etAccessKey));
        assertEquals("0.6", text(R.id.etSensitivity));
        assertEquals("7", text(R.id.etPatrolHour));
        assertEquals("com.shop", text(R.id.etA11yWhitelist));
        assertTrue(((CheckBox) host.top().findViewById(R.id.cbServerTts)).isChecked());

        // Standby is now running, so a save that changes settings must restart it.
        host.tap("开始待命");
        host.settle(300);
        set(R.id.etSensitivity, "1.5");
        set(R.id.etPatrolHour, "seven");
        ((CheckBox) host.top().findViewById(R.id.cbMultiTurn)).setChecked(false);
        host.tap("btnSave");
        // An out-of-range 1.5 is stored as 0.9, while the unreadable hour keeps the earlier 7.
        assertEquals(0.9f, prefs.sensitivity(), 1e-6);
        assertEquals(7, prefs.patrolHour());
        assertFalse(prefs.multiTurn());
        assertEquals("已保存，正在重启待命服务", ShadowToast.getTextOfLatestToast());
        // The restart shows as a moment with no service, followed by a new one.
        host.settle(300);
        assertNull(host.service());
        assertTrue(host.settle(2000, () -> host.service() != null));

        set(R.id.etSensitivity, "abc");
        host.tap("btnSave");
        // An unreadable sensitivity falls back to 0.6, not to the 0.9 saved just before.
        assertEquals(0.6f, prefs.sensitivity(), 1e-6);
        host.tap("btnSave");
        // Saving again with nothing changed needs no restart, as the toast says.
        assertEquals("已保存（无需重启，截屏授权保持有效）", ShadowToast.getTextOfLatestToast());
    }

    @Test public void groupsFoldAndTheDeveloperToggleShowsFourBoxes() throws Exception {
        open();
        View group = host.top().findViewById(R.id.groupVoice);
        // Groups start folded, and tapping the header toggles the group and its ▸/▾ arrow.
        assertEquals(View.GONE, group.getVisibility());
        host.tap("hdrVoice");
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals("▾ 语音", text(R.id.hdrVoice));
        host.tap("hdrVoice");
        assertEquals("▸ 语音", text(R.id.hdrVoice));
        int[] boxes = {R.id.boxAddr, R.id.boxToken, R.id.boxSens, R.id.boxKey};
        // The developer toggle shows or hides the address, token, sensitivity and key boxes
        // together and flips its own label.
        host.tap("btnDevToggle");
        for (int b : boxes) assertEquals(View.VISIBLE, host.top().findViewById(b).getVisibility());
        assertEquals("收起高级（开发者）", text(R.id.btnDevToggle));
        host.tap("btnDevToggle");
        for (int b : boxes) assertEquals(View.GONE, host.top().findViewById(b).getVisibility());
    }

    @Test public void serviceControlsStatusAndTheLast40LogLines() throws Exception {
        open();
        // 45 log lines go in and tvLog shows the last 40, so its first line is number 45 − 40 + 1
        // = 6.
        for (int i = 1; i <= 45; i++) JarvisService.addLog("· 第" + i + "行");
        host.tap("btnStart");
        assertTrue(host.settle(2000, () -> text(R.id.tvStatus).equals("版本 1.1.1113.2030 · 状态：待命中…点麦克风或打字提问")));
        String[] lines = text(R.id.tvLog).split("\n");
        assertEquals(40, lines.length);
        assertEquals("· 第6行", lines[0]);
        // Without a screen capture grant, the look button logs 还没授权截屏.
        host.tap("btnLook");
        assertTrue(waitLog("还没授权截屏"));
        host.tap("btnAsk");
        host.settle(300);
        assertTrue(JarvisService.status.contains("在听"));
        host.tap("btnStop");
        host.settle(300);
        assertEquals("已停止", JarvisService.status);
        assertNull(host.service());
        host.tap("btnClear");
        assertEquals("", log());
    }

    @Test public void systemPagesOpen() throws Exception {
        open();
        host.tap("btnOverlay");
        host.tap("btnNotifyAccess");
        host.tap("btnA11ySettings");
        host.settle(300);
        // The actions are compared as sets, so their order and any repeats don't matter.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")), new java.util.HashSet<>(host.opened));
    }

    /**
     * Two entries sit under MODEL_DIR_NAME and one is named ../escape.txt, each holding 5000 zero
     * bytes. The third entry tries to write outside the target folder.
     */
    private static byte[] modelZip() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (String name : new String[]{VoskWake.MODEL_DIR_NAME + "/am/final.mdl", VoskWake.MODEL_DIR_NAME + "/conf/model.conf", "../escape.txt"}) {
                z.putNextEntry(new ZipEntry(name));
                z.write(new byte[5000]);
            }
        }
        return b.toByteArray();
    }

    @Test public void wakeModelDownloadsFromTheFallbackHostAndUnzips() throws Exception {
        modelHosts.clear();
        // Only alphacephei.com answers, so any host the downloader tries first gets 404 from the
        // handler.
        modelHosts.put("alphacephei.com", modelZip());
        open();
        host.tap("btnVoskModel");
        // Two files are extracted: the ../escape.txt entry is not counted and, as the next check
        // shows, not written into the parent of the files folder.
        assertTrue(host.settle(10000, () -> text(R.id.tvStatus).startsWith("语音模型已就绪（解出 2 个文件）")));
        assertTrue(VoskWake.modelReady(host.app));
        assertFalse(new java.io.File(host.app.getFilesDir().getParentFile(), "escape.txt").exists());
        host.tap("btnVoskModel");
        // With the model ready, the button answers with a ready toast.
        assertEquals("语音模型已经就绪 ✓ 说「贾维斯」就能唤醒", ShadowToast.getTextOfLatestToast());
    }

    @Test public void wakeModelDownloadSaysWhyItFailed() throws Exception {
        // An empty map makes every host answer 404, and the status shows that code.
        modelHosts.clear();
        open();
        host.tap("btnVoskModel");
        assertTrue(host.settle(10000, () -> text(R.id.tvStatus).equals("下载失败：HTTP 404")));
        assertFalse(VoskWake.modelReady(host.app));
    }
}

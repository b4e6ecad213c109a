/*
 * Robolectric tests that drive the app through AppTest's host and check the standby service by its
 * static status text and log, its private wake field, BootReceiver, and the update check against
 * the HubStub in the hub field. Most steps are a tap followed by settle, and slow outcomes are
 * polled with the settle overload that takes a condition.
 */
package com.garvadex.jarvis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.vosk.android.RecognitionListener;

import java.io.File;
import java.nio.file.Files;

/** Standby, the offline wake word, start at boot, and app updates. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest extends AppTest {

    @Test public void standbyToggleRunsTheServiceInTheForegroundAndStops() throws Exception {
        signedIn();
        host.launch();
        host.settle(1000);
        assertTrue(JarvisService.status.startsWith("待命中…"));
        host.tap("btnMenu");
        host.tap("btnStandbyDrawer");
        host.settle(300);
        // Pressed while the service is standing by, the drawer toggle stops the service.
        assertEquals("已停止", JarvisService.status);
        assertNull(host.service());
        host.tap("btnMenu");
        host.tap("btnStandbyDrawer");
        assertTrue(host.settle(2000, () -> JarvisService.status.startsWith("待命中…")));
        assertNotNull(shadowOf(host.service()).getLastForegroundNotification());
        // With the hub down, a typed question must end as a logged 出错了 line.
        hub.stop();
        host.type("中枢还在吗");
        assertTrue("other failures are logged", waitLog("· 出错了："));
        // A fresh HubStub on port 8765 leaves the hub field pointing at a running server again.
        hub = new com.garvadex.hub.HubStub().start(8765);
    }

    @Test public void wakeWordThenQuestionIsAsked() throws Exception {
        signedIn();
        prefs.setVoskEnabled(true);
        // One model.conf byte in modelDir is enough for the service to build a VoskWake, as the
        // non-null wake field shows; without it, the next test gets the download message.
        File model = VoskWake.modelDir(host.app);
        model.mkdirs();
        Files.write(new File(model, "model.conf").toPath(), new byte[]{1});
        host.launch();
        assertTrue(host.settle(3000, () -> host.service() != null));
        VoskWake wake = ReflectionHelpers.getField(host.service(), "wake");
        assertNotNull(wake);
        // The model here is no real model: let its load attempt end before speaking.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("vosk-start")) t.join(20000);
        host.settle(300);
        // Reading the private listener lets the test feed recognizer JSON directly, with no
        // microphone.
        RecognitionListener heard = ReflectionHelpers.getField(wake, "listener");
        heard.onPartialResult("{\"partial\":\"今天 吃 什么\"}");
        // This partial starts with 假 为 思 and switches the status to 在听, so those words count as
        // the wake word.
        heard.onPartialResult("{\"partial\":\"假 为 思 明天\"}");
        host.settle(300);
        assertTrue(JarvisService.status.startsWith("在听"));
        // The words after the wake word are joined without spaces: 假 为 思 明天 会 下雨 吗 gives the
        // question 明天会下雨吗, which HubStub's chat echoes inside 你问「…」.
        heard.onResult("{\"text\":\"假 为 思 明天 会 下雨 吗\"}");
        assertTrue(waitLog("贾维斯：（替身）你问「明天会下雨吗」"));
        assertFalse(log().contains("今天吃什么"));
        host.tap("btnMenu");
        host.tap("btnDrawerSettings");
        host.settle(300);
        host.tap("cbVosk");
        host.tap("btnSave");
        host.settle(300);
        assertNull("switching the wake word off stops it", ReflectionHelpers.getField(host.service(), "wake"));
        // The old listener must have no effect once the wake word is switched off.
        heard.onPartialResult("{\"partial\":\"贾维斯\"}");
        host.settle(300);
        assertFalse(JarvisService.status.startsWith("在听"));
    }

    @Test public void withoutTheModelStandbySaysToDownloadIt() throws Exception {
        signedIn();
        prefs.setVoskEnabled(true);
        host.launch();
        assertTrue(waitLog("离线唤醒模型还没下载"));
        assertNull(ReflectionHelpers.getField(host.service(), "wake"));
    }

    @Test public void bootStartsStandbyOnlyWithAutoStart() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Auto start is off by default, so boot starts no service.
        new BootReceiver().onReceive(host.app, boot);
        assertNull(shadowOf(host.app).getNextStartedService());
        prefs.setAutoStart(true);
        new BootReceiver().onReceive(host.app, boot);
        assertEquals("com.garvadex.jarvis.START", shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test public void sameVersionMeansNoDialogAndTheManualCheckSaysUpToDate() throws Exception {
        signedIn();
        host.launch();
        // HubStub reports 1.1.1113.2030 when APP_VERSION is unset, which is the app's own version,
        // so no update dialog appears.
        host.settle(3000);
        assertNull(host.dialog());
        host.tap("btnMenu");
        host.tap("btnDrawerSettings");
        host.settle(300);
        host.tap("btnCheckUpdate");
        assertTrue(host.settle(5000, () -> "已是最新版本 v1.1.1113.2030".equals(ShadowToast.getTextOfLatestToast())));
        // Nothing is expected to listen on local port 9, so this check fails.
        prefs.setBaseUrl("http://127.0.0.1:9");
        host.tap("btnCheckUpdate");
        assertTrue(host.settle(5000, () -> ShadowToast.getTextOfLatestToast().startsWith("检查更新失败：")));
    }

    @Test public void newerVersionDownloadsAndHandsThePackageToTheInstaller() throws Exception {
        File apk = new File(host.app.getCacheDir(), "new.apk");
        Files.write(apk.toPath(), new byte[300_000]);
        // This version is newer in its third part: 1114 against 1113.
        hub.settings.put("APP_VERSION", "1.1.1114.1");
        hub.settings.put("APP_NOTES", "更快了");
        hub.settings.put("APP_APK", apk.getPath());
        prefs.setBaseUrl(HUB);
        prefs.setScreenAsked(true);
        host.launch();
        host.settle(4000);
        String screen = host.show();
        assertTrue(screen, screen.contains("发现新版本 v1.1.1114.1") && screen.contains("更快了"));
        // No signedIn() call here, yet the sign-in prompt must wait behind the update dialog.
        assertFalse("sign-in waits while the update dialog shows", screen.contains("填写访问令牌"));
        host.tap("下载安装");
        assertTrue(host.settle(5000, () -> host.opened.contains(Intent.ACTION_VIEW)));
        // The package is saved under cache/updates, named by version, with all 300,000 bytes.
        assertEquals(300_000, new File(host.app.getCacheDir(), "updates/jarvis-1.1.1114.1.apk").length());
    }

    @Test public void failedDownloadSaysSo() throws Exception {
        // APP_APK is not set, so HubStub's /app/apk answers 404 and the installer is never opened.
        hub.settings.put("APP_VERSION", "2.0");
        prefs.setBaseUrl(HUB);
        prefs.setScreenAsked(true);
        host.launch();
        host.settle(1000);
        host.tap("下载安装");
        assertTrue(host.settle(5000, () -> host.show().contains("下载失败：HTTP 404")));
        assertFalse(host.opened.contains(Intent.ACTION_VIEW));
    }
}

/*
 * Exercises the parts that look at or act on the screen, under the Device shadows for capture:
 * consent to screen capture, answers about the captured frame, the agent acting through the
 * accessibility service, page collection limited by the whitelist, auto capture on window changes,
 * and the daily patrol. A test typically signs in and launches, grants capture by typing 授权截屏, and
 * connects an accessibility service whose active window is a page from a chosen package holding
 * two offer lines. It then drives the app and checks the log, the shadow service's gestures and
 * actions, the foreground notification, or the scheduled alarm.
 */
package com.garvadex.jarvis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Screen capture, looking at the screen, the agent, page collection and patrol. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Device.Manager.class, Device.Projection.class, Device.Frame.class})
public class ScreenTest extends AppTest {

    private void launched() throws Exception {
        signedIn();
        host.launch();
        host.settle(1000);
    }

    // Grants capture through the typed command and asserts both the log line and the static flag.
    private void granted() throws Exception {
        host.type("授权截屏");
        assertTrue(waitLog("· 截屏已授权"));
        assertTrue(JarvisService.screenOk);
    }

    // The page carries two text lines, so a collection from it records 2 lines.
    private void a11yOn(String pkg) throws Exception {
        host.a11y = Device.connectA11y();
        shadowOf(host.a11y.get()).setRootInActiveWindow(Device.page(pkg, "会员月卡 9 元", "新人立减 5 元"));
    }

    @Test public void consentGrantsTheProjectionAndCancelDoesNot() throws Exception {
        launched();
        // With grantScreen false the consent is cancelled, so capture stays off and a toast says
        // so.
        host.grantScreen = false;
        host.type("授权截屏");
        host.settle(500);
        assertFalse(JarvisService.screenOk);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已取消截屏授权"));
        host.grantScreen = true;
        granted();
        host.tap("btnMenu");
        host.tap("btnStandbyDrawer");
        host.settle(300);
        // Standby from the drawer stops the service, and screenOk falls back to false with it.
        assertFalse("stopping the service lets the projection go", JarvisService.screenOk);
    }

    @Test public void lookAnswersAboutTheCapturedFrame() throws Exception {
        launched();
        granted();
        host.tap("cardLook");
        // The reply includes the captured frame's size, so the look really used a frame.
        assertTrue(waitLog("贾维斯：（替身）看看我屏幕上是什么？ 这张图 320×470"));
    }

    // Opens the agent's goal dialog from home, fills its field, and starts; an empty goal leaves
    // the field as it was.
    private void startAgent(String goal) throws Exception {
        host.tap("brandTitle");
        host.tap("cardAgent");
        host.settle(300);
        host.type(goal);
        host.tap("开始");
        host.settle(200);
    }

    @Test public void agentRunsToDoneThroughRealTaps() throws Exception {
        launched();
        granted();
        a11yOn("com.android.settings");
        startAgent("");
        assertFalse("an empty goal starts nothing", log().contains("代我操作"));
        startAgent("打开 Wi-Fi");
        assertTrue(waitLog("贾维斯：操作完成：打开 Wi-Fi"));
        AccessibilityService a11y = host.a11y.get();
        // The agent's run must have done real work through the accessibility service: one gesture,
        // one global back, a set-text on the third child of the window root, and a finish at step
        // 4.
        assertEquals(1, shadowOf(a11y).getGesturesDispatched().size());
        assertTrue(shadowOf(a11y).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_BACK));
        AccessibilityNodeInfo field = a11y.getRootInActiveWindow().getChild(2);
        assertTrue(shadowOf(field).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_SET_TEXT));
        assertTrue(log().contains("· 第 4 步：done"));
    }

    @Test public void theNotificationsStopActionEndsARunningAgent() throws Exception {
        launched();
        granted();
        a11yOn("com.android.settings");
        startAgent("一直点");
        assertTrue(waitLog("· 第 1 步：tap"));
        Notification n = shadowOf(host.service()).getLastForegroundNotification();
        assertEquals("停止操作", n.actions[0].title.toString());
        // Sends the notification's first action as the user would; the run must log that it
        // stopped and never report completion.
        n.actions[0].actionIntent.send();
        assertTrue(waitLog("· 已停止操作"));
        assertFalse(log().contains("操作完成"));
    }

    @Test public void pageOffersAreCollectedOnlyFromAllowedApps() throws Exception {
        // Whitelist entries are separated by a comma and a space here, and by spaces only in the
        // patrol test.
        prefs.setA11yWhitelist("com.shop, com.video");
        launched();
        a11yOn("com.other");
        host.type("采集优惠");
        // A page from a package outside the whitelist is refused with a log line naming it.
        assertTrue(waitLog("· com.other 不在采集名单里，没有采集"));
        a11yOn("com.shop");
        host.type("采集优惠");
        // The log counts collections per package; this is the first for com.shop.
        assertTrue(waitLog("· 已采集 com.shop：记下 2 行权益（第 1 次采集 com.shop）"));
    }

    @Test public void autoCaptureCollectsAllowedAppsAsTheyOpen() throws Exception {
        prefs.setA11yWhitelist("com.shop");
        prefs.setAutoCapture(true);
        launched();
        a11yOn("com.shop");
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName("com.shop");
        // A window-state event from a whitelisted package triggers a collection with no command
        // typed.
        host.a11y.get().onAccessibilityEvent(e);
        assertTrue(waitLog("· 已采集 com.shop"));
        e.setPackageName("com.other");
        host.a11y.get().onAccessibilityEvent(e);
        host.settle(500);
        // An event from a package outside the whitelist is ignored without even a log line.
        assertFalse(log().contains("com.other"));
    }

    @Test public void patrolVisitsEachWhitelistedAppAndRunsDaily() throws Exception {
        // Installs two packages, each with a launcher activity, so the patrol can open them;
        // com.gone is left uninstalled.
        for (String pkg : new String[]{"com.shop", "com.video"}) {
            android.content.pm.PackageInfo pi = new android.content.pm.PackageInfo();
            pi.packageName = pkg;
            shadowOf(host.app.getPackageManager()).installPackage(pi);
            android.content.IntentFilter f = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
            f.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
            android.content.ComponentName c = new android.content.ComponentName(pkg, pkg + ".Home");
            shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(c, f);
        }
        prefs.setA11yWhitelist("com.shop com.video com.gone");
        launched();
        a11yOn("com.android.launcher");
        host.tap("btnMenu");
        host.tap("btnDrawerSettings");
        host.settle(300);
        ((android.widget.CheckBox) host.top().findViewById(R.id.cbPatrol)).setChecked(true);
        ((android.widget.EditText) host.top().findViewById(R.id.etPatrolHour)).setText("7");
        host.tap("btnPatrolNow");
        // Three apps are listed and two are installed, so the patrol reports 3 apps with 2
        // collected and logs the missing one. It gets up to 80000 ms because it visits each app in
        // turn.
        assertTrue(host.settle(80000, () -> log().contains("· 巡检完成：3 个 App，采集成功 2 个")));
        assertTrue(log().contains("· 已采集 com.video：记下 2 行权益"));
        assertTrue(log().contains("· 巡检：没装 com.gone"));
        // Starting the service schedules the patrol enabled above. The next alarm must fall at
        // hour 7 and repeat every day.
        host.tap("btnStart");
        host.settle(300);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(host.app.getSystemService(android.app.AlarmManager.class)).peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(android.app.AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }
}

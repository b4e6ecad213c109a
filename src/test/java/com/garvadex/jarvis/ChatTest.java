package com.garvadex.jarvis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The chat screen: launch, typed chat, cards, bubbles, drawer, push-to-talk, shares, shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {

    /**
     * Signs in, launches, and runs the host 3000 ms so the first screen is ready.
     */
    private Activity launched() throws Exception {
        signedIn();
        Activity a = host.launch();
        host.settle(3000);
        return a;
    }

    private String ask(String text) throws Exception {
        host.type(text);
        assertTrue(waitLog("贾维斯：（替身）你问「" + text + "」"));
        return log();
    }

    @Test public void launchShowsHomeWithUserAndEmptyChatWelcome() throws Exception {
        prefs.setSessionUser("小王");
        // Shows the screen only when the launched activity is MainActivity; otherwise the empty
        // string fails the next assertion, with the screen as its message.
        String screen = launched().getClass() == MainActivity.class ? host.show() : "";
        assertTrue(screen, screen.contains("，小王"));
        assertEquals(JarvisService.status, ((TextView) host.top().findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.homePane).getVisibility());
        // Opening the recent row shows an empty chat: the welcome, the four chips and the current
        // hub.
        host.tap("rowRecent");
        screen = host.show();
        assertTrue(screen, screen.contains("你好，我是贾维斯"));
        for (String chip : new String[]{"今天天气", "今日简报", "看看这个", "代我操作"}) assertTrue(chip, screen.contains(chip));
        assertTrue(screen.contains("当前中枢：" + HUB));
    }

    @Test public void typedQuestionsGetTheirOwnAnswers() throws Exception {
        launched();
        // Blank input sends nothing, so the log stays empty.
        host.type("   ");
        host.settle(500);
        assertEquals("", log());
        String first = ask("北京天气");
        EditText et = host.top().findViewById(R.id.etInput);
        et.setText("上海天气");
        // The IME send action sends just like the chat box does.
        et.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(waitLog("你问「上海天气」，共 4 个字；接着前面 1 轮"));
        assertTrue(first.contains("你：北京天气"));
        String screen = host.show();
        assertTrue(screen, screen.contains("北京天气") && screen.contains("（替身）你问「上海天气」"));
        // A real time is stored beside the first log line, not zero.
        assertNotEquals(JarvisService.logTimes.get(0), Long.valueOf(0));
        // The spoken text equals the reply, which ends in 。 here.
        assertEquals("（替身）你问「上海天气」，共 4 个字；接着前面 1 轮。",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        shadowOf(host.app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        host.type("没权限时问的");
        // After RECORD_AUDIO is denied, the typed text is not sent and stays in the box.
        assertEquals("the text waits for the permission", "没权限时问的", et.getText().toString());
    }

    @Test public void hubSpeechInAndOutWhenServerVoiceIsOn() throws Exception {
        // Hub speech in and out are on and multi-turn is off, so the spoken question must not
        // mention the earlier one.
        prefs.setServerStt(true);
        prefs.setServerTts(true);
        prefs.setMultiTurn(false);
        File wav = new File(host.app.getCacheDir(), "tts.wav");
        // Registers a 1000 ms media entry for the reply file's path, so the shadow player can take
        // it as a data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                // Fills the buffer with a 16-bit sine, low byte first. Amplitude 16000 has an RMS
                // of 16000/√2 ≈ 11314, about 35% of 32768, the level the log is expected to show.
                for (int i = off; i + 1 < off + size; i += 2) {
                    short v = (short) (Math.sin(t++ * 0.1) * 16000);
                    b[i] = (byte) v;
                    b[i + 1] = (byte) (v >> 8);
                }
                // Sleeps size/32 ms, 32 bytes per millisecond, so reads arrive at a steady pace
                // rather than all at once.
                try { Thread.sleep(size / 32); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        launched();
        ask("先问一句");
        View mic = host.top().findViewById(R.id.btnMicChat);
        touch(mic, MotionEvent.ACTION_DOWN, 500);
        // A real 600 ms hold, so the recording has audio in it before the release.
        Thread.sleep(600);
        host.settle(300);
        touch(mic, MotionEvent.ACTION_UP, 500);
        assertTrue(waitLog("贾维斯：（替身）你问「听到一段"));
        assertTrue(log().contains("音量 35%"));
        assertFalse(log().contains("接着前面"));
        // The reply audio file must grow past 16000 bytes.
        assertTrue(host.settle(5000, () -> wav.length() > 16000));
        ShadowAudioRecord.clearSource();
    }

    @Test public void localCommandsActWithoutTheHub() throws Exception {
        launched();
        ask("第一句");
        // 清空 clears the log without asking the hub.
        host.type("清空");
        host.settle(300);
        assertEquals("", log());
        // A spoken-style command with the name and punctuation around it still opens Settings.
        host.type("贾维斯，设置。");
        host.settle(500);
        assertTrue(host.top() instanceof SettingsActivity);
        host.tap("btnBack");
        host.settle(500);
        host.type("待命");
        assertTrue(host.settle(3000, () -> JarvisService.status.contains("待命中")));
        host.type("停止");
        host.settle(500);
        assertEquals("已停止", JarvisService.status);
        // 停止 stops the service, so the host has none.
        assertNull(host.service());
        host.type("看看这个");
        assertTrue(waitLog("还没授权截屏"));
        // Without a capture grant, 看看这个 is still logged as the user's line, with the （看屏幕） mark,
        // before the refusal.
        assertTrue(log().contains("你：看看这个（看屏幕）"));
        host.type("采集当前页");
        assertTrue(waitLog("读屏采集没开"));
        host.type("授权截屏");
        host.settle(1000);
        assertTrue(log().contains("打开截屏授权"));
    }

    @Test public void cardsAndChipsSendTheirTexts() throws Exception {
        launched();
        host.tap("cardBrief");
        assertTrue(waitLog("你问「帮我生成今天的简报」"));
        host.type("清空");
        host.settle(300);
        host.tap("今天天气");
        // The chip's label 今天天气 sends the longer text 今天天气怎么样.
        assertTrue(waitLog("你问「今天天气怎么样」"));
        host.tap("cardLook");
        assertTrue(waitLog("还没授权截屏"));
        // From here the consent dialog is cancelled, so cardAgent first shows the grant toast,
        // then the cancelled consent, and no goal dialog opens.
        host.grantScreen = false;
        host.tap("brandTitle");
        host.tap("cardAgent");
        host.settle(500);
        assertTrue(ShadowToast.showedToast("先授权一次截屏，再让我代操作"));
        assertTrue("the consent was asked", ShadowToast.getTextOfLatestToast().startsWith("已取消截屏授权"));
        assertNull("no goal dialog without a grant", host.dialog());
    }

    @Test public void bubblesCopyAndRegenerate() throws Exception {
        launched();
        ask("复制我");
        host.tap("（替身）你问「复制我」，共 3 个字。");
        ClipboardManager clip = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Acting on the answer bubble puts the answer text on the clipboard.
        assertEquals("long press copies the answer", "（替身）你问「复制我」，共 3 个字。", clip.getPrimaryClip().getItemAt(0).getText().toString());
        host.tap("复制");
        ClipboardManager cm = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // After 复制 is tapped, the clipboard holds the question instead.
        assertEquals("复制我", cm.getPrimaryClip().getItemAt(0).getText().toString());
        host.tap("重新生成");
        // Splitting on 贾维斯： gives 3 parts when there are two replies. Regenerate therefore adds a
        // second answer and sends the same question again, so 你：复制我 appears twice.
        assertTrue(host.settle(15000, () -> log().split("贾维斯：").length == 3));
        assertEquals(2, Arrays.stream(log().split("\n")).filter("你：复制我"::equals).count());
    }

    @Test public void drawerSwitchesSessionsAndTheme() throws Exception {
        launched();
        ask("旧会话的问题");
        host.tap("btnMenu");
        host.tap("btnNewChat");
        host.settle(300);
        assertEquals("", log());
        ask("新会话的问题");
        host.tap("btnMenu");
        host.settle(300);
        String drawer = host.show();
        // The drawer lists the newer session above the older one.
        assertTrue(drawer, drawer.indexOf("新会话的问题") < drawer.indexOf("旧会话的问题"));
        host.tap("旧会话的问题");
        host.settle(300);
        // Opening the old session shows only its own messages.
        assertTrue(log().startsWith("你：旧会话的问题") && !log().contains("新会话"));
        host.tap("btnMenu");
        host.tap("btnDrawerTheme");
        host.tap("深色");
        host.settle(300);
        // Choosing 深色 saves theme mode 1 and sets night mode to yes.
        assertEquals(1, prefs.themeMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(((TextView) host.top().findViewById(R.id.btnDrawerTheme)).getText().toString().contains("深色"));
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Resetting the night mode and calling onCreate again stands in for a restart. The saved
        // choice must be applied again.
        host.app.onCreate();
        assertEquals("the choice survives a restart", AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        host.tap("btnMenu");
        host.tap("btnDrawerSettings");
        host.settle(300);
        assertTrue(host.top() instanceof SettingsActivity);
    }

    private void touch(View mic, int action, float y) {
        // Down and up share one timestamp. x is 10 and y is given, so moving from y 500 to y 100
        // is a slide upward.
        mic.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    private void recognised(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        // Delivers a result to the latest shadow recognizer as if the user had said text.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
    }

    @Test public void holdToTalkSendsReleaseCancelsOnSlideUp() throws Exception {
        launched();
        host.type("待命");
        host.settle(500);
        View mic = host.top().findViewById(R.id.btnMicChat);
        TextView hint = host.top().findViewById(R.id.pttHint);
        touch(mic, MotionEvent.ACTION_DOWN, 500);
        host.settle(1500);
        // The hint starts counting the hold, for example 正在听 0:01 after about a second.
        assertTrue(hint.getText().toString(), hint.getText().toString().startsWith("正在听 0:0"));
        assertTrue(JarvisService.status.contains("在听"));
        touch(mic, MotionEvent.ACTION_UP, 500);
        host.settle(300);
        recognised("说出来的问题");
        assertTrue(waitLog("你问「说出来的问题」"));

        touch(mic, MotionEvent.ACTION_DOWN, 500);
        host.settle(800);
        // Sliding up 400 pixels switches the hint to 松开取消; releasing there drops whatever is
        // recognised next.
        touch(mic, MotionEvent.ACTION_MOVE, 100);
        assertEquals("松开取消", hint.getText().toString());
        touch(mic, MotionEvent.ACTION_UP, 100);
        host.settle(300);
        recognised("不该发出去");
        host.settle(1000);
        assertFalse(log().contains("不该发出去"));

        // A press released at once keeps listening, and the next result is still sent.
        touch(mic, MotionEvent.ACTION_DOWN, 500);
        touch(mic, MotionEvent.ACTION_UP, 500);
        host.settle(300);
        assertTrue(JarvisService.status.contains("在听"));
        recognised("短按之后说的");
        assertTrue(waitLog("你问「短按之后说的」"));
    }

    @Test public void sharedImageTextAndEmptyShare() throws Exception {
        signedIn();
        File png = new File(host.app.getCacheDir(), "in.png");
        // A 1500×1000 PNG. The expected 1280×853 is 1000×1280/1500 = 853.3, rounded down, so the
        // width is scaled to 1280.
        Bitmap bmp = Bitmap.createBitmap(1500, 1000, Bitmap.Config.ARGB_8888);
        try (FileOutputStream o = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); }
        host.open(new Intent(Intent.ACTION_SEND).setClass(host.app, MainActivity.class)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png)));
        assertTrue(waitLog("这张图 1280×853"));
        // The shared text is trimmed before it is sent: " 分享的文字 " becomes 分享的文字.
        host.open(new Intent(Intent.ACTION_SEND).setClass(host.app, MainActivity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, " 分享的文字 "));
        assertTrue(waitLog("你问「分享的文字」"));
        host.tap("btnMenu");
        host.tap("btnDrawerTheme");
        host.tap("深色");
        host.settle(1000);
        // The theme change rebuilds the activity. Only one 你：分享的文字 may appear afterwards, so the
        // share intent is not handled twice.
        assertEquals("a theme change does not share again", 1, log().split("你：分享的文字").length - 1);
        host.open(new Intent(Intent.ACTION_SEND).setClass(host.app, MainActivity.class).setType("text/plain"));
        // A text share with no text is logged with its type instead of being sent.
        assertTrue(log().contains("分享内容为空（type=text/plain）"));
    }

    @Test public void shortcutsDoTheirWorkAndClose() throws Exception {
        signedIn();
        for (String action : new String[]{"LOOK", "ASK", "START", "PROMO"}) {
            // Each shortcut action opens MainActivity and must leave it finishing once its work is
            // done.
            Activity a = host.open(new Intent("com.garvadex.jarvis." + action).setClass(host.app, MainActivity.class));
            host.settle(1000);
            assertTrue(action, a.isFinishing());
        }
        assertTrue(log().contains("还没授权截屏"));
        assertTrue(log().contains("读屏采集没开"));
        // Either status is accepted, since the START shortcut's standby may already be listening.
        assertTrue(JarvisService.status.contains("待命中") || JarvisService.status.contains("在听"));
    }
}

package com.garvadex.jarvis;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in, signing out, finding the hub and testing the connection. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest extends AppTest {

    /**
     * Creates the lili account straight through CoreClient with the install code set, then stores
     * the hub address and marks capture as asked. No session is saved, so launch lands on
     * LoginActivity.
     */
    private void hubWithAccount() throws Exception {
        hub.settings.put("INSTALL_CODE", "abc");
        new CoreClient(host.app, HUB, "").authRegister("lili", "secret1", "");
        prefs.setBaseUrl(HUB);
        prefs.setScreenAsked(true);
    }

    private void signedInOnTheLoginPage() throws Exception {
        hubWithAccount();
        host.launch();
        assertTrue(host.settle(5000, () -> host.top() instanceof LoginActivity));
        host.type("lili");
        host.type("secret1");
        host.tap("登录");
        assertTrue(host.settle(5000, () -> host.top() instanceof MainActivity));
    }

    /**
     * Reads tvMsg on whatever activity is on top, so it must be called while LoginActivity is
     * showing.
     */
    private String message() { return ((TextView) host.top().findViewById(R.id.tvMsg)).getText().toString(); }

    @Test public void firstUserRegistersWhenTheHubHasAnInstallCode() throws Exception {
        hub.settings.put("INSTALL_CODE", "abc");
        prefs.setBaseUrl(HUB);
        prefs.setScreenAsked(true);
        host.launch();
        assertTrue(host.settle(5000, () -> host.top() instanceof LoginActivity));
        host.tap("注册");
        // With both fields empty, register stays on the page and shows this message.
        assertEquals("用户名和密码不能为空", message());
        host.type("wang");
        host.type("secret1");
        host.tap("注册");
        // Registration signs the user straight in: MainActivity opens, and the user name and a
        // non-empty session token are saved.
        assertTrue(host.settle(5000, () -> host.top() instanceof MainActivity));
        assertEquals("wang", prefs.sessionUser());
        assertFalse(prefs.sessionToken().isEmpty());
        host.type("注册后能聊吗");
        assertTrue(waitLog("贾维斯：（替身）你问「注册后能聊吗」"));
    }

    @Test public void loginRefusesAWrongPasswordWithTheHubsReason() throws Exception {
        hubWithAccount();
        host.launch();
        assertTrue(host.settle(5000, () -> host.top() instanceof LoginActivity));
        host.type("lili");
        host.type("wrong-pw");
        host.tap("登录");
        assertTrue(host.settle(5000, () -> message().contains("用户名或密码不对")));
        // A refused login leaves no session token behind.
        assertEquals("", prefs.sessionToken());
        ((EditText) host.top().findViewById(R.id.etPass)).setText("secret1");
        host.tap("登录");
        assertTrue(host.settle(5000, () -> host.top() instanceof MainActivity));
        assertTrue(log().contains("· 已登录：lili"));
    }

    @Test public void withoutAccountsOrInstallCodeTheAccessTokenIsAskedAndUsed() throws Exception {
        hub.settings.put("AUTH_TOKEN", "t0ken");
        prefs.setBaseUrl(HUB);
        prefs.setScreenAsked(true);
        host.launch();
        // With only AUTH_TOKEN set on the hub, launch asks for an access token instead of an
        // account.
        assertTrue(host.settle(5000, () -> host.show().contains("填写访问令牌")));
        host.type("t0ken");
        host.tap("保存");
        host.settle(300);
        // The saved token is the one the hub expects, so the chat that follows is answered.
        assertEquals("t0ken", prefs.token());
        host.type("令牌能用吗");
        assertTrue(waitLog("贾维斯：（替身）你问「令牌能用吗」"));
    }

    @Test public void logoutEndsTheSessionAndAsksToSignInAgain() throws Exception {
        signedInOnTheLoginPage();
        String token = prefs.sessionToken();
        host.tap("btnMenu");
        host.tap("btnDrawerLogout");
        // The drawer's logout asks for confirmation first, and 退出 confirms it.
        host.tap("退出");
        assertTrue(host.settle(5000, () -> host.top() instanceof LoginActivity));
        assertEquals("", prefs.sessionToken());
        try {
            // The token from before logout must now raise AuthException. This shows the hub ended
            // the session, not only the phone's copy of it.
            new CoreClient(host.app, HUB, token).chat("旧令牌", null);
            fail("the hub still takes the old token");
        } catch (CoreClient.AuthException expected) {}
    }

    @Test public void a401DuringChatSignsInAgainOnResume() throws Exception {
        signedInOnTheLoginPage();
        Activity main = host.top();
        // Ends the session on the hub without the app knowing, so the app still holds a token the
        // hub now refuses.
        new CoreClient(host.app, HUB, prefs.sessionToken()).authLogout();
        host.type("过期了吗");
        assertTrue(waitLog("401"));
        assertTrue(JarvisService.needLogin);
        assertTrue(JarvisService.status.contains("401"));
        // The app returns to sign-in on resume: going to Settings and back resumes MainActivity,
        // which then opens LoginActivity, clears needLogin and empties the token.
        host.tap("btnMenu");
        host.tap("btnDrawerSettings");
        host.settle(300);
        host.tap("btnBack");
        assertTrue(host.settle(5000, () -> host.top() instanceof LoginActivity));
        assertFalse(JarvisService.needLogin);
        assertEquals("", prefs.sessionToken());
        // The top activity must be a new one, not the MainActivity that was showing before.
        assertTrue(main != host.top());
    }

    @Test public void theHubIsFoundAtLaunchAndFromSettings() throws Exception {
        hub.settings.put("AUTH_TOKEN", "t0ken");
        prefs.setToken("t0ken");
        prefs.setScreenAsked(true);
        host.launch();
        assertTrue(waitLog("· 中枢已就绪：" + HUB));
        assertEquals(HUB, prefs.baseUrl());
        host.tap("btnMenu");
        host.tap("btnDrawerSettings");
        host.settle(300);
        host.tap("btnClearUrl");
        assertEquals("", prefs.baseUrl());
        // Clearing the address also turns automatic discovery back on.
        assertTrue(prefs.autoUrl());
        EditText url = host.top().findViewById(R.id.etBaseUrl);
        host.tap("btnAutoUrl");
        assertTrue(host.settle(5000, () -> url.getText().toString().equals(HUB)));
        assertEquals(HUB, prefs.baseUrl());
        hub.stop();
        host.tap("btnAutoUrl");
        assertTrue(host.settle(10000, () -> ShadowToast.getTextOfLatestToast().startsWith("没探测到可用中枢")));
        hub = new com.garvadex.hub.HubStub().start(8765);
    }

    @Test public void testConnectionReportsTheHubOrWhyNot() throws Exception {
        prefs.setBaseUrl(HUB);
        prefs.setToken("t0ken");
        prefs.setScreenAsked(true);
        host.launch();
        host.settle(500);
        host.tap("btnMenu");
        host.tap("btnDrawerSettings");
        host.settle(300);
        host.tap("btnTest");
        assertTrue(waitLog("· 结果：已连接 " + HUB + "：中枢替身"));
        ((EditText) host.top().findViewById(R.id.etBaseUrl)).setText("http://127.0.0.1:9");
        host.tap("btnTest");
        assertTrue(waitLog("· 结果：连不上 http://127.0.0.1:9"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("连不上"));
    }
}

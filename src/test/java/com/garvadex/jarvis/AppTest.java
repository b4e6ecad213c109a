package com.garvadex.jarvis;

import com.garvadex.hub.HubStub;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

/** Each test: a fresh hub stand-in on the candidate port, the phone's host, and clean statics. */
public abstract class AppTest {
    /**
     * Must name the same port that setUpApp passes to start.
     */
    static final String HUB = "http://127.0.0.1:8765";
    HubStub hub;
    Host host;
    Prefs prefs;

    @Before public void setUpApp() throws Exception {
        hub = new HubStub().start(8765);
        host = new Host();
        prefs = new Prefs(host.app);
        // These static fields outlive one test, so each is put back to its starting value.
        // Otherwise a status, a pending login, a capture grant or a listener from an earlier test
        // would carry into the next.
        JarvisService.status = "未启动";
        JarvisService.needLogin = false;
        JarvisService.screenOk = false;
        JarvisService.onUpdate = null;
        JarvisA11yService.instance = null;
        // The dialog and checking fields are reached by reflection, so an update dialog or a
        // running check does not carry over between tests.
        ReflectionHelpers.setStaticField(AppUpdater.class, "dialog", null);
        ReflectionHelpers.setStaticField(AppUpdater.class, "checking", false);
    }

    @After public void tearDownApp() {
        host.services.values().forEach(s -> s.destroy());
        hub.stop();
    }

    /** A user who has used the app before: hub address known, access token saved, capture asked. */
    void signedIn() {
        // The hub and the app are given the same token, so the app's requests pass the hub's
        // check.
        hub.settings.put("AUTH_TOKEN", "t0ken");
        prefs.setBaseUrl(HUB);
        prefs.setToken("t0ken");
        prefs.setScreenAsked(true);
    }

    static String log() {
        // Joins the list while holding the list's own lock, so the copy is taken between appends
        // made under that lock.
        synchronized (JarvisService.log) { return String.join("\n", JarvisService.log); }
    }

    /** Runs the host until the log holds part, then lets the screen catch up. */
    boolean waitLog(String part) throws Exception {
        // Waits up to 40000 ms for the part to appear, then runs 200 ms more so views updated
        // after the log can catch up. Callers assert on the returned flag.
        boolean ok = host.settle(40000, () -> log().contains(part));
        host.settle(200);
        return ok;
    }
}

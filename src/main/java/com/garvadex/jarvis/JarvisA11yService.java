package com.garvadex.jarvis;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the current app's page for collection and carries out the agent's taps, typing and
 * back presses. Collects an allowed app's page as it opens when auto capture is on.
 */
public class JarvisA11yService extends AccessibilityService {
    static volatile JarvisA11yService instance;
    private String lastPackage = "";

    public static boolean ready() { return instance != null; }

    /** The whitelist's package names. */
    static List<String> whitelist(Prefs prefs) {
        List<String> out = new ArrayList<>();
        for (String p : prefs.a11yWhitelist().split("[,，;；\\s]+")) if (!p.isEmpty()) out.add(p);
        return out;
    }

    static boolean allowed(Prefs prefs, String pkg) {
        return prefs.a11yAllApps() || whitelist(prefs).contains(pkg);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override public void onInterrupt() {}

    @Override
    public void onAccessibilityEvent(AccessibilityEvent e) {
        if (e.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || e.getPackageName() == null) return;
        String pkg = e.getPackageName().toString();
        if (pkg.equals(lastPackage)) return;
        lastPackage = pkg;
        Prefs prefs = new Prefs(this);
        if (!prefs.autoCapture() || pkg.equals(getPackageName()) || !allowed(prefs, pkg)) return;
        startService(new Intent(this, JarvisService.class).setAction("com.garvadex.jarvis.PROMO"));
    }

    /** {package, text of the page}, or null when no window can be read. */
    String[] readPage() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null || root.getPackageName() == null) return null;
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return new String[]{root.getPackageName().toString(), sb.toString().trim()};
    }

    private static void collect(AccessibilityNodeInfo n, StringBuilder sb) {
        if (n == null) return;
        CharSequence t = n.getText() != null ? n.getText() : n.getContentDescription();
        if (t != null && t.toString().trim().length() > 0) sb.append(t.toString().trim()).append('\n');
        for (int i = 0; i < n.getChildCount(); i++) collect(n.getChild(i), sb);
    }

    boolean tap(int x, int y) {
        Path p = new Path();
        p.moveTo(x, y);
        return dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, 60)).build(), null, null);
    }

    /** Types into the focused editable field. */
    boolean type(String text) {
        AccessibilityNodeInfo f = focused(getRootInActiveWindow());
        if (f == null) return false;
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        return f.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
    }

    private static AccessibilityNodeInfo focused(AccessibilityNodeInfo n) {
        if (n == null) return null;
        if (n.isEditable() && n.isFocused()) return n;
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo f = focused(n.getChild(i));
            if (f != null) return f;
        }
        return null;
    }

    boolean back() { return performGlobalAction(GLOBAL_ACTION_BACK); }
}

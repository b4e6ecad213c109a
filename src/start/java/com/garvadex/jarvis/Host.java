/*
 * The phone's host part under Robolectric, for the start example and the tests: it launches
 * activities, creates and starts each service the app asks for, answers the system's dialogs as
 * a user would (permissions allowed, screen capture granted, the accessibility service switched
 * on), idles the main looper and its clock, and reads and taps what the screen shows.
 */
package com.garvadex.jarvis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.projection.MediaProjectionManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * System-side reactions, such as started or stopped services, opened activities, finished pages
 * and toasts, are processed only inside step(). A test must therefore call settle after each
 * action to see their effects.
 */
public class Host {
    /**
     * The action used by runtime permission requests; allow() answers it.
     */
    private static final String PERMS = "android.content.pm.action.REQUEST_PERMISSIONS";
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity back stack, with the top at the head; launch and open push onto it.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Keyed by service class, so starting a class again reuses its controller until a stop removes
     * it.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Stays null until the app first opens accessibility settings.
     */
    public ServiceController<JarvisA11yService> a11y;
    /** The actions of the system pages and other apps the app opened, in order. */
    public final java.util.List<String> opened = new java.util.ArrayList<>();
    /** What the user answers the screen-capture consent with. */
    public boolean grantScreen = true;
    /**
     * Gates all say() output.
     */
    public boolean print;
    /**
     * Shared across all services and incremented on every start.
     */
    private int startId;
    /**
     * Keeps the same toast from being reported again on every step.
     */
    private String lastToast;

    /** Starts the manifest's launcher activity, as the launcher does. */
    public Activity launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; get(0) throws if the manifest has no launcher activity.
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        return open(launch.setClassName(app, ri.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    public Activity open(Intent i) throws Exception {
        // The intent must name a component, since the class is loaded from it.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        // setup() drives the activity through create, start and resume before it becomes the top.
        stack.push(Robolectric.buildActivity(c, i).setup());
        return top();
    }

    /**
     * Throws if nothing has been launched yet, because peek returns null on an empty stack.
     */
    public Activity top() { return stack.peek().get(); }

    /** Runs the host's part for ms of the clock, or until done says so. */
    public boolean settle(long ms, BooleanSupplier done) throws Exception {
        // Runs in 100 ms steps. Example: ms=250 gives steps at 0, 100 and 200, which is 300 ms of
        // looper time. It returns true as soon as done holds, true at the end when done is null,
        // and otherwise false.
        for (long t = 0; t < ms; t += 100) {
            step();
            if (done != null && done.getAsBoolean()) return true;
        }
        return done == null;
    }

    public void settle(long ms) throws Exception { settle(ms, null); }

    private void step() throws Exception {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Drains every queued start, so services started during this step get onStartCommand now.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) startService(i);
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            // Destroys and forgets a stopped service, so a later start creates a fresh instance.
            ServiceController<? extends Service> s = services.remove(Class.forName(i.getComponent().getClassName()));
            if (s != null) s.destroy();
        }
        // Rebuilt each step only to compare requests with filterEquals.
        Intent consent = app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent();
        // Checks requests from the top activity first, then from the application. The branch order
        // decides handling: permissions, capture consent, the first accessibility settings
        // request, own-package pages, then anything else as an external app.
        for (Intent i; (i = nextActivity()) != null; ) {
            if (PERMS.equals(i.getAction())) allow(i);
            else if (i.filterEquals(consent)) answer(i);
            else if (Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(i.getAction()) && a11y == null) {
                a11y = Device.connectA11y();
                // The app's own window, with one line, is what the service reads first.
                shadowOf(a11y.get()).setRootInActiveWindow(Device.page(app.getPackageName(), "贾维斯"));
                say("（系统无障碍设置：已打开「贾维斯」）");
            } else if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) open(i);
            else {
                opened.add(i.getAction());
                String pkg = i.getPackage() != null ? i.getPackage() : i.getComponent() != null ? i.getComponent().getPackageName() : null;
                // Another app comes to the front: its window is what the accessibility service reads.
                if (pkg != null && a11y != null) shadowOf(a11y.get()).setRootInActiveWindow(Device.page(pkg, pkg + " 首页", "会员 8 折"));
                say("（打开了" + (pkg != null ? "：" + pkg : "系统页面：" + i.getAction()) + "）");
            }
        }
        // Pops finished pages through their teardown and resumes the one beneath, but never the
        // last page. For example, LoginActivity calling finish() hands control back to the page
        // that opened it.
        while (stack.size() > 1 && top().isFinishing()) { stack.pop().pause().stop().destroy(); stack.peek().restart().resume(); }
        // Only the latest toast is seen, so of two toasts in one step only the second is reported.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) { lastToast = toast; say("[提示] " + toast); }
        // Real time lets app threads, such as the login request, post their results to the main
        // looper before the next step.
        Thread.sleep(20);
    }

    private void say(String s) { if (print) System.out.println(s); }

    /** The screen-capture consent dialog, answered with grantScreen. */
    private void answer(Intent request) {
        say(grantScreen ? "（系统截屏授权：立即开始）" : "（系统截屏授权：取消）");
        // Granting sends non-null data, which the Manager shadow turns into a projection; refusing
        // sends RESULT_CANCELED with null, which yields none.
        shadowOf(top()).receiveResult(request, grantScreen ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                grantScreen ? new Intent("screen-capture-grant") : null);
    }

    /** The user answers the permission dialog with "allow". */
    private void allow(Intent i) {
        String[] perms = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        shadowOf(app).grantPermissions(perms);
        say("（系统权限弹窗：已允许 " + String.join("、", perms) + "）");
        // Every requested permission is granted. The results array is all zeros, which is
        // PERMISSION_GRANTED, and code 1001 is passed whatever code the activity used.
        top().onRequestPermissionsResult(1001, perms, new int[perms.length]);
    }

    private Intent nextActivity() {
        Intent i = shadowOf(top()).getNextStartedActivity();
        return i != null ? i : shadowOf(app).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent i) throws Exception {
        Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
        ServiceController<? extends Service> s = services.get(c);
        // The first start builds the service with its intent; later starts only swap in the new
        // intent before onStartCommand.
        if (s == null) services.put(c, s = Robolectric.buildService(c, i).create());
        else s.withIntent(i);
        s.startCommand(0, ++startId);
    }

    /**
     * Returns null until JarvisService is started, and again after it is stopped.
     */
    public JarvisService service() {
        ServiceController<? extends Service> s = services.get(JarvisService.class);
        return s == null ? null : (JarvisService) s.get();
    }

    /** The topmost dialog of the top page still showing, or null. */
    public Dialog dialog() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.content.Context c = shown.get(i).getContext();
            while (c != top() && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (shown.get(i).isShowing() && c == top()) return shown.get(i);
        }
        return null;
    }

    private View screen() {
        // While a dialog shows, tap, type and fill act only on the dialog.
        return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The texts the screen shows, the open dialog's after the page's. */
    public String show() {
        StringBuilder sb = new StringBuilder("──── " + top().getClass().getSimpleName() + " ────\n");
        texts(top().getWindow().getDecorView(), sb);
        if (dialog() != null) { sb.append("──── 对话框 ────\n"); texts(dialog().getWindow().getDecorView(), sb); }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // A view that is not visible hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            // Fields are bracketed and show their hint when empty. This test must come before the
            // TextView branch because EditText is a TextView.
            sb.append("[").append(e.getText().length() > 0 ? e.getText() : e.getHint()).append("]\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    public void tap(String what) {
        View root = screen();
        View v = byId(root, what);
        // Lookup order is: id name, then a list item's text, then visible text or content
        // description.
        if (v == null && pick(root, what)) return;
        if (v == null) v = byText(root, what);
        if (v == null) { say("（没找到：" + what + "）"); return; }
        // Falls back to a long click when performClick reports that no click listener handled it.
        if (!v.performClick()) v.performLongClick();
    }

    /** The view under root whose id has that name, or null. */
    private View byId(View root, String name) {
        // getIdentifier returns 0 for names that are not ids, so plain text falls through to the
        // later searches.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? root.findViewById(id) : null;
    }

    /** Taps a list item (as a dialog's choices) whose text is what. */
    private static boolean pick(View v, String what) {
        if (v instanceof android.widget.ListView) {
            android.widget.ListView l = (android.widget.ListView) v;
            // Items are matched by String.valueOf, that is, by their toString.
            for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
                if (what.equals(String.valueOf(l.getAdapter().getItem(i))))
                    return l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (pick(((ViewGroup) v).getChildAt(i), what)) return true;
        return false;
    }

    private static View byText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // && binds tighter than ||, so the content description is matched on any view but the text
        // only on TextViews.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(v.getContentDescription()))) {
            View c = v;
            while (!c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
            return c.isClickable() ? c : v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = byText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    public void type(String text) {
        View root = screen();
        EditText chat = root.findViewById(R.id.etInput);
        if (chat != null && chat.isShown()) {
            chat.setText(text);
            // Send is clicked on the top activity, even when the input was found inside a dialog.
            top().findViewById(R.id.btnSend).performClick();
            return;
        }
        // Filled fields are skipped, so successive type calls fill the fields in tree order: on
        // the login form, the first fills etUser and the second etPass.
        EditText e = emptyField(root);
        if (e != null) e.setText(text); else say("（这里没有输入框）");
    }

    /** Replaces the text of the field with that id name. */
    public void fill(String name, String text) {
        // Overwrites the field whether or not it already has text.
        View v = byId(screen(), name);
        if (v instanceof EditText) ((EditText) v).setText(text); else say("（没找到输入框：" + name + "）");
    }

    private static EditText emptyField(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText && ((EditText) v).getText().length() == 0) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = emptyField(((ViewGroup) v).getChildAt(i));
            if (f != null) return f;
        }
        return null;
    }
}

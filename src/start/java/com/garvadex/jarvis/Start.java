/*
 * The start example: Robolectric stands in for the phone. It runs the hub stand-in, launches the
 * manifest's launcher activity, creates and starts each service the app asks for, idles the main
 * looper and prints what the screen shows. Lines from standard input: "tap <id name or text>"
 * taps that view; any other line is typed into the chat box and sent (on a page without one, it
 * fills the first empty field).
 */
package com.garvadex.jarvis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garvadex.hub.HubStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Start {
    public static void main(String[] args) throws Exception {
        HubStub.main(args);
        System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        private static final String PERMS = "android.content.pm.action.REQUEST_PERMISSIONS";
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
        private Application app;
        private int startId;
        private String lastToast;

        @Test public void run() throws Exception {
            app = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo ri = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
            open(launch.setClassName(app, ri.activityInfo.name));
            settle(3000);
            show();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                if (line.startsWith("tap ")) tap(line.substring(4).trim()); else type(line);
                settle(2500);
                show();
            }
        }

        @SuppressWarnings("unchecked")
        private void open(Intent i) throws Exception {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(c, i).setup());
        }

        private Activity top() { return stack.peek().get(); }

        /** The host's part for a while: services, activities, the main looper and its clock. */
        private void settle(long ms) throws Exception {
            for (long t = 0; t < ms; t += 100) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) startService(i);
                for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
                    ServiceController<? extends Service> s = services.remove(Class.forName(i.getComponent().getClassName()));
                    if (s != null) s.destroy();
                }
                for (Intent i; (i = nextActivity()) != null; ) {
                    if (PERMS.equals(i.getAction())) allow(i);
                    else if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) open(i);
                    else System.out.println("（打开了系统页面：" + i.getAction() + "）");
                }
                while (stack.size() > 1 && top().isFinishing()) { stack.pop().pause().stop().destroy(); stack.peek().restart().resume(); }
                String toast = ShadowToast.getTextOfLatestToast();
                if (toast != null && !toast.equals(lastToast)) { lastToast = toast; System.out.println("[提示] " + toast); }
                Thread.sleep(20);
            }
        }

        /** The user answers the permission dialog with "allow". */
        private void allow(Intent i) {
            String[] perms = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(app).grantPermissions(perms);
            System.out.println("（系统权限弹窗：已允许 " + String.join("、", perms) + "）");
            int[] granted = new int[perms.length];
            top().onRequestPermissionsResult(1001, perms, granted);
        }

        private Intent nextActivity() {
            Intent i = shadowOf(top()).getNextStartedActivity();
            return i != null ? i : shadowOf(app).getNextStartedActivity();
        }

        @SuppressWarnings("unchecked")
        private void startService(Intent i) throws Exception {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            ServiceController<? extends Service> s = services.get(c);
            if (s == null) services.put(c, s = Robolectric.buildService(c, i).create());
            else s.withIntent(i);
            s.startCommand(0, ++startId);
        }

        private View screen() {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
        }

        private void show() {
            StringBuilder sb = new StringBuilder("──── " + top().getClass().getSimpleName() + " ────\n");
            texts(top().getWindow().getDecorView(), sb);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) { sb.append("──── 对话框 ────\n"); texts(d.getWindow().getDecorView(), sb); }
            System.out.print(sb);
        }

        private static void texts(View v, StringBuilder sb) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof EditText) {
                EditText e = (EditText) v;
                sb.append("[").append(e.getText().length() > 0 ? e.getText() : e.getHint()).append("]\n");
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                sb.append(((TextView) v).getText()).append('\n');
            }
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }

        private void tap(String what) {
            View root = screen();
            int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
            View v = id != 0 ? root.findViewById(id) : null;
            if (v == null) v = byText(root, what);
            if (v == null) { System.out.println("（没找到：" + what + "）"); return; }
            if (!v.performClick()) v.performLongClick();
        }

        private static View byText(View v, String text) {
            if (v.getVisibility() != View.VISIBLE) return null;
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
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

        private void type(String text) {
            View root = screen();
            EditText chat = root.findViewById(R.id.etInput);
            if (chat != null && chat.isShown()) {
                chat.setText(text);
                top().findViewById(R.id.btnSend).performClick();
                return;
            }
            EditText e = emptyField(root);
            if (e != null) e.setText(text); else System.out.println("（这里没有输入框）");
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
}

/*
 * Host for running the app outside a device (not part of the app): Robolectric plays the Android system.
 * It creates the Application from the manifest, starts the manifest's launcher activity, then reads commands
 * from standard input, one a line. stubs/start runs it beside the stand-in server; by hand, from /work/main
 * (Robolectric reads src/test/resources/com/android/tools/test_config.properties, whose paths are relative):
 *   java -Drobolectric.usePreinstrumentedJars=false \
 *     -cp target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/cp.txt) host.Host
 *
 * Output: standard output carries only the host's replies (the app's and Robolectric's printing go to standard
 * error). The start and every command print their result lines, then exactly one line "ok" or "error: REASON".
 * Lines that may come before it: "activity: CLASS" when the top activity changes ("activity: none" once none is
 * left), "service: CLASS" when a service is created, "intent not handled: URI" for an intent no component of the
 * app takes (kept in `external` for a later command), "toast: TEXT" for each android.widget.Toast the app showed
 * during the command. Empty lines and lines starting with # are skipped.
 *
 * Commands (TEXT matches a view's text or content description: equal, else containing, else ignoring case):
 *   tree [all]      the shown windows, bottom first: "window: CLASS|dialog|popup", then their visible views
 *                   indented 2 spaces a level: Class "text" desc="…" hint="…" checked|unchecked disabled;
 *                   containers with nothing to say are folded into their one child. `all` adds off-screen views.
 *   tap TEXT, longtap TEXT   click (long click) the first on-screen match, searched from the topmost window
 *                   down, through its first clickable ancestor (or its list's item click); a Spinner opens its
 *                   list (a popup, or a dialog in MODE_DIALOG) and tapping an entry there selects it.
 *   type TEXT       sets the text of the focused EditText, else of the first one shown, cursor at its end.
 *   enter           that EditText's editor action (its IME action, else Next or Done, as a keyboard sends).
 *   back            a dialog or popup gets the Back key; else the top activity's onBackPressed().
 *   scroll TEXT     scrolls the enclosing scrollers until TEXT is on screen (scrolls down, then up, to find it).
 *   swipe up|down|left|right [TEXT]   a touch drag (down, moves, up over 300 ms) over TEXT or the window centre.
 *   wait [MS]       moves the clock by MS (500) milliseconds, a frame each 20 ms, and lets at least as much real time
 *                   pass for background work.
 *   shot FILE.png   the screen (activity, dimming, dialogs and popups where they show) as a PNG.
 *   pick PATH       answers the app's pending file or folder request (ACTION_OPEN_DOCUMENT, ACTION_OPEN_DOCUMENT_TREE,
 *                   listed as "intent not handled") with that file or folder of this machine, through Documents.
 *   widget [FILE.png]  the app's home-screen widget (its manifest receiver), placed once as a launcher places it,
 *                   gets its update; prints its views as tree does and, with FILE, writes its picture (minWidth ×
 *                   minHeight of its provider info).
 *   tapwidget       taps the placed widget (its click intent goes to the app as the launcher sends it).
 *   jobs            runs every job the app has scheduled with JobScheduler, as the system would: its JobService is
 *                   created and gets onStartJob; work it goes on with in the background is awaited (60 s) until it
 *                   calls jobFinished. A one-shot job then leaves the schedule; a periodic one stays.
 *   notes           the posted notifications, numbered, oldest first: "N. CHANNEL | TITLE | TEXT".
 *   opennote N      taps notification N: its content intent is sent (an auto-cancel notice goes away).
 * A runtime permission the app asks for is granted, as a user tapping Allow would ("permission granted: NAME").
 *   quit
 * The clock moves only by what a command gives it; frames come as it moves (Choreographer paused), and starting,
 * resuming or stopping an activity runs only the work due now.
 * After each command the main looper runs (bounded) with ~160 ms of clock, then the activities and services
 * the app started are started, finished activities are closed and their results delivered to their callers.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) System.setProperty("robolectric.usePreinstrumentedJars", "false");
        PrintStream out = System.out;
        System.setOut(System.err);
        org.junit.runner.Result r = JUnitCore.runClasses(Host.class);
        for (Failure f : r.getFailures()) { System.err.println(f.getTrace()); out.println("error: host stopped: " + f.getMessage()); }
        out.flush();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** A started activity: its controller, lifecycle state (2 resumed, 1 paused, 0 stopped) and who awaits its result. */
    static final class Rec {
        ActivityController<? extends Activity> ctl; Activity act; Rec caller; int request; Intent intent; int state = 2;
        ShadowActivity.PermissionsRequest answered;
        final List<Object[]> results = new ArrayList<>();
    }
    /** A created service with its last start id. */
    static final class Svc { ServiceController<? extends Service> ctl; int lastId; }

    final List<Rec> stack = new ArrayList<>();
    final List<Rec> external = new ArrayList<>();
    final Map<String, Svc> services = new LinkedHashMap<>();
    PrintStream out;
    Application app;
    ShadowLooper main;
    String shownActivity = "";

    @Test public void run() throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        app = RuntimeEnvironment.getApplication();
        main = shadowOf(Looper.getMainLooper());
        // Frames come only when a command moves the clock (as a display's vsync would), not at each frame request,
        // so an animation that asks for the next frame from each frame cannot keep the looper busy or the clock going.
        ShadowChoreographer.setPaused(true);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = "start";
        do {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 2);
            String cmd = w[0].toLowerCase(Locale.ROOT), arg = w.length > 1 ? w[1] : "";
            if (cmd.equals("quit")) { out.println("ok"); break; }
            String error = null;
            try { command(cmd, arg); } catch (Throwable t) { error = describe(t); }
            try { after(); } catch (Throwable t) { if (error == null) error = describe(t); }
            toasts();
            Rec top = top();
            String now = top == null ? "none" : top.act.getClass().getSimpleName();
            if (!now.equals(shownActivity)) out.println("activity: " + (shownActivity = now));
            out.println(error == null ? "ok" : "error: " + error);
        } while ((line = in.readLine()) != null);
        out.flush();
    }

    int toastsSeen;

    /** The toasts (android.widget.Toast) shown since the last call, oldest first: "toast: TEXT". */
    void toasts() {
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            String text = ReflectionHelpers.getField(Shadow.<ShadowToast>extract(shown.get(toastsSeen)), "text");
            out.println("toast: " + (text != null ? text.replace('\n', ' ') : "(a custom view)"));
        }
    }

    String describe(Throwable t) {
        if (!(t instanceof Failed)) t.printStackTrace();
        String m = t instanceof Failed ? t.getMessage() : t.toString();
        for (Throwable c = t.getCause(); c != null && !(t instanceof Failed); c = c.getCause()) m += " / caused by " + c;
        return m.replace('\n', ' ');
    }

    static final class Failed extends RuntimeException { Failed(String m) { super(m); } }

    void command(String cmd, String arg) throws Exception {
        switch (cmd) {
            case "start": start(); break;
            case "tree": tree("all".equals(arg)); break;
            case "tap": case "longtap": tap(arg, cmd.equals("longtap")); break;
            case "type": type(arg); break;
            case "enter": enter(); break;
            case "back": back(); break;
            case "scroll": scroll(arg); break;
            case "swipe": swipe(arg); break;
            case "wait": waitFor(arg.isEmpty() ? 500 : Long.parseLong(arg.trim())); break;
            case "shot": shot(arg); break;
            case "pick": pick(arg); break;
            case "widget": widget(arg); break;
            case "tapwidget": tapWidget(); break;
            case "jobs": jobs(); break;
            case "notes": notes(); break;
            case "opennote": openNote(arg); break;
            default: throw new Failed("unknown command " + cmd + " (tree, tap, longtap, type, enter, back, scroll, swipe, wait, shot, pick, widget, tapwidget, jobs, notes, opennote, quit)");
        }
    }

    // ---- the system: activities, results, services ----

    void start() {
        Documents.install(); // folders chosen in an earlier run stay reachable
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new Failed("the manifest names no MAIN/LAUNCHER activity");
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launch(launch, null, -1);
    }

    Rec top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1); }

    Class<?> component(Intent i, boolean activity) {
        PackageManager pm = app.getPackageManager();
        ComponentName c = i.getComponent();
        if (c == null) {
            ResolveInfo r = activity ? pm.resolveActivity(i, 0) : pm.resolveService(i, 0);
            if (r == null) return null;
            String pkg = activity ? r.activityInfo.packageName : r.serviceInfo.packageName;
            c = new ComponentName(pkg, activity ? r.activityInfo.name : r.serviceInfo.name);
            if (!pkg.equals(app.getPackageName())) return null;
        }
        String name = c.getClassName();
        if (activity) try {
            ActivityInfo ai = pm.getActivityInfo(c, 0);
            if (ai.targetActivity != null) name = ai.targetActivity;
        } catch (Exception ignored) {}
        try {
            Class<?> k = Class.forName(name, true, Host.class.getClassLoader());
            return (activity ? Activity.class : Service.class).isAssignableFrom(k) ? k : null;
        } catch (ClassNotFoundException e) { return null; }
    }

    @SuppressWarnings("unchecked")
    void launch(Intent i, Rec caller, int request) {
        Class<? extends Activity> k = (Class<? extends Activity>) component(i, true);
        if (k == null) {
            out.println("intent not handled: " + i.toUri(Intent.URI_INTENT_SCHEME));
            Rec r = new Rec(); r.caller = caller; r.request = request; r.intent = i; external.add(r);
            return;
        }
        int f = i.getFlags();
        if ((f & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (f & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
            while (!stack.isEmpty()) close(top());
        int at = -1;
        for (int j = 0; j < stack.size(); j++) if (stack.get(j).act.getClass() == k) at = j;
        boolean singleTop = (f & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (at >= 0 && (f & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (stack.size() > at + 1) close(top());
            if (singleTop) { newIntent(top(), i); return; }
            close(top());
        } else if (at >= 0 && at == stack.size() - 1 && singleTop) { newIntent(top(), i); return; }
        Rec below = top();
        if (below != null && below.state == 2) { below.ctl.pause(); below.state = 1; }
        Rec r = new Rec(); r.caller = caller; r.request = request; r.intent = i;
        try { r.ctl = Robolectric.buildActivity(k, i).setup(); } catch (RuntimeException e) { resumeTop(); throw e; }
        r.act = r.ctl.get();
        stack.add(r);
        if (below != null && below.state == 1 && !translucent(r.act)) { below.ctl.stop(); below.state = 0; }
    }

    void newIntent(Rec r, Intent i) { r.ctl.newIntent(i); resumeTop(); }

    boolean translucent(Activity a) {
        TypedArray t = a.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        try { return t.getBoolean(0, false) || a.getWindow().isFloating(); } finally { t.recycle(); }
    }

    void close(Rec r) {
        stack.remove(r);
        try { if (!r.act.isDestroyed()) r.ctl.close(); } catch (RuntimeException e) { e.printStackTrace(); }
    }

    void resumeTop() {
        Rec t = top();
        if (t == null || t.state == 2) return;
        if (t.state == 0) t.ctl.restart();
        for (Object[] res : t.results) shadowOf(t.act).callOnActivityResult((Integer) res[0], (Integer) res[1], (Intent) res[2]);
        t.results.clear();
        t.ctl.resume().windowFocusChanged(true);
        t.state = 2;
    }

    /** One pass of the system's work; true when something changed. */
    boolean system() {
        boolean changed = false;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult s; (s = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            started.add(s);
            shadowOf(app).getNextStartedActivity(); // its twin in the plain list
        }
        Collections.reverse(started); // the shadow hands them out newest first
        for (ShadowActivity.IntentForResult s : started) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(s.intent.getAction())) continue; // answered below
            launch(s.intent, top(), s.requestCode); changed = true;
        }
        for (int j = stack.size() - 1; j >= 0; j--) {
            Rec r = stack.get(j);
            if (!r.act.isFinishing() && !r.act.isDestroyed()) continue;
            ShadowActivity sa = shadowOf(r.act);
            int code = sa.getResultCode(); Intent data = sa.getResultIntent();
            close(r);
            if (r.caller != null && r.request >= 0 && stack.contains(r.caller)) r.caller.results.add(new Object[]{r.request, code, data});
            changed = true;
        }
        resumeTop();
        for (Rec r : new ArrayList<>(stack)) { // the permission dialog, answered Allow
            ShadowActivity.PermissionsRequest asked = shadowOf(r.act).getLastRequestedPermission();
            if (asked == null || asked == r.answered) continue;
            r.answered = asked;
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            out.println("permission granted: " + String.join(", ", asked.requestedPermissions));
            r.act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            changed = true;
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            changed = true;
            @SuppressWarnings("unchecked") Class<? extends Service> k = (Class<? extends Service>) component(i, false);
            if (k == null) { out.println("intent not handled: " + i.toUri(Intent.URI_INTENT_SCHEME)); continue; }
            Svc s = services.get(k.getName());
            if (s == null) {
                s = new Svc(); s.ctl = Robolectric.buildService(k, i).create(); services.put(k.getName(), s);
                out.println("service: " + k.getSimpleName());
            }
            s.ctl.withIntent(i).startCommand(0, ++s.lastId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            Class<?> k = component(i, false);
            Svc s = k == null ? null : services.remove(k.getName());
            if (s != null) { s.ctl.destroy(); changed = true; }
        }
        for (String name : new ArrayList<>(services.keySet())) {
            Svc s = services.get(name);
            ShadowService ss = shadowOf(s.ctl.get());
            if (ss.isStoppedBySelf() && (ss.getStopSelfId() == 0 || ss.getStopSelfId() == s.lastId)) {
                services.remove(name); s.ctl.destroy(); changed = true;
            }
        }
        return changed;
    }

    /** Main-looper work due now, bounded so a task that re-posts itself cannot hang the host. */
    void drain() {
        int n = 0;
        while (!main.isIdle() && n++ < 20000) main.runOneTask();
        if (n > 20000) System.err.println("host: main looper still busy after 20000 tasks");
    }

    void step(long ms) { ShadowSystemClock.advanceBy(Duration.ofMillis(ms)); drain(); }

    void settle() throws InterruptedException { drain(); for (int k = 0; k < 10; k++) { step(16); Thread.sleep(5); } }

    void after() throws Exception { for (int round = 0; round < 20; round++) { settle(); if (!system()) break; } }

    void waitFor(long ms) throws Exception {
        for (long done = 0; done < ms; done += 20) {
            step(20); Thread.sleep(20);
            system();
        }
    }

    // ---- windows and views ----

    /** The shown windows, bottom first: the lowest visible activity's decor, then what shows above it. */
    List<View> windows() {
        Rec top = top();
        if (top == null) throw new Failed("no activity is running (the app has closed)");
        int base = stack.size() - 1;
        while (base > 0 && translucent(stack.get(base).act)) base--;
        List<View> decors = new ArrayList<>(), shown = new ArrayList<>();
        for (Rec r : stack) decors.add(r.act.getWindow().getDecorView());
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        int from = roots.indexOf(decors.get(base));
        for (int j = Math.max(from, 0); j < roots.size(); j++) {
            View v = roots.get(j);
            int d = decors.indexOf(v);
            if ((d < 0 || d >= base) && v.getVisibility() == View.VISIBLE && v.isAttachedToWindow()) shown.add(v);
        }
        if (from < 0) shown.add(0, decors.get(base));
        return shown;
    }

    String kind(View root) {
        for (Rec r : stack) if (r.act.getWindow().getDecorView() == root) return r.act.getClass().getSimpleName();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.getWindow() != null && d.getWindow().getDecorView() == root) return "dialog";
        return root.getClass().getName().contains("PopupWindow") ? "popup" : "window " + name(root);
    }

    static String name(View v) {
        Class<?> c = v.getClass();
        while (c.getSimpleName().isEmpty()) c = c.getSuperclass();
        return c.getSimpleName();
    }

    static boolean onScreen(View v) { return v.isShown() && v.getGlobalVisibleRect(new Rect()); }

    static String text(View v) { return v instanceof TextView ? String.valueOf(((TextView) v).getText()) : ""; }
    static String desc(View v) { return v.getContentDescription() == null ? "" : v.getContentDescription().toString(); }
    static String q(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""; }

    /** One view's line, or "" when it has nothing to say. */
    static String line(View v) {
        StringBuilder b = new StringBuilder();
        if (!text(v).isEmpty()) b.append(' ').append(q(text(v)));
        if (!desc(v).isEmpty()) b.append(" desc=").append(q(desc(v)));
        if (v instanceof EditText && text(v).isEmpty() && ((EditText) v).getHint() != null) b.append(" hint=").append(q(((EditText) v).getHint().toString()));
        if (v instanceof Checkable) b.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
        if (!v.isEnabled()) b.append(" disabled");
        if (b.length() == 0 && !(v instanceof ViewGroup) && !v.isClickable()) return "";
        if (b.length() == 0 && v instanceof ViewGroup) return "";
        return name(v) + b;
    }

    void tree(boolean all) {
        for (View root : windows()) {
            out.println("window: " + kind(root));
            List<String> lines = new ArrayList<>();
            tree(root, 1, all, lines);
            for (String l : lines) out.println(l);
        }
    }

    /** Adds v's lines at depth; a container with nothing to say and one child with output is folded into it. */
    void tree(View v, int depth, boolean all, List<String> lines) {
        if (v.getVisibility() != View.VISIBLE) return;
        boolean on = v.getGlobalVisibleRect(new Rect());
        if (!on && !all) return;
        String self = line(v);
        List<List<String>> kids = new ArrayList<>();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int j = 0; j < g.getChildCount(); j++) {
                List<String> k = new ArrayList<>();
                tree(g.getChildAt(j), depth + 1, all, k);
                if (!k.isEmpty()) kids.add(k);
            }
        }
        if (self.isEmpty() && kids.size() == 1) {
            for (String l : kids.get(0)) lines.add(l.substring(2));
            return;
        }
        if (self.isEmpty() && kids.isEmpty()) return;
        lines.add("  ".repeat(depth - 1) + (self.isEmpty() ? name(v) : self) + (on ? "" : " offscreen"));
        for (List<String> k : kids) lines.addAll(k);
    }

    static void views(View v, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        into.add(v);
        if (v instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) views(((ViewGroup) v).getChildAt(j), into);
    }

    /** The first view matching TEXT, topmost window first: equal, else containing, else containing ignoring case. */
    View find(String t, boolean onScreenOnly) {
        if (t.isEmpty()) throw new Failed("say which view: its text or content description");
        List<View> all = new ArrayList<>();
        List<View> ws = windows();
        for (int j = ws.size() - 1; j >= 0; j--) views(ws.get(j), all);
        String lower = t.toLowerCase(Locale.ROOT);
        for (int level = 0; level < 3; level++) for (View v : all) {
            if (onScreenOnly && !onScreen(v)) continue;
            for (String s : new String[]{text(v), desc(v)}) {
                if (s.isEmpty()) continue;
                if (level == 0 ? s.equals(t) : level == 1 ? s.contains(t) : s.toLowerCase(Locale.ROOT).contains(lower)) return v;
            }
        }
        return null;
    }

    View findOnScreen(String t) {
        View v = find(t, true);
        if (v != null) return v;
        throw new Failed(find(t, false) != null ? "\"" + t + "\" is off screen (scroll " + t + ")" : "no view shows \"" + t + "\"");
    }

    // ---- commands ----

    void tap(String t, boolean longTap) {
        View v = findOnScreen(t), target = v;
        while (target != null && !(longTap ? target.isLongClickable() : target.isClickable())) {
            ViewParent p = target.getParent();
            if (p instanceof Spinner && !longTap) { target = (View) p; break; } // a click opens its list (popup or dialog)
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(target);
                long id = list.getItemIdAtPosition(pos);
                boolean done = !longTap ? list.performItemClick(target, pos, id)
                        : list.getOnItemLongClickListener() != null && list.getOnItemLongClickListener().onItemLongClick(list, target, pos, id);
                out.println((longTap ? "long-tapped item " : "tapped item ") + pos + " " + line(v) + (done ? "" : " (no listener)"));
                return;
            }
            target = p instanceof View ? (View) p : null;
        }
        if (target == null) throw new Failed(line(v) + " and its parents are not " + (longTap ? "long-clickable" : "clickable"));
        if (!target.isEnabled()) throw new Failed(line(target) + " is disabled");
        if (longTap) target.performLongClick(); else target.performClick();
        out.println((longTap ? "long-tapped " : "tapped ") + line(v) + (target == v ? "" : " via " + name(target)));
    }

    EditText editText() {
        List<View> ws = windows();
        for (int j = ws.size() - 1; j >= 0; j--) {
            View f = ws.get(j).findFocus();
            if (f instanceof EditText && f.isShown()) return (EditText) f;
            List<View> all = new ArrayList<>();
            views(ws.get(j), all);
            for (View v : all) if (v instanceof EditText && onScreen(v)) return (EditText) v;
        }
        throw new Failed("no text field is shown");
    }

    void type(String t) {
        EditText e = editText();
        if (!e.isEnabled()) throw new Failed(line(e) + " is disabled");
        e.requestFocus();
        e.setText(t);
        e.setSelection(e.length());
        out.println("typed into " + line(e));
    }

    void enter() {
        EditText e = editText();
        int action = e.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        if (action == EditorInfo.IME_ACTION_UNSPECIFIED) action = e.focusSearch(View.FOCUS_FORWARD) != null ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
        if (e.getImeActionId() != 0) action = e.getImeActionId();
        e.onEditorAction(action);
        out.println("editor action " + (action < 8 ? new String[]{"unspecified", "none", "go", "search", "send", "next", "done", "previous"}[action] : "" + action) + " on " + line(e));
    }

    void back() {
        List<View> ws = windows();
        View topWindow = ws.get(ws.size() - 1);
        Rec top = top();
        if (topWindow == top.act.getWindow().getDecorView()) {
            top.act.onBackPressed();
            out.println("back on " + top.act.getClass().getSimpleName());
            return;
        }
        long now = SystemClock.uptimeMillis();
        topWindow.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        topWindow.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        out.println("back on " + kind(topWindow));
    }

    static boolean scroller(View g) {
        for (Class<?> c = g.getClass(); c != null; c = c.getSuperclass()) if (c.getName().endsWith("RecyclerView")) return true;
        return g instanceof ScrollView || g instanceof HorizontalScrollView || g instanceof AbsListView
                || g.canScrollVertically(1) || g.canScrollVertically(-1) || g.canScrollHorizontally(1) || g.canScrollHorizontally(-1);
    }

    static void scrollBy(View g, int dx, int dy) {
        if (g instanceof AbsListView) ((AbsListView) g).scrollListBy(dy); else g.scrollBy(dx, dy);
    }

    /** Scrolls each scrolling ancestor of v so that v lies inside it. */
    static void bring(View v) {
        for (ViewParent p = v.getParent(); p instanceof ViewGroup; p = p.getParent()) {
            ViewGroup g = (ViewGroup) p;
            if (!scroller(g)) continue;
            Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
            g.offsetDescendantRectToMyCoords(v, r);
            int sx = g.getScrollX(), sy = g.getScrollY(), w = g.getWidth(), h = g.getHeight();
            int dx = r.left < sx ? r.left - sx : r.right > sx + w ? Math.min(r.right - sx - w, r.left - sx) : 0;
            int dy = r.top < sy ? r.top - sy : r.bottom > sy + h ? Math.min(r.bottom - sy - h, r.top - sy) : 0;
            if (dx != 0 || dy != 0) scrollBy(g, dx, dy);
        }
    }

    static String where(View g) {
        StringBuilder b = new StringBuilder(g.getScrollX() + "," + g.getScrollY());
        if (g instanceof ViewGroup) for (int j = 0; j < Math.min(2, ((ViewGroup) g).getChildCount()); j++) {
            View c = ((ViewGroup) g).getChildAt(j);
            b.append(';').append(System.identityHashCode(c)).append('@').append(c.getLeft()).append(',').append(c.getTop());
        }
        return b.toString();
    }

    void scroll(String t) throws Exception {
        int direction = 1;
        for (int tries = 0; tries < 80; tries++) {
            View v = find(t, false);
            if (v != null) {
                for (int k = 0; k < 3 && !fullyOn(v); k++) { bring(v); settle(); }
                if (onScreen(v)) { out.println("showing " + line(v)); return; }
            }
            // Not laid out yet: move the outermost scroller that still moves one page, down then up.
            List<View> all = new ArrayList<>();
            List<View> ws = windows();
            views(ws.get(ws.size() - 1), all);
            boolean moved = false;
            for (View g : all) {
                if (!scroller(g) || !onScreen(g)) continue;
                String before = where(g);
                boolean across = g instanceof HorizontalScrollView;
                scrollBy(g, across ? direction * g.getWidth() * 2 / 3 : 0, across ? 0 : direction * g.getHeight() * 2 / 3);
                settle();
                if (!where(g).equals(before)) { moved = true; break; }
            }
            if (!moved) { if (direction < 0) break; direction = -1; }
        }
        throw new Failed("no view shows \"" + t + "\", scrolling found none");
    }

    static boolean fullyOn(View v) {
        Rect r = new Rect();
        return v.getGlobalVisibleRect(r) && r.width() == v.getWidth() && r.height() == v.getHeight();
    }

    void swipe(String arg) throws Exception {
        String[] w = arg.trim().split("\\s+", 2);
        String dir = w[0].toLowerCase(Locale.ROOT);
        if (!List.of("up", "down", "left", "right").contains(dir)) throw new Failed("swipe up|down|left|right [TEXT]");
        List<View> ws = windows();
        View root = ws.get(ws.size() - 1);
        float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
        if (w.length > 1) {
            View v = findOnScreen(w[1]);
            root = v.getRootView();
            int[] at = new int[2];
            v.getLocationInWindow(at);
            x = at[0] + v.getWidth() / 2f; y = at[1] + v.getHeight() / 2f;
        }
        float dx = dir.equals("left") ? -1 : dir.equals("right") ? 1 : 0, dy = dir.equals("up") ? -1 : dir.equals("down") ? 1 : 0;
        float len = dx != 0 ? root.getWidth() * 0.6f : root.getHeight() * 0.4f;
        float ex = Math.max(1, Math.min(root.getWidth() - 2, x + dx * len)), ey = Math.max(1, Math.min(root.getHeight() - 2, y + dy * len));
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, y);
        for (int k = 1; k <= 10; k++) {
            step(30);
            touch(root, down, MotionEvent.ACTION_MOVE, x + (ex - x) * k / 10, y + (ey - y) * k / 10);
        }
        touch(root, down, MotionEvent.ACTION_UP, ex, ey);
        out.println("swiped " + dir + " from " + (int) x + "," + (int) y + " to " + (int) ex + "," + (int) ey + " in " + kind(root));
    }

    static void touch(View root, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The system's file picker: the newest pending document request gets PATH as a document or tree URI. */
    void pick(String path) {
        if (path.isEmpty()) throw new Failed("pick PATH");
        Rec r = null;
        for (int j = external.size() - 1; j >= 0 && r == null; j--) {
            String act = external.get(j).intent.getAction();
            if (Intent.ACTION_OPEN_DOCUMENT.equals(act) || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(act)) r = external.get(j);
        }
        if (r == null) throw new Failed("no file or folder request is pending");
        boolean tree = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(r.intent.getAction());
        java.io.File f = new java.io.File(path).getAbsoluteFile();
        if (tree ? !f.isDirectory() : !f.isFile()) throw new Failed(f + " is not a " + (tree ? "folder" : "file"));
        external.remove(r);
        if (r.caller == null || r.request < 0 || !stack.contains(r.caller)) throw new Failed("the activity that asked is gone");
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
        Intent data = new Intent().setData(tree ? Documents.tree(f) : Documents.document(f))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | (r.intent.getFlags() & grants));
        r.caller.results.add(new Object[]{r.request, Activity.RESULT_OK, data});
        // The picker covered the caller: it pauses, gets the result, then resumes.
        if (r.caller == top() && r.caller.state == 2) { r.caller.ctl.pause(); r.caller.state = 1; }
        resumeTop();
        out.println("picked " + data.getData());
    }

    int widgetId = -1;
    int[] widgetDp = {250, 110};

    /** The launcher's part: a widget id bound to the manifest's widget receiver, then the update the system sends. */
    @SuppressWarnings("unchecked")
    void widget(String file) throws Exception {
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager sm = shadowOf(m);
        if (widgetId < 0) {
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
            List<ResolveInfo> rs = app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA);
            if (rs.isEmpty()) throw new Failed("the manifest names no widget receiver");
            ActivityInfo ri = rs.get(0).activityInfo;
            int info = ri.metaData == null ? 0 : ri.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            if (info == 0) throw new Failed(ri.name + " has no " + AppWidgetManager.META_DATA_APPWIDGET_PROVIDER + " meta-data");
            int layout = 0;
            XmlResourceParser x = app.getResources().getXml(info);
            for (int e; (e = x.next()) != XmlResourceParser.END_DOCUMENT; ) {
                if (e != XmlResourceParser.START_TAG || !"appwidget-provider".equals(x.getName())) continue;
                String ns = "http://schemas.android.com/apk/res/android";
                layout = x.getAttributeResourceValue(ns, "initialLayout", 0);
                for (int k = 0; k < 2; k++) {
                    String v = x.getAttributeValue(ns, k == 0 ? "minWidth" : "minHeight");
                    if (v != null && v.matches("[0-9.]+di?p")) widgetDp[k] = Math.round(Float.parseFloat(v.replaceAll("[a-z]", "")));
                }
            }
            widgetId = sm.createWidget((Class<? extends AppWidgetProvider>) Class.forName(ri.name), layout); // runs its onUpdate
            out.println("placed widget " + ri.name.substring(ri.name.lastIndexOf('.') + 1) + " id " + widgetId);
        } else sm.getAppWidgetProviderFor(widgetId).onUpdate(app, m, new int[]{widgetId});
        settle();
        View v = sm.getViewFor(widgetId);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        int w = Math.round(widgetDp[0] * dm.density), h = Math.round(widgetDp[1] * dm.density);
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        List<View> all = new ArrayList<>();
        views(v, all);
        for (View each : all) if (!line(each).isEmpty()) out.println("  " + line(each));
        if (file.isEmpty()) return;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (OutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        out.println("saved " + file + " " + w + "x" + h);
    }

    /** A tap on the placed widget: its click sends the app's intent. */
    void tapWidget() {
        if (widgetId < 0) throw new Failed("no widget is placed (widget)");
        List<View> all = new ArrayList<>();
        views(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId), all);
        for (View v : all) if (v.hasOnClickListeners()) { v.performClick(); out.println("tapped the widget"); return; }
        throw new Failed("the widget has nothing to tap");
    }

    /** The job scheduler's part: each pending job runs once now, oldest id first. */
    @SuppressWarnings("unchecked")
    void jobs() throws Exception {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        List<JobInfo> pending = new ArrayList<>(js.getAllPendingJobs());
        pending.sort((x, y) -> Integer.compare(x.getId(), y.getId()));
        if (pending.isEmpty()) out.println("no jobs scheduled");
        for (JobInfo info : pending) {
            Class<? extends JobService> k = (Class<? extends JobService>) Class.forName(info.getService().getClassName());
            ServiceController<? extends JobService> c = Robolectric.buildService(k).create();
            JobParameters params = new JobParameters(null, null, info.getId(), info.getExtras(), info.getTransientExtras(), null, 0, false, false, false, null, null, null);
            boolean going = c.get().onStartJob(params);
            ShadowJobService sj = Shadow.extract(c.get());
            for (long end = System.currentTimeMillis() + 60000; going && !sj.getIsJobFinished() && System.currentTimeMillis() < end; ) { step(20); Thread.sleep(20); }
            boolean done = !going || sj.getIsJobFinished();
            if (!done) c.get().onStopJob(params);
            if (!info.isPeriodic()) js.cancel(info.getId());
            c.destroy();
            out.println("job " + info.getId() + " " + k.getSimpleName() + (done ? " finished" : " stopped after 60 s"));
        }
    }

    /** The status bar's notices, oldest first. */
    List<StatusBarNotification> posted() {
        List<StatusBarNotification> all = new ArrayList<>(List.of(app.getSystemService(NotificationManager.class).getActiveNotifications()));
        all.sort((x, y) -> Long.compare(x.getNotification().when, y.getNotification().when));
        return all;
    }

    void notes() {
        List<StatusBarNotification> all = posted();
        if (all.isEmpty()) out.println("no notifications");
        for (int j = 0; j < all.size(); j++) {
            Notification n = all.get(j).getNotification();
            out.println((j + 1) + ". " + n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    void openNote(String arg) throws Exception {
        List<StatusBarNotification> all = posted();
        int j;
        try { j = Integer.parseInt(arg.trim()) - 1; } catch (NumberFormatException e) { throw new Failed("opennote N (a number that notes prints)"); }
        if (j < 0 || j >= all.size()) throw new Failed("no notification " + arg.trim() + " (" + all.size() + " posted)");
        StatusBarNotification sbn = all.get(j);
        Notification n = sbn.getNotification();
        if (n.contentIntent == null) throw new Failed("notification " + (j + 1) + " has no tap intent");
        n.contentIntent.send();
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) app.getSystemService(NotificationManager.class).cancel(sbn.getTag(), sbn.getId());
        out.println("opened " + (j + 1) + ". " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    void shot(String file) throws Exception {
        if (file.isEmpty()) throw new Failed("shot FILE.png");
        List<View> ws = windows();
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        int w = Math.max(dm.widthPixels, ws.get(0).getWidth()), h = Math.max(dm.heightPixels, ws.get(0).getHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        for (View root : ws) {
            Rect at = new Rect(0, 0, w, h);
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) { // placed as the window manager would
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) c.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
                Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, w, h), lp.x, lp.y, at);
            }
            c.save();
            c.translate(at.left, at.top);
            root.draw(c);
            c.restore();
        }
        try (OutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        out.println("saved " + file + " " + w + "x" + h + " (" + ws.size() + " window" + (ws.size() == 1 ? ")" : "s)"));
    }
}

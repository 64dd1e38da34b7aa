/*
 * Keeps one State per MainActivity and uses it to decide when the Home screen is held: while
 * paused, or while a scroll or vertical drag is under way and for QUIET ms after it. Scroll and
 * touch callbacks from HomePullScrollView mark the state busy and re-arm a single main-thread
 * callback. While Home is held, row(), feature() and resolved() only record work in the dirty and
 * resolved sets and the featured flag. Once the callback sees QUIET ms pass with no finger down,
 * it clears busy and replays the deferred work: visible rows, resolved pages, the featured update
 * and poster binding. state() wipes the record whenever the scroll view, generation or profile
 * changes, so queued work never carries over to a different screen.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

// Tracks scroll and touch activity on the Home screen and defers row
// recompositions until the scroll view has been quiet for QUIET milliseconds.
public final class HomeIdle {
    /**
     * Settle window in uptime milliseconds: with a last event at t=1000, the callback only acts at
     * t=1150 or later.
     */
    static final long QUIET = 150;
    /**
     * Weak keys keep a finished activity from being pinned by this map; destroy() also removes the
     * entry explicitly.
     */
    final static WeakHashMap<MainActivity, State> states = new WeakHashMap<>();

    /**
     * Only mode 149, a live activity on the Home tab with an empty page, and an existing scroll
     * view count as Home; every public entry point checks this first.
     */
    static boolean home(MainActivity a) {
        return a != null && HomeModes.is149(a)
            && !a.destroyed && !a.isFinishing()
            && "Home".equals(a.tab) && "".equals(a.page)
            && a.homeScroll != null;
    }
    /**
     * Creates the record lazily. On Home, a different scroll view, generation or profile means a
     * new screen, so the pending callback is cancelled and all flags and queued keys are dropped.
     * Off Home, the record is returned unchanged.
     */
    static State state(MainActivity a) {
        State s = states.get(a);
        if (s == null) {
            s = new State(a);
            states.put(a, s);
        }
        if (home(a)
            && (s.view.get() != a.homeScroll || s.generation != a.generation || !Objects.equals(s.profile, a.profileId))) {
            s.cancel();
            s.view = new WeakReference<>(a.homeScroll);
            s.generation = a.generation; s.profile = a.profileId;
            s.dragging = s.down = s.busy = false;
            s.dirty.clear(); s.resolved.clear(); s.featured = false;
        }
        return s;
    }
    /**
     * Same screen test as state() but without side effects; run() uses it to abandon a callback
     * armed for a screen that has since changed.
     */
    static boolean valid(MainActivity a, State s) {
        return home(a) && s.view.get() == a.homeScroll
            && s.generation == a.generation && Objects.equals(s.profile, a.profileId);
    }
    /**
     * Home is held while paused, and while scrolling or dragging until the settle window passes.
     */
    public static boolean hold(MainActivity a) {
        if (!home(a)) return false;
        // Calling state() here can reset the record as a side effect when the screen has changed.
        State s = state(a);
        return s.paused || s.busy;
    }
    /**
     * Lets poster code that only holds an Activity ask whether to defer; any other activity type
     * is never held.
     */
    public static boolean poster(Activity a) {
        return a instanceof MainActivity && hold((MainActivity) a);
    }
    // A row with unresolved work is not yet a usable retained surface.
    public static boolean retained(MainActivity a, Object key) {
        // Uses get() rather than state() so the check never creates or resets a record; with no
        // record, only retainedRows decides.
        State s = states.get(a);
        return a.retainedRows.contains(key) && (s == null || !s.dirty.contains(key));
    }
    // Immediate row recompositions coalesce while Home is held.
    public static boolean row(MainActivity a, CatalogPlan.Row row) {
        // When not held, the key leaves dirty and false tells the caller to render now. When held,
        // the key is queued only if the row is still planned, and true is returned either way so
        // the caller skips rendering.
        if (!hold(a)) {
            State s = states.get(a);
            if (s != null) s.dirty.remove(row.key);
            return false;
        }
        State s = state(a);
        if (a.homePlans.containsKey(row.key)) s.dirty.add(row.key);
        return true;
    }
    public static boolean feature(MainActivity a) {
        if (!hold(a)) return false;
        // Several calls during one hold collapse into a single updateFeatured() in run().
        state(a).featured = true;
        return true;
    }
    public static boolean resolved(MainActivity a, String page) {
        if (!hold(a)) return false;
        // The set removes duplicates, so run() calls homeRowResolved once per page.
        if (a.homePlans.containsKey(page)) state(a).resolved.add(page);
        return true;
    }
    // Discards stale screen state and cancels any pending settle callback.
    public static void reset(MainActivity a) {
        State s = states.get(a);
        if (s == null) return;
        s.cancel();
        // A cleared view reference never equals a live homeScroll, so the next state() on Home
        // resets the record again; paused is kept.
        s.view.clear(); s.dragging = s.down = s.busy = false;
        s.dirty.clear(); s.resolved.clear(); s.featured = false;
    }
    public static void pause(MainActivity a) {
        State s = state(a);
        // Clearing down keeps an interrupted gesture from blocking arm() after resume; busy is
        // kept so Home stays held.
        s.paused = true; s.dragging = s.down = false; s.cancel();
    }
    public static void resume(MainActivity a) {
        State s = state(a);
        s.paused = false;
        // Backdating last by QUIET makes arm() compute a wait of 0, clamped to 1 ms, so anything
        // deferred while paused is flushed almost at once.
        if (home(a)) { s.last = SystemClock.uptimeMillis() - QUIET; s.arm(); }
    }
    public static void destroy(MainActivity a) {
        State s = states.remove(a);
        if (s != null) s.cancel();
    }
    public static void moved(HomePullScrollView v, int oldy, int newy) {
        // Ignores no-op scroll calls and views not hosted by a MainActivity; each real step pushes
        // last forward, so a fling keeps deferring the one callback.
        if (oldy == newy || !(v.getContext() instanceof MainActivity)) return;
        MainActivity a = (MainActivity) v.getContext();
        if (home(a) && a.homeScroll == v) {
            State s = state(a); s.busy = true;
            s.last = SystemClock.uptimeMillis(); s.arm();
        }
    }
    public static void touch(HomePullScrollView v, MotionEvent e) {
        if (!(v.getContext() instanceof MainActivity)) return;
        MainActivity a = (MainActivity) v.getContext();
        if (!home(a) || a.homeScroll != v) return;
        State s = state(a); int act = e.getActionMasked();
        // A new touch cancels the pending callback, and down blocks arm() until the gesture ends.
        if (act == MotionEvent.ACTION_DOWN) {
            s.down = true; s.dragging = false; s.x = e.getX();
            s.y = e.getY(); s.cancel();
        } else if (act == MotionEvent.ACTION_MOVE && s.down) {
            float dx = Math.abs(e.getX() - s.x), dy = Math.abs(e.getY() - s.y);
            // Only a vertical drag past the touch slop holds Home: dx=40, dy=20 is a sideways
            // swipe and changes nothing.
            if (dy > ViewConfiguration.get(a).getScaledTouchSlop() && dy > dx) {
                s.busy = true; s.dragging = true;
                s.last = SystemClock.uptimeMillis(); s.cancel();
            }
        } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            // A tap that never became a drag or scroll leaves busy false, so nothing is scheduled.
            s.down = false; if (s.busy) { s.last = SystemClock.uptimeMillis(); s.arm(); }
        }
    }
    public static void visibleFirst(MainActivity a) {
        // Does nothing while held. The first pass rebuilds visibleFeed with a 100dp margin above
        // and 180dp below the viewport; the second renders and loads only rows actually on screen.
        if (!home(a) || hold(a)) return;
        int[] p = new int[2]; a.homeScroll.getLocationOnScreen(p);
        int visibleTop = p[1], visibleBottom = p[1] + a.homeScroll.getHeight();
        a.visibleFeed.clear();
        // Iterates over a copy, so changes to homePlans made by the calls inside cannot disturb
        // the loop.
        for (Map.Entry<String, CatalogPlan.Row> e : new ArrayList<>(a.homePlans.entrySet())) {
            CatalogPlan.Row r = e.getValue();
            LinearLayout box = a.feedViews.get(r.key);
            if (box != null && box.isAttachedToWindow()) {
                RowPositions.location(box, p);
                // With a viewport from 200 to 1200 px and dp(180)=180, a row starting at 1300
                // still counts as near because 1300 ≤ 1380.
                if (p[1] <= visibleBottom + a.dp(180) && p[1] + box.getHeight() >= visibleTop - a.dp(100))
                    a.visibleFeed.add(r.key);
            }
        }
        for (Map.Entry<String, CatalogPlan.Row> e : new ArrayList<>(a.homePlans.entrySet())) {
            CatalogPlan.Row r = e.getValue();
            LinearLayout box = a.feedViews.get(r.key);
            if (box == null || !box.isAttachedToWindow()) continue;
            RowPositions.location(box, p);
            // Rows kept only because of the margins stay in visibleFeed but are neither rendered
            // nor loaded here.
            if (p[1] + box.getHeight() <= visibleTop || p[1] >= visibleBottom) continue;
            a.visibleFeed.add(r.key);
            // A row still listed in dirty fails retained(), so deferred recompositions are rebuilt
            // here.
            if (!retained(a, r.key)) a.renderFeedRow(box, r);
            // At most three loads run at once; rows already attempted are not requested again.
            if (!a.attempted.contains(r.key) && a.loading.size() < 3) a.loadFeed(box, r, a.generation);
        }
    }
    /**
     * The State itself is the posted Runnable, so removeCallbacks(this) cancels exactly its own
     * pending post.
     */
    static final class State implements Runnable {
        final Handler ui = new Handler(Looper.getMainLooper());
        /**
         * Held weakly so a queued callback does not keep a destroyed activity alive.
         */
        final WeakReference<MainActivity> owner;
        WeakReference<ScrollView> view = new WeakReference<>(null);
        int generation; String profile; long last; float x, y;
        boolean paused, dragging, down, busy, featured;
        final Set<String> dirty = new HashSet<>(), resolved = new HashSet<>();
        State(MainActivity a) { owner = new WeakReference<>(a); }
        void cancel() { ui.removeCallbacks(this); }
        // Reschedule from the latest event's settle point; overlapping
        // events keep deferring this one callback.
        void arm() {
            cancel();
            if (paused || down) return;
            // With the last event 40 ms ago the wait is 110 ms; a zero or negative wait is clamped
            // to 1 ms.
            long wait = QUIET - (SystemClock.uptimeMillis() - last);
            ui.postDelayed(this, Math.max(1, wait));
        }
        @Override
        public void run() {
            // A lost activity, a changed screen or a pause drops the callback without doing the
            // deferred work.
            MainActivity a = owner.get(); if (a == null || !valid(a, this) || paused) {
                cancel(); return;
            }
            // A finger is still down: no reschedule here, because ACTION_UP re-arms.
            if (down) return;
            // An event that arrived after arming moved last forward, so the window is measured
            // again.
            if (SystemClock.uptimeMillis() - last < QUIET) { arm(); return; }
            busy = dragging = false;
            // Flags and sets are copied and cleared before calling out, so work queued during
            // these calls waits for the next settle and is not lost.
            boolean ranked = featured; featured = false;
            ArrayList<String> done = new ArrayList<>(resolved); resolved.clear();
            a.loadVisibleRows();
            for (String page : done) if (a.homePlans.containsKey(page))
                a.homeRowResolved(page);
            if (ranked) a.updateFeatured();
            // Each attached poster whose URL is in the failed map reports its failure before
            // bindNow() binds the deferred posters.
            if (a.posters != null) {
                for (WeakReference<ImageView> ref : new ArrayList<>(a.posters.targets)) {
                    ImageView img = ref.get();
                    if (img != null && img.isAttachedToWindow()) {
                        String url = a.posters.urls.get(img);
                        if (url != null && a.posters.failed.containsKey(url))
                            HomePosterReveal.failure(url);
                    }
                }
                a.posters.bindNow();
            }
        }
    }
}

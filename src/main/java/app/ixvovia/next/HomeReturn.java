/*
 * Saves the Home screen's scroll state when leaving Home for details, and restores it on the way
 * back. capture records the vertical scroll, an anchor row with its offset, each row's height and
 * each feed row's horizontal scroller states, keyed weakly by activity. beforeBack marks that
 * state as returning. restore pins the row heights, then re-scrolls to the anchor on each pre-draw
 * until the position settles or a limit is reached, restoring horizontal rows through row as they
 * lay out. valid drops the state if the profile, catalog epoch or Home mode has changed.
 */
package app.ixvovia.next;

import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

public final class HomeReturn {
    static final class Saved {
        String profile, mode;
        int epoch, y, offset;
        String anchor = "";
        Map<String, Integer> heights = new HashMap<>();
        Map<String, List<Object>> rows = new HashMap<>();
        Map<String, View> restored = new HashMap<>();
        boolean returning;
    }
    /**
     * Weak keys let a destroyed activity's saved state be collected.
     */
    static final Map<MainActivity, Saved> saved = new WeakHashMap<>();

    static boolean home(MainActivity a) { return !a.destroyed && "Home".equals(a.tab) && a.page.isEmpty(); }
    static boolean valid(MainActivity a, Saved s) { return s != null && !a.destroyed && Objects.equals(a.profileId, s.profile) && a.catalogEpoch == s.epoch && HomeModes.mode(a).equals(s.mode); }
    /**
     * Gives v's top relative to the scroll view's top on screen; it is negative when v starts
     * above the visible area.
     */
    static int top(View v, ScrollView scroll) { int[] a = new int[2]; int[] b = new int[2]; v.getLocationOnScreen(a); scroll.getLocationOnScreen(b); return a[1] - b[1]; }

    /** Saves the Home scroll position, the anchor row and each row's horizontal state. */
    public static void capture(MainActivity a) {
        // Leaving Home for anything but details discards the saved state. Going to details keeps
        // whatever was saved before.
        if (!home(a) || a.homeScroll == null) { if (!"details".equals(a.page)) saved.remove(a); return; }
        Saved s = new Saved(); s.profile = a.profileId; s.mode = HomeModes.mode(a); s.epoch = a.catalogEpoch;
        s.y = a.homeScroll.getScrollY(); int best = Integer.MAX_VALUE;
        for (Map.Entry<String, View> e : a.homeRowBoxes.entrySet()) {
            View v = e.getValue(); if (v == null || v.getVisibility() == View.GONE) continue;
            s.heights.put(e.getKey(), v.getHeight()); int t = top(v, a.homeScroll);
            // A row straddling the top edge becomes the anchor, and best = -1 blocks the second
            // branch. Otherwise the row with the smallest non-negative top wins. A row at -40 with
            // height 300 gives offset -40; with rows only at 120 and 400, the row at 120 wins.
            if (t <= 0 && t + v.getHeight() > 0) { s.anchor = e.getKey(); s.offset = t; best = -1; }
            else if (best >= 0 && t >= 0 && t < best) { best = t; s.anchor = e.getKey(); s.offset = t; }
        }
        for (Map.Entry<String, LinearLayout> e : a.feedViews.entrySet()) {
            List<Object> values = new ArrayList<>(); captureRow(e.getValue(), values);
            // Rows without any scroller are not stored, so row later finds no state for them.
            if (!values.isEmpty()) s.rows.put(e.getKey(), values);
        }
        saved.put(a, s);
    }

    static void captureRow(View v, List<Object> out) {
        // Walks the tree depth-first, adding one entry per RecyclerView (layout manager state, or
        // null) or HorizontalScrollView (scrollX). It does not descend into them, so restoreRow
        // can consume entries in the same order.
        if (v instanceof RecyclerView) { RecyclerView.LayoutManager m = ((RecyclerView)v).getLayoutManager(); out.add(m == null ? null : m.onSaveInstanceState()); }
        else if (v instanceof HorizontalScrollView) out.add(v.getScrollX());
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) captureRow(((ViewGroup)v).getChildAt(i), out);
    }

    /** Marks the saved state for restoring when going back to Home from details opened on Home. */
    public static void beforeBack(MainActivity a) {
        Saved s = saved.get(a);
        // The state survives only for a valid return to the Home tab from details that were not
        // opened from Explore or Search.
        if (!valid(a, s) || !"Home".equals(a.tab) || a.detailsFromExplore || a.detailsFromSearch) { saved.remove(a); return; }
        s.returning = true;
    }

    /** Restores a row's horizontal position once per scroller while returning to Home. */
    public static void row(MainActivity a, LinearLayout views, String key) {
        Saved s = saved.get(a);
        if (!valid(a, s) || !s.returning || !home(a)) return;
        List<Object> states = s.rows.get(key); View scroller = horizontal(views);
        // restored maps each key to the scroller instance it was applied to. The same scroller is
        // restored once, and a rebuilt row with a new scroller is restored again.
        if (states == null || scroller == null || s.restored.get(key) == scroller) return;
        if (scroller instanceof HorizontalScrollView) {
            // A HorizontalScrollView with no width yet is skipped. restore's listener calls row on
            // each frame, so the restore is retried.
            if (scroller.getWidth() == 0 || ((ViewGroup)scroller).getChildCount() == 0 || ((ViewGroup)scroller).getChildAt(0).getWidth() == 0) return;
        }
        restoreRow(views, states, new int[]{0}); s.restored.put(key, scroller);
    }

    static View horizontal(View v) {
        if (v instanceof RecyclerView || v instanceof HorizontalScrollView) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) { View f = horizontal(((ViewGroup)v).getChildAt(i)); if (f != null) return f; }
        return null;
    }

    static void restoreRow(View v, List<Object> states, int[] i) {
        if (v instanceof RecyclerView || v instanceof HorizontalScrollView) {
            // One index is shared across the recursion through the one-element array. An entry of
            // the wrong type is skipped but still advances the index.
            if (i[0] >= states.size()) return; Object state = states.get(i[0]++);
            if (v instanceof RecyclerView && state instanceof Parcelable) { RecyclerView.LayoutManager m = ((RecyclerView)v).getLayoutManager(); if (m != null) m.onRestoreInstanceState((Parcelable)state); }
            else if (v instanceof HorizontalScrollView && state instanceof Integer) ((HorizontalScrollView)v).scrollTo((Integer)state, 0);
        } else if (v instanceof ViewGroup) for (int i2 = 0; i2 < ((ViewGroup)v).getChildCount(); i2++) restoreRow(((ViewGroup)v).getChildAt(i2), states, i);
    }

    public static void restore(MainActivity a) {
        Saved s = saved.get(a); if (!valid(a, s) || !s.returning || !home(a) || a.homeScroll == null) return;
        ScrollView scroll = a.homeScroll; int generation = a.generation;
        // Minimum heights hold each row at its captured height, so the anchor's position matches
        // before the content reloads.
        for (Map.Entry<String, Integer> e : s.heights.entrySet()) { View v = a.homeRowBoxes.get(e.getKey()); if (v != null) v.setMinimumHeight(e.getValue()); }
        scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Tracks a 1500 ms deadline, a frame counter and how many frames in a row produced the
            // same target.
            long until = SystemClock.uptimeMillis() + 1500; int stable, last = -1, frames;
            void stop() { s.returning = false; s.rows.clear(); s.restored.clear(); if (scroll.getViewTreeObserver().isAlive()) scroll.getViewTreeObserver().removeOnPreDrawListener(this); }
            @Override public boolean onPreDraw() {
                // Gives up if the state became invalid, Home was left, the scroll view or
                // generation changed, or the user is pressing. It also gives up past the deadline
                // or after 11 adjusted frames, since the twelfth call sees 11 > 10.
                if (!valid(a, s) || !home(a) || a.homeScroll != scroll || a.generation != generation || scroll.isPressed() || SystemClock.uptimeMillis() > until || frames++ > 10) { stop(); return true; }
                // Keeps the anchor at its saved offset: scrollY 500, anchor top 60 and offset -40
                // give 600. Without the anchor it uses the saved y.
                View v = a.homeRowBoxes.get(s.anchor); int target = v == null ? s.y : scroll.getScrollY() + top(v, scroll) - s.offset;
                target = Math.max(0, target); scroll.scrollTo(0, target); a.loadVisibleRows();
                for (Map.Entry<String, LinearLayout> e : a.feedViews.entrySet()) row(a, e.getValue(), e.getKey());
                // Stop once the target has held for consecutive frames and layout has settled.
                if (last == target) stable++; else stable = 0; last = target;
                // Needs the same target on three frames in a row with no pending layout. Otherwise
                // it requests another frame so that pre-draw runs again.
                if (stable >= 2 && !scroll.isLayoutRequested() && !a.content.isLayoutRequested()) stop(); else scroll.postInvalidateOnAnimation(); return true;
            }
        });
    }
}

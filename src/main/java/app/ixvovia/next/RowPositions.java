/*
 * Caches each Home row's on-screen position for one load pass so repeated lookups skip measuring.
 * load installs a per-thread Pass, location serves or refreshes Entries in it, and the pass is
 * dropped once the activity's profile, generation, epoch, scroll view or Home page differ from the
 * snapshot the pass took.
 */
package app.ixvovia.next;

import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Objects;

/** Per-pass coordinate cache for Home rows. */
public final class RowPositions {
    static final ThreadLocal<Pass> active = new ThreadLocal<>();

    static final class Pass {
        final MainActivity owner; final ScrollView scroll;
        final String profile; final int generation, epoch;
        /**
         * Keyed by view identity, so two rows never share an entry even if they compare equal.
         */
        final IdentityHashMap<LinearLayout, Entry> rows = new IdentityHashMap<>();

        Pass(MainActivity activity) {
            owner = activity; scroll = activity.homeScroll;
            profile = activity.profileId; generation = activity.generation;
            epoch = activity.catalogEpoch;
        }

        boolean valid() {
            return !owner.destroyed && owner.homeScroll == scroll
                    && owner.generation == generation && owner.catalogEpoch == epoch
                    && Objects.equals(owner.profileId, profile)
                    && "Home".equals(owner.tab) && "".equals(owner.page);
        }
    }

    static final class Entry {
        final View[] chain; final int[] bounds; final int x, y;
        Entry(LinearLayout row, int[] location) {
            ArrayList<View> nodes = new ArrayList<>();
            // Records the row and every View ancestor up to the first parent that is not a View.
            for (View v = row; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) nodes.add(v);
            // Six ints per view in the chain: left, top, scrollX, scrollY, width, height.
            chain = nodes.toArray(new View[nodes.size()]); bounds = new int[chain.length * 6];
            for (int i = 0; i < chain.length; i++) save(chain[i], bounds, i * 6);
            x = location[0]; y = location[1];
        }

        static void save(View v, int[] out, int i) {
            out[i] = v.getLeft(); out[i + 1] = v.getTop();
            out[i + 2] = v.getScrollX(); out[i + 3] = v.getScrollY();
            out[i + 4] = v.getWidth(); out[i + 5] = v.getHeight();
        }

        boolean valid(LinearLayout row) {
            View v = row;
            for (int i = 0; i < chain.length; i++) {
                // A transformed view (non-identity matrix) makes the cached position unusable even
                // when its bounds match.
                if (v != chain[i] || !v.getMatrix().isIdentity()) return false;
                if (v.getLeft() != bounds[i * 6] || v.getTop() != bounds[i * 6 + 1]
                        || v.getScrollX() != bounds[i * 6 + 2] || v.getScrollY() != bounds[i * 6 + 3]
                        || v.getWidth() != bounds[i * 6 + 4] || v.getHeight() != bounds[i * 6 + 5]) return false;
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            // Fails if the chain now continues past where it was recorded, for example after the
            // top view was attached under another View.
            return v == null;
        }
    }

    /**
     * Returns the pass it replaces so leave can restore it, which lets load calls nest.
     */
    static Pass enter(MainActivity activity) {
        Pass previous = active.get();
        active.set(new Pass(activity));
        return previous;
    }

    static void leave(Pass previous) {
        if (previous == null) active.remove();
        else active.set(previous);
    }

    /** Returns a cached sampled position only while its Home pass and the view chain are unchanged. */
    public static void location(LinearLayout row, int[] out) {
        Pass pass = active.get();
        // Without a live, unchanged pass every call measures directly.
        if (pass == null || !pass.valid()) { row.getLocationOnScreen(out); return; }
        Entry entry = pass.rows.get(row);
        if (entry != null && entry.valid(row)) { out[0] = entry.x; out[1] = entry.y; return; }
        row.getLocationOnScreen(out);
        Entry now = new Entry(row, out);
        // A fresh entry that already fails its own check, such as under a transformed ancestor, is
        // removed rather than kept.
        if (now.valid(row)) pass.rows.put(row, now); else pass.rows.remove(row);
    }

    /** Loads the visible rows inside one shared position pass. */
    public static void load(MainActivity activity) {
        Pass previous = enter(activity);
        // The finally block restores the outer pass even if loading throws.
        try { activity.loadVisibleRowsRaw(); } finally { leave(previous); }
    }
}

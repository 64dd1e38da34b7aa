/*
 * Appends newly loaded Explore results to an already rendered grid instead of rebuilding it. grid
 * renders the whole grid through exploreGridNative and remembers, per activity, the container,
 * paging key, profile, catalogue epoch, result count and last row. append renders only the new
 * suffix into a scratch layout, completes a half-filled last row if needed, and moves the rows
 * across. It returns false when the remembered state no longer matches.
 */
package app.ixvovia.next;

import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExploreAppend {
    static final class Grid {
        String key;
        int count, epoch;
        String profile;
        WeakReference<LinearLayout> content;
        WeakReference<LinearLayout> last;
    }
    /**
     * Weak keys let an activity be collected without clearing its entry.
     */
    static final Map<MainActivity, Grid> grids = new WeakHashMap<>();

    public static void grid(MainActivity a) {
        int baseline = a.content.getChildCount();
        a.exploreGridNative();
        Grid g = new Grid();
        g.content = new WeakReference<>(a.content);
        g.key = ExplorePaging.key(a);
        g.profile = a.profileId;
        g.epoch = a.catalogEpoch;
        g.count = a.exploreResults.length();
        if (g.count > 0) {
            // Assumes each row of two results takes two child slots; for example, 5 results give
            // baseline + 4, the third row.
            int lastRow = baseline + ((g.count - 1) / 2) * 2;
            g.last = new WeakReference<>((LinearLayout) a.content.getChildAt(lastRow));
        }
        grids.put(a, g);
    }

    static boolean append(MainActivity a, int loadedBefore) {
        Grid g = grids.get(a);
        // Any change of container, count, paging key, profile or catalogue epoch returns false
        // without touching the views.
        if (g == null || g.content.get() != a.content || g.count != loadedBefore
                || !g.key.equals(ExplorePaging.key(a))
                || !Objects.equals(g.profile, a.profileId)
                || g.epoch != a.catalogEpoch) return false;
        a.hideExploreFooter();
        JSONArray old = a.exploreResults;
        JSONArray suffix = new JSONArray();
        // An odd count leaves the last row with one card; a leading null pads the suffix so the
        // renderer pairs items as a full render would.
        boolean overlap = (loadedBefore & 1) != 0;
        if (overlap) suffix.put(JSONObject.NULL);
        for (int i = loadedBefore; i < old.length(); i++) suffix.put(old.opt(i));

        LinearLayout fresh = new LinearLayout(a);
        fresh.setOrientation(LinearLayout.VERTICAL);
        LinearLayout real = a.content;
        // content and exploreResults are swapped only for this call and restored even if rendering
        // throws.
        try {
            a.content = fresh;
            a.exploreResults = suffix;
            a.exploreGridNative();
        } finally {
            a.content = real;
            a.exploreResults = old;
        }
        // The first new card moves into the old last row in place of its slot-1 child; the padded
        // first row and the child after it are discarded.
        if (overlap && fresh.getChildCount() > 0) {
            LinearLayout first = (LinearLayout) fresh.getChildAt(0);
            View card = first.getChildAt(1);
            first.removeView(card);
            g.last.get().removeViewAt(1);
            g.last.get().addView(card);
            fresh.removeViewAt(0);
            if (fresh.getChildCount() > 0) fresh.removeViewAt(0);
        }
        while (fresh.getChildCount() > 0) {
            View row = fresh.getChildAt(0);
            // Detached first, since a view cannot be added to a second parent.
            fresh.removeViewAt(0);
            real.addView(row);
            if (row instanceof LinearLayout && ((LinearLayout) row).getChildCount() == 2)
                g.last = new WeakReference<>((LinearLayout) row);
        }
        g.count = old.length();
        ExplorePaging.footer(a);
        return true;
    }
}

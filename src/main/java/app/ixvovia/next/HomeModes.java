/*
 * Routes Home screen behaviour by the mode string from mode(): "lucifer", "test2" or "149". Each
 * hook returns false when its mode does not apply and true when it has taken over the work.
 * enter() makes the poster loader's class match the mode. Mode 149 delegates to HomeIdle,
 * SavedCatalog, RowPositions, NearbyRow and BoundedRetention. Test2 is handled here through
 * loadTest2 and renderTest2, with HomeSession setting the retention cap. destroy() clears the
 * per-activity static maps in those helpers.
 */
package app.ixvovia.next;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public final class HomeModes {
    static final String KEY = "homeLoadMode164";
    /**
     * The index of each entry is the dialog position that chosen() maps back to a value.
     */
    static final String[] VALUES = {"lucifer", "test2", "149"};
    static boolean is149(MainActivity a) { return "149".equals(mode(a)); }
    static boolean test2(MainActivity a) { return "test2".equals(mode(a)); }
    /**
     * True for any mode other than "lucifer".
     */
    static boolean alt(MainActivity a) { return !"lucifer".equals(mode(a)); }
    /**
     * Same as HomeIdle.home() except for the mode and scroll view checks.
     */
    static boolean live(MainActivity a) {
        return a != null && !a.destroyed && !a.isFinishing() && "Home".equals(a.tab) && "".equals(a.page);
    }
    public static void enter(MainActivity a) {
        String mode = mode(a);
        // A closed loader is never reused. Modes 149 and test2 accept subclasses through
        // instanceof, but "lucifer" requires exactly PosterLoader, so any subclass is replaced.
        boolean matching = a.posters != null && !a.posters.closed && ("149".equals(mode)
                ? a.posters instanceof Home149Loader
                : "test2".equals(mode)
                        ? a.posters instanceof Test2Loader
                        : a.posters.getClass() == PosterLoader.class);
        if (!matching) {
            if (a.posters != null) a.posters.close();
            a.posters = "149".equals(mode) ? new Home149Loader(a)
                    : "test2".equals(mode) ? new Test2Loader(a) : new PosterLoader(a);
        }
        // Clears idle state left over from an earlier Home visit.
        if (is149(a)) HomeIdle.reset(a);
    }
    public static boolean homeLoader(PosterLoader p) {
        return p != null && p.owner instanceof MainActivity && live((MainActivity) p.owner) && alt((MainActivity) p.owner);
    }
    public static void screen(MainActivity a) {}
    /**
     * In mode 149 a finished row renders only if SavedCatalog does not skip it, HomeIdle does not
     * defer it and it is in visibleFeed. A row that is neither skipped nor deferred but off screen
     * leaves retainedRows, so it is rebuilt when it scrolls in.
     */
    public static boolean completed(MainActivity a, CatalogPlan.Row row) {
        if (!is149(a)) return false;
        a.updateFeatured();
        if (!SavedCatalog.skip(a, row) && !HomeIdle.row(a, row)) {
            LinearLayout box = a.feedViews.get(row.key);
            if (box != null && !a.isFinishing() && a.visibleFeed.contains(row.key)) a.renderFeedRow(box, row);
            else a.retainedRows.remove(row.key);
        }
        // Runs whether the row was rendered, skipped or deferred.
        a.homeRowResolved(row.key);
        a.loadVisibleRows();
        return true;
    }
    private static void settingsClicked(MainActivity a, View v) {
        choose(a);
    }
    private static void chosen(MainActivity a, DialogInterface dialog, int which) {
        // Negative button indices and out-of-range positions are ignored, but the dialog is always
        // dismissed.
        if (which >= 0 && which < VALUES.length) select(a, VALUES[which]);
        dialog.dismiss();
    }
    public static View skeleton(MainActivity a) {
        if (!alt(a)) return a.homeSkeletonNative();
        String shape = a.prefs().getString("homePosterShape", "auto");
        String size = a.prefs().getString("homePosterSize", "medium");
        String corners = a.prefs().getString("homePosterCorners", "round");
        // Converts screen width from pixels to dp: 1080 px at density 2.625 gives 411.
        int screenDp = Math.round(a.getResources().getDisplayMetrics().widthPixels
                / a.getResources().getDisplayMetrics().density);
        return test2(a) ? Test2RowSkeleton.build(a, HomePosterStyle.width(size), HomePosterStyle.height(shape, size), HomePosterStyle.radius(corners), screenDp)
                : BlankModeSpacer.build(a, HomePosterStyle.width(size), HomePosterStyle.height(shape, size), HomePosterStyle.radius(corners), screenDp);
    }
    public static boolean load(MainActivity a) {
        if (!alt(a)) return false;
        // Still returns true when Home is not live, so the native loader does not run in an
        // alternative mode.
        if (!live(a) || a.homeScroll == null) return true;
        if (is149(a)) { RowPositions.load(a); NearbyRow.request(a); }
        else loadTest2(a);
        return true;
    }
    static void loadTest2(MainActivity a) {
        a.armHomeReveal();
        a.loadChosenFeatured();
        int[] point = new int[2];
        a.homeScroll.getLocationOnScreen(point);
        // Uses the same margins as HomeIdle.visibleFirst(): 100dp above and 180dp below the
        // viewport.
        int viewport = point[1], top = viewport - a.dp(100), bottom = viewport + a.homeScroll.getHeight() + a.dp(180);
        List<CatalogPlan.Row> rows = new ArrayList<>(a.homePlans.values());
        int last = -1;
        for (int i = 0; i < rows.size(); i++) {
            CatalogPlan.Row row = rows.get(i);
            LinearLayout box = a.feedViews.get(row.key);
            View hiddenBox = a.homeRowBoxes.get(row.key);
            // Skips rows with no box, a detached box, or an outer box set to GONE.
            if (box == null || !box.isAttachedToWindow() || (hiddenBox != null && hiddenBox.getVisibility() == View.GONE)) continue;
            box.getLocationOnScreen(point);
            if (point[1] + box.getHeight() < top || point[1] > bottom) {
                // Removing the row lets renderTest2 evict it when the retention cap is exceeded.
                a.visibleFeed.remove(row.key);
                continue;
            }
            last = i;
            a.visibleFeed.add(row.key);
            if (!a.retainedRows.contains(row.key)) a.renderFeedRow(box, row);
            if (!a.attempted.contains(row.key) && a.loading.size() < 3)
                a.loadFeed(box, row, a.generation);
        }
        // Prefetches up to five rows after the last row in the window; with last=3 that is indices
        // 4 to 8. Nothing is prefetched if no row was in the window.
        for (int i = last + 1; last >= 0 && i < rows.size() && i <= last + 5; i++) {
            CatalogPlan.Row row = rows.get(i);
            LinearLayout box = a.feedViews.get(row.key);
            View hiddenBox = a.homeRowBoxes.get(row.key);
            if (box == null || (hiddenBox != null && hiddenBox.getVisibility() == View.GONE)) continue;
            // Rows already tried or already holding data are not requested again.
            if (a.attempted.contains(row.key) || a.feed.containsKey(row.key)) continue;
            if (a.loading.size() < 3) a.loadFeed(box, row, a.generation);
        }
    }
    public static boolean renderRow(MainActivity a, LinearLayout box, CatalogPlan.Row row) {
        if (!alt(a)) return false;
        if (is149(a)) { a.renderFeedRowRaw(box, row); return true; }
        renderTest2(a, box, row);
        return true;
    }
    static void renderTest2(MainActivity a, LinearLayout box, CatalogPlan.Row row) {
        a.updateFeatured();
        // Removing and re-adding sends the key to the end, so the eviction loop below, which takes
        // the first eligible key, treats this row as most recently used.
        a.retainedRows.remove(row.key);
        a.retainedRows.add(row.key);
        // At most one row is evicted per render, and only once the count is over the HomeSession
        // cap.
        if (a.retainedRows.size() > HomeSession.rows(a)) {
            // Evict the oldest retained row that is neither visible nor the one being rendered.
            for (Iterator<String> i = a.retainedRows.iterator(); i.hasNext(); ) {
                String key = i.next();
                if (a.visibleFeed.contains(key) || row.key.equals(key)) continue;
                LinearLayout old = a.feedViews.get(key);
                if (old != null) {
                    // Pins the current height before swapping in a skeleton, so rows below do not
                    // jump.
                    holdHeight(old);
                    old.removeAllViews();
                    old.addView(a.homeSkeleton());
                }
                i.remove();
                break;
            }
        }
        a.feedViews.put(row.key, box);
        box.removeAllViews();
        JSONArray data = a.feed.get(row.key);
        // Falls back to the cached JSON in preferences; a parse failure is treated as no data.
        if (data == null) {
            try {
                String cached = a.prefs().getString(a.cacheKey(row.key), "");
                if (!cached.isEmpty()) data = new JSONArray(cached);
            } catch (Exception ignored) {}
        }
        if (data != null && data.length() > 0) {
            // posterRowRV builds into a.content, so content points at this box for the call and
            // finally restores it even on an exception.
            LinearLayout previous = a.content;
            a.content = box;
            try { a.posterRowRV(row.addon, data); } finally { a.content = previous; }
        } else {
            // An error shows the error text. A row tried and no longer loading shows the empty
            // text. Otherwise a skeleton stands in until data arrives.
            box.addView(a.feedErrors.containsKey(row.key) ? a.text("Could not load this catalog. Check connection or try again.", 14, a.MUTED, false)
                : a.attempted.contains(row.key) && !a.loading.contains(row.key)
                    ? a.text("No titles supplied by this catalog.", 14, a.MUTED, false)
                    : a.homeSkeleton());
        }
        if (a.feedErrors.containsKey(row.key))
            box.addView(a.button("Retry this catalog", v -> {
                // Clearing attempted and the error makes loadFeed treat the row as new.
                a.attempted.remove(row.key);
                a.feedErrors.remove(row.key);
                a.loadFeed(box, row, a.generation);
            }));
    }
    public static boolean featured(MainActivity a) {
        if (!is149(a)) return false;
        a.updateFeaturedRaw();
        return true;
    }
    public static boolean loadFeed(MainActivity a, LinearLayout box, CatalogPlan.Row row, int token) {
        if (!alt(a)) return false;
        if (is149(a)) { SavedCatalog.load(a, box, row, token); return true; }
        // In test2 the three-load cap is also applied here; true is returned even when capped, so
        // no other path starts the load.
        if (a.loading.size() < 3) a.loadFeedNative(box, row, token);
        return true;
    }
    public static boolean store(MainActivity a, String key, JSONArray results) {
        if (!is149(a)) return false;
        CatalogBookkeeping.store(a, key, results);
        return true;
    }
    public static boolean skipCompletedRow(MainActivity a, CatalogPlan.Row row) {
        // HomeIdle.row() has side effects: when Home is held it queues the row key as dirty.
        return is149(a) && (SavedCatalog.skip(a, row) || HomeIdle.row(a, row));
    }
    public static void refresh(MainActivity a) { if (is149(a)) SavedCatalog.refresh(a); }
    public static void pause(MainActivity a) { if (is149(a)) HomeIdle.pause(a); }
    public static void resume(MainActivity a) { if (is149(a)) HomeIdle.resume(a); }
    /**
     * Runs in every mode: it removes the activity from each helper's static map, cancels any
     * pending nearby request and closes poster retention.
     */
    public static void destroy(MainActivity a) {
        HomeIdle.destroy(a);
        NearbyRow.Pending old = NearbyRow.pending.remove(a);
        if (old != null) old.cancel();
        SavedCatalog.states.remove(a);
        FeaturedPlan.entries.remove(a);
        if (a.posters != null) {
            BoundedRetention.close(a.posters);
            HomeSession.states.remove(a.posters);
        }
    }
    public static void trim(MainActivity a, int level) {
        if (is149(a)) BoundedRetention.trim(a, level);
        else if (test2(a) && level >= 5) HomeSession.trim(a);
    }
    public static void low(MainActivity a) {
        if (is149(a)) BoundedRetention.low(a);
        else if (test2(a)) HomeSession.trim(a);
    }
    public static void holdHeight(LinearLayout box) {
        // A box not yet laid out has height 0 and is left alone.
        if (box != null && box.getHeight() > 0) box.setMinimumHeight(box.getHeight());
    }
    static void choose(MainActivity a) {}
    static String mode(MainActivity a) { return "149"; }
    static void select(MainActivity a, String value) {}
    public static void settings(MainActivity a) {}
}

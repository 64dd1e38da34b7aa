/*
 * Pre-renders the next home feed row just below the screen while the main thread is idle. request
 * cancels any earlier pending work for the activity and registers a one-shot idle handler. When
 * that handler runs, it calls prepare only if the activity still matches what was captured: the
 * same scroll view, generation, catalog epoch and profile. prepare first requires every row
 * overlapping the viewport to be loaded and retained. It then renders at most one row, the first
 * one past the extended zone. The static pending map is the only state shared between calls.
 */
package app.ixvovia.next;

import android.os.Looper;
import android.os.MessageQueue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

import org.json.JSONArray;

public final class NearbyRow {
    /**
     * Holds at most one pending handler per activity; its weak keys let a discarded activity drop
     * out without explicit removal.
     */
    static final WeakHashMap<MainActivity, Pending> pending = new WeakHashMap<>();

    static boolean allowed(MainActivity activity) {
        if (!HomeIdle.home(activity) || HomeIdle.hold(activity)
                || !BoundedRetention.optional(activity)) return false;
        HomeIdle.State state = HomeIdle.state(activity);
        return !state.down && !state.busy && !state.paused && HomeIdle.valid(activity, state);
    }

    public static void request(MainActivity activity) {
        // The old handler is cancelled before the allowed check, so a disallowed request still
        // clears stale work.
        Pending old = pending.remove(activity);
        if (old != null) old.cancel();
        if (!allowed(activity)) return;
        Pending next = new Pending(activity);
        pending.put(activity, next);
        // The handler's queue is taken from Looper.myQueue in the Pending constructor, so request
        // has to run on a Looper thread, normally the main one.
        next.queue.addIdleHandler(next);
    }

    // Only a row box that is GONE counts as hidden.
    static boolean hidden(MainActivity activity, String key) {
        View box = activity.homeRowBoxes.get(key);
        return box != null && box.getVisibility() == View.GONE;
    }

    static void prepare(MainActivity activity) {
        if (!allowed(activity)) return;
        int[] point = new int[2];
        activity.homeScroll.getLocationOnScreen(point);
        int top = point[1];
        int bottom = top + activity.homeScroll.getHeight();
        // A scroll view that is not laid out or has zero height gives bottom <= top, so there is
        // nothing to measure.
        if (bottom <= top) return;
        int near = activity.dp(100);
        // The zone runs from dp(100) above the viewport to dp(180) below it. For example, at
        // density 1 with top 200 and height 1000, bottom is 1200, the zone starts at 100 and far
        // is 1380.
        int far = bottom + activity.dp(180);
        List<CatalogPlan.Row> rows = new ArrayList<>(activity.homePlans.values());

        // Find the last row inside the extended zone; a row inside the viewport
        // that is not yet loaded and retained postpones any preparation.
        int lastSettled = -1;
        for (int index = 0; index < rows.size(); index++) {
            CatalogPlan.Row row = rows.get(index);
            LinearLayout feedRow = activity.feedViews.get(row.key);
            if (hidden(activity, row.key) || feedRow == null
                    || !feedRow.isAttachedToWindow()) continue;
            feedRow.getLocationOnScreen(point);
            int rowTop = point[1];
            int rowBottom = rowTop + feedRow.getHeight();
            // Rows are visited in plan order, so the last row overlapping the zone ends up in
            // lastSettled.
            if (rowTop <= far && rowBottom >= top - near) lastSettled = index;
            // Only rows overlapping the viewport itself are checked for loaded data below.
            if (rowTop >= bottom || rowBottom <= top) continue;
            JSONArray items = activity.feed.get(row.key);
            if (items == null || items.length() == 0 || activity.loading.contains(row.key)
                    || !HomeIdle.retained(activity, row.key)) return;
        }
        if (lastSettled < 0) return;

        // Only the first visible row after the zone is a candidate.
        for (int index = lastSettled + 1; index < rows.size(); index++) {
            CatalogPlan.Row row = rows.get(index);
            if (hidden(activity, row.key)) continue;
            LinearLayout feedRow = activity.feedViews.get(row.key);
            // A visible row with no attached view stops the search instead of being skipped, so
            // rows are never pre-rendered out of order.
            if (feedRow == null || !feedRow.isAttachedToWindow()) return;
            feedRow.getLocationOnScreen(point);
            int rowTop = point[1];
            // The candidate must start past far, but no more than one viewport height (at least
            // dp(360)) below bottom. A row that is already retained, loading or failed ends the
            // search.
            if (rowTop <= far
                    || rowTop > bottom + Math.max(activity.homeScroll.getHeight(), activity.dp(360))
                    || HomeIdle.retained(activity, row.key)
                    || activity.loading.contains(row.key)
                    || activity.feedErrors.containsKey(row.key)) return;
            JSONArray items = activity.feed.get(row.key);
            if (items == null || items.length() == 0
                    || !activity.addonEnabled(row.addon)
                    || !activity.installed(row.addon)) return;
            // At the retention limit, rendering goes ahead only if some retained row other than
            // this one is outside visibleFeed.
            if (activity.retainedRows.size() >= BoundedRetention.rows(activity)) {
                boolean replaceable = false;
                for (String key : activity.retainedRows) {
                    if (!activity.visibleFeed.contains(key) && !row.key.equals(key)) {
                        replaceable = true;
                        break;
                    }
                }
                if (!replaceable) return;
            }
            // Re-check at the mutation point: the row, its view and its data
            // must still be the ones examined above.
            if (allowed(activity) && activity.homePlans.get(row.key) == row
                    && activity.feedViews.get(row.key) == feedRow
                    && activity.feed.get(row.key) == items)
                activity.renderFeedRow(feedRow, row);
            // The search stops after the first candidate, whether or not it was rendered.
            return;
        }
    }

    static final class Pending implements MessageQueue.IdleHandler {
        final WeakReference<MainActivity> owner;
        final WeakReference<ScrollView> view;
        final MessageQueue queue;
        final String profile;
        /**
         * These values are a snapshot taken at request time; queueIdle compares them with the
         * activity's current values.
         */
        final int generation;
        final int epoch;
        Pending(MainActivity activity) {
            owner = new WeakReference<>(activity);
            view = new WeakReference<>(activity.homeScroll);
            profile = activity.profileId;
            generation = activity.generation;
            epoch = activity.catalogEpoch;
            queue = Looper.myQueue();
        }
        void cancel() { queue.removeIdleHandler(this); }
        @Override public boolean queueIdle() {
            MainActivity activity = owner.get();
            if (activity == null) return false;
            // A handler that a newer request has replaced in the map does nothing.
            if (pending.get(activity) != this) return false;
            pending.remove(activity);
            if (allowed(activity) && activity.homeScroll == view.get()
                    && activity.generation == generation && activity.catalogEpoch == epoch
                    && Objects.equals(profile, activity.profileId)
                    && activity.profileCurrent()) prepare(activity);
            // Returning false unregisters the handler, so each request triggers at most one
            // prepare.
            return false;
        }
    }
}

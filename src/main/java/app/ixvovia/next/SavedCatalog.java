/*
 * Keeps per-activity bookkeeping for the home screen's catalog rows. `load` reads a row's items
 * from the preferences cache, or from `readJsonData`, on the catalog pool. It then hands them to
 * `loadFeed` on the UI thread, but only if the profile, epoch and plan object are still current.
 * For a cache hit, `completing` and `signature` are set only while `loadFeed` runs. During that
 * window `skip` can report that a feed already shows the same items, judged against the `Marker`
 * that `record` stored for that feed. `state` discards everything when the activity's profile or
 * catalog epoch changes, and `refresh` makes each row bypass the cache once.
 */
package app.ixvovia.next;

import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SavedCatalog {
    /**
     * `fresh` holds keys of rows that have completed a forced network load since the last refresh.
     * `markers` is keyed weakly by feed view. `completing` and `signature` are non-null only while
     * a cached completion is inside `loadFeed`.
     */
    static final class State {
        String profile;
        int epoch;
        boolean refresh;
        final Set<String> fresh = new HashSet<>();
        final WeakHashMap<LinearLayout, Marker> markers = new WeakHashMap<>();
        String completing;
        String signature;
    }
    static final class Marker {
        String key; String signature; int generation;
        /**
         * The child is held weakly so a marker does not keep a detached view alive; `skip`
         * compares it by identity with the feed's current first child.
         */
        final WeakReference<View> child;
        Marker(String k, String s, int g, View v) {
            key = k; signature = s; generation = g; child = new WeakReference<>(v);
        }
    }

    /**
     * Weak keys let a finished activity's state be collected without explicit removal.
     */
    static final WeakHashMap<MainActivity, State> states = new WeakHashMap<>();

    /**
     * Replaces the state whenever profile or epoch differ from the activity's. For example, after
     * `catalogEpoch` is incremented, the next call drops the refresh flag, the fresh set and all
     * markers.
     */
    static State state(MainActivity a) {
        State s = states.get(a);
        if (s == null || s.epoch != a.catalogEpoch || !Objects.equals(s.profile, a.profileId)) {
            s = new State(); s.profile = a.profileId; s.epoch = a.catalogEpoch;
            states.put(a, s);
        }
        return s;
    }

    /** Marks every catalog row for a fresh load and drops the recorded markers. */
    public static void refresh(MainActivity a) {
        State s = state(a); s.refresh = true; s.fresh.clear(); s.markers.clear();
    }

    static String hash(JSONArray raw) {
        // An empty or missing array never gets a signature, so `record` stores no marker for it
        // and `skip` cannot match it.
        if (raw == null || raw.length() == 0) return null;
        try {
            // The digest covers the array's `toString`, so the same items in a different order
            // give a different signature.
            byte[] b = MessageDigest.getInstance("SHA-256")
                    .digest(raw.toString().getBytes("UTF-8"));
            return Base64.encodeToString(b, Base64.NO_WRAP);
        } catch (Exception e) { return null; }
    }

    static JSONArray valid(String raw) {
        // Cached text is rejected outright rather than trimmed. For example, 31 entries, a
        // non-object entry or an entry with an empty id makes the whole cache unusable, and `load`
        // then falls back to the network.
        if (raw == null || raw.isEmpty()) return null;
        JSONArray arr;
        try {
            arr = new JSONArray(raw);
            if (arr.length() == 0 || arr.length() > 30) return null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null || item.optString("id").isEmpty()) return null;
            }
        } catch (Exception e) { return null; }
        return PublicContentPolicy.filter(arr);
    }

    public static void record(MainActivity a, LinearLayout feed, CatalogPlan.Row row) {
        // Records only for a live, non-held activity whose row is retained and whose feed has
        // already been populated with a `RecyclerView` as its first child.
        if (a.destroyed || HomeIdle.hold(a) || feed == null || !a.retainedRows.contains(row.key)
                || feed.getChildCount() == 0) return;
        View child = feed.getChildAt(0);
        if (!(child instanceof RecyclerView)) return;
        State s = state(a);
        // Markers of rows no longer retained are pruned first, so the map only describes rows
        // still on screen.
        Iterator<Map.Entry<LinearLayout, Marker>> it = s.markers.entrySet().iterator();
        while (it.hasNext()) {
            Marker m = it.next().getValue();
            if (!a.retainedRows.contains(m.key)) it.remove();
        }
        JSONArray raw = a.feed.get(row.key);
        // Prefers the in-memory feed; the validated cache is the fallback, matching what a cached
        // `load` would deliver.
        if (raw == null) raw = valid(a.prefs().getString(a.cacheKey(row.key), null));
        String sig = hash(raw);
        // With no signature, the feed's previous marker, if any, is left in place.
        if (sig != null) s.markers.put(feed, new Marker(row.key, sig,
                a.generation, child));
    }

    /** True when the row's feed already shows the catalog whose signature is being completed. */
    public static boolean skip(MainActivity a, CatalogPlan.Row row) {
        State s = state(a);
        // Requires that a cached completion for this exact plan object is running. A plan rebuilt
        // for the same key fails the identity check.
        boolean ok = row.key.equals(s.completing) && s.signature != null
                && a.homePlans.get(row.key) == row && a.retainedRows.contains(row.key);
        if (ok) {
            LinearLayout f = a.feedViews.get(row.key);
            Marker m = s.markers.get(f);
            // Any generation change, different items, or a new first child (for example after the
            // feed was rebuilt) makes this false, so the row is drawn normally.
            ok = m != null && m.key.equals(row.key) && m.generation == a.generation
                    && s.signature.equals(m.signature)
                    && f.getChildCount() > 0 && f.getChildAt(0) == m.child.get();
        }
        return ok;
    }

    public static void load(MainActivity a, LinearLayout feed, CatalogPlan.Row row, int order) {
        // Caps concurrent catalog loads at three and never queues a row that is already loading; a
        // skipped row is retried by a later call.
        if (HomeIdle.hold(a) || a.destroyed || !a.addonEnabled(row.addon)
                || a.loading.contains(row.key) || a.loading.size() >= 3) return;
        State s = state(a);
        // Captured on the UI thread so the completion can detect a profile switch or epoch change
        // that happened while the worker ran.
        String profile = a.profileId; int epoch = a.catalogEpoch;
        // After `refresh`, a row bypasses the cache until one forced network load for it succeeds.
        boolean force = s.refresh && !s.fresh.contains(row.key);
        List snapshot = CatalogBookkeeping.snapshot(a);
        SharedPreferences prefs = a.prefs(); String cacheKey = a.cacheKey(row.key);
        // Both sets are filled before queueing; the catch below undoes this if the pool rejects
        // the task.
        a.attempted.add(row.key); a.loading.add(row.key);
        try {
            a.catalogPool.execute(LoadingCheck.catalog(a, new Runnable() { public void run() {
                String raw = null; JSONArray metas = null; boolean cacheHit = false;
                String localError = null;
                try {
                    if (!force) {
                        // The cache is read at run time; the raw text is kept so the completion
                        // can check that it has not changed since.
                        raw = a.prefs().getString(a.cacheKey(row.key), null);
                        metas = valid(raw);
                        cacheHit = metas != null;
                        if (cacheHit) LoadingCheck.phase(4);
                    }
                    if (!cacheHit) {
                        JSONObject root = a.readJsonData(row.key);
                        JSONArray source = root.optJSONArray("metas");
                        if (source == null) throw new Exception("No catalog items returned");
                        metas = new JSONArray();
                        // Network data is truncated to the first 30 entries, then entries hidden
                        // by the policy or lacking an id are dropped. The result can therefore be
                        // shorter than 30, or even empty.
                        for (int i = 0; i < Math.min(30, source.length()); i++) {
                            JSONObject v = PublicContentPolicy.visibleItem(source, i);
                            if (v != null && !v.optString("id").isEmpty()) metas.put(v);
                        }
                    }
                } catch (Exception e) {
                    // A failure still reaches the UI thread with an error and possibly null items,
                    // so the row can show its unavailable state.
                    LoadingCheck.failure(e); localError = "unavailable";
                }
                final JSONArray items = metas; final boolean ready = cacheHit;
                final String rawSnapshot = raw, error = localError;
                // Prepared on the worker with the snapshot taken before queueing, keeping that
                // work off the UI thread.
                CatalogBookkeeping.Prepared prepared = CatalogBookkeeping.prepare(snapshot,
                        items, prefs, cacheKey);
                LoadingCheck.phase(error == null ? 8 : 9);
                a.runOnUiThread(LoadingCheck.ui(new Runnable() { public void run() {
                    int op = LocalScopes.open(a, 4);
                    LocalScopes.mark(22);
                    LocalScopes.event(ready ? 9 : 10);
                    // A scope left by a runtime failure is reported as failed instead of closed.
                    boolean failed = false;
                    try {
                        // A completion from another profile or epoch, or for a finishing activity,
                        // is discarded without touching the feed.
                        if (a.destroyed || a.isFinishing()
                                || !Objects.equals(profile, a.profileId)
                                || epoch != a.catalogEpoch || !a.profileCurrent()) {
                            LocalScopes.event(12); return;
                        }
                        // A completion captured for an older plan object of the same key is dropped.
                        if (a.homePlans.get(row.key) != row) {
                            a.loading.remove(row.key); a.attempted.remove(row.key);
                            LocalScopes.event(12); return;
                        }
                        // If the cache entry changed after it was read, this completion is stale;
                        // the row is released and `loadVisibleRows` starts it again with the newer
                        // data.
                        if (ready && !Objects.equals(rawSnapshot,
                                a.prefs().getString(a.cacheKey(row.key), null))) {
                            a.loading.remove(row.key); a.attempted.remove(row.key);
                            a.loadVisibleRows(); LocalScopes.event(12);
                            return;
                        }
                        LocalScopes.event(11); LocalScopes.mark(23);
                        State current = state(a);
                        // Only a successful forced network load marks the row fresh, so a failed
                        // forced load bypasses the cache again next time.
                        if (error == null && !ready && force) current.fresh.add(row.key);
                        // The previous values are saved and restored in the finally block, so a
                        // completion running inside another leaves the outer one's values intact
                        // even if `loadFeed` throws.
                        String owner = current.completing, sig = current.signature;
                        current.completing = ready ? row.key : null;
                        current.signature = ready ? hash(items) : null;
                        // `enter` and `leave` bracket `loadFeed` so the prepared bookkeeping is in
                        // effect only for this call.
                        CatalogBookkeeping.Prepared restored = CatalogBookkeeping.enter(prepared);
                        try {
                            LocalScopes.mark(24);
                            a.loadFeed(epoch, row, error, items);
                        } finally {
                            CatalogBookkeeping.leave(restored);
                            LocalScopes.mark(25);
                            current.completing = owner; current.signature = sig;
                        }
                    } catch (RuntimeException | Error e) {
                        // The flag routes the scope to `failed` instead of `close`; the exception
                        // still propagates.
                        failed = true;
                        throw e;
                    } finally {
                        if (failed) LocalScopes.failed(a, op); else LocalScopes.close(a, op);
                    }
                }}));
            }}));
        } catch (RuntimeException queueFailure) {
            // Queue rejection releases the row so a later `load` can try again.
            a.loading.remove(row.key); a.attempted.remove(row.key);
        }
    }
}

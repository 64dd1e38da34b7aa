/*
 * Caches the home catalog row list for each MainActivity and rebuilds it only when its inputs
 * change. The key is the profile id, the catalog epoch, the SharedPreferences instance and the
 * addons, homeLayout and featuredCatalog strings. Calls made off the main thread or after the
 * activity is destroyed always rebuild and leave the cache alone, which also keeps the
 * unsynchronized WeakHashMap to one thread.
 */
package app.ixvovia.next;

import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

public final class FeaturedPlan {
    static final int MAX_ROWS = 256;
    static final int MAX_INPUT_CHARS = 512 * 1024;
    static final class Entry {
        String profile, addons, layout, featured;
        int epoch;
        WeakReference<SharedPreferences> prefs;
        List<CatalogPlan.Row> rows;
    }
    /**
     * Weak keys let a finished activity's entry drop without explicit removal; prefs are held
     * weakly too.
     */
    static final WeakHashMap<MainActivity, Entry> entries = new WeakHashMap<>();

    static List<CatalogPlan.Row> build(MainActivity activity) {
        return HomeLayout.ordered(CatalogPlan.rows(activity.enabledAddons()), activity.readHomeLayout(), false);
    }

    public static List<CatalogPlan.Row> rows(MainActivity activity) {
        if (!Looper.getMainLooper().equals(Looper.myLooper()) || activity.destroyed) return build(activity);
        SharedPreferences prefs = activity.prefs();
        String profile = activity.profileId; int epoch = activity.catalogEpoch;
        String addons = prefs.getString("addons", "[]"), layout = prefs.getString("homeLayout", "{}"),
                featured = prefs.getString("featuredCatalog", "");
        Entry cached = entries.get(activity);
        // prefs is compared by identity, and a collected reference reads as null, so that case
        // misses.
        if (cached != null && cached.epoch == epoch && Objects.equals(cached.profile, profile) && cached.prefs.get() == prefs
                && Objects.equals(cached.addons, addons) && Objects.equals(cached.layout, layout)
                && Objects.equals(cached.featured, featured))
            return cached.rows;

        // Dropped before rebuilding so that failing any check below leaves no stale entry.
        entries.remove(activity);
        List<CatalogPlan.Row> built = build(activity);
        // Caches only small results (at most 256 rows, and at most 512K input chars summed as long
        // to avoid overflow) whose inputs are unchanged after build, so rows built while state
        // changed are not stored under the old key; a null string is never cached.
        if (built.size() <= MAX_ROWS && addons != null && layout != null && featured != null
                && (long) addons.length() + layout.length() + featured.length() <= MAX_INPUT_CHARS
                && activity.catalogEpoch == epoch && Objects.equals(activity.profileId, profile) && activity.prefs() == prefs
                && Objects.equals(prefs.getString("addons", "[]"), addons)
                && Objects.equals(prefs.getString("homeLayout", "{}"), layout)
                && Objects.equals(prefs.getString("featuredCatalog", ""), featured)) {
            Entry entry = new Entry(); entry.profile = profile; entry.epoch = epoch; entry.prefs = new WeakReference<>(prefs);
            entry.addons = addons; entry.layout = layout; entry.featured = featured; entry.rows = built; entries.put(activity, entry);
        }
        return built;
    }
}

package app.ixvovia.next;

import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Local watch-time clock.
 *
 * Observes changes of "resume:" position keys (an int in ms) and credits the
 * forward advance of the position, limited by the elapsed realtime between
 * samples so that seeks and backward scrubs add nothing. The total is kept in
 * the local prefs key "watchMs".
 */
final class WatchClock {
    // Previous (position, realtime) samples, keyed by the prefs instance + the
    // resume key so two episodes never share a baseline.
    static final Map<String, long[]> LAST = new HashMap<>();

    private WatchClock() { }

    /** Handles a preference change; only resume position keys are considered. */
    static synchronized void onChange(SharedPreferences p, String key) {
        if (!key.startsWith("resume:")) return;
        try {
            long pos = p.getInt(key, 0);
            long now = SystemClock.elapsedRealtime();
            String id = System.identityHashCode(p) + "|" + key;
            long[] prev = LAST.get(id);
            // The baseline advances even when this sample earns nothing, so the next advance is
            // measured from here.
            LAST.put(id, new long[]{pos, now});
            if (prev == null) return;
            long delta = pos - prev[0];
            if (delta <= 0) return;
            long wall = now - prev[1];
            // No elapsed realtime between samples (two prefs writes in the same
            // tick) means no proven playback; skip rather than fabricate.
            if (wall <= 0 || wall > 2 * 60_000L) return;
            // Advance may be at most twice the elapsed time plus 3 s; more means a seek.
            if (delta > wall * 2 + 3_000L) return;
            // The credit is capped at twice the elapsed time. With 10 s elapsed, a 22 s advance
            // passes the 23 s limit and credits 20 s, while a 24 s advance counts as a seek and
            // credits nothing.
            add(p, Math.min(delta, wall * 2));
        } catch (Throwable ignored) { }
    }

    /**
     * Read-modify-write of the running total in milliseconds.
     */
    static void add(SharedPreferences p, long ms) {
        p.edit().putLong("watchMs", p.getLong("watchMs", 0L) + ms).apply();
    }
}

package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * "Clear watch history" across devices: the local clear is recorded per profile, and the next
 * sync turns every remote history entry not newer than it into a deletion.
 */
final class HistoryClear {
    private HistoryClear() {}

    static String key(String profileId) { return "historyClear:" + profileId; }

    /** Clears the profile's watch history here and records it for the next sync; returns the time. */
    static synchronized long mark(Context c, String profileId) {
        long now = System.currentTimeMillis();
        SharedPreferences sp = Profiles.data(c, profileId);
        // Recorded before the local removal, whose change listener schedules the sync.
        CloudSync.state(c).edit().putLong(key(profileId), now).commit();
        SharedPreferences.Editor e = sp.edit();
        for (String k : PrivacyControls.historyKeys(sp.getAll())) e.remove(k);
        e.commit();
        YoruWidget.refresh(c);
        return now;
    }

    /** Time of the pending clear for this profile; 0 when none is pending. */
    static long clearedAt(Context c, String profileId) {
        return CloudSync.state(c).getLong(key(profileId), 0L);
    }

    /** Only the history part (its rows carry resume and duration). */
    static boolean part(String kind) { return "history".equals(kind); }

    /** A copy of the remote entries with every live entry not newer than the clear deleted. */
    static JSONObject tombstone(JSONObject remote, long clearedAt) throws Exception {
        JSONObject out = new JSONObject();
        Iterator<String> it = remote.keys();
        while (it.hasNext()) {
            String k = it.next();
            JSONObject entry = remote.optJSONObject(k);
            if (entry != null && !entry.optBoolean("d") && entry.optLong("t") <= clearedAt)
                entry = new JSONObject().put("d", true).put("t", clearedAt);
            if (entry != null) out.put(k, entry);
        }
        return out;
    }

    /** Drops the mark once merged, unless a newer clear replaced it meanwhile. */
    static synchronized void synced(Context c, String profileId, long cleared) {
        if (cleared <= 0 || clearedAt(c, profileId) != cleared) return;
        CloudSync.state(c).edit().remove(key(profileId)).commit();
    }
}

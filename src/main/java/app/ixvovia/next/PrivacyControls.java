/*
 * Picks out watch-history keys from stored preferences.
 */
package app.ixvovia.next;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Selection of stored watch-history keys. */
public final class PrivacyControls {
    /** History, resume position and duration entries. */
    public static boolean historyKey(String key) {
        // A null key throws at startsWith.
        return "history".equals(key) || key.startsWith("resume:") || key.startsWith("duration:");
    }

    /**
     * Keeps the map's key iteration order.
     */
    public static List<String> historyKeys(Map<String, ?> all) {
        ArrayList<String> out = new ArrayList<>();
        for (String key : all.keySet()) if (historyKey(key)) out.add(key);
        return out;
    }
}

/*
 * Stores per-row user layout choices (hidden, pinned, rank) in a JSON object keyed by the SHA-256
 * hex of each row key, and derives Home order from them. ordered() filters and sorts rows, move()
 * swaps neighbours within one pin group and rewrites ranks, and prune() keeps only entries for
 * rows that still exist.
 */
package app.ixvovia.next;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class HomeLayout {
    /**
     * Produces 64 lowercase hex characters, two per byte; masking with 0xff stops negative bytes
     * printing as ffffffxx. Any failure, including a null key, becomes IllegalArgumentException.
     */
    public static String id(CatalogPlan.Row row) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(row.key.getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte b : hash)
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception e) { throw new IllegalArgumentException(); }
    }
    public static boolean hidden(JSONObject state, CatalogPlan.Row row) {
        JSONObject item = state.optJSONObject(id(row));
        return item != null && item.optBoolean("hidden");
    }
    public static boolean pinned(JSONObject state, CatalogPlan.Row row) {
        JSONObject item = state.optJSONObject(id(row));
        return item != null && item.optBoolean("pinned");
    }
    /**
     * The sort is stable: pinned rows first, then ascending rank, with missing entries or ranks
     * last as MAX_VALUE. For example, A with rank 2, B with no entry and C pinned sort as C, A, B.
     */
    public static List<CatalogPlan.Row> ordered(List<CatalogPlan.Row> rows, JSONObject state, boolean includeHidden) {
        ArrayList<CatalogPlan.Row> out = new ArrayList<>();
        for (CatalogPlan.Row row : rows)
            if (includeHidden || !hidden(state, row)) out.add(row);
        Collections.sort(out, (left, right) -> {
            boolean pinLeft = pinned(state, left), pinRight = pinned(state, right);
            if (pinLeft != pinRight) return pinLeft ? -1 : 1;
            JSONObject l = state.optJSONObject(id(left)), r = state.optJSONObject(id(right));
            return Integer.compare(l == null ? Integer.MAX_VALUE : l.optInt("rank", Integer.MAX_VALUE),
                r == null ? Integer.MAX_VALUE : r.optInt("rank", Integer.MAX_VALUE));
        });
        return out;
    }
    public static JSONObject state(JSONObject all, CatalogPlan.Row row) throws JSONException {
        String key = id(row);
        JSONObject item = all.optJSONObject(key);
        // Inserts the new empty object into all, so the caller's edits are saved there.
        if (item == null) all.put(key, item = new JSONObject());
        return item;
    }
    public static JSONObject prune(JSONObject old, List<CatalogPlan.Row> rows) throws JSONException {
        JSONObject clean = new JSONObject();
        for (CatalogPlan.Row row : rows) {
            String key = id(row); JSONObject item = old.optJSONObject(key);
            // Reparsing the text deep-copies each entry, so clean shares no objects with old.
            if (item != null) clean.put(key, new JSONObject(item.toString()));
        }
        return clean;
    }
    /**
     * Does nothing if the mover is absent, the target falls outside the list or crosses the pinned
     * boundary. Otherwise it swaps and rewrites ranks 0..n-1 for every row, hidden ones included:
     * [A,B,C] with C moved by -1 becomes [A,C,B] with ranks 0,1,2.
     */
    public static void move(JSONObject all, List<CatalogPlan.Row> rows, CatalogPlan.Row mover, int direction) throws JSONException {
        List<CatalogPlan.Row> ordered = ordered(rows, all, true);
        int index = -1;
        for (int i = 0; i < ordered.size(); i++)
            if (id(ordered.get(i)).equals(id(mover))) { index = i; break; }
        int target = index + direction;
        if (index < 0 || target < 0 || target >= ordered.size()
                || pinned(all, mover) != pinned(all, ordered.get(target))) return;
        Collections.swap(ordered, index, target);
        for (int i = 0; i < ordered.size(); i++) state(all, ordered.get(i)).put("rank", i);
    }
}

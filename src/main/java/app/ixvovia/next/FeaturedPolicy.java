/*
 * Picks the items for the featured carousel and moves through them. select keeps at most 5 objects
 * with non-blank id, type and name plus an acceptable image, dropping repeated type:id pairs.
 * image returns the first https URL in preference order, and step moves an index within bounds.
 */
package app.ixvovia.next;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeaturedPolicy {
    public static JSONArray select(JSONArray list) {
        JSONArray out = new JSONArray(); HashSet<String> seen = new HashSet<>();
        if (list != null) for (int i = 0; i < list.length() && out.length() < 5; i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && !o.optString("id").trim().isEmpty() && !o.optString("type").trim().isEmpty()
                    && !o.optString("name").trim().isEmpty() && !image(o).isEmpty()
                    && seen.add(o.optString("type") + ":" + o.optString("id"))) out.put(o);
        }
        return out;
    }

    public static String image(JSONObject meta) {
        for (String key : new String[]{"background", "landscapePoster", "backdrop", "fanart", "poster"}) {
            String url = meta.optString(key);
            if (FeaturedResolution.https(url)) return url;
        }
        return "";
    }

    public static int step(int index, int delta, int count) {
        // Clamps rather than wraps: step(4, 1, 5) = 4, step(0, -1, 5) = 0, and a count below 1
        // gives 0.
        return count < 1 ? 0 : Math.max(0, Math.min(count - 1, index + delta));
    }
}

/*
 * Rebuilds stored library and history entries so items tied to an addon keep only a few plain
 * fields.
 */
package app.ixvovia.next;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Rules for detaching stored items from an addon. */
public final class PrivacyDetach {
    /**
     * True only when the item holds an addon object whose url equals addonUrl exactly.
     */
    public static boolean matches(JSONObject item, String addonUrl) {
        JSONObject reference = item.optJSONObject("addon");
        return reference != null && addonUrl.equals(reference.optString("url"));
    }

    public static JSONObject title(JSONObject item) throws JSONException {
        JSONObject out = new JSONObject();
        // Missing fields become empty strings, so the three keys are always present.
        for (String name : new String[]{"title", "type", "status"}) out.put(name, item.optString(name));
        return out;
    }

    public static JSONObject history(JSONObject item, String key) throws JSONException {
        JSONObject out = new JSONObject();
        for (String name : new String[]{"name", "episode", "type"}) out.put(name, item.optString(name));
        // Adds the storage key and a detached flag to the three kept fields.
        return out.put("key", key).put("detached", true);
    }

    /**
     * Entries that are not objects are dropped; matching items shrink to title, type and status
     * unless keepOwnLibrary is set.
     */
    public static JSONArray library(JSONArray source, String addonUrl, boolean keepOwnLibrary)
            throws JSONException {
        JSONArray out = new JSONArray();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item == null) continue;
            out.put(matches(item, addonUrl) && !keepOwnLibrary ? title(item) : item);
        }
        return out;
    }

    /** Keys of cached feed and catalogue data. */
    public static boolean cacheKey(String key) {
        // Prefix match for feeds, exact match for the two catalogue keys.
        return key.startsWith("feed:")
                || key.equals("lastCatalog")
                || key.equals("lastCatalogAddon");
    }
}

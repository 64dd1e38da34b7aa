/*
 * Helpers for choosing featured artwork: URL acceptance, item identity by id and type, ordered
 * candidate URLs, a hashed cache key and a landscape check.
 */
package app.ixvovia.next;

import java.net.URI;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeaturedResolution {
    /**
     * Accepts only https with a host, no user info and under 8192 chars; a null or malformed value
     * throws inside and yields false.
     */
    static boolean https(String value) {
        try {
            URI u = new URI(value);
            return "https".equals(u.getScheme()) && u.getHost() != null && u.getUserInfo() == null
                    && value.length() < 8192;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean same(JSONObject candidate, JSONObject featured) {
        return candidate.optString("id").equals(featured.optString("id"))
                && candidate.optString("type").equals(featured.optString("type"));
    }

    static JSONArray candidates(JSONObject featured, JSONObject full) {
        JSONArray out = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        // featured is read before full, so its URLs come first and a URL repeated in full is
        // dropped; poster is not used here, unlike FeaturedPolicy.image.
        for (JSONObject meta : new JSONObject[]{featured, full}) {
            if (meta == null) continue;
            for (String key : new String[]{"background", "landscapePoster", "backdrop", "fanart"}) {
                String url = meta.optString(key);
                if (https(url) && seen.add(url)) out.put(url);
            }
        }
        return out;
    }

    static String cacheKey(String addon, String type, String id) {
        try {
            // Newline separators keep ("a", "bc") and ("ab", "c") from hashing the same when the
            // parts hold no newline.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((addon + "\n" + type + "\n" + id).getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            // & 255 gives the unsigned value, so each byte becomes two lowercase hex digits, 64 in
            // all.
            for (byte v : hash) b.append(String.format(Locale.ROOT, "%02x", v & 255));
            return "featuredArt:" + b;
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
    }

    static boolean wide(int width, int height) {
        // Strictly landscape: a square, zero or negative size gives false.
        return width > height && width > 0 && height > 0;
    }
}

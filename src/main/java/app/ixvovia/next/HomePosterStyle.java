/*
 * Maps Home poster style settings to sizes and picks the image URL for a title. Width is 104 for
 * "small", 156 for "large" and 126 otherwise. Height is 16:9 for landscape and 2:3 otherwise, so
 * 126 gives 71 (70.875 rounded) or 189.
 */
package app.ixvovia.next;

import org.json.JSONObject;

public final class HomePosterStyle {
    public static int width(String size) {
        return "small".equals(size) ? 104 : "large".equals(size) ? 156 : 126;
    }

    public static int height(String shape, String size) {
        int w = width(size);
        return Math.round("landscape".equals(shape) ? w * 9f / 16f : w * 1.5f);
    }

    public static int radius(String cornerMode) {
        return "square".equals(cornerMode) ? 0 : "soft".equals(cornerMode) ? 8 : 16;
    }

    /**
     * Landscape uses the background image when it is usable and falls back to the poster.
     * optString yields an empty string when a key is absent.
     */
    public static String image(JSONObject it, String shape) {
        if ("landscape".equals(shape)) {
            String background = it.optString("background");
            if (PosterLoader.usable(background)) return background;
        }
        return it.optString("poster");
    }
}

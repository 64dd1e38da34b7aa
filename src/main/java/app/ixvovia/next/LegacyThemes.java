package app.ixvovia.next;

/**
 * Recognizes theme drawable URIs by an exact match against a fixed list of ids, and
 * canonicalizes the package of those URIs only, so no other drawable is ever touched.
 */
final class LegacyThemes {
    /** The exact theme drawable ids that are recognized. */
    static final String[] IDS = {
            "tanjiro", "guts", "aizen", "gojo_crimson", "goku_black", "luffy", "gojo", "guts_moon",
            "trunks", "earthrise", "luffy_shadow", "giyu", "jinwoo", "crimson_moon", "violet_aura",
            "neon_rain", "black_flame", "shadow_legion", "golden_gaze", "snow_ronin", "sakura_night",
            "storm_voyage", "void_walker", "aurora", "sakura_dusk", "neon_grid", "ember", "glacier",
            "midnight_ocean"};

    /**
     * True only for android.resource URIs whose text after the first "/drawable/yoru_theme_"
     * equals an id in IDS exactly. Null input and names with a suffix return false.
     */
    static boolean knownUri(String s) {
        if (s == null || !s.startsWith("android.resource://")) return false;
        int at = s.indexOf("/drawable/yoru_theme_");
        if (at < 0) return false;
        String id = s.substring(at + "/drawable/yoru_theme_".length());
        for (String known : IDS) if (known.equals(id)) return true;
        return false;
    }

    /**
     * Anything that is not a known theme URI is returned unchanged.
     */
    static String canonical(String s) {
        if (!knownUri(s)) return s;
        for (String legacy : new String[]{
                "app.ixvovia.next", "app.ixvovia.profiletest", "app.ixvovia.personal"}) {
            if (s.startsWith("android.resource://" + legacy + "/"))
                return "android.resource://app.ixvovia.next.publicpreview/"
                        + s.substring(s.indexOf("/drawable/") + 1);
        }
        return s;
    }
}

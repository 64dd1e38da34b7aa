/*
 * Defines the wallpaper theme catalogue as parallel arrays, where index i in IDS, NAMES and
 * ACCENTS describes one theme. All three hold 20 entries and must stay the same length and order.
 * The OWN_ names point at the very same arrays, and one header labels the group from position 0.
 * join concatenates two arrays, left first.
 */
package app.ixvovia.next;

/** 20 original anime-inspired wallpaper themes. */
final class ThemeSet {
    /**
     * The flags and texts describe the catalogue screen: grid layout, and applying a theme changes
     * only the wallpaper and accent.
     */
    static final String KIND = "theme wallpaper";
    static final String SUMMARY = "20 original anime wallpapers. Nothing changes until you apply one.";
    static final String INTRO = "20 original anime wallpapers. Apply changes only wallpaper and accent. Your current free controls remain available.";
    static final boolean GRID = true;

    /**
     * The ids act as stable keys, so renaming one breaks any stored reference to it. NAMES gives
     * the display label at the same index.
     */
    static final String[] IDS = {
            "original_ink_blue", "original_dark_pink", "original_violet", "original_rain",
            "original_ember", "original_neon", "original_lantern", "original_aurora",
            "original_crimson", "original_library", "original_train", "original_gold",
            "original_snow", "original_fogtemple", "original_bamboo", "original_cyber",
            "original_ocean", "original_monoink", "original_forest", "original_deepsea"
    };
    static final String[] NAMES = {
            "Ink Blue", "Petal Night", "Violet Eye", "Rainy Bridge", "Ember Field",
            "Neon Rail", "Lantern Stairs", "Aurora Roof", "Crimson Eye", "Night Library",
            "Night Train", "Golden Hour Roof", "Snow Lantern", "Fog Shrine", "Bamboo Moon",
            "Neon Courier", "Twilight Pier", "Ink Ninja", "Glow Forest", "Deep Sea"
    };
    /**
     * ARGB accent colours with full alpha (0xFF), one per theme in IDS order.
     */
    static final int[] ACCENTS = {
            0xFF8FBFFF, 0xFFE59AB9, 0xFFB69AF3, 0xFF9FBEDC, 0xFFEEAA78,
            0xFF84D4D8, 0xFFE4B982, 0xFF88D6D2, 0xFFE58D98, 0xFFD5B88B,
            0xFF99BDD6, 0xFFDFB06F, 0xFFA9C4DF, 0xFFCDB18F, 0xFFB5C7B7,
            0xFFB7A0E2, 0xFFA4BDD7, 0xFFD9A1A4, 0xFFA6C9AC, 0xFFA6B8E8
    };

    /**
     * These are aliases, not copies. Writing into OWN_IDS also changes IDS.
     */
    static final String[] OWN_IDS = IDS, OWN_NAMES = NAMES;
    static final int[] OWN_ACCENTS = ACCENTS;
    static final String[] HEADERS = { "Original anime" };
    /**
     * HEADER_AT[k] is the theme index where HEADERS[k] begins. The single 0 puts "Original anime"
     * above the first theme.
     */
    static final int[] HEADER_AT = { 0 };

    /**
     * Builds a new array sized to both inputs and copies left, then right. Lengths 20 and 3 give
     * 23 entries, with right starting at index 20.
     */
    static int[] join(int[] left, int[] right) {
        int[] result = new int[left.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    static String[] join(String[] left, String[] right) {
        String[] result = new String[left.length + right.length];
        System.arraycopy(left, 0, result, 0, left.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }
}

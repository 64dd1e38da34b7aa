/*
 * Maps language values such as "en_US", "eng" or "hi-IN" to one of five two-letter codes, then
 * uses that code to pick a matching audio track or a display label. Anything else, null included,
 * maps to "", which means no preference.
 */
package app.ixvovia.next;

import java.util.Locale;

public final class AudioPreference {

    public static String language(String value) {
        if (value == null) return "";
        String tag = value.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        int dash = tag.indexOf('-');
        // Only the part before the first dash or underscore is kept, and dash > 0 ignores a
        // leading dash. Example: " JA_jp " becomes "ja".
        if (dash > 0) tag = tag.substring(0, dash);
        if (tag.equals("hi") || tag.equals("hin")) return "hi";
        if (tag.equals("en") || tag.equals("eng")) return "en";
        if (tag.equals("ja") || tag.equals("jpn")) return "ja";
        if (tag.equals("ta") || tag.equals("tam")) return "ta";
        if (tag.equals("te") || tag.equals("tel")) return "te";
        return "";
    }

    /**
     * Returns the index of the first track whose language matches, or -1 when the preference is
     * unknown or no track matches.
     */
    public static int select(String preference, String[] tracks) {
        String wanted = language(preference);
        if (wanted.isEmpty()) return -1;
        for (int i = 0; i < tracks.length; i++)
            if (wanted.equals(language(tracks[i]))) return i;
        return -1;
    }

    public static String label(String preference) {
        String lang = language(preference);
        if (lang.equals("hi")) return "Hindi";
        if (lang.equals("en")) return "English";
        if (lang.equals("ja")) return "Japanese";
        if (lang.equals("ta")) return "Tamil";
        if (lang.equals("te")) return "Telugu";
        return "Source default";
    }
}

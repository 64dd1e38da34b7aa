/*
 * Clamps heading and provider text sizes to fixed sp ranges and replaces any font family outside
 * the allow-list with "sans-serif".
 */
package app.ixvovia.next;

import java.util.Arrays;
import java.util.List;

// Catalog text sizes clamped per role plus a typeface allow-list.
public final class CatalogTextStyle{
    /**
     * Example: heading(40) gives 30 and heading(10) gives 16.
     */
    public static int heading(int sp){return Math.max(16,Math.min(30,sp));}
    public static int provider(int sp){return Math.max(11,Math.min(20,sp));}
    public static String font(String font){
        List<String> allowed=Arrays.asList("sans-serif","serif","monospace",
                "sans-serif-condensed","serif-monospace","casual","cursive",
                "sans-serif-smallcaps");
        // Null or unlisted fonts map to "sans-serif".
        return allowed.contains(font)?font:"sans-serif";
    }
}

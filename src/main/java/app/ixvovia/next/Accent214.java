/*
 * Reads the stored accent colour and always lifts it through AccentPolicy.readable. A null
 * preferences object, a missing key or any read failure falls back to DEF, and any context other
 * than MainActivity gets the lifted default.
 */
package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;

/** Stored accent colour, always lifted to a readable shade. */
final class Accent214 {
    static final String KEY = "accent214";
    static final int DEF = 0xFFB9A7F2;

    static int read(SharedPreferences p) {
        int color = DEF;
        try { if (p != null) color = p.getInt(KEY, DEF); } catch (Throwable ignored) {}
        return AccentPolicy.readable(color);
    }

    static int current(Context c) {
        try { return c instanceof MainActivity ? read(((MainActivity) c).prefs()) : AccentPolicy.readable(DEF); }
        catch (Throwable e) { return AccentPolicy.readable(DEF); }
    }
}

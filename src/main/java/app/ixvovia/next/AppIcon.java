/*
 * Switches the launcher icon by enabling one of several launcher components and returning the
 * others to their default state, and remembers the choice in shared preferences. Icon ids are the
 * seven logo colours followed by "char_"-prefixed keys from CharIcons. component maps each id to a
 * component class name, with "violet" mapped to the main activity. current reads the active id
 * back from the package manager, falling back to the stored preference, and intent builds a launch
 * intent for that id.
 */
package app.ixvovia.next;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

final class AppIcon {

    static final String PREF = "appIcon";
    static final String MAIN = "app.ixvovia.next.MainActivity";

    static final String[] LOGO_IDS    = {"violet","crimson","emerald","amber","azure","rose","teal"};
    static final String[] LOGO_NAMES  = {"Violet","Crimson","Emerald","Amber","Azure","Rose","Teal"};
    /**
     * ARGB colours, matched by index with LOGO_IDS and LOGO_NAMES.
     */
    static final int[]    LOGO_SWATCH = {0xFFB58CFF,0xFFE5365A,0xFF2FD39A,0xFFF3A21B,0xFF3A9BFF,0xFFFF6FA8,0xFF22C4C4};

    private AppIcon() {}

    static String[] ids() {
        String[] a = new String[LOGO_IDS.length + CharIcons.KEYS.length];
        System.arraycopy(LOGO_IDS, 0, a, 0, LOGO_IDS.length);
        for (int i = 0; i < CharIcons.KEYS.length; i++)
            a[LOGO_IDS.length + i] = "char_" + CharIcons.KEYS[i];
        return a;
    }

    static String name(String id) {
        for (int i = 0; i < LOGO_IDS.length; i++) if (LOGO_IDS[i].equals(id)) return LOGO_NAMES[i];
        for (int i = 0; i < CharIcons.KEYS.length; i++)
            if (("char_" + CharIcons.KEYS[i]).equals(id)) return CharIcons.NAMES[i];
        // An unknown id is returned unchanged as its own name.
        return id;
    }

    static String component(String id) {
        if ("violet".equals(id)) return MAIN;
        // Starts at 1 because index 0, violet, is handled above; an unknown id returns null, which
        // set and plan treat as having no component.
        for (int i = 1; i < LOGO_IDS.length; i++)
            if (LOGO_IDS[i].equals(id)) return "app.ixvovia.next.Icon" + LOGO_NAMES[i];
        for (int i = 0; i < CharIcons.KEYS.length; i++)
            if (("char_" + CharIcons.KEYS[i]).equals(id)) return "app.ixvovia.next.IconChar" + CharIcons.CLS[i];
        return null;
    }

    static String resName(String id) {
        return "violet".equals(id) ? "ic_launcher" : "ic_launcher_" + id;
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("yoru_ui097", Context.MODE_PRIVATE);
    }

    static String current(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            String[] all = ids();
            // Starting at 1 skips violet, and the first other component that is explicitly enabled
            // wins. Otherwise violet is reported unless MAIN is disabled; when it is, or when any
            // lookup throws, the stored preference decides.
            for (int i = 1; i < all.length; i++) {
                ComponentName cn = new ComponentName(ctx.getPackageName(), component(all[i]));
                if (pm.getComponentEnabledSetting(cn)
                        == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return all[i];
            }
            int mainState = pm.getComponentEnabledSetting(
                    new ComponentName(ctx.getPackageName(), MAIN));
            if (mainState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && mainState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
                return "violet";
            }
        } catch (Throwable ignored) {}
        return prefs(ctx).getString(PREF, "violet");
    }

    static Intent intent(Context ctx) {
        String comp = component(current(ctx));
        // component is null when current returned an unknown stored id.
        if (comp == null) comp = MAIN;
        return new Intent().setComponent(new ComponentName(ctx.getPackageName(), comp));
    }

    // Pairs of {component, "enabled" | "disabled" | "default"}; the selected one comes first.
    static String[][] plan(String selected, String[] allIds) {
        // Example: selecting "crimson" gives {IconCrimson, enabled} first, then {MAIN, disabled}
        // and default for every other component. Selecting "violet" sets MAIN and every alias to
        // default. Comparing component names also keeps the selected one from being listed twice.
        String activeComp = component(selected);
        String[][] tmp = new String[allIds.length][];
        tmp[0] = new String[]{activeComp,
            MAIN.equals(activeComp) ? "default" : "enabled"};
        int count = 1;
        for (String id : allIds) {
            String comp = component(id);
            if (comp == null || comp.equals(activeComp)) continue;
            tmp[count++] = new String[]{comp,
                MAIN.equals(comp) ? "disabled" : "default"};
        }
        // Trimmed to the entries actually filled.
        String[][] out = new String[count][];
        System.arraycopy(tmp, 0, out, 0, count);
        return out;
    }

    static boolean set(Context ctx, String id) {
        // Unknown ids are rejected before any component changes.
        if (component(id) == null) return false;
        try {
            PackageManager pm = ctx.getPackageManager();
            for (String[] step : plan(id, ids())) {
                int state = "enabled".equals(step[1])
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : "disabled".equals(step[1])
                        ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                // DONT_KILL_APP keeps the running process alive while components change. The steps
                // run one by one, so an exception returns false after any earlier steps have
                // already been applied.
                pm.setComponentEnabledSetting(new ComponentName(ctx.getPackageName(), step[0]),
                        state, PackageManager.DONT_KILL_APP);
            }
            // The preference is written only after every step has succeeded.
            prefs(ctx).edit().putString(PREF, id).apply();
            return true;
        } catch (Throwable t) { return false; }
    }
}

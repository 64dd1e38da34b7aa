package app.ixvovia.next;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/** The Settings tab: the root list of groups and each group's page. */
final class SettingsPage {
    /** Each group: its name in page "settingsGroup:<name>", its title and its subtitle. */
    static final String[][] GROUPS = {
            {"profile", "Profile", "Your profile page, stats and profiles"},
            {"account", "Account", "Cloud account and sync"},
            {"home", "Home & discovery", "Featured catalog, posters and Home rows"},
            {"text", "Text & appearance", "Text size, pure black, style and accent"},
            {"glass", "Glass", "Panel opacity, motion and backgrounds"},
            {"dock", "Floating dock", "Dock style and labels"},
            {"themes", "Original themes", "Theme wallpapers"},
            {"playback", "Playback", "Subtitles, audio and next episode"},
            {"downloads", "Downloads", "Episodes & movies saved on this device"},
            {"notifications", "Notifications", "Schedule and new-episode alerts"},
            {"sources", "Sources", "Addons that supply catalogs and streams"},
            {"privacy", "Privacy", "Watch history and portable backup"},
            {"about", "About", "Who makes this app"},
            {"updates", "Check for updates", "See if a newer version is available"}};

    static void settings(MainActivity a) {
        if (a.page.startsWith("settingsGroup:")) { group(a, a.page.substring("settingsGroup:".length())); return; }
        a.content.addView(a.text("Settings", 28, a.INK, true));
        a.content.addView(PremiumUi.settingsRow(a));
        for (String[] g : GROUPS) {
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12));
            row.setContentDescription(g[1] + ", " + g[2]);
            row.addView(a.text(g[1], 17, a.INK, true));
            row.addView(a.text(g[2], 13, a.MUTED, false));
            row.setOnClickListener(v -> open(a, g[0]));
            a.content.addView(row);
        }
    }

    /** Opens a group; the Premium ones go through the gate, Sources and Account have screens of their own. */
    static void open(MainActivity a, String name) {
        if ("sources".equals(name)) { a.tab = "Addons"; a.page = ""; a.render(); }
        else if ("account".equals(name)) a.startActivity(new Intent(a, YoruExtrasActivity.class));
        else if (("glass".equals(name) || "dock".equals(name) || "themes".equals(name) || "downloads".equals(name))
                && !PremiumUi.gate(a, "glass".equals(name) ? "Glass" : "dock".equals(name) ? "Floating dock" : "themes".equals(name) ? "Original themes" : "Downloads")) return;
        else { a.settingsReturn = ""; a.openSettingsGroup(name); }
    }

    /** A group's page: a back row, its title, then its rows. */
    static void group(MainActivity a, String name) {
        if (!"downloads".equals(name)) {
            LinearLayout head = new LinearLayout(a);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(a.button("‹ Settings", v -> a.backSettings()));
            a.content.addView(head);
            for (String[] g : GROUPS) if (g[0].equals(name)) a.content.addView(a.text(g[1], 26, a.INK, true));
            a.gap(a.content, 8);
        }
        switch (name) {
            case "profile": new ProfileHub(a).build(a.content); break;
            case "downloads": DownloadsPage.group(a); break;
            case "notifications": SchedulePage.notifications(a); break;
            case "about": YoruAbout.add(a); break;
            case "updates": YoruUpdates.settings(a); break;
            default: break;
        }
    }

    /** A switch row: its tag names the boolean key it stores. */
    static void checked(MainActivity a, CompoundButton button, boolean checked) {
        if (!(button.getTag() instanceof String)) return;
        a.prefs().edit().putBoolean((String) button.getTag(), checked).apply();
        a.render();
    }

    static Bitmap themePreview(MainActivity a, String id) { return null; }
    static void customColor(MainActivity a) {}
}

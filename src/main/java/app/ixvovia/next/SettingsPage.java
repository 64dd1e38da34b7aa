/*
 * Draws the Settings tab: the root list of groups from GROUPS, or one group's page when a.page is
 * "settingsGroup:<name>", rebuilt into a.content on each render. Most rows read a
 * SharedPreferences key and write it back on change, then call a.render() so the page redraws from
 * the stored value. The choice overloads and toggle share that pattern, through Pick and through
 * the tag that checked() reads. Some groups send the user to other screens or pass through
 * PremiumUi's gate. Backup export and import and photo saving run on plain threads and post their
 * outcome back with runOnUiThread; result() receives the picker answers for IMPORT and PHOTO.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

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
    /** Request codes of the pickers this page starts (MainActivity.onActivityResult). */
    static final int IMPORT = 4211, PHOTO = 4212;
    /**
     * FONTS/FONT_NAMES and LOOKS/LOOK_NAMES are parallel arrays, because choice() pairs ids[i]
     * with names[i]. Lengths and order must match. The empty AUDIO id is the stored default, and
     * AudioPreference.label names it.
     */
    static final String[] FONTS = {"sans-serif", "serif", "monospace", "sans-serif-condensed", "casual", "cursive"},
            FONT_NAMES = {"Sans", "Serif", "Mono", "Condensed", "Casual", "Cursive"},
            LOOKS = {"liquid", "frosted", "clear", "flat"}, LOOK_NAMES = {"Liquid", "Frosted", "Clear", "Flat"},
            AUDIO = {"", "hi", "en", "ja", "ta", "te"};

    /** A choice made on a row of options. */
    interface Pick { void on(String id); }

    static void settings(MainActivity a) {
        // The text after the prefix is the group name, so "settingsGroup:glass" draws group(a,
        // "glass") instead of the root list.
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
            // Taps go through open() rather than straight to group(), so redirects and the Premium
            // gate apply.
            row.setOnClickListener(v -> open(a, g[0]));
            a.content.addView(row);
        }
    }

    /** Opens a group; the Premium ones go through the gate, Sources and Account have screens of their own. */
    static void open(MainActivity a, String name) {
        // Sources switches to the Addons tab with an empty page, and Account starts its own
        // activity without re-rendering.
        if ("sources".equals(name)) { a.tab = "Addons"; a.page = ""; a.render(); }
        else if ("account".equals(name)) a.startActivity(new Intent(a, YoruExtrasActivity.class));
        else if (("glass".equals(name) || "dock".equals(name) || "themes".equals(name) || "downloads".equals(name))
                && !PremiumUi.gate(a, "glass".equals(name) ? "Glass" : "dock".equals(name) ? "Floating dock" : "themes".equals(name) ? "Original themes" : "Downloads")) return;
        else { a.settingsReturn = ""; a.openSettingsGroup(name); }
    }

    /** A group's page: a back row, its title, then its rows. */
    static void group(MainActivity a, String name) {
        // The Downloads group skips this back row and title, and DownloadsPage.group draws the
        // whole page.
        if (!"downloads".equals(name)) {
            LinearLayout head = new LinearLayout(a);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(a.button("‹ Settings", v -> a.backSettings()));
            a.content.addView(head);
            // The title is looked up in GROUPS. An unknown name gets no title, and the switch
            // below draws nothing for it.
            for (String[] g : GROUPS) if (g[0].equals(name)) a.content.addView(a.text(g[1], 26, a.INK, true));
            a.gap(a.content, 8);
        }
        switch (name) {
            case "profile": new ProfileHub(a).build(a.content); break;
            case "downloads": DownloadsPage.group(a); break;
            case "notifications": SchedulePage.notifications(a); break;
            case "home": home(a); break;
            case "text": text(a); break;
            case "glass": glass(a); break;
            case "dock": dock(a); break;
            case "themes": themes(a); break;
            case "playback": playback(a); break;
            case "privacy": privacy(a); break;
            case "about": YoruAbout.add(a); break;
            case "updates": YoruUpdates.settings(a); break;
            default: break;
        }
    }

    /** A switch row: its tag names the boolean key it stores; the render applies it (backdrop, dock, Home). */
    static void checked(MainActivity a, CompoundButton button, boolean checked) {
        // Only switches tagged with a String key are stored. Any other switch reaching here is
        // ignored.
        if (!(button.getTag() instanceof String)) return;
        a.prefs().edit().putBoolean((String) button.getTag(), checked).apply();
        a.render();
    }

    /* Rows. */

    static void head(MainActivity a, String s) {
        TextView t = a.text(s, 15, a.MUTED, true);
        t.setPadding(0, a.dp(18), 0, a.dp(6));
        a.content.addView(t);
    }

    /** A switch row; its tag is the boolean key checked() stores. */
    static void toggle(MainActivity a, String label, String key, boolean def) {
        Switch s = new Switch(a);
        s.setText(label);
        s.setTextSize(16);
        s.setTextColor(a.INK);
        s.setMinHeight(a.dp(52));
        s.setTag(key);
        // def applies only while the key has never been stored.
        s.setChecked(a.prefs().getBoolean(key, def));
        // The key travels in the tag, so SettingsCheckListener needs no per-row state.
        s.setOnCheckedChangeListener(new SettingsCheckListener(a));
        a.content.addView(s, new LinearLayout.LayoutParams(-1, -2));
    }

    /** A heading and a scrolling line of options; the current one is filled with the accent. */
    static void choice(MainActivity a, String label, String current, String[] ids, String[] names, Pick pick) {
        head(a, label);
        LinearLayout line = new LinearLayout(a);
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            // An option is filled only on an exact string match. A stored value absent from ids
            // leaves nothing selected.
            boolean on = id.equals(current);
            // The buttons are created without a listener and get one below that captures this
            // iteration's id.
            TextView b = on ? a.primary(names[i], null) : a.button(names[i], null);
            b.setOnClickListener(v -> pick.on(id));
            b.setContentDescription(label + ": " + names[i] + (on ? ", selected" : ""));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = a.dp(8);
            line.addView(b, lp);
        }
        // The options line scrolls sideways instead of wrapping, with the scroll bar hidden.
        HorizontalScrollView scroll = new HorizontalScrollView(a);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(line);
        a.content.addView(scroll);
    }

    /** A choice stored as a string under key. */
    static void choice(MainActivity a, String label, String key, String def, String[] ids, String[] names) {
        // The picked id is stored as a string, then the page re-renders to fill the new option.
        choice(a, label, a.prefs().getString(key, def), ids, names, id -> { a.prefs().edit().putString(key, id).apply(); a.render(); });
    }

    /** A choice stored as an int under key. */
    static void choice(MainActivity a, String label, String key, int def, int[] values, String[] names) {
        String[] ids = new String[values.length];
        // Ints are compared as strings: a stored 20 becomes "20" and matches the "20" id. The
        // picked id is parsed back to an int when saved.
        for (int i = 0; i < values.length; i++) ids[i] = String.valueOf(values[i]);
        choice(a, label, String.valueOf(a.prefs().getInt(key, def)), ids, names, id -> { a.prefs().edit().putInt(key, Integer.parseInt(id)).apply(); a.render(); });
    }

    /**
     * A compact button for the Home row actions. desc gives screen readers the action together
     * with the row name.
     */
    static void small(MainActivity a, LinearLayout line, String label, String desc, android.view.View.OnClickListener click) {
        TextView b = a.button(label, click);
        b.setPadding(a.dp(14), a.dp(6), a.dp(14), a.dp(6));
        b.setMinHeight(a.dp(38));
        b.setContentDescription(desc);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = a.dp(8);
        line.addView(b, lp);
    }

    static void notice(MainActivity a, String message) {
        new AccentDialogBuilder(a).setTitle("Portable backup").setMessage(message).setPositiveButton("OK", null).show();
    }

    /* Home & discovery */

    static void home(MainActivity a) {
        List<CatalogPlan.Row> rows = CatalogPlan.rows(a.enabledAddons());
        // Both arrays are one longer than rows. Slot 0 ("" → "First Home row") is the default, and
        // catalog i sits at i+1.
        String[] ids = new String[rows.size() + 1], names = new String[rows.size() + 1];
        ids[0] = ""; names[0] = "First Home row";
        for (int i = 0; i < rows.size(); i++) { ids[i + 1] = rows.get(i).key; names[i + 1] = rows.get(i).label; }
        // Changing the featured catalog resets a.featuredIndex to 0 and clears a.featuredSignature
        // before re-rendering.
        choice(a, "Featured catalog", a.prefs().getString("featuredCatalog", ""), ids, names, id -> {
            a.prefs().edit().putString("featuredCatalog", id).apply();
            a.featuredIndex = 0;
            a.featuredSignature = null;
            a.render();
        });
        toggle(a, "Slide featured titles automatically", "featuredAutoSlide", true);
        choice(a, "Poster shape", "homePosterShape", "auto", new String[]{"auto", "landscape"}, new String[]{"Auto", "Landscape"});
        choice(a, "Poster size", "homePosterSize", "medium", new String[]{"small", "medium", "large"}, new String[]{"Small", "Medium", "Large"});
        choice(a, "Poster corners", "homePosterCorners", "round", new String[]{"square", "soft", "round"}, new String[]{"Square", "Soft", "Round"});
        // The stored font passes through CatalogTextStyle.font before the comparison against
        // FONTS, which decides which option is filled.
        choice(a, "Catalog font", CatalogTextStyle.font(a.prefs().getString("catalogTextFont", "sans-serif")), FONTS, FONT_NAMES,
                id -> { a.prefs().edit().putString("catalogTextFont", id).apply(); a.render(); });
        choice(a, "Catalog title size", "catalogTitleSize", 20, new int[]{16, 20, 24, 30}, new String[]{"Small", "Medium", "Large", "Huge"});
        head(a, "Home rows");
        JSONObject state = a.readHomeLayout();
        if (rows.isEmpty()) a.content.addView(a.text("Install an addon in Sources to arrange its catalogs here.", 14, a.MUTED, false));
        // Rows are listed in HomeLayout's order with their hidden and pinned flags, so the arrows
        // act on the order the user sees.
        for (CatalogPlan.Row row : HomeLayout.ordered(rows, state, true)) {
            boolean hidden = HomeLayout.hidden(state, row), pinned = HomeLayout.pinned(state, row);
            JSONObject manifest = row.addon.optJSONObject("manifest");
            a.content.addView(a.text(row.label + (pinned ? "  · pinned" : "") + (hidden ? "  · hidden" : ""), 15, hidden ? a.MUTED : a.INK, true));
            a.content.addView(a.text(manifest == null ? "" : manifest.optString("name"), 12, a.MUTED, false));
            LinearLayout acts = new LinearLayout(a);
            acts.setPadding(0, a.dp(4), 0, a.dp(10));
            // Show/Hide and Pin/Unpin call layout() with a flag and a move of 0. The arrows pass a
            // null flag with a move of -1 or +1.
            small(a, acts, hidden ? "Show" : "Hide", (hidden ? "Show " : "Hide ") + row.label, v -> layout(a, rows, row, "hidden", !hidden, 0));
            small(a, acts, pinned ? "Unpin" : "Pin", (pinned ? "Unpin " : "Pin ") + row.label, v -> layout(a, rows, row, "pinned", !pinned, 0));
            small(a, acts, "↑", "Move up " + row.label, v -> layout(a, rows, row, null, false, -1));
            small(a, acts, "↓", "Move down " + row.label, v -> layout(a, rows, row, null, false, 1));
            a.content.addView(acts);
        }
    }

    /** Sets a row's flag, or moves it, in "homeLayout"; entries of rows no installed addon has are dropped. */
    static void layout(MainActivity a, List<CatalogPlan.Row> rows, CatalogPlan.Row row, String flag, boolean on, int move) {
        try {
            // The layout is reread on each action, so consecutive taps build on the stored state.
            JSONObject state = a.readHomeLayout();
            if (flag != null) HomeLayout.state(state, row).put(flag, on);
            else HomeLayout.move(state, rows, row, move);
            // Pruning checks against the rows of a.addons() rather than a.enabledAddons(), so rows
            // of disabled addons keep their state.
            a.prefs().edit().putString("homeLayout", HomeLayout.prune(state, CatalogPlan.rows(a.addons())).toString()).apply();
        } catch (Exception ignored) {}
        // Only hiding or showing changes which catalogs are in use, so only then is
        // a.catalogsChanged() called.
        if ("hidden".equals(flag)) a.catalogsChanged();
        a.render();
    }

    /* Text & appearance */

    static void text(MainActivity a) {
        choice(a, "Text size", "uiTextPercent", 100, new int[]{85, 90, 95, 100}, new String[]{"85%", "90%", "95%", "100%"});
        toggle(a, "Pure black", "pureBlack", false);
        choice(a, "Style", "theme088", "glass", new String[]{"glass", "pearl"}, new String[]{"Glass", "Pearl"});
        head(a, "Accent");
        Redesign211.accentCard(a, a.content);
        a.content.addView(a.button("Exact accent colour · Premium", v -> AccentPopup.open(a)), new LinearLayout.LayoutParams(-2, -2));
        // Names come from AppIcon.name for each id, in the same order.
        String[] icons = AppIcon.ids(), names = new String[icons.length];
        for (int i = 0; i < icons.length; i++) names[i] = AppIcon.name(icons[i]);
        choice(a, "App icon", AppIcon.current(a), icons, names, id -> {
            // The toast reports whether AppIcon.set succeeded. The current icon is read back from
            // AppIcon on the next render.
            YoruToast.show(a, AppIcon.set(a, id) ? "App icon: " + AppIcon.name(id) : "Couldn't change the app icon");
            a.render();
        });
    }

    /** A colour typed as hex becomes the accent ("accent214"). */
    static void customColor(MainActivity a) {
        EditText hex = new EditText(a);
        hex.setSingleLine(true);
        hex.setHint("#B9A7F2");
        // Prefilled with the current accent without its alpha byte: 0xFFB9A7F2 gives "#B9A7F2".
        hex.setText(String.format("#%06X", a.LAV & 0xFFFFFF));
        hex.setTextColor(a.INK);
        new AccentDialogBuilder(a).setTitle("Custom colour").setView(hex)
                .setPositiveButton("Use colour", (d, w) -> {
                    // Every '#' is removed after trimming, so "#b9a7f2" and "b9a7f2" both pass.
                    String s = hex.getText().toString().trim().replace("#", "");
                    // Exactly six hex digits are required. "#abc" or an 8-digit ARGB value is
                    // rejected with a toast.
                    if (!s.matches("[0-9A-Fa-f]{6}")) { YoruToast.show(a, "Enter a colour like #B9A7F2"); return; }
                    // The alpha is forced to FF, so the parsed 0xB9A7F2 is stored as the opaque
                    // 0xFFB9A7F2.
                    a.prefs().edit().putInt(Accent214.KEY, 0xFF000000 | Integer.parseInt(s, 16)).apply();
                    a.render();
                }).setNegativeButton("Cancel", null).show();
    }

    /* Glass (Premium) */

    static void glass(MainActivity a) {
        SharedPreferences p = a.prefs();
        head(a, "Panel opacity");
        LinearLayout line = new LinearLayout(a);
        line.setGravity(Gravity.CENTER_VERTICAL);
        SeekBar seek = new SeekBar(a);
        seek.setMax(80); // 80% is alpha 204, the most a portable backup carries
        // panelAlpha is stored as 0..255 and shown as a percentage. The default 53 gives
        // 53×100/255 ≈ 20.8, rounded to 21%. Stored values above 80% are shown clamped to 80.
        seek.setProgress(Math.min(80, Math.round(p.getInt("panelAlpha", 53) * 100f / 255f)));
        TextView value = a.text(seek.getProgress() + "%", 14, a.INK, true);
        seek.setContentDescription("Panel opacity");
        seek.setOnSeekBarChangeListener(new PanelAlphaListener(a, value));
        line.addView(seek, new LinearLayout.LayoutParams(0, a.dp(44), 1));
        line.addView(value);
        a.content.addView(line);
        toggle(a, "Motion", "motion", true);
        // Changing the look also clears a.frostKey, as every backdrop change in this file does.
        choice(a, "Glass look", p.getString("glassPreset", "liquid"), LOOKS, LOOK_NAMES, id -> { p.edit().putString("glassPreset", id).apply(); a.frostKey = null; a.render(); });
        toggle(a, "Edge highlight", "glassEdge", true);
        choice(a, "Background", p.getString("glassBg090", "dusk"), new String[]{"dusk", "wallpaper", "photo"}, new String[]{"Dusk", "Wallpaper", "Your photo"}, id -> {
            // "photo" is not stored here. The picker starts, and result() sets glassBg090 to
            // "photo" only after the image is saved.
            if ("photo".equals(id)) {
                a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), PHOTO);
                return;
            }
            p.edit().putString("glassBg090", id).apply();
            a.frostKey = null;
            a.render();
        });
        if (PhoneWall.hasPhoto(a)) a.content.addView(a.button("Remove photo", v -> {
            PhoneWall.removePhoto(a);
            // When the removed photo was the active background, the background falls back to dusk.
            if ("photo".equals(p.getString("glassBg090", ""))) p.edit().putString("glassBg090", "dusk").apply();
            a.frostKey = null;
            a.render();
        }), new LinearLayout.LayoutParams(-2, -2));
    }

    /** The glass look's knobs from the profile's settings (before each backdrop). */
    static void look(MainActivity a) {
        String look = a.prefs().getString("glassPreset", "liquid");
        // Flat switches the glass off. For the knobs below, any value other than clear or frosted,
        // "liquid" included, gets blur 9 and tint 1. Clear gets 4 and 0.6, frosted gets 12 and
        // 1.5.
        FrostBackdrop.GLASS = !"flat".equals(look);
        FrostBackdrop.BLUR_R = "clear".equals(look) ? 4 : "frosted".equals(look) ? 12 : 9;
        FrostBackdrop.TINT = "clear".equals(look) ? .6f : "frosted".equals(look) ? 1.5f : 1f;
        FrostBackdrop.EDGE = a.prefs().getBoolean("glassEdge", true);
    }

    /* Floating dock (Premium) */

    static void dock(MainActivity a) {
        // The current id is a.dockStyle() used as an index into DockStyle.IDS.
        choice(a, "Dock style", DockStyle.IDS[a.dockStyle()], DockStyle.IDS, DockStyle.NAMES, id -> {
            a.prefs().edit().putString(DockStyle.KEY, id).apply();
            // The dock's style is refreshed directly before the full render.
            PublicDock.refreshStyle(a);
            a.render();
        });
        toggle(a, "Dock labels", "dockLabels", true);
    }

    /* Original themes (Premium) */

    static void themes(MainActivity a) {
        SharedPreferences p = a.prefs();
        // An empty value means the default wallpaper, which is why the reset button appears only
        // when one is set.
        String wall = p.getString("wallpaper", "");
        a.content.addView(a.text(ThemeSet.INTRO, 14, a.MUTED, false));
        a.content.addView(a.text("Wallpaper: " + BuiltinThemes.wallpaperLabel(wall), 14, a.INK, false));
        if (!wall.isEmpty()) a.content.addView(a.button("Use the default wallpaper", v -> {
            p.edit().remove("wallpaper").apply();
            YoruGlass.forgetWall();
            a.frostKey = null;
            a.render();
        }), new LinearLayout.LayoutParams(-2, -2));
        LinearLayout line = null;
        for (int i = 0; i < ThemeSet.IDS.length; i++) {
            // A section heading goes in before the theme whose index appears in HEADER_AT.
            for (int h = 0; h < ThemeSet.HEADER_AT.length; h++) if (ThemeSet.HEADER_AT[h] == i) head(a, ThemeSet.HEADERS[h]);
            // Cards go two per line. A new line starts when there is none yet or the current one
            // is full.
            if (line == null || line.getChildCount() == 2) {
                line = new LinearLayout(a);
                a.content.addView(line, new LinearLayout.LayoutParams(-1, -2));
            }
            String id = ThemeSet.IDS[i];
            boolean on = BuiltinThemes.selected(wall, id);
            FrameLayout card = new FrameLayout(a);
            card.setBackground(a.surface(0x22FFFFFF, 16));
            card.setClipToOutline(true);
            ImageView cover = new ImageView(a);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setImageBitmap(a.themePreview(id));
            card.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            TextView name = a.text(BuiltinThemes.name(id) + (on ? "  ✓" : ""), 13, a.INK, true);
            name.setPadding(a.dp(10), a.dp(8), a.dp(10), a.dp(8));
            name.setBackgroundColor(0x99000000);
            card.addView(name, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            card.setContentDescription(BuiltinThemes.name(id) + ", " + ThemeSet.KIND + (on ? ", applied" : ""));
            card.setOnClickListener(v -> {
                // Applying changes only the wallpaper and the accent.
                p.edit().putString("wallpaper", BuiltinThemes.uri(id)).putInt(Accent214.KEY, BuiltinThemes.accent(id)).apply();
                YoruGlass.forgetWall();
                a.frostKey = null;
                a.render();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, a.dp(200), 1);
            lp.setMargins(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
            line.addView(card, lp);
        }
        // A lone last card gets an empty weight-1 spacer, so it keeps half the width instead of
        // stretching. With five themes and no headings, the third line holds one card and the
        // spacer.
        if (line != null && line.getChildCount() == 1) line.addView(new android.view.View(a), new LinearLayout.LayoutParams(0, 1, 1));
    }

    /** A theme's wallpaper, decoded small for its card. */
    static Bitmap themePreview(MainActivity a, String id) {
        try {
            // The drawable is looked up by name, and 0 means there is no such resource, which
            // returns null.
            int res = a.getResources().getIdentifier(BuiltinThemes.resource(id), "drawable", a.getPackageName());
            BitmapFactory.Options o = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half the width and half the height, a quarter of the
            // pixels. Any exception also yields null.
            o.inSampleSize = 2;
            return res == 0 ? null : BitmapFactory.decodeResource(a.getResources(), res, o);
        } catch (Exception e) { return null; }
    }

    /* Playback */

    static void playback(MainActivity a) {
        choice(a, "Subtitle size", "subtitleSize", 100, new int[]{80, 100, 130, 160}, new String[]{"Small", "Normal", "Large", "Huge"});
        choice(a, "Subtitle colour", "subtitleColour", "white", new String[]{"white", "yellow", "cyan"}, new String[]{"White", "Yellow", "Cyan"});
        toggle(a, "Use my subtitle style over the video's", "subtitleOverride", false);
        String[] names = new String[AUDIO.length];
        // The labels come from AudioPreference.label in AUDIO's order, so they line up with the
        // ids for choice().
        for (int i = 0; i < AUDIO.length; i++) names[i] = AudioPreference.label(AUDIO[i]);
        choice(a, "Preferred audio", "preferredAudio", "", AUDIO, names);
        toggle(a, "Play the next episode automatically", "autoNextEpisode", true);
        toggle(a, "Try the next source when one fails", "autoNextSource", true);
        toggle(a, "Spoiler-free: hide unwatched episode details", "spoilerFree", false);
    }

    /* Privacy & backup */

    static void privacy(MainActivity a) {
        head(a, "Watch history");
        // The count covers the history keys PrivacyControls finds among all of this profile's
        // preferences.
        int n = PrivacyControls.historyKeys(a.prefs().getAll()).size();
        a.content.addView(a.text(n == 0 ? "No watch history on this profile." : "Continue watching and resume points: " + n + " saved entries.", 14, a.MUTED, false));
        a.gap(a.content, 8);
        a.content.addView(a.button("Clear watch history", v -> new AccentDialogBuilder(a).setTitle("Clear watch history?")
                .setMessage("Continue watching and resume points of this profile are removed here and, with sync on, on your other devices.")
                .setPositiveButton("Clear", (d, w) -> { HistoryClear.mark(a, a.profileId); YoruToast.show(a, "Watch history cleared"); a.render(); })
                .setNegativeButton("Cancel", null).show()), new LinearLayout.LayoutParams(-2, -2));
        head(a, "Portable backup");
        // The export folder is stored in Profiles.registry under "exportFolder:<profileId>", not
        // in the profile's own preferences.
        String folder = Profiles.registry(a).getString("exportFolder:" + a.profileId, "");
        a.content.addView(a.text("Your Library titles, watched marks and a few settings in one JSON file.", 14, a.MUTED, false));
        a.content.addView(a.text(folder.isEmpty() ? "No export folder chosen yet." : "Export folder: " + DownloadFolder.labelOf(Uri.parse(folder)), 14, a.INK, false));
        a.gap(a.content, 8);
        a.content.addView(a.button(folder.isEmpty() ? "Choose export folder" : "Change export folder",
                v -> a.startActivity(new Intent(a, ExportDestinationActivity.class).putExtra("profileId", a.profileId))), new LinearLayout.LayoutParams(-2, -2));
        a.gap(a.content, 8);
        LinearLayout acts = new LinearLayout(a);
        acts.addView(a.primary("Export backup", v -> export(a)));
        acts.addView(new android.view.View(a), new LinearLayout.LayoutParams(a.dp(8), 1));
        // The picker's answer arrives through the activity and is handled by result() under the
        // IMPORT code.
        acts.addView(a.button("Import backup", v -> a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"), IMPORT)));
        a.content.addView(acts);
    }

    /** Writes PortableBackup.export into a new file of the export folder, off the UI thread. */
    static void export(MainActivity a) {
        String folder = Profiles.registry(a).getString("exportFolder:" + a.profileId, "");
        if (folder.isEmpty()) { notice(a, "Choose an export folder first."); return; }
        // The preferences are snapshotted on the UI thread before the worker starts, so the backup
        // reflects the state at the tap.
        java.util.Map<String, ?> all = a.prefs().getAll();
        ContentResolver cr = a.getContentResolver();
        new Thread(() -> {
            String message;
            try {
                JSONObject backup = PortableBackup.export(all);
                // The name carries a local timestamp in yyyyMMdd-HHmmss form. Locale.ROOT keeps
                // its digits ASCII.
                String name = "yoru-backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".json";
                // The parent is the tree's root document, under which createDocument makes the new
                // file.
                Uri tree = Uri.parse(folder), parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                // Single-element arrays let create, write, close and deleteCreated share the
                // document URI and stream across the anonymous class.
                Uri[] doc = {null};
                OutputStream[] out = {null};
                String result = ExportTransaction.run(backup.toString().getBytes(StandardCharsets.UTF_8), new ExportTransaction.Destination() {
                    @Override public void create() throws Exception {
                        doc[0] = DocumentsContract.createDocument(cr, parent, "application/json", name);
                        if (doc[0] == null) throw new IOException("not created");
                    }
                    @Override public void write(byte[] body) throws Exception {
                        out[0] = cr.openOutputStream(doc[0], "w");
                        if (out[0] == null) throw new IOException("no stream");
                        out[0].write(body);
                    }
                    // The field is cleared before closing, so a repeated close() does nothing.
                    @Override public void close() throws Exception { OutputStream o = out[0]; out[0] = null; if (o != null) o.close(); }
                    // Deletion reports false on any exception, which ExportTransaction can reflect
                    // in its result.
                    @Override public boolean deleteCreated() { try { return DocumentsContract.deleteDocument(cr, doc[0]); } catch (Exception e) { return false; } }
                });
                // "written" reports the counts, and "not-created" asks for a new folder. Every
                // other result is a write failure, and only "failed-cleaned" omits the
                // partial-file warning.
                message = "written".equals(result) ? "Saved " + name + ": " + backup.getJSONArray("library").length() + " titles, "
                        + backup.getJSONArray("watched").length() + " watched marks."
                        : "not-created".equals(result) ? "Couldn't create a file in the export folder. Choose the folder again."
                        : "Couldn't write the backup." + ("failed-cleaned".equals(result) ? "" : " A partial file may be left in the folder.");
            } catch (Exception e) { message = "Couldn't export: " + e.getMessage(); }
            String m = message;
            // The dialog must be shown from the UI thread.
            a.runOnUiThread(() -> notice(a, m));
        }).start();
    }

    /** The import and photo pickers' answers. */
    static void result(MainActivity a, int request, int result, Intent data) {
        // Other request codes, cancelled pickers and answers without a URI are ignored.
        if ((request != IMPORT && request != PHOTO) || result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        new Thread(() -> {
            if (request == PHOTO) {
                // The photo is saved on the worker thread. The preference write and the re-render
                // happen back on the UI thread.
                boolean ok = PhoneWall.savePhoto(a, uri);
                a.runOnUiThread(() -> {
                    if (ok) a.prefs().edit().putString("glassBg090", "photo").apply();
                    else YoruToast.show(a, "Couldn't use that photo");
                    a.frostKey = null;
                    a.render();
                });
                return;
            }
            String message;
            try (InputStream in = a.getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // The size check runs before each chunk, so reading stops with an error once more
                // than 4×MAX_BYTES has been buffered.
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (b.size() > PortableBackup.MAX_BYTES * 4) throw new IOException("Backup too large");
                    b.write(buf, 0, n);
                }
                SharedPreferences p = a.prefs();
                // The text is validated, then merged with the current preferences, giving library,
                // newMarks, settings and addedTitles.
                JSONObject merged = PortableBackup.merge(PortableBackup.validate(b.toString("UTF-8")), p.getAll());
                SharedPreferences.Editor e = p.edit().putString("library", merged.getJSONArray("library").toString());
                JSONArray marks = merged.getJSONArray("newMarks");
                // Each new watched mark is a preference key set to true.
                for (int i = 0; i < marks.length(); i++) e.putBoolean(marks.getString(i), true);
                JSONObject settings = merged.getJSONObject("settings");
                for (Iterator<String> k = settings.keys(); k.hasNext(); ) {
                    String key = k.next();
                    Object v = settings.get(key);
                    // Booleans and Integers keep their types. Every other value, Long and Double
                    // included, is stored as its string.
                    if (v instanceof Boolean) e.putBoolean(key, (Boolean) v);
                    else if (v instanceof Integer) e.putInt(key, (Integer) v);
                    else e.putString(key, String.valueOf(v));
                }
                // All changes are applied together in one edit.
                e.apply();
                message = "Imported: " + merged.getInt("addedTitles") + " titles added, " + marks.length() + " watched marks, " + settings.length() + " settings.";
            } catch (Exception e) { message = "That file can't be imported: " + e.getMessage(); }
            String m = message;
            // The message and the re-render run on the UI thread after the import, whether it
            // succeeded or failed.
            a.runOnUiThread(() -> { notice(a, m); a.render(); });
        }).start();
    }
}

/*
 * Drives the Settings screen of a live MainActivity under Robolectric, tapping views by their
 * visible text or content description and checking stored preferences and what other screens then
 * show. start launches the activity on top of the HTTPS server from StandIn, optionally installs
 * the test addon, and opens the Settings root. tap, shown, dialog and ok wrap the StandIn view
 * search and idle the main looper after each click so that posted work runs before the next
 * assertion. The tests cover group gating, Home, appearance, glass, dock and themes, playback,
 * privacy with backup export and import, Premium keys, and updates.
 */
package app.ixvovia.next;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set by start and read by every helper that reaches for the window or content.
     */
    MainActivity a;

    /**
     * With addon set it installs StandIn.ADDON and waits up to 10 s for it to appear in the addon
     * list before opening Settings.
     */
    MainActivity start(boolean addon) throws Exception {
        StandIn.start();
        a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        if (addon) {
            AddonsPage.install(a, StandIn.ADDON);
            assertTrue(StandIn.await(() -> a.addons().length() == 1, 10000));
        }
        // Setting tab and page directly and rendering lands on the Settings root without tapping
        // through the dock.
        a.tab = "Settings"; a.page = ""; a.render();
        return a;
    }
    /**
     * await with an always-true condition and 0 ms runs exactly one idle pass of the main looper,
     * so click handlers' posted work completes.
     */
    void tap(String s) { StandIn.first(a.getWindow().getDecorView(), s).performClick(); StandIn.await(() -> true, 0); }
    String shown() { return StandIn.texts(a.getWindow().getDecorView()); }
    /**
     * Returns an empty string when no dialog was shown or the latest one is already dismissed, so
     * contains checks fail rather than throw.
     */
    static String dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d == null || !d.isShowing() ? "" : StandIn.texts(d.getWindow().getDecorView()); }
    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog, then idles
     * once.
     */
    static void ok() { ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); StandIn.await(() -> true, 0); }
    /**
     * Depth-first search for the first view of the given class, root included; null when none
     * matches.
     */
    static <T> T of(View v, Class<T> k) {
        if (k.isInstance(v)) return k.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) { T f = of(((ViewGroup) v).getChildAt(i), k); if (f != null) return f; }
        return null;
    }
    /**
     * Depth-first search for the first view whose String tag starts with prefix.
     */
    View byTag(View v, String prefix) {
        if (v.getTag() instanceof String && ((String) v.getTag()).startsWith(prefix)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) { View f = byTag(((ViewGroup) v).getChildAt(i), prefix); if (f != null) return f; }
        return null;
    }

    @Test public void rootShowsGroupsAndPremiumGroupsAreGated() throws Exception {
        start(false);
        // Each group is listed as its title and subtitle joined by ", "; first throws if any is
        // missing.
        for (String[] g : SettingsPage.GROUPS) StandIn.first(a.content, g[1] + ", " + g[2]);
        StandIn.first(a.content, "Yoru Premium");
        for (String g : new String[]{"Glass", "Floating dock", "Original themes"}) {
            // The Premium groups are picked by index into GROUPS: Glass is 4, Floating dock 5,
            // Original themes 6.
            tap(g + ", " + SettingsPage.GROUPS[g.equals("Glass") ? 4 : g.equals("Floating dock") ? 5 : 6][2]);
            assertTrue(dialog(), dialog().contains(g + " is a Premium feature"));
            // A gated tap only shows the Premium dialog; the page stays at the root.
            assertEquals("", a.page);
            ShadowDialog.getLatestDialog().dismiss();
        }
        tap("Home & discovery, Featured catalog, posters and Home rows");
        assertEquals("settingsGroup:home", a.page);
        tap("‹ Settings");
        assertEquals("", a.page);
    }

    @Test public void homeSettingsReachHome() throws Exception {
        start(true);
        a.openSettingsGroup("home");
        tap("Poster size: Large");
        tap("Hide Popular Movies");
        tap("Catalog font: Serif");
        SharedPreferences p = a.prefs();
        assertEquals("large", p.getString("homePosterSize", ""));
        assertEquals("serif", p.getString("catalogTextFont", ""));
        assertTrue(shown().contains("Popular Movies  · hidden"));
        a.tab = "Home"; a.page = ""; a.render();
        // Waits up to 10 s for the Home feed to load from the addon.
        assertTrue(StandIn.await(() -> a.feed.size() > 0, 10000));
        // The hidden catalog must be absent from the planned Home rows as well as from the screen.
        assertFalse(a.homePlans.keySet().toString(), a.homePlans.keySet().toString().contains("movie/popular"));
        assertTrue(StandIn.find(a.content, "Popular Movies").isEmpty());
        android.widget.LinearLayout card = new android.widget.LinearLayout(a);
        a.posterCard(a.addons().getJSONObject(0), new JSONArray().put(new JSONObject().put("name", "X")), 0, card);
        // The Large poster size gives a card child 156 dp wide.
        assertEquals(a.dp(156), card.getChildAt(0).getLayoutParams().width);
        a.tab = "Settings"; a.openSettingsGroup("home");
        tap("Show Popular Movies");
        tap("Pin Popular Series");
        // Layout changes bump catalogEpoch so that Home replans its rows.
        assertTrue(a.catalogEpoch > 0);
        a.tab = "Home"; a.page = ""; a.render();
        // The pinned Popular Series row becomes the first plan, and with Popular Movies shown
        // again there are two.
        assertTrue(a.homePlans.keySet().iterator().next().contains("series/popular"));
        assertEquals(2, a.homePlans.size());
    }

    @Test public void appearanceReachesBackdropAndDock() throws Exception {
        start(false);
        tap("Accent #8FB8F2");
        // The stored accent is shown through AccentPolicy.readable, not as the raw colour.
        assertEquals(AccentPolicy.readable(0xFF8FB8F2), a.LAV);
        // The dock's settings button carries a tag with its selected state and the current accent,
        // so finding it proves the dock was redrawn.
        assertNotNull(byTag(a.appFrame, "settings:true:" + a.LAV));
        a.openSettingsGroup("text");
        tap("Pure black");
        assertTrue(a.blackMode());
        // Pure black removes the frost backdrop and paints the frame solid black.
        assertNull(a.frost);
        assertEquals(0xFF000000, ((android.graphics.drawable.ColorDrawable) a.appFrame.getBackground()).getColor());
        tap("Text size: 85%");
        assertEquals(85, UiTextScale.percent(a));
        // The exact-accent picker's store shows as the accent.
        AccentOverride.set(a.prefs(), 0xFFFF6B6B, true);
        a.render();
        assertEquals(AccentPolicy.readable(0xFFFF6B6B), a.LAV);
        a.customColor();
        of(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("#7FD3B5");
        ok();
        // The hex typed into the picker's field is stored opaque under accent214.
        assertEquals(0xFF7FD3B5, a.prefs().getInt("accent214", 0));
    }

    @Test public void glassDockAndThemeSettingsApply() throws Exception {
        start(false);
        a.openSettingsGroup("glass");
        SeekBar seek = of(a.content, SeekBar.class);
        // setProgress does not call onStopTrackingTouch, so the listener is invoked by hand below.
        seek.setProgress(80);
        new PanelAlphaListener(a, new TextView(a)).onStopTrackingTouch(seek);
        // Progress 80 is stored as 204, matching 80% of 255, and the backdrop key picks it up.
        assertEquals(204, a.prefs().getInt("panelAlpha", 0));
        assertEquals(204, a.frostKey.opacity);
        tap("Glass look: Frosted");
        assertEquals(12, FrostBackdrop.BLUR_R);
        File photo = File.createTempFile("photo", ".png");
        // Writes a 900×1600 PNG to act as the picked photo.
        try (java.io.FileOutputStream o = new java.io.FileOutputStream(photo)) { android.graphics.Bitmap.createBitmap(900, 1600, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
        tap("Background: Your photo");
        // The tap starts a document picker for a result; the test answers it with the photo's
        // content URI.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(host.Documents.document(photo)));
        // The photo is copied in the background, so this waits up to 10 s for the background
        // preference to switch.
        assertTrue(StandIn.await(() -> "photo".equals(a.prefs().getString("glassBg090", "")), 10000));
        assertTrue(PhoneWall.hasPhoto(a));
        a.openSettingsGroup("dock");
        tap("Dock style: Bubbles");
        assertEquals(DockStyle.BUBBLES, a.dockStyle());
        a.openSettingsGroup("themes");
        tap("Night Train, theme wallpaper");
        // Choosing a theme stores its wallpaper, also sets the accent to the theme's accent, and
        // loads the wallpaper into the frost backdrop.
        assertTrue(BuiltinThemes.selected(a.prefs().getString("wallpaper", ""), "original_train"));
        assertEquals(BuiltinThemes.accent("original_train"), a.prefs().getInt("accent214", 0));
        assertNotNull(a.frost.wallpaper);
        assertNotNull(StandIn.first(a.content, "Night Train, theme wallpaper, applied"));
    }

    @Test public void playbackSettingsStored() throws Exception {
        start(false);
        a.openSettingsGroup("playback");
        tap("Spoiler-free: hide unwatched episode details");
        tap("Preferred audio: Japanese");
        tap("Subtitle colour: Yellow");
        assertTrue(a.prefs().getBoolean("spoilerFree", false));
        assertEquals("ja", a.prefs().getString("preferredAudio", ""));
        assertEquals("yellow", a.prefs().getString("subtitleColour", ""));
    }

    @Test public void privacyClearsHistoryAndBackupRoundTrips() throws Exception {
        start(false);
        SharedPreferences p = a.prefs();
        // Seeds one history entry with its resume and duration keys plus one library title.
        p.edit().putString("history", "[{\"key\":\"k\"}]").putInt("resume:k", 5).putInt("duration:k", 9)
                .putString("library", "[{\"title\":\"Moonlit Blade\",\"type\":\"Series\",\"status\":\"Watching\"}]").commit();
        a.openSettingsGroup("privacy");
        tap("Export backup");
        // Without a chosen folder, export only shows a hint.
        assertTrue(shown().contains("Choose an export folder first."));
        tap("Clear watch history");
        // Clearing history asks for confirmation first; ok confirms it.
        ok();
        assertTrue(PrivacyControls.historyKeys(p.getAll()).isEmpty());
        // The clear time is recorded per profile.
        assertTrue(HistoryClear.clearedAt(a, a.profileId) > 0);
        // Choose the folder: ExportDestinationActivity asks the system's picker.
        File dir = Files.createTempDirectory("backup").toFile();
        tap("Choose export folder");
        Intent next = shadowOf(a).getNextStartedActivity();
        // The chooser activity is built from the started intent so it can forward its own tree
        // picker request.
        Activity chooser = Robolectric.buildActivity(ExportDestinationActivity.class, next).setup().get();
        Intent ask = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.getAction());
        // The reply copies the request's flags so the URI permission flags match what was asked.
        shadowOf(chooser).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(host.Documents.tree(dir)).addFlags(ask.getFlags()));
        a.render();
        tap("Export backup");
        // Export writes in the background; the confirmation text names the saved file.
        assertTrue(StandIn.await(() -> shown().contains("Saved yoru-backup-"), 10000));
        assertEquals(1, dir.list().length);
        File file = dir.listFiles()[0];
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("Moonlit Blade"));
        // A broken file is refused and changes nothing; the backup brings the removed title back.
        p.edit().remove("library").commit();
        File bad = new File(dir, "bad.json");
        Files.write(bad.toPath(), "{\"format\":\"yoru-portable\",\"version\":2}".getBytes());
        // The bad file is imported first, so the library is still absent when it is refused; the
        // real backup then restores the title.
        for (File f : new File[]{bad, file}) {
            tap("Import backup");
            Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().setData(host.Documents.document(f)));
            assertTrue(StandIn.await(() -> shown().contains(f == bad ? "can't be imported" : "Imported: 1 titles added"), 10000));
            // After the bad file the library key must still be missing, reading back as "none".
            assertEquals(f == bad ? "none" : "Moonlit Blade", f == bad ? p.getString("library", "none") : a.readLibrary().getJSONObject(0).getString("title"));
        }
    }

    @Test public void premiumPageRefusesMadeUpKey() throws Exception {
        start(false);
        tap("Yoru Premium");
        assertEquals("premium", a.page);
        EditText key = of(a.content, EditText.class);
        // A made-up key in the key format.
        key.setText("YR2.bWFkZS11cC1rZXktMTIzNDU2Nzg5MA");
        tap("Activate");
        assertFalse(Premium.on(a));
        String device = Premium.deviceId(a);
        // The refusal error names this device's id, which starts with "YR-".
        assertTrue(device.startsWith("YR-") && String.valueOf(key.getError()).contains(device));
        assertEquals("nothing stored", "", Premium.sp(a).getString("key", ""));
    }

    @Test public void aboutAndUpdateCheck() throws Exception {
        start(false);
        a.openSettingsGroup("about");
        assertTrue(shown().contains("Feedback & support"));
        a.openSettingsGroup("updates");
        tap("Check for updates. See if a newer version is available");
        // The update check runs in the background; this waits up to 10 s for its dialog.
        assertTrue(StandIn.await(() -> dialog().contains("Version 0.97.4"), 10000));
    }
}

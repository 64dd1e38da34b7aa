/*
 * Exercises local profiles, the profile page, the yearly stats card, the home screen widget and
 * the crash diagnostic through MainActivity, ProfileActivity and the widget provider under
 * Robolectric. Each profile's data is read through Profiles.data(app, id), so tests seed history,
 * resume and duration times, watched marks and activity days there before opening a screen.
 * started() takes one recorded activity start from the application shadow per call, so the same
 * start is not seen twice.
 */
package app.ixvovia.next;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Profiles, the profile page, the crash diagnostic and the widget, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Two distinct watched marks in the stored key shape: the prefix, then two 64-character parts
     * joined by a colon.
     */
    static final String W1 = "watched:" + "a".repeat(64) + ":" + "b".repeat(64), W2 = "watched:" + "c".repeat(64) + ":" + "d".repeat(64);

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static View root(Activity a) { return a.getWindow().getDecorView(); }
    static void tap(View root, String s) { StandIn.first(root, s).performClick(); idle(); }
    static MainActivity main(Intent i) { return Robolectric.buildActivity(MainActivity.class, i).setup().visible().get(); }
    /** The newest activity start, if it names that class. */
    Intent started(Class<?> k) {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Returns null rather than failing when the start names another class or no start was
        // recorded.
        return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(k.getName()) ? i : null;
    }
    static JSONObject row(String key, String name) throws Exception {
        return new JSONObject().put("key", key).put("name", name).put("episode", "S1E1").put("type", "series").put("titleId", "tt9200001")
                .put("videoId", key.substring(key.indexOf(':') + 1)).put("meta", new JSONObject().put("id", "tt9200001").put("type", "series").put("name", name));
    }

    @Test public void createdProfileKeepsItsOwnStoreAndTheProfilePageSwitchesBack() throws Exception {
        MainActivity a = main(null);
        // The Library is written into the default profile's store before any other profile exists.
        a.prefs().edit().putString("library", "[{\"title\":\"Moonlit Blade\",\"type\":\"Series\",\"status\":\"Watching\"}]").commit();
        tap(a.appFrame, "Settings");
        tap(a.content, "Profile, Your profile page, stats and profiles");
        tap(a.content, "Add or manage profiles");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, started(ProfileActivity.class)).setup().visible().get();
        tap(root(p), "+  Add profile");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Every EditText in the dialog gets the name, whatever its label.
        for (View v : StandIn.find(d.getWindow().getDecorView(), "")) if (v instanceof EditText) ((EditText) v).setText("Kid");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // p.editing holds the new profile's id once it has been created.
        String kid = p.editing;
        assertEquals("Kid", Profiles.name(p, kid));
        tap(root(p), "Avatar color 3");
        tap(root(p), "Save Changes");
        // The third colour swatch is stored as index 2.
        assertEquals(2, Profiles.avatar(p, kid));
        tap(root(p), "Kid");
        assertTrue(StandIn.await(() -> !StandIn.find(root(p), "▶  Watch as Kid").isEmpty(), 3000));
        tap(root(p), "▶  Watch as Kid");
        assertEquals(kid, Profiles.active(p));
        // Choosing a profile makes it active and closes the chooser.
        assertTrue(p.isFinishing());

        MainActivity b = main(started(MainActivity.class));
        // Started with the chooser's intent, the main screen does not offer the chooser again.
        assertNull("the chooser is not offered again", started(ProfileActivity.class));
        assertEquals(kid, b.profileId);
        // Kid's store has no Library, while the default store keeps its one title.
        assertEquals(0, b.readLibrary().length());
        assertEquals(1, new JSONArray(Profiles.data(b, "default").getString("library", "[]")).length());
        tap(b.appFrame, "Settings");
        tap(b.content, "Profile, Your profile page, stats and profiles");
        assertFalse(StandIn.find(b.content, "Kid, current profile").isEmpty());
        tap(b.content, "Switch to Default");
        assertEquals("default", Profiles.active(b));
        // Switching finishes this activity and starts MainActivity afresh.
        assertTrue(b.isFinishing());
        assertNotNull(started(MainActivity.class));
    }

    @Test public void profilePageCountsFromAHistory() throws Exception {
        LocalDate today = LocalDate.now();
        Profiles.data(app, "default").edit()
                .putString("history", new JSONArray().put(row("series:tt9200001:1:1", "Moonlit Blade")).put(row("series:tt9100001", "Paper Harbor")).toString())
                .putInt("resume:series:tt9200001:1:1", 600000).putInt("duration:series:tt9200001:1:1", 1440000)
                .putInt("resume:series:tt9100001", 5998000).putInt("duration:series:tt9100001", 6000000)
                .putBoolean(W1, true).putBoolean(W2, true)
                .putString("activityDays", new JSONArray().put(today.minusDays(1)).put(today.minusDays(2)).put(today.minusDays(4)).toString()).commit();
        MainActivity a = main(null);
        tap(a.appFrame, "Settings");
        tap(a.content, "Profile, Your profile page, stats and profiles");
        // Two rows with a resume point and two watched marks: the larger count, not the sum.
        for (String tile : new String[]{"2 episodes watched", "0 chapters read", "3 day streak"}) assertFalse(tile, StandIn.find(a.content, tile).isEmpty());
        String shown = StandIn.texts(a.content);
        // The counts are for this profile's Library and saved manga, both empty here.
        assertTrue(shown.contains("Your profile · 0 titles in library · 0 manga saved"));
        assertTrue("a resumable row continues", shown.contains("Moonlit Blade"));
        assertFalse("a finished row does not", shown.contains("Paper Harbor"));
    }

    /** The yearly stats card from the profile's own rows: capped resume points, genres, titles, streak and the top list. */
    @Test public void wrappedCardSumsTheProfilesData() throws Exception {
        LocalDate today = LocalDate.now();
        // Each row gives a key, name, genre and resume point in milliseconds; series run 1440000
        // ms and movies 6000000 ms.
        String[][] rows = {{"series:tt9200001:1:2", "Moonlit Blade", "Drama", "720000"}, {"series:tt9200001:1:1", "Moonlit Blade", "Drama", "2000000"},
                {"movie:tt9100001", "Paper Harbor", "Action", "5400000"}, {"movie:tt0", "Title", "Action", "1800000"}};
        JSONArray history = new JSONArray();
        android.content.SharedPreferences.Editor e = Profiles.data(app, "default").edit();
        for (String[] r : rows) {
            JSONObject o = row(r[0], r[1]);
            o.getJSONObject("meta").put("genres", new JSONArray().put(r[2]));
            history.put(o);
            e.putInt("resume:" + r[0], Integer.parseInt(r[3])).putInt("duration:" + r[0], r[0].startsWith("series") ? 1440000 : 6000000);
        }
        e.putString("history", history.toString()).putString("activityDays", new JSONArray().put(today.minusDays(1)).put(today.minusDays(2)).put(today.minusDays(5)).toString()).commit();
        // Marking today makes the streak today plus the two days before, which is 3; the gap
        // before five days back ends it.
        ProfileHub.markActivity(Profiles.data(app, "default"));
        WrappedCard.Stats s = WrappedCard.compute(app, "default");
        // Resume points are capped at each duration: 720000 + 1440000 (capped from 2000000) +
        // 5400000 + 1800000 = 9360000 ms, which is 2.6 hours.
        assertEquals(2.6, s.hours, 1e-9);
        assertEquals("Drama", s.topGenre);
        assertEquals(2, s.titles);
        assertEquals(3, s.streak);
        // Moonlit Blade's two episodes give 0.2 + 0.4 = 0.6 hours, and Paper Harbor's one episode
        // gives 1.5.
        assertEquals("Moonlit Blade 2 episodes · 0.6 h|Paper Harbor 1 episode · 1.5 h", s.top.stream().map(t -> t[0] + " " + t[1]).collect(java.util.stream.Collectors.joining("|")));
        android.graphics.Bitmap card = WrappedCard.render(app, s);
        // The card renders at a fixed 1080 by 1920.
        assertEquals("1080x1920", card.getWidth() + "x" + card.getHeight());
    }

    @Test public void widgetShowsItsLockedStateWithoutPremium() throws Exception {
        Profiles.data(app, "default").edit().putString("history", new JSONArray().put(row("series:tt9200001:1:1", "Moonlit Blade")).toString())
                .putInt("resume:series:tt9200001:1:1", 600000).commit();
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(app));
        View w = m.getViewFor(m.createWidget(YoruWidget.class, R.layout.yoru_widget));
        // Without Premium the widget shows only the locked text, even with a resumable row in
        // history.
        assertEquals("YORU PREMIUM\nUnlock with Premium\nContinue watching, on your home screen\n", StandIn.texts(w));
        w.performClick();
        Intent open = started(MainActivity.class);
        // The tap still opens MainActivity.
        assertFalse("a locked widget names no row", open.hasExtra(YoruWidget.EXTRA_OPEN_KEY));
    }

    @Test public void widgetTapResumesItsHistoryRow() throws Exception {
        StandIn.start();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity a = c.get();
        AddonsPage.install(a, StandIn.ADDON);
        assertTrue(StandIn.await(() -> a.addons().length() == 1, 10000));
        // The row names the installed addon, with a 600000 ms resume point and a 1440000 ms
        // duration.
        a.prefs().edit().putString("history", new JSONArray().put(row("series:tt9200001:1:1", "Moonlit Blade").put("addon", a.addons().get(0))).toString())
                .putInt("resume:series:tt9200001:1:1", 600000).putInt("duration:series:tt9200001:1:1", 1440000).commit();
        // Behind the Premium check: the widget's continue state and its tap.
        WidgetData.Model m = WidgetData.build(a.prefs(), true, 0xFFD6B4FF);
        // 600000 ms is ten minutes, shown as 10:00.
        assertEquals("10:00 watched", m.position);
        // Delivering the widget's tap intent to the running activity as a new intent is expected
        // to start the player for that row's key.
        c.newIntent(shadowOf(YoruWidget.tap(a, m)).getSavedIntent());
        // A one-element array lets the lambda store the intent it found.
        Intent[] player = {null};
        assertTrue(StandIn.await(() -> (player[0] = started(PlatformPlayerActivity.class)) != null, 15000));
        assertEquals("series:tt9200001:1:1", player[0].getStringExtra("key"));
    }

    @Test public void crashDiagnosticShowsInTheProfileListUntilCleared() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // A no-op default handler keeps the thrown test exception from ending the run.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
            app.onCreate(); // its handler hands over to the one set here
            Throwable boom = new IllegalStateException("boom");
            boom.setStackTrace(new StackTraceElement[]{new StackTraceElement("java.lang.Thread", "run", null, 1),
                    new StackTraceElement("app.ixvovia.next.DetailsPage", "play", "DetailsPage.java", 42)});
            // The platform frame comes first, yet the diagnostic names the app's own frame as
            // class.method:line.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        } finally { Thread.setDefaultUncaughtExceptionHandler(before); }
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().visible().get();
        tap(root(p), "✎  Manage");
        assertTrue(StandIn.texts(root(p)).contains("Previous close diagnostic (local only)\nIllegalStateException\napp.ixvovia.next.DetailsPage.play:42"));
        tap(root(p), "Clear diagnostic");
        assertFalse(StandIn.texts(root(p)).contains("diagnostic"));
    }

    /** The rules the screens rest on: the launch offer, the registry, activity days, streaks and the widget's model. */
    @Test public void profileRules() throws Exception {
        // Resetting launchClaimed lets the launch offer run as though the process were new.
        ProfileVisuals.launchClaimed = false; // a new process
        main(null);
        assertNull("one profile: no chooser", started(ProfileActivity.class));
        // Counting the default profile, P2 to P12 make twelve profiles, and a thirteenth is
        // refused.
        for (int i = 2; i <= 12; i++) Profiles.create(app, "P" + i);
        try { Profiles.create(app, "P13"); fail(); } catch (IllegalArgumentException e) { assertEquals("Up to 12 local profiles", e.getMessage()); }
        main(null);
        assertNotNull("offered at launch", started(ProfileActivity.class));
        // A second launch in the same process is not offered the chooser.
        main(null);
        assertNull("once a process", started(ProfileActivity.class));

        android.content.SharedPreferences sp = Profiles.data(app, "default");
        JSONArray days = new JSONArray();
        // The 130 days run from two to 131 days ago, with yesterday left out.
        for (int i = 1; i <= 130; i++) days.put(LocalDate.now().minusDays(i + 1).toString());
        sp.edit().putString("activityDays", days.toString()).commit();
        ProfileHub.markActivity(sp);
        ProfileHub.markActivity(sp);
        JSONArray marked = new JSONArray(sp.getString("activityDays", ""));
        // Marking twice adds today only once, at the front, and the list is cut to 120 entries.
        assertEquals(120, marked.length());
        assertEquals(LocalDate.now().toString(), marked.get(0));
        assertEquals(days.get(0), marked.get(1));
        MainActivity hub = main(null);
        sp.edit().putString("activityDays", new JSONArray().put(LocalDate.now().minusDays(1)).put(LocalDate.now().minusDays(3)).toString()).commit();
        // Yesterday gives a streak of 1; the missing day two days back stops it.
        assertEquals("yesterday still counts; a gap ends it", 1, new ProfileHub(hub).streak());

        sp.edit().putString("history", new JSONArray().put(row("done", "Done")).put(new JSONObject().put("name", "No key")).put(row("next", "Next")).toString())
                .putInt("resume:done", 59000).putInt("duration:done", 60000).putInt("resume:next", 125000).commit();
        WidgetData.Model locked = WidgetData.build(sp, false, 1), item = WidgetData.build(sp, true, 1);
        // Without the Premium flag the model is locked and carries an empty key.
        assertEquals(WidgetData.LOCKED, locked.state);
        assertEquals("", locked.key);
        assertEquals("next", item.key);
        assertEquals("2:05 watched", item.position);
        assertFalse(shadowOf(YoruWidget.tap(app, locked)).getSavedIntent().hasExtra(YoruWidget.EXTRA_OPEN_KEY));
        Intent unknown = new Intent().putExtra(YoruWidget.EXTRA_OPEN_KEY, "gone");
        // An unknown key opens nothing and is removed from the intent, so it is not handled again.
        assertFalse(hub.openWidgetKey(unknown));
        assertFalse("read once", unknown.hasExtra(YoruWidget.EXTRA_OPEN_KEY));
    }
}

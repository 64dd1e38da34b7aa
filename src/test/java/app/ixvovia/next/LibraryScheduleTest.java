/*
 * Covers the Library list with its sort, filter, edit and remove flows, the Schedule tab and its
 * data rules, and schedule reminders, through MainActivity and the notification job service under
 * Robolectric. open() builds an activity and forces a tab by setting tab, clearing page and
 * calling render(). Dialogs are read as the latest AlertDialog and confirmed with its positive
 * button. The reminder tests link a Library series to a schedule item, run the job by hand and
 * read the posted notifications.
 */
package app.ixvovia.next;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class LibraryScheduleTest {
    static MainActivity open(String tab) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Clearing page before render() makes the tab's own root page show rather than a subpage.
        a.tab = tab; a.page = ""; a.render();
        return a;
    }
    /** Taps v as a finger would: its first clickable ancestor. */
    static void tap(View v) { while (!v.isClickable()) v = (View) v.getParent(); v.performClick(); shadowOf(android.os.Looper.getMainLooper()).idle(); }
    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static void save() { tap(dialog().getButton(DialogInterface.BUTTON_POSITIVE)); }
    static String shown(MainActivity a) { return StandIn.texts(a.content); }
    /**
     * True only when x is present and appears before y; if y is missing, indexOf returns -1 and
     * the result is false.
     */
    static boolean before(String all, String x, String y) { return all.indexOf(x) >= 0 && all.indexOf(x) < all.indexOf(y); }

    static void addTitle(MainActivity a, String title, String type, String day) {
        tap(StandIn.first(a.content, "Add title"));
        // Fields are looked up inside the dialog's own window, since the dialog is not part of
        // a.content.
        View form = dialog().getWindow().getDecorView();
        ((EditText) StandIn.first(form, "Title")).setText(title);
        // type is the label of a choice in the form, such as Movies or Series.
        tap(StandIn.first(form, type));
        ((EditText) StandIn.first(form, "Added on (YYYY-MM-DD)")).setText(day);
        save();
    }
    static void sort(MainActivity a, String mode) {
        tap(StandIn.first(a.content, "Sort Library"));
        // The sort choices live in a popup kept by Usability193.state(a).menu, so they are
        // searched in its content view.
        tap(StandIn.first(Usability193.state(a).menu.get().getContentView(), "Sort " + mode));
    }

    @Test public void libraryListAndSort() {
        MainActivity a = open("Library");
        addTitle(a, "Alpha Road", "Movies", "2026-01-05");
        addTitle(a, "Zeta Line", "Series", "2026-03-01");
        assertTrue(shown(a).contains("2 titles"));
        // The default order is newest added first, so the later-dated title leads.
        assertTrue(before(shown(a), "Zeta Line", "Alpha Road"));
        sort(a, "A-Z");
        assertTrue(before(shown(a), "Alpha Road", "Zeta Line"));
        // Oldest first puts the earlier-dated title ahead again.
        sort(a, "Oldest");
        assertTrue(before(shown(a), "Alpha Road", "Zeta Line"));
        // The Movies filter hides the series title.
        tap(StandIn.first(a.content, "Movies"));
        assertFalse(shown(a).contains("Zeta Line"));
    }

    /** Edit its date, remove, and a saved catalogue title opens its details (Redesign211's openLibrary call). */
    @Test public void libraryEditRemoveAndOpen() throws Exception {
        StandIn.start();
        MainActivity a = open("Library");
        addTitle(a, "Alpha Road", "Movies", "2026-01-05");
        addTitle(a, "Zeta Line", "Series", "2026-03-01");
        StandIn.first(a.content, "Alpha Road").performLongClick();
        // The long-press dialog's item 0 edits the added date; below, item 1 removes the title.
        shadowOf(dialog()).clickOnItem(0);
        ((EditText) StandIn.first(dialog().getWindow().getDecorView(), "Added on (YYYY-MM-DD)")).setText("2026-06-01");
        save();
        // Moved to a date after the other title, it now leads the newest-first order.
        assertTrue(before(shown(a), "Alpha Road", "Zeta Line"));
        assertEquals("2026-06-01", LibraryPage.day(a.readLibrary().getJSONObject(0)));
        StandIn.first(a.content, "Zeta Line").performLongClick();
        shadowOf(dialog()).clickOnItem(1);
        assertTrue(shown(a).contains("1 title") && a.readLibrary().length() == 1);
        LibraryPage.add(a, new JSONObject().put("url", StandIn.ADDON), new JSONObject().put("id", "tt1").put("type", "series").put("name", "Moonlit Blade"));
        LibraryPage.add(a, new JSONObject().put("url", StandIn.ADDON), new JSONObject().put("id", "tt1").put("type", "series").put("name", "Moonlit Blade"));
        // Adding the same id from the same addon twice stores it once: the one title left after
        // the removal plus one new gives 2.
        assertEquals(2, a.readLibrary().length());
        a.render();
        // A title saved with a catalogue id opens its details page with that meta.
        tap(StandIn.first(a.content, "Moonlit Blade"));
        assertEquals("details", a.page);
        assertEquals("tt1", a.activeMeta.optString("id"));
    }

    @Test public void scheduleWeekWithSunday() throws Exception {
        StandIn.start();
        MainActivity a = open("Schedule");
        // The schedule loads in the background, and scheduleData stays null until then.
        assertTrue(StandIn.await(() -> a.scheduleData != null, 15000));
        tap(StandIn.first(a.content, "Sun"));
        // The poster view is the first child of the card two levels above the title text, and
        // posters.urls records the URL loaded into each view.
        View card = (View) StandIn.first(a.content, "Night Ferry").getParent().getParent();
        assertEquals("https://addon.test/img/night-ferry-poster.png", a.posters.urls.get(((android.view.ViewGroup) card).getChildAt(0)));
        tap(StandIn.first(a.content, "Mon"));
        assertTrue(shown(a).contains("Lantern Street") && !shown(a).contains("Night Ferry"));
        tap(StandIn.first(a.content, "Hindi dub"));
        // The wait ends once hindiFeed reports the loaded data as that feed, and the Monday list
        // changes with it.
        assertTrue(StandIn.await(() -> Schedule.hindiFeed(a.scheduleData), 15000));
        assertTrue(shown(a).contains("Copper Wings") && !shown(a).contains("Lantern Street"));
    }

    /** Schedule.fetchAniList and filtered, which the tab and the job rest on: adult entries dropped, title and poster fallbacks, range views. */
    @Test public void scheduleRules() throws Exception {
        StandIn.start();
        JSONObject data = Schedule.fetchAniList();
        assertFalse(data.toString().contains("Adult Entry"));
        // today is computed in Schedule.INDIA so it agrees with the dates in the returned rows.
        java.time.LocalDate today = java.time.LocalDate.now(Schedule.INDIA), monday = Schedule.monday(today);
        // Range 0 keeps only today's rows, and range 1 only tomorrow's.
        for (Schedule.Row r : Schedule.filtered(data, today, today, 0, false)) assertEquals(today, r.date);
        for (Schedule.Row r : Schedule.filtered(data, today, today, 1, false)) assertEquals(today.plusDays(1), r.date);
        // Range 2 covers the week from Monday to Sunday: the first row is on Monday and the last
        // on Monday plus 6.
        List<Schedule.Row> week = Schedule.filtered(data, today, today, 2, false);
        assertEquals(monday, week.get(0).date);
        assertEquals(monday.plusDays(6), week.get(week.size() - 1).date);
        JSONObject starfall = week.stream().map(r -> r.item).filter(i -> i.optString("id").equals("900004")).findFirst().get();
        assertEquals("Starfall Academy", starfall.getString("title"));
        assertTrue(starfall.getString("poster_url").endsWith("starfall-academy-poster.png"));
    }

    static void runAlertJob() {
        ScheduleNotificationJob job = Robolectric.buildService(ScheduleNotificationJob.class).create().get();
        // Only the job id, ScheduleNotifications.JOB, is filled in; the other arguments are left
        // empty.
        job.onStartJob(new JobParameters(null, null, ScheduleNotifications.JOB, null, null, null, 0, false, false, false, null, null, null));
        ShadowJobService s = Shadow.extract(job);
        // The job finishes in the background, so the shadow's finished flag is waited on for up to
        // 20 seconds.
        assertTrue(StandIn.await(s::getIsJobFinished, 20000));
    }

    @Test public void alertJobRemindsLinkedTitle() throws Exception {
        StandIn.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = open("Settings");
        // The series is stored without a scheduleLink, so the first job run should post nothing.
        a.prefs().edit().putString("library", new JSONArray().put(new JSONObject().put("title", "Moonlit Blade").put("type", "Series").put("status", "Watching")).toString()).commit();
        tap(StandIn.first(a.content, "Notifications, Schedule and new-episode alerts"));
        Switch reminders = (Switch) StandIn.find(a.content, "Schedule episode reminders").stream().filter(v -> v instanceof Switch).findFirst().get();
        tap(reminders);
        // Turning reminders on schedules the job.
        assertNotNull(a.getSystemService(JobScheduler.class).getPendingJob(ScheduleNotifications.JOB));
        runAlertJob();
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(nm).size());
        a.tab = "Schedule"; a.page = ""; a.render();
        assertTrue(StandIn.await(() -> a.scheduleData != null, 15000));
        // The sample's Moonlit Blade aired half an hour before the stand-in started.
        tap(StandIn.first(a.content, java.time.ZonedDateTime.now(Schedule.INDIA).minusMinutes(30).getDayOfWeek().getDisplayName(java.time.format.TextStyle.SHORT, Locale.US)));
        tap(StandIn.first(a.content, "Moonlit Blade"));
        save();
        // After saving, item 0 of the next dialog links the stored Moonlit Blade, as the
        // scheduleLink check confirms.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("900001", a.readLibrary().getJSONObject(0).getJSONObject("scheduleLink").getString("id"));
        runAlertJob();
        // Once the series is linked, the job posts a reminder whose tap opens ProfileActivity.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Scheduled episode reminder", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ProfileActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        a.tab = "Settings"; a.page = "settingsGroup:notifications"; a.render();
        tap(StandIn.find(a.content, "Schedule episode reminders").stream().filter(v -> v instanceof Switch).findFirst().get());
        // Turning reminders off again leaves no notification posted.
        assertEquals(0, shadowOf(nm).size());
    }

    /** Linking needs an AniList id and a Series; a retitled source no longer counts; Hindi listings can't be linked. */
    @Test public void linkRules() throws Exception {
        JSONObject item = new JSONObject().put("id", "900001").put("title", "Moonlit Blade").put("season_name", "TV").put("dub_languages", new JSONArray().put("Japanese"));
        JSONObject series = new JSONObject().put("type", "Series").put("scheduleLink", ScheduleAlertPolicy.mapping(item));
        // A link counts only for a Series whose stored link still matches the item's title.
        assertTrue(ScheduleAlertPolicy.linked(series, item));
        assertFalse(ScheduleAlertPolicy.linked(new JSONObject(series.toString()).put("type", "Movies"), item));
        assertFalse(ScheduleAlertPolicy.linked(series, new JSONObject(item.toString()).put("title", "Moonlit Blade II")));
        // Ids with the hd: prefix are rejected when a mapping is built.
        try { ScheduleAlertPolicy.mapping(new JSONObject(item.toString()).put("id", "hd:900001")); fail(); } catch (IllegalArgumentException expected) {}
        MainActivity a = open("Library");
        LibraryPage.add(a, new JSONObject().put("url", StandIn.ADDON), new JSONObject().put("id", "tt9").put("type", "movie").put("name", "Film"));
        // The catalogue type movie is stored as the Library type Movies, with an addedAt time.
        assertEquals("Movies", a.readLibrary().getJSONObject(0).getString("type"));
        assertTrue(a.readLibrary().getJSONObject(0).getLong("addedAt") > 0);
        SchedulePage.link(a, new JSONObject(item.toString()).put("id", "hd:1"));
        assertTrue(StandIn.texts(a.getWindow().getDecorView()).contains("can't be linked"));
        SchedulePage.link(a, item);
        // With no series in the Library, link shows a message and opens no dialog.
        assertTrue(StandIn.texts(a.getWindow().getDecorView()).contains("Add the series to your Library first"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

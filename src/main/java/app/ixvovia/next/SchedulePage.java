/*
 * Draws the Schedule tab and the Notifications settings group into MainActivity's content view,
 * rebuilding them on each a.render(). A State per activity, kept in a WeakHashMap, holds the load
 * flag, the last error, the chosen range and a deferred notification test from one render to the
 * next. schedule() starts load() when nothing is cached, nothing is loading and no error is set.
 * load() fetches on a.searchPool and posts back to the UI thread, keeping the result only if the
 * source and profile are unchanged. Cards let the user link a listing to a Library series by
 * writing "scheduleLink" into the stored library JSON. The notification toggles and tests go
 * through allowed(), which may ask Android for POST_NOTIFICATIONS, and permitted() handles the
 * answer.
 */
package app.ixvovia.next;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Schedule tab (AniList or Hindi dub airings, linking a Library series) and the Notifications settings group. */
final class SchedulePage {
    /**
     * Request code that allowed() passes to requestPermissions, so the answer can be told apart
     * from other permission requests.
     */
    static final int PERMISSION = 58_102;
    /**
     * Range button labels. The tapped index is stored in State.view and handed to
     * Schedule.filtered, so reordering these changes which range each button selects.
     */
    static final String[] VIEWS = {"Today", "Tomorrow", "This week", "Next week"};
    /** Per activity: a load in flight, the last load error, the range shown (a Schedule.filtered view; 3 is next week) and what waits for the permission. */
    static final class State { boolean loading; String error; int view = 2; Runnable allowed; }
    /**
     * Weak keys let an activity's State be collected once nothing else references the activity.
     */
    static final Map<MainActivity, State> states = new WeakHashMap<>();
    /**
     * Creates the State lazily on first use. The map has no locking; the worker in load() works
     * with a State captured beforehand instead of calling this.
     */
    static State state(MainActivity a) { State s = states.get(a); if (s == null) states.put(a, s = new State()); return s; }

    static void schedule(MainActivity a) {
        State s = state(a);
        // A load starts only when there is no data, no load in flight and no recorded error. After
        // a failure this stops every render from refetching, so the user must press Retry.
        if (a.scheduleData == null && !s.loading && s.error == null) load(a, false);
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(a.text("Schedule", 28, a.INK, true), new LinearLayout.LayoutParams(0, -2, 1));
        for (int i = 0; i < 2; i++) {
            String label = i == 0 ? "AniList" : "Hindi dub";
            View.OnClickListener click = new MainActivity$SchedSrcClick(a, i);
            // The active source's button is drawn filled: index 1 matches scheduleHindi true and
            // index 0 matches false.
            head.addView((i == 1) == a.scheduleHindi ? a.primary(label, click) : a.button(label, click));
        }
        TextView info = a.button("ⓘ", new MainActivity$HazInfoClick(a));
        info.setContentDescription("About schedule sources");
        head.addView(info);
        a.content.addView(head);
        JSONObject data = a.scheduleData;
        LinearLayout status = new LinearLayout(a);
        status.setGravity(Gravity.CENTER_VERTICAL);
        // Status text precedence: the loading text first, then the error, then an empty line when
        // there is no data, else the source name with its update time.
        status.addView(a.text(s.loading ? "Loading the schedule…" : s.error != null ? s.error : data == null ? ""
                : (a.scheduleHindi ? "Hindi dub · updated " + Schedule.hindiUpdated(data) : "AniList · updated " + Schedule.updated(data)), 12, a.MUTED, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        // No button is shown while loading. force=true skips the six-hour stored copy, and the
        // render right after shows "Loading…" at once, because load() sets the flag synchronously.
        if (!s.loading) status.addView(a.button(s.error != null ? "Retry" : "Refresh", v -> { load(a, true); a.render(); }));
        a.content.addView(status);
        LinearLayout range = new LinearLayout(a);
        for (int i = 0; i < VIEWS.length; i++) {
            int view = i;
            // The range index lives in State, not in the views, so it survives the full rebuild
            // that render() does.
            View.OnClickListener click = v -> { s.view = view; a.render(); };
            range.addView(i == s.view ? a.primary(VIEWS[i], click) : a.button(VIEWS[i], click));
        }
        a.content.addView(range);
        // Today is taken in Schedule.INDIA's zone rather than the device's. It and the date one
        // week later are passed to Schedule.filtered together with the range index and the source.
        LocalDate today = LocalDate.now(Schedule.INDIA);
        List<Schedule.Row> rows = data == null ? new ArrayList<>() : Schedule.filtered(data, today, today.plusWeeks(1), s.view, a.scheduleHindi);
        // The empty-range message is held back during a load, so it never flashes before the data
        // arrives.
        if (rows.isEmpty() && !s.loading) a.content.addView(a.text(a.scheduleHindi ? "No Hindi dub listings in this range." : "Nothing on the schedule in this range.", 14, a.MUTED, false));
        for (Schedule.Row row : rows) { a.content.addView(card(a, row)); a.gap(a.content, 10); }
    }

    /** A show card: artwork, title, the listed time and the linked Library title; a tap opens the entry. */
    static View card(MainActivity a, Schedule.Row row) {
        JSONObject item = row.item;
        // optString gives "" for a missing key, so a listing without poster_url gets the generated
        // tile below.
        String title = item.optString("title"), poster = item.optString("poster_url");
        LinearLayout card = new LinearLayout(a);
        card.setPadding(a.dp(10), a.dp(10), a.dp(10), a.dp(10));
        card.setBackground(a.glass());
        LinearLayout art = new LinearLayout(a);
        PosterFrame frame = a.posterFrame(12);
        if (poster.isEmpty()) frame.addView(ScheduleArtwork.tile(a, title, item.optString("season_name")), new FrameLayout.LayoutParams(-1, -1));
        else {
            PosterFrame.Image image = new PosterFrame.Image(a, frame);
            frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
            a.loadPoster(poster, image);
        }
        art.addView(frame, new LinearLayout.LayoutParams(a.dp(64), -2));
        card.addView(art);
        LinearLayout info = new LinearLayout(a);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(a.dp(12), 0, 0, 0);
        info.addView(a.text(title, 16, a.INK, true));
        info.addView(a.text(Schedule.display(row), 13, a.INK, false));
        info.addView(a.text(item.optString("season_name") + " · " + item.optString("frequency"), 12, a.MUTED, false));
        // Each card rescans the whole stored library, so the work grows with cards times library
        // size.
        JSONObject linked = linkedEntry(a, item);
        if (linked != null) info.addView(a.text("Linked to " + linked.optString("title") + " in your Library", 12, a.LAV, false));
        card.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        // The tap opens entry(), which offers linking. The card itself does not change state.
        card.setOnClickListener(v -> entry(a, item));
        return card;
    }

    /**
     * Returns the first Library entry that ScheduleAlertPolicy.linked matches to the listing, or
     * null. Null array elements are skipped.
     */
    static JSONObject linkedEntry(MainActivity a, JSONObject item) {
        JSONArray library = a.readLibrary();
        for (int i = 0; i < library.length(); i++) {
            JSONObject e = library.optJSONObject(i);
            if (e != null && ScheduleAlertPolicy.linked(e, item)) return e;
        }
        return null;
    }

    /** A schedule entry's details, with linking it to a Library series for reminders. */
    static void entry(MainActivity a, JSONObject item) {
        // The note joins extra_note with a warning when hd_reported is non-zero. With an empty
        // extra_note and a report, the note is "\nReported, not confirmed." and trims to one line.
        // With neither, it trims to empty and no line is added.
        String note = item.optString("extra_note") + (item.optInt("hd_reported", 0) != 0 ? "\nReported, not confirmed." : "");
        new AccentDialogBuilder(a).setTitle(item.optString("title"))
                .setMessage(item.optString("season_name") + "\n" + item.optString("frequency") + (note.trim().isEmpty() ? "" : "\n" + note.trim()))
                .setPositiveButton("Link to Library series", (d, w) -> link(a, item)).setNegativeButton("Close", null).show();
    }

    /** Lists the Library series; choosing one links it to item (ScheduleAlertPolicy.mapping), choosing the linked one unlinks it. */
    static void link(MainActivity a, JSONObject item) {
        JSONObject mapping;
        // mapping() throws for a listing with no source ID, which the message says covers every
        // Hindi dub listing. That exception is the only signal to stop here.
        try { mapping = ScheduleAlertPolicy.mapping(item); }
        catch (Exception e) { notice(a, "This listing has no source ID, so it can't be linked. Hindi dub listings can't be linked."); return; }
        JSONArray library = a.readLibrary();
        // series[k] is the library index of dialog item k, so the dialog position w maps back to
        // the right entry even though non-series entries are skipped.
        List<Integer> series = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < library.length(); i++) {
            JSONObject e = library.optJSONObject(i);
            // Only entries typed exactly "Series" are offered.
            if (e == null || !"Series".equals(e.optString("type"))) continue;
            series.add(i);
            names.add((ScheduleAlertPolicy.linked(e, item) ? "✓ " : "") + e.optString("title"));
        }
        if (series.isEmpty()) { notice(a, "Add the series to your Library first (Library, +), then link it here."); return; }
        // The callback edits and saves the same library array that was read before the dialog
        // opened, writing the whole array back.
        new AccentDialogBuilder(a).setTitle("Link “" + item.optString("title") + "” to").setItems(names.toArray(new String[0]), (d, w) -> {
            try {
                JSONObject e = library.getJSONObject(series.get(w));
                // Choosing the already-linked series removes its link, and choosing any other
                // series stores the mapping. So the same row toggles.
                if (ScheduleAlertPolicy.linked(e, item)) e.remove("scheduleLink"); else e.put("scheduleLink", mapping);
                a.prefs().edit().putString("library", library.toString()).apply();
                // The toast follows the state after the toggle: a present key means it was just
                // linked.
                YoruToast.show(a, e.has("scheduleLink") ? "Linked. Turn on episode reminders in Settings → Notifications." : "Link removed");
                a.render();
            } catch (Exception ignored) {}
        }).show();
    }

    static void notice(MainActivity a, String message) { new AccentDialogBuilder(a).setTitle("Schedule alerts").setMessage(message).setPositiveButton("OK", null).show(); }

    /** Loads the selected source off the UI thread; AniList comes from the profile's stored copy while it is under six hours old. */
    static void load(MainActivity a, boolean force) {
        State s = state(a);
        // Source and profile are captured now so the result can be discarded if either changes
        // while the fetch runs.
        boolean hindi = a.scheduleHindi;
        String profile = a.profileId;
        // The stored copy is used only for AniList without force. It must pass Schedule.anilist
        // and be under 6 hours old (21,600,000 ms). Fetched 5 hours ago, it is reused without
        // setting loading, and schedule() shows it in the same pass because it reads scheduleData
        // after calling load.
        if (!hindi && !force) try {
            JSONObject stored = new JSONObject(a.prefs().getString("scheduleData", "{}"));
            if (Schedule.anilist(stored) && System.currentTimeMillis() - a.prefs().getLong("scheduleFetched", 0) < 6 * 3_600_000L) { a.scheduleData = stored; return; }
        } catch (Exception ignored) {}
        // Set before the task is queued so the calling render already shows the loading text and
        // hides Refresh.
        s.loading = true;
        s.error = null;
        a.searchPool.execute(() -> {
            JSONObject data = null;
            // Any fetch exception leaves data null, which is reported as the generic connection
            // error.
            try { data = hindi ? Schedule.fetchHindi(a) : Schedule.fetchAniList(); } catch (Exception ignored) {}
            JSONObject got = data;
            a.runOnUiThread(() -> {
                // Cleared even when the result is discarded, so a later schedule() can start a new
                // load.
                s.loading = false;
                if (a.destroyed) return;
                // A stale result, from a source or profile the user has since left, changes
                // neither the data nor the error.
                if (hindi == a.scheduleHindi && Objects.equals(profile, a.profileId)) {
                    if (got == null) s.error = "Could not load the schedule. Check the connection and retry.";
                    else {
                        a.scheduleData = got;
                        // Only AniList data is persisted, together with the fetch time that the
                        // six-hour check reads.
                        if (!hindi) a.prefs().edit().putString("scheduleData", got.toString()).putLong("scheduleFetched", System.currentTimeMillis()).apply();
                    }
                }
                // The re-render happens only if the Schedule tab is still current, so other tabs
                // are not redrawn.
                if ("Schedule".equals(a.tab)) a.render();
            });
        });
    }

    /** Artwork for a title without a poster: its initials on a colour taken from title and type, drawn without text views. */
    static View artTile(MainActivity a, String title, String type) {
        StringBuilder initials = new StringBuilder();
        // Takes up to two initials, the first code point of each whitespace-separated word, so
        // "one piece film" gives "op", drawn as "OP". An empty or blank title draws nothing.
        for (String w : String.valueOf(title).trim().split("\\s+")) if (!w.isEmpty() && initials.length() < 2) initials.appendCodePoint(w.codePointAt(0));
        // The % can be negative for a negative hash, and abs maps it into 0..359. For example, a
        // hash remainder of -5 becomes 5. Taking abs after % avoids overflow on Integer.MIN_VALUE.
        float hue = Math.abs((title + "|" + type).hashCode() % 360);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xEEFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        View tile = new View(a) {
            @Override protected void onDraw(Canvas c) {
                // The text size is set at draw time as 34% of the current width, so the initials
                // scale with the tile's laid-out size.
                paint.setTextSize(getWidth() * 0.34f);
                // Subtracting half of ascent plus descent moves the baseline so the glyphs sit
                // vertically centred.
                c.drawText(initials.toString().toUpperCase(), getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            }
        };
        // A diagonal gradient runs from the hue to the hue plus 40 (wrapped at 360), ending darker
        // and more saturated.
        tile.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                Color.HSVToColor(new float[]{hue, .45f, .6f}), Color.HSVToColor(new float[]{(hue + 40) % 360, .55f, .22f})}));
        return tile;
    }

    static void switchSource(MainActivity a, int src) {
        // Picking the source already shown does nothing, which avoids discarding its data.
        if ((src == 1) == a.scheduleHindi) return;
        a.scheduleHindi = src == 1;
        // Clearing the data and the error lets the next schedule() render start a load for the new
        // source.
        a.scheduleData = null;
        state(a).error = null;
        a.render();
    }

    static void sourceDetails(MainActivity a) {
        JSONObject data = a.scheduleData;
        // Each source's update time is added only when the loaded data belongs to that source.
        new AccentDialogBuilder(a).setTitle("Schedule sources").setMessage("AniList: original broadcast times from " + Schedule.SOURCE
                + ", shown in IST. They are listed times, not confirmed releases." + (data != null && !a.scheduleHindi ? " Updated " + Schedule.updated(data) + "." : "")
                + "\n\nHindi dub: the list bundled with the app or the live dub feed, whichever is newer. Reported premieres are marked as not confirmed."
                + (data != null && a.scheduleHindi ? " Updated " + Schedule.hindiUpdated(data) + "." : "")
                + "\n\nTap a show to link it to a Library series for reminders (AniList listings only).")
                .setPositiveButton("OK", null).show();
    }

    /** The Notifications settings group: schedule alerts, new-episode alerts and the notification test. */
    static void notifications(MainActivity a) {
        String p = a.profileId;
        a.content.addView(toggle(a, "Schedule episode reminders", "Near the listed time of a Library series linked to a Schedule entry", "scheduleEpisodeAlerts"));
        a.content.addView(toggle(a, "New Schedule listings", "When new series appear on the AniList schedule", "scheduleListingAlerts"));
        // Status lines come from ScheduleNotifications and EpisodeAlerts for the current profile.
        a.content.addView(a.text(ScheduleNotifications.status(a, p), 12, a.MUTED, false));
        a.gap(a.content, 12);
        a.content.addView(toggle(a, "New episode alerts", "When an episode of a series in your Library has aired", EpisodeAlerts.KEY));
        a.content.addView(a.text(EpisodeAlerts.status(a, p), 12, a.MUTED, false));
        // The permission prompt row is shown only while ScheduleNotifications reports that posting
        // is not permitted.
        if (!ScheduleNotifications.permitted(a)) {
            a.gap(a.content, 8);
            a.content.addView(a.text("Android is not letting Yoru post notifications.", 13, a.INK, false));
            a.content.addView(a.button("Allow notifications", v -> allowed(a)), new LinearLayout.LayoutParams(-2, -2));
        }
        a.gap(a.content, 18);
        a.content.addView(a.text("Notification test", 17, a.INK, true));
        LinearLayout tests = new LinearLayout(a);
        // Tests go through whenAllowed, so a test tapped before permission is granted waits for
        // the answer instead of failing.
        tests.addView(a.button("Post test", v -> whenAllowed(a, () -> NotificationTest.post(a))));
        tests.addView(a.button("Test in 1 min", v -> whenAllowed(a, () -> NotificationTest.queue(a))));
        // Cancelling needs no permission, so it runs directly.
        tests.addView(a.button("Cancel test", v -> { NotificationTest.cancel(a); a.render(); }));
        a.content.addView(tests);
        a.content.addView(a.text(NotificationTest.status(a), 12, a.MUTED, false));
    }

    static View toggle(MainActivity a, String title, String detail, String key) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, a.dp(8), 0, a.dp(8));
        LinearLayout names = new LinearLayout(a);
        names.setOrientation(LinearLayout.VERTICAL);
        names.addView(a.text(title, 16, a.INK, true));
        names.addView(a.text(detail, 12, a.MUTED, false));
        row.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
        Switch on = new Switch(a);
        // Every alert defaults to off when its key has never been stored.
        on.setChecked(a.prefs().getBoolean(key, false));
        on.setContentDescription(title);
        // Each change goes to alerts(), which re-renders, so this row is rebuilt from the stored
        // value.
        on.setOnCheckedChangeListener((b, checked) -> alerts(a, key, checked));
        row.addView(on);
        // Tapping anywhere on the row flips the switch, which fires the same listener.
        row.setOnClickListener(v -> on.toggle());
        return row;
    }

    /** Switches one alert control: on is committed before the job is reconciled; off also cancels its notices. */
    static void alerts(MainActivity a, String key, boolean on) {
        // Episode alerts are handled entirely by EpisodeAlerts.set. The other keys are written
        // here before reconcile, or passed to ScheduleNotifications.off when switched off.
        if (EpisodeAlerts.KEY.equals(key)) EpisodeAlerts.set(a, a.profileId, on);
        else if (on) { a.prefs().edit().putBoolean(key, true).commit(); ScheduleNotifications.reconcile(a); }
        else ScheduleNotifications.off(a, a.profileId, key);
        // Turning any alert on also asks for the notification permission if it is not yet granted.
        if (on) allowed(a);
        a.render();
    }

    /** True when Yoru may post; otherwise asks Android for POST_NOTIFICATIONS (API 33 and up). */
    static boolean allowed(MainActivity a) {
        // Below API 33 there is no runtime permission for posting, so this returns true.
        if (Build.VERSION.SDK_INT < 33 || a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return true;
        // The answer arrives later through the activity, so the caller gets false for now.
        a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION);
        return false;
    }

    /** Runs a notification test now, or once Android allows posting. */
    static void whenAllowed(MainActivity a, Runnable test) {
        // Only one test waits at a time: a second tap before the answer replaces the first one.
        if (allowed(a)) test.run(); else state(a).allowed = test;
        a.render();
    }

    /** The permission answer: the hourly job follows it, and a waiting test runs if it was granted. */
    static void permitted(MainActivity a) {
        // The waiting test is taken and cleared first, so it runs at most once per answer.
        Runnable test = state(a).allowed;
        state(a).allowed = null;
        // The job is reconciled whatever the answer was, and the permission is checked again
        // rather than relying on the request result.
        ScheduleNotifications.reconcile(a);
        if (test != null && ScheduleNotifications.permitted(a)) test.run();
        a.render();
    }
}

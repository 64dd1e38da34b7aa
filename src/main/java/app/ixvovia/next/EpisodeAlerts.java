/*
 * Posts per-profile notifications when a scheduled episode of a Library title has aired. set
 * toggles the preference, stamps the enable time and asks ScheduleNotifications to reconcile.
 * check matches Library entries against catalogue items by normalised name or schedule link, and
 * turns each schedule row into an airing instant. It posts every episode that aired inside the
 * look-back span and is not yet in the per-profile delivered ledger. After each check, the ledger
 * and a readable status line are written back to the profile's preferences.
 */
package app.ixvovia.next;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Opt-in per-profile alerts for airing episodes across every active Library title. */
final class EpisodeAlerts {
    static final String KEY = "newEpisodeAlerts";
    static final String CHANNEL = "yoru_new_episodes_v1";
    /**
     * 48 × 3,600,000 ms.
     */
    static final long WINDOW = 172_800_000L; // look-back for aired episodes (48 hours)

    private EpisodeAlerts() {}

    /**
     * Any failure reading the profile's preferences counts as off.
     */
    static boolean on(Context c, String profile) {
        try { return Profiles.data(c, profile).getBoolean(KEY, false); }
        catch (Exception ignored) { return false; }
    }

    static void set(Context c, String profile, boolean v) {
        SharedPreferences.Editor e = Profiles.data(c, profile).edit().putBoolean(KEY, v);
        // A reopened toggle never re-delivers the historical backlog.
        if (v) e.putLong("newEpSince", System.currentTimeMillis());
        else e.remove("newEpSince");
        // commit writes synchronously, so the change is stored before reconcile runs.
        e.commit();
        ScheduleNotifications.reconcile(c);
    }

    static void channel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Re-creating an existing channel keeps the user's importance setting, which is why this
        // runs on every permission check.
        NotificationChannel ch = new NotificationChannel(CHANNEL, "New episodes",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("A new episode of a title in your Library has aired");
        nm.createNotificationChannel(ch);
    }

    static boolean permitted(Context c) {
        channel(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        NotificationChannel ch = nm.getNotificationChannel(CHANNEL);
        // Alerts need all three: the runtime notification permission on API 33 and above,
        // notifications enabled for the app, and the channel not switched off by the user.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED)
                && nm.areNotificationsEnabled()
                && ch != null && ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    static String norm(String s) {
        // For example, "Re:Zero – S2" becomes "rezeros2"; null becomes the empty string.
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    static String status(Context c, String profile) {
        try {
            // Reports "No check yet" before the first check; any error yields an empty string.
            return Profiles.data(c, profile).getString("newEpStatus", "No check yet");
        } catch (Exception ignored) { return ""; }
    }

    /** Returns the number of newly posted alerts. The ledger dedups across catalogue refreshes. */
    static synchronized int check(Context c, String profile, JSONObject catalog, long now)
            throws Exception {
        // Synchronized on the class, so two concurrent checks cannot both post the same key before
        // the ledger is saved.
        SharedPreferences p = Profiles.data(c, profile);
        if (!p.getBoolean(KEY, false)) return 0;
        if (!permitted(c)) {
            p.edit().putString("newEpStatus", "Notifications are blocked for Yoru in Android settings").apply();
            return 0;
        }
        long since = p.getLong("newEpSince", 0);
        // A missing enable time is replaced by now, so only episodes airing from this check onward
        // are eligible.
        if (since == 0) { since = now; p.edit().putLong("newEpSince", since).apply(); }

        JSONArray lib = new JSONArray(p.getString("library", "[]"));
        Set<String> titles = new HashSet<>();
        List<JSONObject> scheduled = new ArrayList<>();
        for (int i = 0; i < lib.length(); i++) {
            JSONObject it = lib.optJSONObject(i);
            // Movies are skipped; both the entry's title and its meta name are matched, and
            // entries with a schedule link are also kept for link matching.
            if (it != null && !"Movies".equals(it.optString("type"))) {
                titles.add(norm(it.optString("title")));
                JSONObject m = it.optJSONObject("meta");
                if (m != null) titles.add(norm(m.optString("name")));
                if (it.optJSONObject("scheduleLink") != null) scheduled.add(it);
            }
        }
        // Drops the empty key so blank or punctuation-only catalogue titles match nothing.
        titles.remove("");

        JSONObject delivered = new JSONObject(p.getString("newEpDelivered", "{}"));
        List<String> stale = new ArrayList<>();
        Iterator<String> keys = delivered.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Entries older than 30 days (2,592,000,000 ms) are pruned; an unreadable timestamp
            // defaults to now, so that entry is kept.
            if (now - delivered.optLong(key, now) > 30L * 86_400_000L) stale.add(key);
        }
        for (String key : stale) delivered.remove(key);

        JSONArray items = catalog.optJSONArray("items");
        // For example, with alerts enabled 10 h ago the start is the enable time; with alerts
        // enabled 5 days ago the start is now minus 48 h.
        long start = Math.max(since, now - WINDOW);
        int matchedTitles = 0, posted = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject m = items.optJSONObject(i);
            if (m == null) continue;
            String title = titles.contains(norm(m.optString("title")))
                    ? m.optString("title") : null;
            // A name match wins; otherwise the first scheduled Library entry that
            // ScheduleAlertPolicy links to this item supplies the title shown.
            for (JSONObject scheduledTitle : scheduled)
                if (title == null && ScheduleAlertPolicy.linked(scheduledTitle, m))
                    title = scheduledTitle.optString("title", m.optString("title"));
            if (title == null) continue;
            matchedTitles++;
            JSONArray sched = m.optJSONArray("episode_schedule");
            JSONObject episodes = m.optJSONObject("episodes");
            for (int row = 0; sched != null && row < sched.length(); row++) {
                LocalDate date;
                try { date = LocalDate.parse(sched.optString(row)); }
                catch (Exception bad) { continue; }
                LocalTime air = Schedule.rowTime(m, date);
                if (air == null) continue;
                // Airing date and time are read in the Schedule.INDIA zone, whatever the device
                // zone is.
                long releaseAt = date.atTime(air).atZone(Schedule.INDIA).toInstant().toEpochMilli();
                // Only episodes already aired, since alerts were enabled and within WINDOW.
                if (releaseAt > now || releaseAt < start) continue;
                int ep = episodes == null ? 0 : episodes.optInt(date.toString(), 0);
                // Keyed by item id plus episode number, such as "abc:7", or by the ISO date when
                // no number is known.
                String key = m.optString("id") + ":" + (ep > 0 ? ep : date.toString());
                if (delivered.has(key)) continue;
                // Recorded before posting, so a repeat row within this same check is skipped too.
                delivered.put(key, now);
                post(c, profile, key, title, ep);
                posted++;
            }
        }
        while (delivered.length() > 400) delivered.remove(delivered.keys().next());
        // For example, one matched title and two posts end with "1 Library title on the schedule ·
        // 2 new"; with no posts the last part is omitted.
        String status = "Last check " + Instant.ofEpochMilli(now)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.ENGLISH))
                + " · " + matchedTitles + " Library title" + (matchedTitles == 1 ? "" : "s")
                + " on the schedule" + (posted > 0 ? " · " + posted + " new" : "");
        p.edit().putString("newEpDelivered", delivered.toString())
                .putString("newEpStatus", status).apply();
        return posted;
    }

    static String text(String title, int ep) {
        // For example, ("Show", 7) gives "Show Ep 7 is out", and ep 0 gives "Show new episode is
        // out".
        return title + (ep > 0 ? " Ep " + ep : " new episode") + " is out";
    }

    static void post(Context c, String profile, String key, String title, int ep) {
        Intent i = new Intent(c, ProfileActivity.class);
        // Opens ProfileActivity in a fresh task, clearing whatever the app had open.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String text = text(title, ep);
        Notification n = new Notification.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_yoru_schedule)
            .setContentTitle("New episode")
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(PendingIntent.getActivity(c, (profile + key).hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true).setColor(0xFFCFB4FF).build();
        // The tag is scoped by profile and the id comes from profile plus key, so reposting the
        // same key replaces its notification instead of adding one.
        c.getSystemService(NotificationManager.class)
            .notify("newep:" + profile, (profile + key).hashCode(), n);
    }
}

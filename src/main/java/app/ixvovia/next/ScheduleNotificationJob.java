/*
 * A background job that checks schedule alerts for every profile. `onStartJob` returns at once
 * when no profile has any alert enabled; otherwise `runCheck` runs on a new thread. That thread
 * fetches the schedule once and, per profile, runs episode alerts and, where schedule alerts are
 * enabled, stores the data and evaluates notifications. `onStopJob` sets the `stopped` flag of the
 * newest `Run`, which ends the profile loop and suppresses `jobFinished`.
 */
package app.ixvovia.next;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fetches the schedule when any profile has alerts enabled and runs each profile's checks. */
public class ScheduleNotificationJob extends JobService {
    /**
     * Each start gets its own flag, so stopping the current run does not affect a thread from an
     * earlier start.
     */
    static final class Run { volatile boolean stopped; }
    volatile Run active;

    @Override public boolean onStartJob(JobParameters params) {
        final Run run = active = new Run();
        // With nothing to do, the job is finished immediately and never rescheduled.
        if (!anyOptIn()) { jobFinished(params, false); return false; }
        new Thread(new Runnable() { @Override public void run() { runCheck(run, params); } }).start();
        return true;
    }

    void runCheck(Run run, JobParameters params) {
        try {
            JSONObject data = fetch();
            // Once stopped, no profile is touched; the finally block also skips `jobFinished`.
            if (run.stopped) return;
            long now = System.currentTimeMillis();
            JSONArray ids = Profiles.list(this);
            for (int i = 0; i < ids.length() && !run.stopped; i++) {
                String id = ids.getJSONObject(i).getString("id");
                SharedPreferences p = Profiles.data(this, id);
                if (p.getBoolean("newEpisodeAlerts", false)) {
                    // An episode-alert failure is swallowed so it cannot stop the other profiles
                    // or the schedule checks.
                    try { EpisodeAlerts.check(this, id, data, now); }
                    catch (Exception ignored) { }
                }
                if (!p.getBoolean("scheduleEpisodeAlerts", false)
                        && !p.getBoolean("scheduleListingAlerts", false)) continue;
                ScheduleNotifications.status(this, id, "Feed fetched; checking freshness and baseline", now);
                // `commit` writes synchronously, so the stored data and fetch time are in place
                // before `evaluate` runs.
                p.edit().putString("scheduleData", data.toString()).putLong("scheduleFetched", now).commit();
                ScheduleNotifications.evaluate(this, id, data, now, now);
                // The final status is set only if `evaluate` left the interim text unchanged, so a
                // more specific status it wrote is kept.
                if (p.getString("scheduleAutoStatus", "").equals("Feed fetched; checking freshness and baseline")) {
                    ScheduleNotifications.status(this, id, "Check completed; no new eligible notices", now);
                }
            }
        } catch (Exception failed) {
            // Any failure, including validation inside `fetch`, marks each profile with schedule
            // alerts as failed. Profiles with only episode alerts get no status.
            try {
                JSONArray ids = Profiles.list(this);
                for (int i = 0; i < ids.length() && !run.stopped; i++) {
                    String id = ids.getJSONObject(i).getString("id");
                    SharedPreferences p = Profiles.data(this, id);
                    if (p.getBoolean("scheduleEpisodeAlerts", false)
                            || p.getBoolean("scheduleListingAlerts", false)) {
                        ScheduleNotifications.status(this, id, "Automatic check failed (network or source validation); saved data kept",
                                System.currentTimeMillis());
                    }
                }
            } catch (Exception ignored) { }
        } finally { if (!run.stopped) jobFinished(params, false); }
    }

    /**
     * Any error while reading profiles counts as no opt-in, so the job does no work.
     */
    boolean anyOptIn() {
        try {
            JSONArray ids = Profiles.list(this);
            for (int i = 0; i < ids.length(); i++) {
                SharedPreferences p = Profiles.data(this, ids.getJSONObject(i).getString("id"));
                if (p.getBoolean("scheduleEpisodeAlerts", false)
                        || p.getBoolean("scheduleListingAlerts", false)
                        || p.getBoolean("newEpisodeAlerts", false)) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    static JSONObject fetch() throws Exception {
        JSONObject data = Schedule.fetchAniList();
        // `baseline` is called only to validate the fetched data. Missing items or duplicate ids
        // throw, which sends the run to the failure path.
        ScheduleAlertPolicy.baseline(data); return data;
    }

    @Override public boolean onStopJob(JobParameters params) {
        Run current = active;
        if (current == null) return false;
        // Returning false asks the system not to reschedule this stopped run.
        current.stopped = true;
        return false;
    }
}

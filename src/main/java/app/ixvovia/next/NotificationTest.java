/*
 * Runs a manual notification test, either right away through post or once later through a
 * scheduled job. A private preferences file holds a pending flag and a timestamped status string
 * that each step updates. queue sets pending before scheduling, and run clears it before posting.
 * A cancel between the two therefore stops the post. All methods are synchronized on the class, so
 * their flag updates do not interleave within the process.
 */
package app.ixvovia.next;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.Instant;

final class NotificationTest {
    static final int JOB = 62002;
    static final int NOTICE = 62003;

    static SharedPreferences state(Context context) { return context.getSharedPreferences("yoru_notification_test", Context.MODE_PRIVATE); }
    /**
     * commit writes synchronously, so the status is stored before the method returns; the current
     * instant is appended to every message.
     */
    static void status(Context context, String message) { state(context).edit().putString("status", message + " | " + Instant.now()).commit(); }
    static String status(Context context) { return state(context).getString("status", "No test requested"); }

    static synchronized void post(Context context) {
        if (!ScheduleNotifications.permitted(context)) { status(context, "Blocked by Android permission/channel"); return; }
        Intent open = new Intent(context, ProfileActivity.class).putExtra("notificationTest", true);
        Notification notification = new Notification.Builder(context, "yoru_schedule_v1")
                .setSmallIcon(R.drawable.ic_yoru_schedule).setContentTitle("Yoru notification test")
                .setContentText("Manual test only. Automatic show alerts remain OFF.")
                .setContentIntent(PendingIntent.getActivity(context, NOTICE, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
        // The tag and id pair here matches the one removed in cancel.
        context.getSystemService(NotificationManager.class).notify("yoru-test", NOTICE, notification);
        status(context, "Posted to Android; visible delivery needs your confirmation");
    }

    static synchronized void queue(Context context) {
        // Cancelling first replaces any earlier job and removes a test notification that is still
        // shown.
        cancel(context);
        if (!ScheduleNotifications.permitted(context)) { status(context, "Blocked by Android permission/channel"); return; }
        // The flag is set before scheduling so that a job that starts at once still finds it; it
        // is cleared again if the scheduler rejects the job.
        state(context).edit().putBoolean("pending", true).commit();
        // A minimum latency of 60,000 ms is one minute, and the override deadline of 5 * 60,000 is
        // 300,000 ms, five minutes.
        int result = context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB, new ComponentName(context,
                NotificationTestJob.class)).setMinimumLatency(60_000).setOverrideDeadline(5 * 60_000).build());
        if (result != JobScheduler.RESULT_SUCCESS) state(context).edit().putBoolean("pending", false).commit();
        status(context, result == JobScheduler.RESULT_SUCCESS
                ? "One-shot queued: not before 1 minute; Android may delay beyond 5 minutes"
                : "Android rejected test job");
    }

    static synchronized void cancel(Context context) {
        state(context).edit().putBoolean("pending", false).commit();
        context.getSystemService(JobScheduler.class).cancel(JOB);
        context.getSystemService(NotificationManager.class).cancel("yoru-test", NOTICE);
        status(context, "Test job/notification cancelled");
    }

    static synchronized void run(Context context) {
        // The flag is consumed before posting, so a second start of the same job posts nothing.
        if (!state(context).getBoolean("pending", false)) return;
        state(context).edit().putBoolean("pending", false).commit();
        status(context, "Background job started");
        post(context);
    }
}

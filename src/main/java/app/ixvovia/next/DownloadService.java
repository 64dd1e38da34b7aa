/*
 * Runs queued episode downloads one at a time on a background thread inside a foreground service,
 * and mirrors their progress and results in notifications. kick starts the service. onStartCommand
 * promotes it to the foreground at once, applies any pause or cancel request from a notification
 * button, then makes sure a worker thread exists. The worker pulls tasks from Downloads.next until
 * none remain and records currentId, so refresh, driven by the Downloads listener, can redraw the
 * progress notification for that task. When the queue drains the service stops itself, and
 * timeouts or destruction mark the in-flight task paused.
 */
package app.ixvovia.next;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import org.json.JSONObject;

public class DownloadService extends Service {
    /**
     * Channel id shared by the progress and result notifications; NID is the fixed id of the
     * ongoing foreground notification.
     */
    static final String CH = "yoru_downloads_v1";
    static final int NID = 62092;
    static final String A_KICK = "app.ixvovia.next.dl.KICK";
    static final String A_PAUSE = "app.ixvovia.next.dl.PAUSE";
    static final String A_CANCEL = "app.ixvovia.next.dl.CANCEL";

    /**
     * Registered in onCreate and removed in onDestroy; every change reported by Downloads redraws
     * the progress notification through refresh.
     */
    private final Downloads.Listener listener = new Downloads.Listener() {
        @Override public void changed() { refresh(); }
    };
    private Thread worker;
    /**
     * Written by the worker thread and read from listener and lifecycle callbacks, hence volatile;
     * it is null between tasks.
     */
    private volatile String currentId;
    private volatile String currentTitle = "";
    private PowerManager.WakeLock wake;

    /**
     * Tries a foreground start first; if the platform refuses, it falls back to a plain start, and
     * if that fails too the request is dropped silently.
     */
    public static void kick(Context c) {
        Intent i = new Intent(c, DownloadService.class).setAction(A_KICK);
        try { c.startForegroundService(i); }
        catch (Exception e) { try { c.startService(i); } catch (Exception ignored) {} }
    }

    static void channel(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Created only when absent, at low importance so that progress updates make no sound.
        if (nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "Downloads", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Episode download progress");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        channel(this);
        Downloads.addListener(listener);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Android requires startForeground shortly after a foreground-service start.
        startFg(build(null));
        // A null intent is treated as a plain kick with no id.
        String action = intent == null ? A_KICK : intent.getAction();
        String id = intent == null ? null : intent.getStringExtra("id");
        // Pause and cancel need the task id carried by the notification action; without it the
        // command only wakes the worker.
        if (A_PAUSE.equals(action) && id != null) Downloads.pause(this, id);
        if (A_CANCEL.equals(action) && id != null) Downloads.delete(this, id);
        ensureWorker();
        // Not sticky: the system does not recreate the service after killing it, so the queue is
        // picked up again only on a later start command.
        return START_NOT_STICKY;
    }

    private void startFg(Notification n) {
        try {
            // API 29 and above take an explicit data-sync foreground type.
            if (Build.VERSION.SDK_INT >= 29) startForeground(NID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NID, n);
        } catch (Exception ignored) {} // background-start restriction: worker still runs
    }

    private synchronized void ensureWorker() {
        // Synchronized with the worker's own exit, so at most one worker thread runs; a start
        // while one is alive is a no-op.
        if (worker != null && worker.isAlive()) return;
        worker = new Thread(this::loop, "yoru-downloads");
        worker.start();
    }

    private void loop() {
        try {
            // Wake-lock failures are ignored and downloading proceeds without one; the timeout is
            // 6 × 60 × 60 × 1000 = 21,600,000 ms.
            wake = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Yoru:download");
            wake.acquire(6 * 60 * 60 * 1000L);   // backstop only: released on exit below
        } catch (Throwable ignored) {}
        try {
            JSONObject task;
            while ((task = Downloads.next(this)) != null) {
                // currentId is set before refresh so the first progress notification shows this
                // task.
                currentId = task.optString("id");
                currentTitle = label(task);
                refresh();
                try {
                    Downloads.run(this, task);
                    notifyDone(task, null);
                } catch (Downloads.StopException paused) {
                    // Stopped on request: no result notification.
                } catch (Downloads.RefuseException e) {
                    // A refusal is final: the task is marked failed with the refusal text as its
                    // message.
                    Downloads.set(this, currentId, "failed", e.getMessage());
                    notifyDone(task, e.getMessage());
                } catch (Throwable e) {
                    // Any other error pauses the task so it can be resumed; the message depends on
                    // whether Downloads.online reports connectivity, and it falls back to the
                    // exception's class name when the exception has no message.
                    String why = Downloads.online(this)
                            ? "Download ruk gaya (" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()) + "). Tap Resume."
                            : "Network gaya. Tap Resume when online.";
                    Downloads.set(this, currentId, "paused", why);
                    notifyDone(task, why);
                }
                // Cleared so late listener callbacks stop redrawing the progress notification.
                currentId = null;
            }
        } finally {
            try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignored) {}
            // Cleared before the pending check so ensureWorker below starts a fresh thread instead
            // of seeing this still-alive one.
            synchronized (this) { worker = null; }
            // Restart the worker if anything is still pending so the queue never strands.
            if (Downloads.hasPending(this)) {
                ensureWorker();
            } else {
                stopForeground(true);
                stopSelf();
            }
        }
    }

    static String label(JSONObject t) {
        // The title defaults to Episode; for example, title X with episode 3 gives "X · 3", while
        // an empty episode gives just the title.
        String title = t.optString("title", "Episode");
        String ep = t.optString("episode");
        return ep.isEmpty() ? title : title + " · " + ep;
    }

    private PendingIntent open() {
        // A tap opens the intent from AppIcon.intent with openDownloads set, reusing an existing
        // top instance instead of stacking a new one.
        Intent i = AppIcon.intent(this).putExtra("openDownloads", true).addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, NID, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent action(String act, String id, int req) {
        // With FLAG_UPDATE_CURRENT, a later build for another task replaces the id extra on the
        // existing PendingIntent, so the buttons act on the task drawn last.
        Intent i = new Intent(this, DownloadService.class).setAction(act).putExtra("id", id);
        return PendingIntent.getService(this, req, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification build(JSONObject t) {
        Notification.Builder b = new Notification.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_yoru_download)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open())
                .setCategory(Notification.CATEGORY_PROGRESS);
        // On API 31 and above, asks for the notification to be shown at once rather than after the
        // platform's usual deferral.
        if (Build.VERSION.SDK_INT >= 31) b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        // The null case is the placeholder that satisfies startForeground before any task is
        // known.
        if (t == null) {
            b.setContentTitle("Yoru downloads").setContentText("Starting...").setProgress(0, 0, true);
            return b.build();
        }
        String id = t.optString("id");
        // total defaults to -1 when unknown, which selects the indeterminate branch below.
        long got = t.optLong("bytes"), total = t.optLong("total", -1);
        String phase = t.optString("error");
        b.setContentTitle(label(t));
        if (total > 0) {
            // For example, 50 MB of 200 MB gives 25; min caps the value at 100 if bytes ever
            // exceed total.
            int pct = (int) Math.min(100, got * 100 / total);
            b.setProgress(100, pct, false);
            b.setContentText(pct + "% · " + Downloads.size(got) + " / " + Downloads.size(total)
                    + (phase.isEmpty() ? "" : " · " + phase));
        } else {
            b.setProgress(0, 0, true);
            b.setContentText(Downloads.size(got) + (phase.isEmpty() ? "" : " · " + phase));
        }
        // Both buttons carry the id of the task being drawn.
        b.addAction(new Notification.Action.Builder(null, "Pause", action(A_PAUSE, id, 1)).build());
        b.addAction(new Notification.Action.Builder(null, "Cancel", action(A_CANCEL, id, 2)).build());
        return b.build();
    }

    private void refresh() {
        // Read once into a local because the worker may clear currentId concurrently.
        String id = currentId;
        if (id == null) return;
        JSONObject t = null;
        // Scans the current list for the entry with this id; if an id appears twice, the last
        // entry wins.
        for (JSONObject j : Downloads.list(this)) if (id.equals(j.optString("id"))) t = j;
        // Only update the progress notification while the download is running.
        if (t == null || !"running".equals(t.optString("status"))) return;
        try { getSystemService(NotificationManager.class).notify(NID, build(t)); }
        catch (Exception ignored) {}
    }

    private void notifyDone(JSONObject task, String error) {
        try {
            JSONObject t = null;
            for (JSONObject j : Downloads.list(this)) if (task.optString("id").equals(j.optString("id"))) t = j;
            if (t == null) return;
            String status = t.optString("status");
            if ("paused".equals(status) && error == null) return; // paused without an error: silent
            // Each download's result gets its own notification id.
            Notification.Builder b = new Notification.Builder(this, CH)
                    .setSmallIcon(R.drawable.ic_yoru_download)
                    .setContentTitle(label(t))
                    .setContentIntent(open())
                    .setAutoCancel(true);
            // The result text comes from the stored status, not the passed task: done shows the
            // final size, and anything else shows the error or a generic stopped message.
            if ("done".equals(status))
                b.setContentText("Downloaded · " + Downloads.size(t.optLong("bytes"))
                        + " · play offline in Settings → Downloads");
            else
                b.setContentText(error == null ? "Download stopped" : error);
            getSystemService(NotificationManager.class)
                    .notify(("dl" + task.optString("id")).hashCode(), b.build());
        } catch (Exception ignored) {}
    }

    /**
     * Called when the foreground-service time limit runs out; the running task is marked paused
     * before the service stops.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        String id = currentId;
        if (id != null) Downloads.set(this, id, "paused",
                "Paused by Android time limit. Tap Resume.");
        stopForeground(true);
        stopSelf();
    }

    @Override public void onDestroy() {
        Downloads.removeListener(listener);
        String id = currentId;
        // Only a task that Downloads.live still reports is rewritten as paused, so finished or
        // already-stopped tasks keep their status.
        if (id != null && Downloads.live(this, id)) Downloads.set(this, id, "paused", "Stopped, tap Resume.");
        super.onDestroy();
    }

    /**
     * Not bindable; callers interact only through start commands.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}

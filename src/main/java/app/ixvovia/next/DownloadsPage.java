/*
 * Builds the Downloads settings page from the tasks that Downloads.list returns: one row per task
 * with its progress, state text and actions, then the download folder chooser and the manga part.
 * group registers a single queue listener through watch. The listener is kept in the static field
 * live, re-renders the page while it is shown and unregisters itself otherwise. folder starts the
 * system tree picker with request code FOLDER, and MainActivity hands that answer back to picked.
 * streamAction and download put the download icon on a sources row and enqueue the shown movie or
 * episode, while opened lets a notification intent switch the app to this page.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** The Downloads group of Settings: episode and movie downloads, the download folder, and the manga part. */
final class DownloadsPage {
    /**
     * The value of a.page that watch checks before re-rendering and that opened sets.
     */
    static final String PAGE = "settingsGroup:downloads";
    /**
     * Request code for the folder picker; MainActivity routes results carrying it to picked.
     */
    static final int FOLDER = 4107;
    /**
     * The listener registered by the latest watch call, kept so the next call can remove it before
     * adding its own.
     */
    private static Downloads.Listener live;

    static void group(MainActivity a) {
        watch(a);
        a.content.addView(a.button("Back to Settings", v -> a.backSettings()), new LinearLayout.LayoutParams(-2, -2));
        a.content.addView(a.text("Downloads", 28, a.INK, true));
        List<JSONObject> tasks = Downloads.list(a);
        long used = 0;
        // Bytes are summed over every task, unfinished ones included, so the used figure counts
        // partial downloads too.
        for (JSONObject t : tasks) used += t.optLong("bytes");
        a.content.addView(a.text("Downloaded episodes & movies: " + tasks.size() + " · " + Downloads.size(used) + " · "
                + Downloads.size(Downloads.dir(a).getUsableSpace()) + " free", 13, a.MUTED, false), new LinearLayout.LayoutParams(-1, -2));
        a.content.addView(folder(a), new LinearLayout.LayoutParams(-1, -2));
        a.gap(a.content, 12);
        MdDownloadsPage.videoHeading(a);
        if (tasks.isEmpty()) {
            LinearLayout none = new LinearLayout(a);
            none.setOrientation(LinearLayout.VERTICAL);
            none.addView(a.text("No downloads yet", 16, a.INK, true));
            none.addView(a.text("Tap the download icon beside a source to keep an episode or movie for offline play.", 13, a.MUTED, false));
            a.content.addView(none, new LinearLayout.LayoutParams(-1, -2));
        }
        // Newest first.
        for (int i = tasks.size() - 1; i >= 0; i--) a.content.addView(row(a, tasks.get(i)), new LinearLayout.LayoutParams(-1, -2));
        // The manga part is appended after the video rows, so it renders below them whether or not
        // any video task exists.
        MdDownloadsPage.attach(a);
    }

    /** While the page is shown, any change of the queue renders it again (one pending render at a time). */
    private static void watch(MainActivity a) {
        // Each render calls group and so watch again; removing the old listener first keeps at
        // most one listener from this page on the queue.
        if (live != null) Downloads.removeListener(live);
        AtomicBoolean queued = new AtomicBoolean();
        live = new Downloads.Listener() {
            @Override public void changed() {
                // getAndSet collapses bursts: three changed() calls before the main thread runs
                // give one render. The flag is cleared inside the posted task, so a change after
                // that point queues another render.
                if (queued.getAndSet(true)) return;
                a.getMainExecutor().execute(() -> {
                    queued.set(false);
                    // When the activity is gone or another page is shown, the listener removes
                    // itself instead of rendering; this inside the lambda is still the anonymous
                    // Listener.
                    if (!a.destroyed && "Settings".equals(a.tab) && PAGE.equals(a.page)) a.render();
                    else Downloads.removeListener(this);
                });
            }
        };
        Downloads.addListener(live);
    }

    static LinearLayout row(MainActivity a, JSONObject t) {
        String id = t.optString("id"), status = t.optString("status");
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setContentDescription(DownloadService.label(t));
        LinearLayout art = new LinearLayout(a);
        PosterFrame frame = a.posterFrame(10);
        PosterFrame.Image image = new PosterFrame.Image(a, frame);
        frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        if (!t.optString("poster").isEmpty()) a.loadPoster(t.optString("poster"), image);
        art.addView(frame, new LinearLayout.LayoutParams(a.dp(64), -2));
        row.addView(art);
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(a.dp(12), 0, 0, 0);
        body.addView(a.text(t.optString("title"), 16, a.INK, true));
        if (!t.optString("episode").isEmpty()) body.addView(a.text(t.optString("episode"), 13, a.MUTED, false));
        // total falls back to -1 when the task has no size yet, which the progress and state code
        // treat as unknown.
        long got = t.optLong("bytes"), total = t.optLong("total", -1);
        if (!"done".equals(status)) {
            ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100);
            // The bar spins only for a running task of unknown size; a queued, paused or failed
            // task of unknown size shows an empty bar.
            bar.setIndeterminate("running".equals(status) && total <= 0);
            // Percent from bytes, e.g. 2,300,000 of 5,000,000 gives 46; min caps it at 100 if more
            // bytes arrive than the stated total.
            bar.setProgress(total > 0 ? (int) Math.min(100, got * 100 / total) : 0);
            body.addView(bar, new LinearLayout.LayoutParams(-1, a.dp(6)));
        }
        body.addView(a.text(state(t), 12, a.MUTED, false));
        LinearLayout actions = new LinearLayout(a);
        // done gets Play offline, queued or running gets Pause, and every other status (paused,
        // failed or unknown) gets Resume.
        if ("done".equals(status)) actions.addView(a.primary("Play offline", v -> play(a, t)));
        else if ("queued".equals(status) || "running".equals(status)) actions.addView(a.button("Pause", v -> Downloads.pause(a, id)));
        else actions.addView(a.button("Resume", v -> Downloads.resume(a, id)));
        // Delete is behind a confirmation dialog; only its positive button calls Downloads.delete.
        actions.addView(a.button("Delete", v -> new AccentDialogBuilder(a).setTitle("Delete download?")
                .setMessage(DownloadService.label(t) + " will be removed from this device.")
                .setPositiveButton("Delete", (d, w) -> Downloads.delete(a, id)).setNegativeButton("Cancel", null).show()));
        body.addView(actions);
        row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /** "Downloading · 45% · 2.3 MB / 5.0 MB", "Paused · …", "Downloaded · 5.0 MB". */
    static String state(JSONObject t) {
        String status = t.optString("status"), error = t.optString("error");
        long got = t.optLong("bytes"), total = t.optLong("total", -1);
        // The total is shown only when known, e.g. "2.3 MB / 5.0 MB", else just the bytes
        // received.
        String of = Downloads.size(got) + (total > 0 ? " / " + Downloads.size(total) : "");
        String why = error.isEmpty() ? "" : " · " + error;
        switch (status) {
            // e.g. 2.3 MB of 5.0 MB gives "Downloading · 46% · 2.3 MB / 5.0 MB"; the percent is
            // left out when total is unknown.
            case "running": return "Downloading · " + (total > 0 ? Math.min(100, got * 100 / total) + "% · " : "") + of + why;
            // A queued task never shows its error, and shows sizes only once some bytes exist.
            case "queued": return "Queued" + (got > 0 ? " · " + of : "");
            case "paused": return "Paused · " + of + why;
            case "failed": return "Failed" + why;
            // done and any unrecognised status both land here, showing the bytes received without
            // a total.
            default: return "Downloaded · " + Downloads.size(got) + why;
        }
    }

    /** Opens the player on the finished task's local file or exported document. */
    static void play(MainActivity a, JSONObject t) {
        // The second argument selects the video (false) or a separate audio track (true); audio
        // may be null and is then not passed on.
        String url = Downloads.media(t, false), audio = Downloads.media(t, true);
        // file: URLs are checked on disk, and any other URL is checked through
        // DownloadFolder.exists; a null or missing file stops here with a notice.
        if (url == null || (url.startsWith("file:") ? !new File(Uri.parse(url).getPath()).isFile() : !DownloadFolder.exists(a, url))) {
            notice(a, "The downloaded file is missing. Delete this download and save it again.");
            return;
        }
        Intent i = new Intent(a, PlatformPlayerActivity.class).putExtra("profileId", a.profileId).putExtra("url", url)
                .putExtra("offline", true).putExtra("title", t.optString("title")).putExtra("episode", t.optString("episode"))
                .putExtra("type", t.optString("type")).putExtra("videoId", t.optString("videoId")).putExtra("key", t.optString("key"));
        if (audio != null) i.putExtra("audioUrl", audio);
        a.startActivity(i);
    }

    static LinearLayout folder(MainActivity a) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(a.text("Download folder", 16, a.INK, true));
        box.addView(a.text(DownloadFolder.label(a), 13, a.MUTED, false));
        if (DownloadFolder.chosenButLost(a))
            box.addView(a.text("Access to the chosen folder was lost. New downloads stay in app storage until you choose it again.", 12, 0xFFFFB4A8, false));
        LinearLayout actions = new LinearLayout(a);
        actions.addView(a.button(DownloadFolder.tree(a) == null ? "Choose folder" : "Change folder", v -> {
            try {
                // The persistable grant flag is what allows DownloadFolder.set to keep access
                // later; the catch covers a device with no activity able to answer this intent.
                a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), FOLDER);
            } catch (Exception e) { notice(a, "No folder picker is available on this device."); }
        }));
        // The reset button depends on a stored tree string, not on current access, so it is still
        // offered when access to the chosen folder was lost.
        if (!DownloadFolder.sp(a).getString("tree", "").isEmpty())
            actions.addView(a.button("Use app storage", v -> { DownloadFolder.reset(a); a.render(); }));
        box.addView(actions);
        return box;
    }

    /** The folder picker's answer (MainActivity.onActivityResult, request FOLDER). */
    static void picked(MainActivity a, int result, Intent data) {
        // A cancelled pick or one without a URI leaves the setting as it was and skips the render.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return;
        if (!DownloadFolder.set(a, data.getData())) notice(a, "Couldn't keep access to that folder. Downloads stay in app storage.");
        a.render();
    }

    /** The download notification's "openDownloads" extra shows this page, with Premium as Settings asks. */
    static boolean opened(MainActivity a, Intent i) {
        if (i == null || !i.getBooleanExtra("openDownloads", false)) return false;
        // The extra is consumed before the Premium check, so a later check of the same intent
        // returns false even when Premium is on.
        i.removeExtra("openDownloads");
        if (!Premium.on(a)) return false;
        a.tab = "Settings";
        a.page = PAGE;
        a.settingsReturn = "";
        return true;
    }

    /** The Download action of one playable stream on the sources page, added to its row. */
    static void streamAction(MainActivity a, JSONObject provider, JSONObject stream, LinearLayout row) {
        ImageView icon = new ImageView(a);
        icon.setImageResource(R.drawable.ic_yoru_download);
        icon.setColorFilter(a.INK);
        icon.setContentDescription("Download");
        icon.setPadding(a.dp(10), a.dp(10), a.dp(10), a.dp(10));
        // The Premium gate is checked on each tap, not when the icon is built.
        icon.setOnClickListener(v -> { if (PremiumUi.gate(a, "Downloads")) download(a, provider, stream); });
        row.addView(icon, new LinearLayout.LayoutParams(a.dp(44), a.dp(44)));
    }

    /** Behind the gate: queues the stream of the movie or episode the sources page shows. */
    static void download(MainActivity a, JSONObject provider, JSONObject stream) {
        // Without active metadata an empty object is used, so the type then comes from
        // a.activeType and the name is empty.
        JSONObject meta = a.activeMeta == null ? new JSONObject() : a.activeMeta, video = null;
        if (!"movie".equals(meta.optString("type", a.activeType))) {
            String ep = a.activeEpisode == null ? "" : a.activeEpisode;
            JSONArray videos = meta.optJSONArray("videos");
            // Looks up the active episode by id in the metadata's videos; the loop does not stop,
            // so the last matching entry wins.
            for (int i = 0; videos != null && i < videos.length(); i++)
                if (videos.optJSONObject(i) != null && ep.equals(videos.optJSONObject(i).optString("id"))) video = videos.optJSONObject(i);
            // When no entry matches, a bare object holding only the episode id is queued; for a
            // movie video stays null.
            if (video == null) try { video = new JSONObject().put("id", ep); } catch (Exception ignored) { }
        }
        try {
            Downloads.enqueue(a, provider, meta, video, stream, meta.optString("name"));
            notice(a, "Downloading. Follow it in Settings → Downloads.");
        } catch (Downloads.RefuseException e) { notice(a, e.getMessage()); }
    }

    static void notice(MainActivity a, String message) {
        new AccentDialogBuilder(a).setTitle("Download").setMessage(message).setPositiveButton("OK", null).show();
    }
}

/*
 * Builds the MangaDex section of the downloads screen from chapter folders on disk and handles
 * each saved chapter's read, retry and removal actions. items reads every folder's manifest,
 * filters it through MdPolicy and sorts it by title. attach turns each result into a row, and
 * refreshRow and status work out that row's state from MdOffline.jobs plus the complete and
 * partial checks. A retry registers a Job in MdOffline.jobs before running on MdOffline.IO, and
 * runRetry removes it when done, so that map is the shared record of running downloads. Covers
 * come from cover.png in the chapter folder, or are fetched and then written there.
 */
package app.ixvovia.next;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Lists saved MangaDex chapters on the downloads screen. */
final class MdDownloadsPage {

    /** Adds a header and one row per saved or partial chapter to the downloads screen. */
    static void attach(MainActivity a) {
        // With no rows, no header is added either, so the whole section is absent.
        List<JSONObject> rows = items(a);
        if (rows.isEmpty()) return;
        LinearLayout head = new LinearLayout(a);
        head.addView(a.text("MangaDex offline chapters", 19, a.INK, true));
        TextView requests = new TextView(a);
        requests.setText("Removal requests");
        requests.setOnClickListener(v -> openRemovals(a, v));
        head.addView(requests);
        a.content.addView(head);
        // Each row's listeners capture that chapter's own id and manifest: tapping the status
        // opens or retries it, and a long press asks to remove it.
        for (JSONObject job : rows) {
            String id = job.optString("id");
            LinearLayout row = new LinearLayout(a);
            ImageView icon = new ImageView(a);
            cover(a, job, icon);
            row.addView(icon);
            LinearLayout body = new LinearLayout(a);
            body.setOrientation(LinearLayout.VERTICAL);
            body.addView(a.text(job.optJSONObject("manga").optString("title"), 15, a.INK, true));
            TextView detail = new TextView(a);
            body.addView(detail);
            row.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView status = new TextView(a);
            status.setOnClickListener(v -> open(id, a, job, v));
            row.addView(status);
            row.setOnLongClickListener(v -> { confirmRemove(a, id, v); return true; });
            a.content.addView(row);
            // Labels and visibility are set only after the row is in the layout, and refreshRow
            // may hide it straight away.
            refreshRow(a, id, row, detail, job, status);
        }
    }

    /**
     * Any folder whose manifest throws while being read or checked is skipped silently, and a null
     * listing (root missing or unreadable) gives an empty list.
     */
    static List<JSONObject> items(Context c) {
        List<JSONObject> out = new ArrayList<>();
        File[] dirs = MdOffline.root(c).listFiles(); if (dirs == null) return out;
        for (File dir : dirs) {
            try { JSONObject o = MdOffline.manifest(dir);
                // A manifest is kept only when MdPolicy accepts the manga and its groupIds are not
                // denied.
                if (MdPolicy.md(MangaDex.Manga.fromJson(o.getJSONObject("manga")))
                        && !MdPolicy.denied(c, o.optString("groupIds"))) out.add(o);
            } catch (Exception ignored) {}
        }
        // Titles are compared ignoring case, so "berserk" sorts before "Claymore".
        Collections.sort(out, (x, y) -> x.optJSONObject("manga").optString("title")
                .compareToIgnoreCase(y.optJSONObject("manga").optString("title")));
        return out;
    }

    static void videoHeading(MainActivity a) {
        a.content.addView(a.text("Episodes & movies", 19, a.INK, true));
    }

    private static void refreshRow(MainActivity a, String id,
            LinearLayout row, TextView detail, JSONObject job, TextView status) {
        // Nothing is updated once the activity is finishing or destroyed.
        if (a.isFinishing() || a.isDestroyed()) return;
        // A running job takes priority, because complete is only checked when nothing is running.
        boolean active = MdOffline.jobs.containsKey(id);
        boolean complete = !active && MdOffline.complete(a, id);
        // A row with no running job for which MdOffline.partial is false is hidden rather than
        // removed from the layout.
        if (!active && !MdOffline.partial(a, id)) { row.setVisibility(View.GONE); return; }
        // Only the idle, unfinished state shows the "Retry" text. A finished chapter gets glyph 1
        // (the book) and a running one gets glyph 0 (the arrow).
        detail.setText(status(a, job)); status.setText(complete || active ? "" : "Retry");
        status.setContentDescription(complete ? "Read saved chapter"
                : active ? "Download in progress" : "Retry download");
        status.setCompoundDrawables(null, complete ? new MdGlyph(a, 1, a.LAV)
                : active ? new MdGlyph(a, 0, a.LAV) : null, null, null);
    }

    /** Reads a finished chapter, or retries an unfinished one that is not already running. */
    private static void open(String id, MainActivity a, JSONObject job, View view) {
        Exception error;
        // A complete chapter with no running job is read, a running one is ignored, and anything
        // else is retried.
        if (!MdOffline.jobs.containsKey(id) && MdOffline.complete(a, id)) {
            try { read(a, job); return; } catch (Exception e) { error = e; }
        } else {
            if (MdOffline.jobs.containsKey(id)) return;
            try { retry(a, job); return; } catch (Exception e) { error = e; }
        }
        // Failures from both read and retry end up here as a toast of the exception message.
        MdOffline.toast(a, error.getMessage());
    }

    private static void confirmRemove(MainActivity a, String id, View action) {
        new AlertDialog.Builder(a).setTitle("Remove download?")
                .setMessage("Saved chapter pages will be deleted from this phone.")
                .setPositiveButton("Remove", (dialog, index) -> {
                    // The TextView passed to remove is a fresh view that is not attached to the
                    // screen; the activity is re-rendered afterwards.
                    MdOffline.remove(a, id, new TextView(a)); a.render();
                }).setNegativeButton("Cancel", null).show();
    }

    static void retry(MainActivity a, JSONObject job) {
        String id = job.optString("id");
        MdOffline.Job task = new MdOffline.Job();
        // putIfAbsent turns this into a no-op when a job for the id is already registered, so
        // repeated taps cannot start two downloads.
        if (MdOffline.jobs.putIfAbsent(id, task) != null) return;
        // Listeners are notified before the work is queued, so the running state can show at once.
        MdOffline.changed();
        MdOffline.IO.execute(() -> runRetry(a, id, job, task));
    }

    /** Downloads the chapter again and always releases the job, erasing files if deletion was asked for. */
    private static void runRetry(Context c, String id, JSONObject job, MdOffline.Job task) {
        try {
            // The task carries the cancel and delete flags, and the connection that is
            // disconnected afterwards.
            MdOffline.save(c, id, job.getJSONObject("manga"), job.optString("chapter"),
                    job.optString("title"), job.optString("group"), job.optString("groupIds"),
                    job.optString("lang"), false, task);
            task.state = "Downloaded";
        } catch (Exception e) {
            // A cancelled task keeps its partial files; any other failure records its message so
            // status can show it.
            task.state = task.cancel ? "Cancelled; partial files kept" : "Incomplete: " + e.getMessage();
        } finally {
            // This runs on success and on failure alike, so the connection is closed and the map
            // entry never outlives the work.
            if (task.conn != null) task.conn.disconnect();
            if (task.delete) {
                try { MdOffline.erase(MdOffline.dir(c, id)); task.state = "Download deleted"; }
                catch (Exception ignored) {}
            }
            // The two-argument remove drops the entry only if it still maps to this task, which
            // leaves any newer job for the same id in place.
            MdOffline.jobs.remove(id, task);
            MdOffline.changed();
        }
    }

    static void read(Context c, JSONObject job) throws Exception {
        String id = job.getString("id");
        JSONObject manifest = MdOffline.manifest(MdOffline.dir(c, id));
        // The manifest is read before the completeness check, so a missing or broken manifest
        // throws its own exception first.
        if (!MdOffline.complete(c, id)) throw new IOException("Download is incomplete");
        c.startActivity(new Intent(c, MangaReaderActivity.class)
                .putExtra("manga", manifest.getJSONObject("manga").toString())
                .putExtra("chapterId", id).putExtra("chapter", manifest.optString("chapter"))
                .putExtra("chapterTitle", manifest.optString("title"))
                .putExtra("group", manifest.optString("group"))
                .putExtra("lang", manifest.optString("lang"))
                .putExtra("pages", manifest.getJSONArray("files").length()));
    }

    static void removals(MainActivity a) {
        EditText input = new EditText(a);
        input.setHint("MangaDex scanlation group UUID");
        new AlertDialog.Builder(a).setTitle("Honor a removal request")
                .setMessage("For a written request from an active group leader, enter its MangaDex group UUID. Blocks known chapters and deletes saved copies. Local control, not an automatic request inbox.")
                .setView(input).setPositiveButton("Block group", (dialog, index) -> {
                    // The trimmed input goes to MdPolicy.block. Any exception it throws is shown
                    // as a toast, and the screen is then not re-rendered.
                    try { MdPolicy.block(a, input.getText().toString().trim()); a.render(); }
                    catch (Exception e) { MdOffline.toast(a, e.getMessage()); }
                }).setNegativeButton("Cancel", null).show();
    }

    static String status(Context c, JSONObject job) {
        // A running job's own state text wins, such as "Downloaded" or "Incomplete: …" set by
        // runRetry.
        MdOffline.Job active = MdOffline.jobs.get(job.optString("id"));
        if (active != null) return active.state;
        if (MdOffline.complete(c, job.optString("id"))) {
            // The manifest is read again to get the page count, and if that fails the row's own
            // job object is used. For example, 18 files with saver true gives "Downloaded · 18
            // pages · data-saver".
            try { job = MdOffline.manifest(MdOffline.dir(c, job.optString("id"))); } catch (Exception ignored) {}
            return "Downloaded · " + job.optJSONArray("files").length() + " pages · "
                    + (job.optBoolean("saver") ? "data-saver" : "original");
        }
        return "Paused / incomplete · Retry";
    }

    /** Scales the image to fill a centred 124x180 tile with rounded corners. */
    static Bitmap rounded(Bitmap bmp) {
        Bitmap out = Bitmap.createBitmap(124, 180, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The larger of the two factors is used so the image covers the tile, with the overflow
        // cropped equally on both sides. A 248x240 bitmap gives s = 0.75, is drawn at 186x180 and
        // is shifted left by 31.
        float s = Math.max(124f / bmp.getWidth(), 180f / bmp.getHeight());
        Matrix m = new Matrix(); m.setScale(s, s);
        m.postTranslate((124 - bmp.getWidth() * s) / 2, (180 - bmp.getHeight() * s) / 2);
        p.getShader().setLocalMatrix(m);
        // The corner radius is 16 pixels on both axes.
        c.drawRoundRect(0, 0, 124, 180, 16, 16, p); return out;
    }

    /** Saves the manga cover as cover.png in the chapter folder while the download still exists. */
    static void keepCover(Context c, String id, JSONObject manga) {
        try {
            // A 256-sized cover is requested; with no URL, nothing is saved.
            String url = MangaDex.Manga.fromJson(manga).cover(256);
            if (url == null || url.isEmpty()) return;
            File dir = MdOffline.dir(c, id);
            MangaImages.get().load(url, 256, false, (bmp, diag) -> {
                if (bmp == null) return;
                MdOffline.IO.execute(() -> {
                    try {
                        // This is checked on the IO thread, so a download removed while the image
                        // was loading does not get a stray cover.
                        if (!new File(dir, "chapter.json").isFile()) return;
                        File tmp = new File(dir, "cover.tmp");
                        // The PNG goes to cover.tmp and is renamed only after a successful
                        // compress, so cover.png never holds a partly written file.
                        try (FileOutputStream fos = new FileOutputStream(tmp)) { if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) return; }
                        tmp.renameTo(new File(dir, "cover.png"));
                    } catch (Exception ignored) {}
                });
            });
        } catch (Exception ignored) {}
    }

    /** Shows the saved cover; without one, loads it, shows it and saves it for next time. */
    static void cover(MainActivity a, JSONObject job, ImageView icon) {
        try {
            File dir = MdOffline.dir(a, job.optString("id"));
            File cover = new File(dir, "cover.png");
            // decodeFile gives null when there is no readable cover.png, which falls through to
            // the network load.
            Bitmap cached = BitmapFactory.decodeFile(cover.getPath());
            if (cached != null) { icon.setImageBitmap(rounded(cached)); return; }
            JSONObject manga = job.getJSONObject("manga");
            String url = MangaDex.Manga.fromJson(manga).cover(256);
            if (url == null || url.isEmpty()) return;
            MangaImages.get().load(url, 256, false, (bmp, diag) -> {
                if (bmp == null) return;
                // The view is updated on the UI handler, and only while the activity is still
                // alive.
                MdOffline.UI.post(() -> {
                    if (!a.isFinishing() && !a.isDestroyed()) icon.setImageBitmap(rounded(bmp));
                });
                // This is the same guarded temp-file write as keepCover, so the next render finds
                // the cached file.
                MdOffline.IO.execute(() -> {
                    try {
                        if (!new File(dir, "chapter.json").isFile()) return;
                        File tmp = new File(dir, "cover.tmp");
                        try (FileOutputStream fos = new FileOutputStream(tmp)) { if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)) return; }
                        tmp.renameTo(cover);
                    } catch (Exception ignored) {}
                });
            });
        } catch (Exception ignored) {}
    }

    /**
     * Adapts the header link's click to the removal dialog.
     */
    static void openRemovals(MainActivity a, View v) { removals(a); }
}

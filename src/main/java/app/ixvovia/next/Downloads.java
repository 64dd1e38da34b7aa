package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Episode and movie download queue. Tasks are JSON records kept in PREFS under "tasks", oldest
 * first; status is one of queued, running, paused, done, failed. DownloadService drains the queue.
 */
final class Downloads {
    static final String PREFS = "yoru_downloads";
    /** Free space that must remain after a download, as for MangaDex chapters. */
    static final long RESERVE = 40L * 1024 * 1024;

    interface Listener { void changed(); }
    /** Stopped on request: paused, cancelled, or parked by the service. */
    static class StopException extends Exception { StopException() { super("Stopped"); } }
    /** A permanent refusal; the message is shown to the user and the task ends as failed. */
    static class RefuseException extends Exception { RefuseException(String why) { super(why); } }

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static List<JSONObject> tasks;

    private Downloads() { }

    static void addListener(Listener l) { listeners.addIfAbsent(l); }
    static void removeListener(Listener l) { listeners.remove(l); }

    private static void fire() {
        for (Listener l : listeners) try { l.changed(); } catch (Throwable ignored) { }
    }

    // ---------- store (all access under the class lock) ----------

    private static List<JSONObject> all(Context c) {
        if (tasks == null) {
            tasks = new ArrayList<>();
            try {
                JSONArray a = new JSONArray(sp(c).getString("tasks", "[]"));
                for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) tasks.add(a.optJSONObject(i));
            } catch (Exception ignored) { }
        }
        return tasks;
    }

    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void save(Context c) {
        JSONArray a = new JSONArray();
        for (JSONObject t : all(c)) a.put(t);
        sp(c).edit().putString("tasks", a.toString()).apply();
    }

    private static JSONObject find(Context c, String id) {
        for (JSONObject t : all(c)) if (t.optString("id").equals(id)) return t;
        return null;
    }

    private static JSONObject copy(JSONObject t) {
        try { return new JSONObject(t.toString()); } catch (Exception e) { return new JSONObject(); }
    }

    /** Copies of every task record, oldest first. */
    static synchronized List<JSONObject> list(Context c) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : all(c)) out.add(copy(t));
        return out;
    }

    /** The oldest queued task, marked running; null when nothing is queued. */
    static JSONObject next(Context c) {
        JSONObject out = null;
        synchronized (Downloads.class) {
            for (JSONObject t : all(c)) if ("queued".equals(t.optString("status"))) {
                try { t.put("status", "running").put("error", ""); } catch (Exception ignored) { }
                out = copy(t);
                save(c);
                break;
            }
        }
        if (out != null) fire();
        return out;
    }

    /** Same test as next, so the service never respawns for work next would not hand out. */
    static synchronized boolean hasPending(Context c) {
        for (JSONObject t : all(c)) if ("queued".equals(t.optString("status"))) return true;
        return false;
    }

    static synchronized boolean live(Context c, String id) {
        JSONObject t = find(c, id);
        return t != null && "running".equals(t.optString("status"));
    }

    static void set(Context c, String id, String status, String error) {
        synchronized (Downloads.class) {
            JSONObject t = find(c, id);
            if (t == null) return;
            try { t.put("status", status).put("error", error == null ? "" : error); } catch (Exception ignored) { }
            save(c);
        }
        fire();
    }

    /** Pauses a queued or running task; a running one stops at its next progress check. */
    static void pause(Context c, String id) {
        synchronized (Downloads.class) {
            JSONObject t = find(c, id);
            String s = t == null ? "" : t.optString("status");
            if (!"queued".equals(s) && !"running".equals(s)) return;
        }
        set(c, id, "paused", "");
    }

    /** Queues a paused or failed task again (kept bytes resume with Range). */
    static void resume(Context c, String id) {
        synchronized (Downloads.class) {
            JSONObject t = find(c, id);
            String s = t == null ? "" : t.optString("status");
            if (!"paused".equals(s) && !"failed".equals(s)) return;
        }
        set(c, id, "queued", "");
        DownloadService.kick(c);
    }

    /** Removes the record, its local files and its exported documents. */
    static void delete(Context c, String id) {
        JSONObject t;
        synchronized (Downloads.class) {
            t = find(c, id);
            if (t == null) return;
            all(c).remove(t);
            save(c);
        }
        fire();
        wipe(t);
        DownloadFolder.delete(c, t.optString("doc"));
        DownloadFolder.delete(c, t.optString("audioDoc"));
        // The last record on a tree that is no longer the chosen folder gives its grant back.
        String tree = t.optString("tree");
        if (!tree.isEmpty() && !usesTree(c, tree) && !tree.equals(DownloadFolder.sp(c).getString("tree", "")))
            DownloadFolder.release(c, Uri.parse(tree));
    }

    private static void wipe(JSONObject t) {
        for (String k : new String[]{"file", "audioFile"})
            if (!t.optString(k).isEmpty()) new File(t.optString(k)).delete();
    }

    /** At process start: tasks left running by a killed process are queued again. */
    static void recover(Context c) {
        boolean changed = false;
        synchronized (Downloads.class) {
            for (JSONObject t : all(c)) if ("running".equals(t.optString("status"))) {
                try { t.put("status", "queued").put("error", ""); changed = true; } catch (Exception ignored) { }
            }
            if (changed) save(c);
        }
        if (hasPending(c)) DownloadService.kick(c);
    }

    static synchronized boolean usesTree(Context c, String tree) {
        for (JSONObject t : all(c)) if (tree != null && tree.equals(t.optString("tree"))) return true;
        return false;
    }

    /** A content URI that a finished task exported, video or audio. */
    static synchronized boolean knownUri(Context c, String uri) {
        if (uri == null || uri.isEmpty()) return false;
        for (JSONObject t : all(c)) if ("done".equals(t.optString("status"))
                && (uri.equals(t.optString("doc")) || uri.equals(t.optString("audioDoc")))) return true;
        return false;
    }

    /** App storage for downloads ("App storage / Movies / Yoru"); internal files if no external dir. */
    static File dir(Context c) {
        File x = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File d = x == null ? new File(c.getFilesDir(), "downloads") : new File(x, "Yoru");
        d.mkdirs();
        return d;
    }

    /** True when f lies under either downloads area; canonical paths, so ".." cannot escape. */
    static boolean inside(Context c, File f) {
        try {
            String p = f.getCanonicalPath();
            File x = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            for (File root : new File[]{x == null ? null : new File(x, "Yoru"), new File(c.getFilesDir(), "downloads")}) {
                if (root != null && p.startsWith(root.getCanonicalPath() + File.separator)) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    /** What the player opens for a finished task: the exported document, else the local file. */
    static String media(JSONObject t, boolean audio) {
        String doc = t.optString(audio ? "audioDoc" : "doc"), file = t.optString(audio ? "audioFile" : "file");
        if (!doc.isEmpty()) return doc;
        return file.isEmpty() ? null : Uri.fromFile(new File(file)).toString();
    }

    static boolean online(Context c) {
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network net = cm.getActiveNetwork();
            NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 512 B, 300 KB, 50 MB, 1.2 GB. */
    static String size(long b) {
        if (b < 1024) return Math.max(0, b) + " B";
        String[] u = {"KB", "MB", "GB", "TB"};
        double v = b;
        int i = -1;
        while (v >= 1024 && i < u.length - 1) { v /= 1024; i++; }
        return String.format(Locale.ROOT, i >= 1 && v < 10 ? "%.1f %s" : "%.0f %s", v, u[i]);
    }

    // ---------- enqueue ----------

    /**
     * Queues a stream for download and starts the service. video is null for a movie. A stream
     * the app cannot download is refused with the reason. The same title, episode and URL
     * already listed is resumed instead of added twice.
     */
    static String enqueue(Context c, JSONObject addon, JSONObject meta, JSONObject video, JSONObject stream, String title)
            throws RefuseException {
        String why = AddonProtocol.unsupported(stream);
        String audio = stream.optString("audioUrl");
        if (why.isEmpty() && !audio.isEmpty()) why = audioRefused(audio);
        if (!why.isEmpty()) throw new RefuseException(why);
        String type = meta.optString("type"), vid = video == null ? meta.optString("id") : video.optString("id");
        String key = type + ":" + vid, url = stream.optString("url");
        String id = same(c, key, url);
        if (id != null) { resume(c, id); return id; }
        id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String ep = video == null ? "" : video.has("episode")
                ? "S" + video.optString("season", "?") + " E" + video.optString("episode")
                : video.optString("title", video.optString("name"));
        try {
            JSONObject t = new JSONObject().put("id", id).put("status", "queued").put("error", "")
                    .put("bytes", 0).put("total", -1).put("created", System.currentTimeMillis())
                    .put("title", title == null || title.trim().isEmpty() ? meta.optString("name", "Episode") : title.trim())
                    .put("episode", ep).put("type", type).put("titleId", meta.optString("id"))
                    .put("videoId", vid).put("key", key).put("poster", meta.optString("poster"))
                    .put("addon", addon == null ? "" : addon.optString("url"))
                    .put("stream", new JSONObject(stream.toString())).put("audioUrl", audio)
                    .put("file", new File(dir(c), id + ext(url, ".mp4")).getAbsolutePath());
            if (!audio.isEmpty()) t.put("audioFile", new File(dir(c), id + "-audio" + ext(audio, ".m4a")).getAbsolutePath());
            synchronized (Downloads.class) { all(c).add(t); save(c); }
        } catch (org.json.JSONException e) {
            throw new RefuseException("Invalid download details.");
        }
        fire();
        DownloadService.kick(c);
        return id;
    }

    private static synchronized String same(Context c, String key, String url) {
        for (JSONObject t : all(c)) {
            JSONObject s = t.optJSONObject("stream");
            if (key.equals(t.optString("key")) && s != null && url.equals(s.optString("url"))) return t.optString("id");
        }
        return null;
    }

    private static String audioRefused(String audio) {
        try { return AddonProtocol.unsupported(new JSONObject().put("url", audio)).isEmpty() ? "" : "Only direct HTTPS audio tracks are supported."; }
        catch (Exception e) { return "Invalid audio URL."; }
    }

    /** File extension from the URL path when it is one DownloadFolder.mime knows, else def. */
    static String ext(String url, String def) {
        try {
            String p = new URI(url).getPath().toLowerCase(Locale.ROOT);
            for (String e : new String[]{".mp4", ".m4v", ".mkv", ".webm", ".m4a"}) if (p.endsWith(e)) return e;
        } catch (Exception ignored) { }
        return def;
    }

    // ---------- worker ----------

    /**
     * Downloads the task on the calling thread: video, then the separate audio track if any, each
     * resumed from the bytes already on disk; then exports to the chosen folder if there is one.
     */
    static void run(Context c, JSONObject task) throws Exception {
        String id = task.optString("id");
        JSONObject s = task.optJSONObject("stream");
        if (s == null) s = new JSONObject();
        String why = AddonProtocol.unsupported(s), audio = task.optString("audioUrl");
        if (why.isEmpty() && !audio.isEmpty()) why = audioRefused(audio);
        if (!why.isEmpty()) throw new RefuseException(why);
        Map<String, String> headers = AddonProtocol.headers(s);
        File video = new File(task.optString("file")), track = audio.isEmpty() ? null : new File(task.optString("audioFile"));
        try {
            if (!task.optBoolean("videoDone")) {
                fetch(c, id, s.optString("url"), headers, video, track == null ? "" : "Video");
                mark(c, id, "videoDone");
            }
            if (track != null && !task.optBoolean("audioDone")) {
                fetch(c, id, audio, headers, track, "Audio");
                mark(c, id, "audioDone");
            }
            long bytes = video.length() + (track == null ? 0 : track.length());
            Uri tree = DownloadFolder.tree(c);
            String doc = "", audioDoc = "";
            if (tree != null) {
                progress(c, id, bytes, bytes, "Saving to folder");
                String name = DownloadFolder.safeName(DownloadService.label(task));
                Uri d = DownloadFolder.export(c, tree, video, name + ext(video.getName(), ".mp4"));
                Uri a = d == null || track == null ? null : DownloadFolder.export(c, tree, track, name + " audio" + ext(track.getName(), ".m4a"));
                if (d != null && (track == null || a != null)) { doc = d.toString(); audioDoc = a == null ? "" : a.toString(); }
                else if (d != null) DownloadFolder.delete(c, d.toString());
            }
            if (!finish(c, id, bytes, tree, doc, audioDoc)) {
                DownloadFolder.delete(c, doc);
                DownloadFolder.delete(c, audioDoc);
                throw new StopException();
            }
            // Exported: the app copy is no longer needed.
            if (!doc.isEmpty()) { video.delete(); if (track != null) track.delete(); }
        } catch (StopException e) {
            // Cancelled while a file was being (re)created: remove what was left behind.
            boolean gone;
            synchronized (Downloads.class) { gone = find(c, id) == null; }
            if (gone) wipe(task);
            throw e;
        }
    }

    private static void mark(Context c, String id, String flag) throws StopException {
        synchronized (Downloads.class) {
            JSONObject t = find(c, id);
            if (t == null || !"running".equals(t.optString("status"))) throw new StopException();
            try { t.put(flag, true); } catch (Exception ignored) { }
            save(c);
        }
    }

    /** Records progress while the task is still running; otherwise stops the download. */
    private static void progress(Context c, String id, long bytes, long total, String phase) throws StopException {
        synchronized (Downloads.class) {
            JSONObject t = find(c, id);
            if (t == null || !"running".equals(t.optString("status"))) throw new StopException();
            try { t.put("bytes", bytes).put("total", total).put("error", phase); } catch (Exception ignored) { }
            save(c);
        }
        fire();
    }

    private static boolean finish(Context c, String id, long bytes, Uri tree, String doc, String audioDoc) {
        synchronized (Downloads.class) {
            JSONObject t = find(c, id);
            if (t == null || !"running".equals(t.optString("status"))) return false;
            try {
                t.put("status", "done").put("bytes", bytes).put("total", bytes).put("doc", doc).put("audioDoc", audioDoc)
                        .put("tree", doc.isEmpty() ? "" : tree.toString()).put("finished", System.currentTimeMillis())
                        .put("error", tree != null && doc.isEmpty() ? "Kept in app storage: the chosen folder could not be written." : "");
            } catch (Exception ignored) { }
            save(c);
        }
        fire();
        return true;
    }

    /** One file over https with Range resume; progress is written at most every 700 ms. */
    private static void fetch(Context c, String id, String url, Map<String, String> headers, File f, String phase) throws Exception {
        for (int attempt = 0; attempt < 3; attempt++) {
            long have = f.length();
            HttpURLConnection h = open(url, headers, have);
            try {
                int code = h.getResponseCode();
                String range = h.getHeaderField("Content-Range");
                if (code == 416 && have > 0) {
                    // Everything was already saved, or the kept part no longer fits: start over.
                    if (rangeTotal(range) == have) { progress(c, id, have, have, phase); return; }
                    f.delete();
                    continue;
                }
                if (code == 408 || code == 429 || code >= 500) throw new IOException("HTTP " + code);
                if (code >= 400) throw new RefuseException("The server refused the download (HTTP " + code + ").");
                if (code != 200 && code != 206) throw new IOException("HTTP " + code);
                String type = String.valueOf(h.getContentType()).toLowerCase(Locale.ROOT);
                if (type.contains("mpegurl") || type.contains("dash+xml"))
                    throw new RefuseException("Streaming playlists (HLS/DASH) can't be downloaded.");
                boolean append = code == 206 && have > 0;
                if (append && range != null && !range.trim().startsWith("bytes " + have + "-")) { f.delete(); continue; }
                long start = append ? have : 0, len = h.getContentLengthLong();
                long total = code == 206 && rangeTotal(range) > 0 ? rangeTotal(range) : len < 0 ? -1 : start + len;
                File parent = f.getParentFile();
                if (parent != null) parent.mkdirs();
                if (total > 0 && parent != null && parent.getUsableSpace() < total - start + RESERVE)
                    throw new RefuseException("Not enough free space (needs " + size(total - start) + ").");
                long got = start, last = System.nanoTime() / 1000000;
                progress(c, id, got, total, phase);
                try (InputStream in = h.getInputStream(); OutputStream out = new FileOutputStream(f, append)) {
                    byte[] buf = new byte[256 * 1024];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        got += n;
                        long now = System.nanoTime() / 1000000;
                        if (now - last >= 700) { last = now; progress(c, id, got, total, phase); }
                    }
                } catch (IOException e) {
                    if (!live(c, id)) throw new StopException();
                    throw e;
                }
                progress(c, id, got, total, phase);
                if (total > 0 && got < total) throw new IOException("Connection closed early");
                return;
            } finally {
                h.disconnect();
            }
        }
        throw new IOException("Server ignored the resume position");
    }

    /** N from "bytes a-b/N" or "bytes * /N"; -1 when absent or unknown. */
    private static long rangeTotal(String v) {
        int i = v == null ? -1 : v.lastIndexOf('/');
        try { return i < 0 ? -1 : Long.parseLong(v.substring(i + 1).trim()); } catch (Exception e) { return -1; }
    }

    /** GET with the stream's headers through SafeHttp, which re-checks every redirect target; one that fails is refused. */
    private static HttpURLConnection open(String url, Map<String, String> headers, long from) throws Exception {
        Map<String, String> sent = new LinkedHashMap<>(headers);
        // No transparent gzip, so lengths and ranges count file bytes.
        sent.put("Accept-Encoding", "identity");
        if (from > 0) sent.put("Range", "bytes=" + from + "-");
        try { return SafeHttp.open(url, 20000, 30000, null, null, sent); }
        catch (SafeHttp.InsecureException e) { throw new RefuseException("Only direct HTTPS streams are supported."); }
    }
}

/*
 * Loads poster thumbnails from web addresses into ImageViews, keeping decoded bitmaps in a
 * byte-sized memory LRU and JPEG copies in a per-profile disk folder. bind records each view's URL
 * and schedules scan on the UI thread. scan, throttled to 80 ms, walks the registered views,
 * blanks far ones, fills others from memory and hands visible-then-nearby URLs to a six-thread
 * pool. load runs on a worker: it tries the disk file, else fetches and decodes, writes a copy and
 * trims the folder, then deliver posts the result to onLoaded on the UI thread. clear bumps an
 * epoch so loads begun before it are discarded, and failed URLs wait out a growing backoff.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class PosterLoader {
    /**
     * Caps both the pool's threads and the number of URLs scan keeps in flight.
     */
    static final int PARALLEL = 6;
    static final String USER_AGENT = "Yoru/0.87 (Android)";
    /**
     * One 8 MiB limit serves the disk copy's length, the declared Content-Length and the bytes
     * actually read.
     */
    static final int MAX_BYTES = 8 * 1024 * 1024;
    final Activity owner;
    final File folder;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService workers = Executors.newFixedThreadPool(PARALLEL);
    /**
     * bind appends a view only when urls had no entry for it, so each view is listed once.
     */
    final ArrayList<WeakReference<ImageView>> targets = new ArrayList<>();
    final HashMap<ImageView, String> urls = new HashMap<>();
    /**
     * URLs handed to workers and not yet returned through onLoaded, so one URL never loads twice
     * at once.
     */
    final Set<String> active = new HashSet<>();
    /**
     * URL to uptime of its last failure; paired with the failure counts below, which set how long
     * that failure blocks retries.
     */
    final HashMap<String, Long> failed = new HashMap<>();
    final HashMap<String, Integer> failures = new HashMap<>();
    /**
     * Budget is maxMemory/6 clamped to 16–64 MiB, counted in bitmap bytes; a 256 MiB heap gives
     * about 42.7 MiB, a 512 MiB heap hits the 64 MiB cap.
     */
    final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
            (int) Math.max(16L * 1024 * 1024, Math.min(64L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 6))) {
        @Override protected int sizeOf(String key, Bitmap bitmap) { return bitmap.getByteCount(); }
    };
    /**
     * Bumped by clear; load captures it at start, and a result from an older epoch is neither
     * written to disk nor shown.
     */
    volatile int epoch;
    /**
     * While uptime is before this, scan still fills views from memory but starts no new loads.
     */
    volatile long fastUntil;
    long lastScan;
    boolean closed;
    /**
     * One shared Runnable, so removeCallbacks can cancel a pending scan before posting another and
     * bursts collapse into one.
     */
    final Runnable scanLater = new Runnable() { @Override public void run() { scan(); } };
    /**
     * Reused by onLoaded's visibility check; scan's local set of the same name shadows it.
     */
    final Rect visible = new Rect();

    /**
     * Placing the folder under the active profile's cache keeps each profile's thumbnails apart.
     */
    PosterLoader(Activity owner) {
        this.owner = owner;
        folder = new File(Profiles.cache(owner, Profiles.active(owner)), "poster-thumbs-v1");
        folder.mkdirs();
    }

    static boolean usable(String url) {
        if (url == null) return false;
        String trimmed = url.trim();
        return trimmed.startsWith("https://") || trimmed.startsWith("http://") || trimmed.startsWith("//");
    }

    /**
     * Callers check usable first, so url is not null; both forms become https, giving one cache
     * key per image and matching fetch's https-only rule.
     */
    static String normalize(String url) {
        String trimmed = url.trim();
        if (trimmed.startsWith("//")) return "https:" + trimmed;
        if (trimmed.startsWith("http://")) return "https://" + trimmed.substring(7);
        return trimmed;
    }

    /**
     * An unusable URL returns before touching the maps, so the view keeps its earlier URL and
     * image.
     */
    void bind(String rawUrl, ImageView view) {
        if (!usable(rawUrl)) return;
        String url = normalize(rawUrl);
        String previous = urls.put(view, url);
        if (previous == null) targets.add(new WeakReference<>(view));
        Bitmap cached = memory.get(url);
        if (cached != null) view.setImageBitmap(cached);
        else if (previous == null || !previous.equals(url)) view.setImageDrawable(null);
        // Posting through the view runs scan after pending layout, when screen positions are
        // current.
        view.post(scanLater);
    }

    /**
     * Loads already running still finish into memory, but onLoaded then finds no view to update.
     */
    void clearTargets() { targets.clear(); urls.clear(); }
    /** Scans at once, past the 80 ms throttle and the fast window; HomeIdle calls it when Home settles. */
    void bindNow() { if (closed) return; ui.removeCallbacks(scanLater); lastScan = 0; fastUntil = 0; scan(); }

    /**
     * epoch rises before the folder lock is taken, and load checks epoch under that same lock
     * before renaming, so no older load can add a file once the deletion starts.
     */
    void clear() {
        epoch++;
        clearTargets();
        memory.evictAll();
        synchronized (folder) {
            File[] files = folder.listFiles();
            if (files != null) for (File file : files) file.delete();
            failed.clear();
            failures.clear();
        }
    }

    /**
     * Loads still in flight post their results, and onLoaded only frees their active slot once
     * closed is set.
     */
    void close() {
        closed = true;
        ui.removeCallbacks(scanLater);
        clearTargets();
        workers.shutdownNow();
    }

    /**
     * Delay by failure count: none or one gives 2 s, two 6 s, three 15 s, four or more 45 s.
     */
    long backoff(String url) {
        Integer count = failures.get(url);
        int previous = count == null ? 0 : count;
        if (previous <= 1) return 2000;
        if (previous == 2) return 6000;
        if (previous == 3) return 15000;
        return 45000;
    }

    /**
     * A second failure at uptime 10000 blocks the URL until 16000.
     */
    boolean coolingDown(String url, long now) {
        Long previous = failed.get(url);
        return previous != null && now - previous < backoff(url);
    }

    public void scan() {
        if (closed) return;
        long now = SystemClock.uptimeMillis();
        // Calls inside 80 ms of the last scan defer to one scan 80 ms later.
        if (now - lastScan < 80) {
            ui.removeCallbacks(scanLater);
            ui.postDelayed(scanLater, 80);
            return;
        }
        lastScan = now;
        // Linked sets keep first-seen order and collapse a URL shared by several views.
        LinkedHashSet<String> visible = new LinkedHashSet<>();
        LinkedHashSet<String> queued = new LinkedHashSet<>();
        Iterator<WeakReference<ImageView>> references = targets.iterator();
        int screenHeight = owner.getResources().getDisplayMetrics().heightPixels;
        int screenWidth = owner.getResources().getDisplayMetrics().widthPixels;
        int[] location = new int[2];
        // Smallest remaining cooldown among skipped URLs, used to schedule a rescan.
        long retryAt = Long.MAX_VALUE;
        while (references.hasNext()) {
            ImageView view = references.next().get();
            // Collected or detached views leave both the list and the map.
            if (view == null || !view.isAttachedToWindow()) {
                if (view != null) urls.remove(view);
                references.remove();
                continue;
            }
            String url = urls.get(view);
            if (url == null) continue;
            view.getLocationOnScreen(location);
            int width = Math.max(1, view.getWidth());
            int height = Math.max(1, view.getHeight());
            // Release reaches further than near: with a 2000 px screen height a view below loads
            // only while y < 4000 and is blanked only once y > 6000, so one in between keeps what
            // it shows.
            if (!PosterPolicy.near(location[0], location[1], width, height, screenWidth, screenHeight)) {
                if (PosterPolicy.release(location[0], location[1], width, height, screenWidth, screenHeight)) view.setImageDrawable(null);
                continue;
            }
            // bind blanks a view whose URL changes, so an empty drawable marks a view still
            // waiting.
            if (view.getDrawable() != null) continue;
            Bitmap cached = memory.get(url);
            if (cached != null) { view.setImageBitmap(cached); continue; }
            if (coolingDown(url, now)) {
                Long previous = failed.get(url);
                // Failed at 10000 with a 6000 ms backoff and now 14000, 2000 ms remain.
                if (previous != null) retryAt = Math.min(retryAt, previous + backoff(url) - now);
                continue;
            }
            if (PosterPolicy.visible(location[0], location[1], width, height, screenWidth, screenHeight)) visible.add(url);
            else queued.add(url);
        }
        // Rescans 20 ms after the window ends, at least 30 ms out; 5 ms left gives 30 ms.
        if (now < fastUntil) {
            ui.removeCallbacks(scanLater);
            ui.postDelayed(scanLater, Math.max(30L, fastUntil - now + 20));
            return;
        }
        // Appending keeps on-screen URLs ahead of nearby ones.
        visible.addAll(queued);
        for (String url : visible) {
            // URLs left over are started by the rescan onLoaded posts once a slot frees.
            if (active.size() >= PARALLEL) break;
            // Cooling is passed as false because cooling URLs were filtered out above.
            if (!PosterPolicy.admit(active.size(), active.contains(url), false)) continue;
            active.add(url);
            // The catch frees the slot when execute rejects work, as after shutdownNow.
            try { workers.execute(new Runnable() { @Override public void run() { load(url); } }); }
            catch (Exception ignored) { active.remove(url); }
        }
        if (retryAt != Long.MAX_VALUE) {
            ui.removeCallbacks(scanLater);
            // Rescans 50 ms after the earliest cooldown ends, at least 100 ms away.
            ui.postDelayed(scanLater, Math.max(100L, retryAt + 50));
        }
    }

    /**
     * Names the file by the SHA-256 hex of the URL, so one URL always maps to the same
     * 64-character file name; masking with 0xff keeps negative bytes to two digits.
     */
    File cache(String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
        StringBuilder name = new StringBuilder();
        for (byte value : digest) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return new File(folder, name + ".jpg");
    }

    static Bitmap decode(byte[] bytes) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // The bounds pass returns no bitmap; unreadable data leaves non-positive sizes and is
        // rejected.
        if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 12000 || bounds.outHeight > 12000) return null;
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= 360 && bounds.outHeight / (sample * 2) >= 360) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try { bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); }
        catch (OutOfMemoryError bounded) {
            options.inSampleSize = sample * 2;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
        if (bitmap == null) return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        // Shrinks until the short side nears 360 or the long side 540, never enlarging: 500x750
        // gives 0.72 and 360x540.
        float scale = Math.min(1f, Math.max(360f / Math.min(width, height), 540f / Math.max(width, height)));
        if (scale < 0.98f) {
            Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
            // createScaledBitmap may hand back the same bitmap, which must not be recycled.
            if (resized != bitmap) bitmap.recycle();
            resized.prepareToDraw();
            return resized;
        }
        bitmap.prepareToDraw();
        return bitmap;
    }

    /**
     * Runs on the UI thread; active is freed before the epoch check so stale results still release
     * their slot.
     */
    void onLoaded(String url, int requested, Bitmap bitmap) {
        active.remove(url);
        if (closed || requested != epoch) return;
        if (bitmap != null) {
            failed.remove(url);
            failures.remove(url);
            memory.put(url, bitmap);
            for (Map.Entry<ImageView, String> entry : urls.entrySet()) {
                ImageView view = entry.getKey();
                if (!url.equals(entry.getValue()) || !view.isAttachedToWindow()) continue;
                boolean wasEmpty = view.getDrawable() == null;
                view.setImageBitmap(bitmap);
                // Fades in only views that were empty and are partly on screen.
                if (wasEmpty && view.getGlobalVisibleRect(visible)) {
                    view.setAlpha(0f);
                    view.animate().alpha(1).setDuration(160).start();
                }
            }
        } else {
            // At 512 failed URLs both maps reset, so every backoff restarts at 2 s.
            if (failed.size() >= 512) { failed.clear(); failures.clear(); }
            Integer previous = failures.get(url);
            failures.put(url, previous == null ? 1 : previous + 1);
            failed.put(url, SystemClock.uptimeMillis());
        }
        ui.removeCallbacks(scanLater);
        // 85 ms exceeds the 80 ms throttle, so this rescan is not deferred unless another scan
        // runs first; it starts the next queued URL.
        ui.postDelayed(scanLater, 85);
    }

    /** A finished load handed to the UI thread; null counts as a failure. */
    void deliverResult(String url, int requested, Bitmap bitmap) { onLoaded(url, requested, bitmap); }

    /**
     * Runs on a worker; any exception or OutOfMemoryError leaves result null, which onLoaded
     * counts as a failure.
     */
    public void load(String url) {
        int requested = epoch;
        Bitmap result = null;
        try {
            File cached = cache(url);
            if (cached.isFile() && cached.length() < MAX_BYTES) {
                try { result = decode(read(new FileInputStream(cached))); } catch (Exception | OutOfMemoryError ignored) {}
                // Touching a hit keeps it among the newest for trim; an undecodable file is
                // deleted so the next try fetches afresh.
                if (result != null) cached.setLastModified(System.currentTimeMillis());
                else cached.delete();
            }
            if (result == null) {
                result = decode(fetch(url));
                // Skips the disk write when closed or cleared since this load began.
                if (result != null && !closed && requested == epoch) {
                    // Writing to a temporary file and renaming means a reader never sees a
                    // half-written copy.
                    File temporary = new File(folder, cached.getName() + ".tmp");
                    FileOutputStream output = new FileOutputStream(temporary);
                    boolean written;
                    try { written = result.compress(Bitmap.CompressFormat.JPEG, 88, output); }
                    finally { output.close(); }
                    synchronized (folder) {
                        if (written && requested == epoch && !closed && temporary.renameTo(cached)) trim();
                        // Removes the temporary file when the rename did not happen.
                        temporary.delete();
                    }
                }
            }
        } catch (Exception | OutOfMemoryError ignored) {}
        deliver(url, requested, result);
    }

    /** Hands a finished load to the UI thread. */
    void deliver(String url, int requested, Bitmap result) {
        final Bitmap finalBitmap = result;
        ui.post(new Runnable() { @Override public void run() { onLoaded(url, requested, finalBitmap); } });
    }

    /**
     * Follows redirects by hand: at most six requests, so five redirects; every hop must be https
     * with a host and no user info.
     */
    static byte[] fetch(String initial) throws Exception {
        String current = initial;
        for (int redirects = 0; redirects < 6; redirects++) {
            URI parsed = new URI(current);
            if (!"https".equals(parsed.getScheme()) || parsed.getHost() == null || parsed.getUserInfo() != null)
                throw new IOException("not https");
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            // Manual redirects let each hop be rechecked against the https rule.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "image/webp,image/jpeg,image/png,image/*;q=0.8,*/*;q=0.5");
            try {
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    String target = connection.getHeaderField("Location");
                    if (target == null || target.isEmpty()) throw new IOException("redirect without location");
                    // Relative targets resolve against the current address; spaces become %20 so
                    // URI parsing accepts them.
                    current = parsed.resolve(target.trim().replace(" ", "%20")).toString();
                    if (current.startsWith("http://")) current = "https://" + current.substring(7);
                    continue;
                }
                if (code != 200) throw new IOException("HTTP " + code);
                String mime = connection.getContentType();
                if (mime != null) {
                    String lower = mime.toLowerCase(Locale.ROOT);
                    // Text, JSON and non-SVG XML types fail before the body is read.
                    if (lower.startsWith("text/") || lower.contains("json") || (lower.contains("xml") && !lower.contains("svg")))
                        throw new IOException("not an image: " + mime);
                }
                // An unknown length is reported as -1 and passes; read then enforces the limit.
                if (connection.getContentLengthLong() > MAX_BYTES) throw new IOException("too large");
                return read(connection.getInputStream());
            } finally { connection.disconnect(); }
        }
        throw new IOException("too many redirects");
    }

    static byte[] read(InputStream input) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int count;
            while ((count = source.read(buffer)) != -1) {
                // Aborts as soon as the total would pass 8 MiB, before writing the chunk.
                if (output.size() + count > MAX_BYTES) throw new IOException("too large");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    synchronized void trim() {
        File[] files = folder.listFiles();
        if (files == null) return;
        // Newest first; the oldest files beyond the count or size budget are deleted.
        Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
        long total = 0;
        for (int index = 0; index < files.length; index++) {
            total += files[index].length();
            // The sum runs newest first, so once it passes 32 MiB every older file goes too; with
            // 100 KiB files the 328th is the first deleted.
            if (index >= 400 || total > 32L * 1024 * 1024) files[index].delete();
        }
    }
}

/*
 * Loads images over HTTP, decodes them to fit a requested width, and keeps them in an in-memory
 * cache, handing results back on the main thread. One shared instance owns a byte-sized LruCache,
 * two fixed pools of three threads, and a map of pending callbacks keyed like the cache. Requests
 * for a key already downloading join that download instead of starting another. cover() ties a URL
 * to an ImageView and calls load(). load() fetches with retries, decodes via read() and decode(),
 * caches the bitmap, then posts every queued callback on the main looper.
 */
package app.ixvovia.next;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Concurrent image pipeline for manga art. Keeps networking off the main
 * thread and decodes with the bounds-then-sample trick so large pages never
 * blow memory.
 */
final class MangaImages {

  private static MangaImages instance;

  /**
   * Synchronized so two threads calling at once cannot each build an instance; the first call
   * creates it lazily.
   */
  synchronized static MangaImages get() {
    if (instance == null) instance = new MangaImages();
    return instance;
  }

  /**
   * The bitmap is null when every attempt failed, and the error then holds the last failure
   * message.
   */
  interface Done { void done(Bitmap bitmap, String error); }

  private final ExecutorService covers = Executors.newFixedThreadPool(3);
  private final ExecutorService pages = Executors.newFixedThreadPool(3);

  private final LruCache<String, Bitmap> cache;

  private final Handler ui = new Handler(Looper.getMainLooper());
  private final WeakHashMap<ImageView, String> targets = new WeakHashMap<>();
  /**
   * A key being present means a download for it is in flight; its list holds the callbacks to run
   * when it ends. Guarded by synchronizing on the map itself.
   */
  private final Map<String, List<Done>> waiting = new HashMap<>();

  private final Set<String> failed = new HashSet<>();

  private MangaImages() {
    // The budget is a fifth of the heap, capped at 96 MiB: a 256 MiB heap gives about 51 MiB, and
    // a 512 MiB heap hits the cap.
    int bytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 5, 96 * 1024 * 1024);
    cache = new LruCache<String, Bitmap>(bytes) {
      @Override protected int sizeOf(String key, Bitmap value) {
        // Counting bytes per bitmap makes the cache limit a byte budget, not an entry count.
        return value.getByteCount();
      }
    };
  }

  static String key(String url, int size) {
    // The size comes first, so one URL decoded at 300 and at 600 is stored twice, as "300|url" and
    // "600|url".
    return size + "|" + url;
  }

  /** From memory only: never touches the network. */
  Bitmap cached(String url, int size) {
    return cache.get(key(url, size));
  }

  /** Set a cover, cancelling stale loads when the view is recycled. */
  void cover(String url, ImageView view, int size) {
    // Recorded before any early return, so a load still running for the view's old URL fails the
    // equality check in its callback and is dropped.
    targets.put(view, url);
    if (url == null || url.isEmpty()) {
      view.setImageDrawable(null);
      return;
    }
    Bitmap hit = cache.get(key(url, size));
    if (hit != null) {
      // hits load synchronously so scrolling never shows empty cards
      view.setImageBitmap(hit);
      return;
    }
    view.setImageDrawable(null);
    load(url, size, false, (b, err) -> {
      if (b != null && url.equals(targets.get(view))) view.setImageBitmap(b);
    });
  }

  void load(String url, int size, boolean canonical, Done done) {
    String k = key(url, size);
    Bitmap hit = cache.get(k);
    if (hit != null) {
      if (done != null) done.done(hit, null);
      return;
    }
    // The check and the insert happen under one lock, so exactly one caller creates the list and
    // starts the download.
    synchronized (waiting) {
      List<Done> list = waiting.get(k);
      if (list != null) {
        // A null callback still joins or starts the download, which then only fills the cache.
        if (done != null) list.add(done);
        return;
      }
      list = new ArrayList<>();
      if (done != null) list.add(done);
      waiting.put(k, list);
    }
    // Cover loads and page loads run on separate pools so neither can
    // starve the other.
    (canonical ? pages : covers).execute(() -> {
      Bitmap bitmap = null;
      String error = null;
      int tries = OnlineSources.attempts(url, 3);
      for (int attempt = 0; attempt < tries && bitmap == null; attempt++) {
        long started = System.currentTimeMillis();
        long size2 = 0;
        boolean hit2 = false;
        boolean ok = false;
        HttpURLConnection conn = null;
        try {
          conn = (HttpURLConnection) new URL(url).openConnection();
          conn.setConnectTimeout(15000);
          conn.setReadTimeout(25000);
          conn.setRequestProperty("User-Agent", "Yoru/0.87 (Android personal manga reader; app.yoru.next)");
          String auth = Opds.authFor(url);
          if (auth != null) conn.setRequestProperty("Authorization", auth);
          int code = conn.getResponseCode();
          OnlineSources.imageStatus(url, code);
          // A non-200 status goes to the catch below, so the error reads like "HTTP 404".
          if (code != 200) throw new Exception("HTTP " + code);
          String cacheHeader = conn.getHeaderField("X-Cache");
          ok = true;
          hit2 = cacheHeader != null && cacheHeader.startsWith("HIT");
          byte[] data = read(conn.getInputStream());
          size2 = data.length;
          bitmap = decode(data, size);
          // Null here means the bytes had no readable bounds, or decoding ran out of memory twice.
          if (bitmap == null) { ok = false; error = "Could not decode image"; }
        } catch (Throwable error2) {
          ok = false;
          error = error2.getMessage() == null ? "Network error" : error2.getMessage();
        } finally {
          if (conn != null) conn.disconnect();
        }
        // Only page loads are reported, with byte count, elapsed milliseconds and whether an
        // X-Cache header began with HIT.
        if (canonical) MangaDex.report(url, ok, size2,
            System.currentTimeMillis() - started, hit2);
        // Backs off 700 ms after the first failure and 1400 ms after the second.
        if (bitmap == null && attempt < 2) {
          try { Thread.sleep(700L * (attempt + 1)); } catch (InterruptedException ignored) {}
        }
      }
      if (bitmap != null) cache.put(k, bitmap);
      final Bitmap result = bitmap;
      final String err = error;
      // The list is removed on the main thread right before the callbacks run, so any caller that
      // joined before removal is served; a later request starts a new download.
      ui.post(() -> {
        List<Done> waiters;
        synchronized (waiting) { waiters = waiting.remove(k); }
        if (waiters != null) for (Done d : waiters) d.done(result, err);
      });
    });
  }

  static byte[] read(InputStream stream) throws Exception {
    try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) != -1) {
        out.write(buf, 0, n);
        // Checked after each chunk, so reading stops soon after the body passes 24 MiB.
        if (out.size() > 24 * 1024 * 1024) throw new Exception("Image too large");
      }
      return out.toByteArray();
    }
  }

  /** Bounds-then-sample decode keeps peak memory near maxWidth^2. */
  static Bitmap decode(byte[] data, int maxWidth) {
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    // Bytes that are not a decodable image leave the bounds unset.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
    // Doubles while half the width still reaches maxWidth: width 2400 with maxWidth 600 gives 2,
    // then 4, and stops at 8 since 300 < 600. A maxWidth of 0 skips this step, and the height loop
    // keeps sampled height at most 8192.
    int sample = 1;
    while (maxWidth > 0 && bounds.outWidth / (sample * 2) >= maxWidth) sample *= 2;
    while (bounds.outHeight / sample > 8192) sample *= 2;
    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inSampleSize = sample;
    opts.inPreferredConfig = Bitmap.Config.RGB_565; // half the bytes, fine for art
    try {
      return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    } catch (OutOfMemoryError oom) {
      // Halves both dimensions once more before giving up.
      opts.inSampleSize = sample * 2;
      try {
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
      } catch (OutOfMemoryError again) {
        return null;
      }
    }
  }

  void trimPages() {
    // Evicts least recently used entries until the total is at most half the budget.
    cache.trimToSize(cache.maxSize() / 2);
  }
}

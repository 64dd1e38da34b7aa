/*
 * Pins Home poster bitmaps by URL per PosterLoader, keyed weakly. The budget is the smaller of 128
 * MiB and a third of the maximum heap. Going over budget, or used memory reaching 70% of the
 * maximum, switches the loader to fallback. Fallback clears the pins, halves its memory cache,
 * unloads off-screen retained rows beyond eight, and clears images that are not visible. rows
 * reports the row limit: 8 in fallback, unlimited otherwise.
 */
package app.ixvovia.next;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

/** Keeps strong references to Home poster bitmaps within a memory budget. */
final class HomeSession {
    static final class State {
        final LinkedHashMap<String, Bitmap> pins = new LinkedHashMap<>();
        long bytes;
        boolean fallback;
        long fallbackAt;
    }
    static final WeakHashMap<PosterLoader, State> states = new WeakHashMap<>();

    static State state(PosterLoader loader) { State s = states.get(loader); if (s == null) states.put(loader, s = new State()); return s; }
    /**
     * With a 256 MiB heap the budget is about 85 MiB; from 384 MiB up it is 128 MiB.
     */
    static long budget() { return Math.min(128L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 3); }
    static boolean home(PosterLoader loader) { return loader.owner instanceof MainActivity && "Home".equals(((MainActivity)loader.owner).tab)
        && ((MainActivity)loader.owner).page.isEmpty(); }
    static boolean pressure() { Runtime r = Runtime.getRuntime(); return r.totalMemory() - r.freeMemory() >= r.maxMemory() * 7 / 10; }

    static Bitmap get(PosterLoader loader, String url) {
        // In fallback no pinned bitmap is returned, even though the map has already been cleared.
        State s = state(loader); if (s.fallback) return null;
        Bitmap b = s.pins.get(url); return b == null || b.isRecycled() ? null : b;
    }

    /** Pins a Home poster bitmap; falls back when over budget or under memory pressure. */
    static void pin(PosterLoader loader, String url, Bitmap bitmap) {
        if (!home(loader) || bitmap == null || bitmap.isRecycled()) return;
        State s = state(loader); if (s.fallback) return;
        // Replacing a pin counts only the size difference: 4 MB replaced by 6 MB adds 2 MB.
        Bitmap old = s.pins.get(url); long delta = old == null ? bitmap.getByteCount() : bitmap.getByteCount() - old.getByteCount();
        // The bitmap that would cross the budget is not pinned; fallback runs instead.
        if (s.bytes + delta > budget() || pressure()) { fallback(loader); return; }
        s.pins.put(url, bitmap); s.bytes += delta;
    }

    static int rows(MainActivity a) {
        if (a.posters == null) return 8;
        State s = state(a.posters);
        if (pressure()) fallback(a.posters);
        // Leaving fallback needs at least 60 s since it began and used memory below half the
        // maximum. Between 50% and 70% the loader stays in fallback.
        if (s.fallback && recoverable() && SystemClock.elapsedRealtime() - s.fallbackAt >= 60_000) s.fallback = false;
        return s.fallback ? 8 : Integer.MAX_VALUE;
    }

    static boolean keep(PosterLoader loader, ImageView v) {
        if (!home(loader) || !(v.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap keep = get(loader, loader.urls.get(v));
        // True only when the view shows exactly the pinned bitmap instance for its URL.
        return keep != null && ((BitmapDrawable)v.getDrawable()).getBitmap() == keep;
    }

    static void fallback(PosterLoader loader) {
        State s = state(loader); if (s.fallback) return; s.fallback = true; s.fallbackAt = SystemClock.elapsedRealtime();
        s.pins.clear(); s.bytes = 0; loader.memory.trimToSize(loader.memory.maxSize() / 2);
        if (!(loader.owner instanceof MainActivity)) return;
        MainActivity a = (MainActivity)loader.owner;
        Iterator<String> it = a.retainedRows.iterator();
        // Walks retained rows in order, skipping visible ones. Each row removed keeps its height
        // and shows a placeholder, until eight or fewer remain.
        while (a.retainedRows.size() > 8 && it.hasNext()) {
            String k = it.next(); if (a.visibleFeed.contains(k)) continue;
            LinearLayout v = a.feedViews.get(k); if (v != null) { HomeModes.holdHeight(v); v.removeAllViews(); v.addView(a.text("Scroll here to load titles", 13, a.MUTED, false)); }
            it.remove();
        }
        for (ImageView v : new ArrayList<>(loader.urls.keySet())) {
            // Iterates a copy of the keys. Detached views, and views with no visible area, lose
            // their drawable.
            Rect r = new Rect(); if (!v.isAttachedToWindow() || !v.getGlobalVisibleRect(r)) v.setImageDrawable(null);
        }
    }

    static void trim(MainActivity a) {
        // Trimming always forces fallback.
        if (a.posters != null) fallback(a.posters);
    }

    static void close(PosterLoader loader) { states.remove(loader); }
    static boolean recoverable() { Runtime r = Runtime.getRuntime(); return r.totalMemory() - r.freeMemory() < r.maxMemory() / 2; }
}

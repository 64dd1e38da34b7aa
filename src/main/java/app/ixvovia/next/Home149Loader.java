package app.ixvovia.next;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Poster loader of Home mode 149, used on every screen. On the Home root, BoundedRetention pins back
 * the LRU and keep far images shown; loads wait while Home is held (paused or scrolling) until the
 * settle calls bindNow; finished loads reach the UI thread through PosterDelivery.
 */
final class Home149Loader extends PosterLoader {
    Home149Loader(MainActivity a) { super(a); }

    /** A pinned bitmap the LRU has evicted goes back into it, so the base puts it on the view at once. */
    Bitmap restore(String url) {
        Bitmap bitmap = BoundedRetention.lookup(this, url);
        if (bitmap != null && memory.get(url) == null) memory.put(url, bitmap);
        return bitmap;
    }

    @Override void bind(String rawUrl, ImageView view) {
        if (usable(rawUrl)) restore(normalize(rawUrl));
        super.bind(rawUrl, view);
    }

    @Override public void scan() {
        if (closed || HomeIdle.poster(owner)) return;
        // A throttled call only reschedules, so it skips the pass below.
        if (SystemClock.uptimeMillis() - lastScan < 80) { super.scan(); return; }
        // Views still showing their pinned or LRU bitmap are left out of the base scan, so its
        // release step keeps them; empty views get their pin back first.
        HashMap<ImageView, String> kept = new HashMap<>();
        for (ImageView view : new ArrayList<>(urls.keySet())) {
            if (!view.isAttachedToWindow()) continue;
            if (view.getDrawable() == null) restore(urls.get(view));
            else if (BoundedRetention.keep(this, view)) kept.put(view, urls.remove(view));
        }
        super.scan();
        urls.putAll(kept);
    }

    /** UI thread, from PosterDelivery.ready: the base delivery fills the LRU and views; Home pins it too. */
    void posterReady(String url, int requested, Bitmap bitmap) {
        deliverResult(url, requested, bitmap);
        if (closed || requested != epoch) return;
        BoundedRetention.pin(this, url, bitmap);
        for (Map.Entry<ImageView, String> entry : urls.entrySet())
            if (url.equals(entry.getValue()) && entry.getKey().getDrawable() != null) HomePosterReveal.ready(entry.getKey());
    }

    @Override void onLoaded(String url, int requested, Bitmap bitmap) {
        super.onLoaded(url, requested, bitmap);
        // Cards waiting on a failed poster are revealed without it.
        if (bitmap == null) HomePosterReveal.failure(url);
    }

    /** A current bitmap is posted to posterReady and its slot freed after; anything else (null, stale, closed) is delivered as a result. */
    @Override void deliver(String url, int requested, Bitmap result) {
        PosterDelivery.finish(this, url, requested, result, PosterDelivery.ready(this, url, requested, result));
    }

    @Override void clear() { super.clear(); BoundedRetention.clear(this); }

    @Override void close() { super.close(); BoundedRetention.close(this); }
}

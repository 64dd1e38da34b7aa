package app.ixvovia.next;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Poster loader of Home mode test2: HomeSession pins back the LRU and keep far images shown, and
 * Test2PosterReveal shows each hidden card once its poster lands or fails.
 */
final class Test2Loader extends PosterLoader {
    Test2Loader(MainActivity a) { super(a); }

    @Override void bind(String rawUrl, ImageView view) {
        if (usable(rawUrl)) {
            String url = normalize(rawUrl);
            Bitmap pinned = memory.get(url) == null ? HomeSession.get(this, url) : null;
            if (pinned != null) memory.put(url, pinned);
        }
        super.bind(rawUrl, view);
    }

    @Override public void scan() {
        // Views still showing their pinned or LRU bitmap are left out of the base scan, so its
        // release step keeps them.
        HashMap<ImageView, String> kept = new HashMap<>();
        for (ImageView view : new ArrayList<>(urls.keySet()))
            if (view.isAttachedToWindow() && SessionPosters.keep(this, view)) kept.put(view, urls.remove(view));
        super.scan();
        urls.putAll(kept);
    }

    @Override void onLoaded(String url, int requested, Bitmap bitmap) {
        super.onLoaded(url, requested, bitmap);
        if (bitmap == null) { Test2PosterReveal.failure(url); return; }
        if (closed || requested != epoch) return;
        HomeSession.pin(this, url, bitmap);
        for (Map.Entry<ImageView, String> entry : urls.entrySet())
            if (url.equals(entry.getValue()) && entry.getKey().getDrawable() != null) Test2PosterReveal.ready(entry.getKey());
    }

    @Override void close() { super.close(); HomeSession.close(this); }
}

/*
 * Hides each Home poster card until its artwork arrives, then reveals it. bind hides the card
 * (transparent, not clickable, hidden from accessibility) and records it in the shared states map
 * under its ImageView. ready then restores the card, and failure releases all cards waiting on one
 * URL. Off the Home tab, or when a page is open, the poster just loads with no hiding.
 */
package app.ixvovia.next;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/** Keeps Home cards hidden and inert until their poster artwork is ready. */
public final class Test2PosterReveal {
    /**
     * Weak keys let a discarded ImageView and its pending entry be collected without ever calling
     * ready. State holds the card weakly too, for the same reason.
     */
    static final WeakHashMap<ImageView, State> states = new WeakHashMap<>();

    static final class State {
        WeakReference<View> card;
        String url;

        State(View card, String url) {
            this.card = new WeakReference<>(card);
            this.url = url;
        }
    }

    public static void bind(MainActivity activity, String raw, ImageView image, View card) {
        if (!"Home".equals(activity.tab) || !activity.page.isEmpty()) {
            activity.loadPoster(raw, image);
            return;
        }
        // An unusable poster URL leaves the card untouched and loads nothing. The card stays
        // visible because it was never hidden.
        if (!PosterLoader.usable(raw)) return;

        // The entry must exist before loadPoster starts, so a load that completes at once can
        // still find it through ready. The stored URL is the normalized form, and failure matches
        // against that form.
        states.put(image, new State(card, PosterLoader.normalize(raw)));
        card.setAlpha(0f);
        card.setClickable(false);
        card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        activity.loadPoster(raw, image);

        // The image already has a drawable: reveal immediately.
        if (image.getDrawable() != null) ready(image);
    }

    public static void ready(ImageView image) {
        // Removing the entry first makes ready run at most once per bind. Later calls, or calls
        // for views that were never hidden, return at once.
        State state = states.remove(image);
        if (state == null) return;

        View card = state.card.get();
        if (card != null) {
            Context context = image.getContext();
            if (context instanceof MainActivity) {
                MainActivity activity = (MainActivity) context;
            }
            card.setAlpha(1f);
            card.setClickable(true);
            card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    /** Reveals every card still waiting on the given poster URL. */
    public static void failure(String raw) {
        // Iterates over a copy of the key set because ready removes entries from states, which
        // would break iteration over the live view.
        ArrayList<ImageView> images = new ArrayList<>(states.keySet());
        for (ImageView image : images) {
            State state = states.get(image);
            if (state != null && state.url.equals(raw)) ready(image);
        }
    }
}

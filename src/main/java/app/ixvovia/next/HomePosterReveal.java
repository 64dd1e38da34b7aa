/*
 * Hides a Home poster card until its image has loaded, then shows it again. bind makes the card
 * transparent, non-clickable and hidden from accessibility, and records a State for the image view
 * in a weak map. ready removes that entry and undoes all three changes. failure does the same for
 * every view still waiting on a given normalized URL. Off the Home root (another tab, or a page
 * open) bind only loads the poster and the card is never hidden.
 */
package app.ixvovia.next;

import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class HomePosterReveal {
    /**
     * Weak keys let discarded image views drop out. Binding the same view again replaces its
     * earlier State.
     */
    static final WeakHashMap<ImageView, State> states = new WeakHashMap<>();

    public static void bind(MainActivity activity, String original, ImageView view, View card) {
        if (!"Home".equals(activity.tab) || !activity.page.isEmpty()) {
            activity.loadPoster(original, view);
            return;
        }
        // An unusable URL returns before loading and before hiding, so the card keeps its current
        // look.
        if (!PosterLoader.usable(original)) return;
        // The state is stored before the load starts, so the drawable check just after loading can
        // find it and reveal the card.
        states.put(view, new State(card, PosterLoader.normalize(original)));
        card.setAlpha(0f);
        card.setClickable(false);
        card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        activity.loadPoster(original, view);
        // A synchronous memory hit may already have set the drawable.
        if (view.getDrawable() != null) ready(view);
    }

    /**
     * The remove makes each reveal one-shot: a second call, or a call for a view that was never
     * bound, finds no state and does nothing.
     */
    public static void ready(ImageView view) {
        State state = states.remove(view);
        if (state == null) return;
        View card = state.card.get();
        // If the card has been garbage-collected there is nothing left to reveal, and the entry is
        // already gone.
        if (card == null) return;
        if (view.getContext() instanceof MainActivity) {
            MainActivity activity = (MainActivity) view.getContext();
        }
        card.setAlpha(1f);
        card.setClickable(true);
        card.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    /** Reveals the cards still waiting on the given URL after it fails to load. */
    public static void failure(String normalizedUrl) {
        // Iterates over a copy of the keys because ready removes entries from the map inside the
        // loop.
        for (ImageView view : new ArrayList<>(states.keySet())) {
            State state = states.get(view);
            if (state != null && state.url.equals(normalizedUrl)) ready(view);
        }
    }

    static class State {
        WeakReference<View> card;
        String url;
        State(View card, String normalizedUrl) {
            this.card = new WeakReference<>(card);
            url = normalizedUrl;
        }
    }
}

/*
 * Holds the Home reveal until every armed key has resolved. resolve shows nothing until the last
 * pending key arrives, then returns all held keys at once. Arming {A, B}, resolving A gives
 * nothing and B gives {A, B}. After the reveal, or when arm gets no keys, each later resolve
 * returns just its own key. timeout forces the reveal, returning the keys already resolved and
 * leaving unresolved ones to show when they resolve.
 */
package app.ixvovia.next;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

final class HomeReveal {
    static final boolean GATE_FIRST_SCREEN = false;
    static final long FADE_MS = 220, TIMEOUT_MS = 8000;
    private final Set<String> pending = new LinkedHashSet<>();
    private final Set<String> held = new LinkedHashSet<>();
    private boolean revealed = true;

    void arm(Collection<String> keys) { pending.clear(); held.clear(); pending.addAll(keys); held.addAll(keys); revealed = pending.isEmpty(); }
    boolean isRevealed() { return revealed; }
    boolean isHeld(String key) { return held.contains(key); }
    boolean waiting() { return !pending.isEmpty() && !revealed; }

    Set<String> resolve(String key) {
        Set<String> show = new LinkedHashSet<>();
        // Unknown or already resolved keys return an empty set.
        if (!pending.remove(key)) return show;
        if (revealed) { if (held.remove(key)) show.add(key); }
        else if (pending.isEmpty()) { revealed = true; show.addAll(held); held.clear(); }
        return show;
    }

    Set<String> timeout() {
        Set<String> show = new LinkedHashSet<>();
        if (revealed) return show; revealed = true;
        for (String key : held) if (!pending.contains(key)) show.add(key);
        held.removeAll(show); return show;
    }
}

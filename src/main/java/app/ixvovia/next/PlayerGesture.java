package app.ixvovia.next;

/**
 * State machine for vertical swipe gestures on the player: the left half
 * controls brightness, the right half volume.
 */
public final class PlayerGesture {

    public static final int NONE = 0;
    public static final int BRIGHTNESS = 1;
    public static final int VOLUME = 2;

    float x;
    float y;
    boolean candidate;
    boolean active;
    boolean blocked;
    int mode = NONE;

    void down(float x, float y, float width, boolean candidate) {
        this.x = x;
        this.y = y;
        // The side is fixed at touch-down and kept for the whole touch.
        this.mode = x < width / 2f ? BRIGHTNESS : VOLUME;
        this.candidate = candidate;
        this.active = false;
        this.blocked = false;
    }

    /**
     * Returns true once a mostly vertical drag passes the touch slop. A
     * clearly horizontal motion blocks the gesture for the rest of the touch.
     */
    boolean move(float nextX, float nextY, float touchSlop) {
        if (blocked || !candidate) return false;
        if (active) return true;

        float dx = Math.abs(nextX - x);
        float dy = Math.abs(nextY - y);
        // Ties go to horizontal, and once blocked the gesture stays blocked until the next down().
        if (dx > touchSlop && dx >= dy) {
            blocked = true;
            return false;
        }
        // Needs dy above 1.5 times dx. Example: dx 10 needs dy over 15. Motion in between keeps
        // waiting.
        if (dy > touchSlop && dy > dx * 1.5f) {
            active = true;
            return true;
        }
        return false;
    }

    /** Blocks the gesture, e.g. when a second finger lands. */
    void cancel() {
        candidate = false;
        blocked = true;
    }

    void end() {
        candidate = false;
        active = false;
        blocked = false;
        mode = NONE;
    }

    /** Upward travel; a full step is 65 percent of the available height. */
    float fraction(float originY, float availableHeight) {
        if (availableHeight <= 0f) return 0f;
        // Positive for upward travel from the down point. Example: height 1000 and 650px up gives
        // 1.0.
        return (y - originY) / (availableHeight * 0.65f);
    }

    static float level(float base, float fraction, float min, float max) {
        // Example: base 0.5, fraction 0.2 and range 0..1 give 0.7, clamped into the range.
        return Math.max(min, Math.min(max, base + fraction * (max - min)));
    }
}

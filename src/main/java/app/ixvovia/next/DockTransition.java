package app.ixvovia.next;

/** Pure helpers for the dock's slide transitions. */
public final class DockTransition {

    /**
     * Progress after moving {@code steps}. Returns 0 when there is nothing to slide, the clamped
     * current progress when {@code steps} is 0, an instant end state when animations are off, and
     * otherwise the progress advanced by {@code steps / animDurationMs}, clamped to [0, 1].
     */
    public static float scroll(float settleTarget, int loadedSlideinsSize, int steps,
                               int animDurationMs, boolean animationsOn) {
        // With nothing to slide, progress is pinned to 0 whatever the other arguments.
        if (loadedSlideinsSize <= 0) return 0f;
        if (steps == 0) return clamp(settleTarget);
        // With animations off, it jumps to the end for forward steps and back to the start for
        // backward ones.
        if (!animationsOn) return steps > 0 ? 1f : 0f;
        // E.g. settleTarget 0.5, steps 16, duration 220: 0.5 + 16 / 220, about 0.573. The max()
        // guards against a zero duration.
        return clamp(settleTarget + steps / (float) Math.max(1, animDurationMs));
    }

    public static float clamp(float v) {
        return Float.isNaN(v) ? 0f : Math.max(0f, Math.min(1f, v));
    }

    /** Linear interpolation between two ints at clamped fraction {@code t}. */
    public static int mix(int a, int b, float t) {
        t = clamp(t);
        // E.g. mix(0, 255, 0.5) = 127.5, rounded to 128.
        return Math.round(a + (b - a) * t);
    }

    /** Whether to animate, given the system animator duration scale; zero, NaN or infinite means no. */
    public static boolean animate(float animatorDurationScale) {
        // Negative scales also mean no animation.
        return animatorDurationScale > 0f && !Float.isNaN(animatorDurationScale)
                && !Float.isInfinite(animatorDurationScale);
    }
}

package app.ixvovia.next;

/**
 * Aspect ratios (width / height) for poster cards.
 */
public final class PosterRatio {
    static final float LANDSCAPE = 16f / 9f;
    static final float PORTRAIT = 2f / 3f;
    static final float SQUARE = 1f;
    /** Initial ratio from a declared shape name; portrait by default. */
    static float hint(String shape) {
        if ("landscape".equals(shape)) return LANDSCAPE;
        if ("square".equals(shape)) return SQUARE;
        return PORTRAIT;
    }
    static float measured(int width, int height) {
        if (width <= 0 || height <= 0) return PORTRAIT;
        // Clamped to 0.2 to 5; 1000x100 gives 5.
        return Math.max(0.2f, Math.min(5f, width / (float) height));
    }
    /** Rounds a ratio to portrait, square or landscape. */
    static float snap(float raw) {
        // Below 0.85 is portrait, up to 1.25 is square, wider is landscape; NaN or non-positive is
        // portrait.
        if (Float.isNaN(raw) || raw <= 0f) return PORTRAIT;
        if (raw < 0.85f) return PORTRAIT;
        if (raw <= 1.25f) return SQUARE;
        return LANDSCAPE;
    }
}

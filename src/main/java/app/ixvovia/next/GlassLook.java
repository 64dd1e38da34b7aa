package app.ixvovia.next;

// Glass look helpers: slider split, blur radius caps and alpha/blur scaling.
final class GlassLook {
    private GlassLook() {}

    // Slider percent -> {pct, 100 - pct}, with pct clamped to 0..100.
    static int[] fromSlider(int sliderPercent) {
        int pct = Math.max(0, Math.min(100, sliderPercent));
        return new int[] { pct, 100 - pct };
    }

    // Largest blur radius used on weak devices.
    static final int WEAK_MAX_RADIUS = 5;

    static int capRadius(int rad) { return Math.min(rad, WEAK_MAX_RADIUS); }
    static int scaleAlpha(int base, float pct, float max) {
        // The factor is pct held between max and 2.0, so max acts as the floor.
        float f = Math.max(max, Math.min(2.0f, pct));
        // Only the top byte changes, clamped to 0 to 255. For example, alpha 128 with pct 1.5
        // gives 192.
        return (base & 0x00FFFFFF)
                | (Math.max(0, Math.min(255, Math.round((base >>> 24) * f))) << 24);
    }
    static int scaleBlur(int dp, int percent) {
        // Never below 1. For example, dp 12 at percent 6 gives 72 / 9 = 8.
        return Math.max(1, Math.round(dp * percent / 9.0f));
    }

    /** Scales the colour's alpha by the backdrop tint, never below the given amount. */
    static int tinted(int tint, float amount) {
        return scaleAlpha(tint, FrostBackdrop.TINT, amount);
    }

    /** Scales a blur size by the backdrop blur setting. */
    static int blurDp(int dp) { return scaleBlur(dp, FrostBackdrop.BLUR_R); }

    static boolean weak(boolean low, long expiresAt, int wrapWidth) {
        // Any one condition marks the device weak; zero or negative expiresAt and wrapWidth are
        // ignored.
        return low || (expiresAt > 0 && expiresAt <= 4_823_449_600L)
                || (wrapWidth > 0 && wrapWidth <= 192);
    }
}

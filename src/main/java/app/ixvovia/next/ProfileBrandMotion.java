package app.ixvovia.next;

/** Runtime-only state for the profile brand animation. */
public final class ProfileBrandMotion {
    static final long DURATION_MS = 800;
    static boolean claimed;

    /** Grants the animation at most once per process, and only when animations are enabled. */
    static boolean claim(boolean blocked, boolean reducedMotion, float animatorScale) {
        // claimed is set only when the animation is granted, so a blocked or reduced-motion call
        // does not use it up.
        if (blocked || reducedMotion || !TabFade.enabled(animatorScale) || claimed) return false;
        claimed = true;
        return true;
    }

    static float alpha(float animatorScale) {
        // Goes from 0.65 at progress 0 to 1 at progress 1; scale goes from 0.96 to 1 in the same
        // way.
        return 0.65f + 0.35f * TabFade.progress(animatorScale);
    }

    static float scale(float animatorScale) {
        return 0.96f + 0.04f * TabFade.progress(animatorScale);
    }
}

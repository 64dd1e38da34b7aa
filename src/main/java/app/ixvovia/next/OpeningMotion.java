/*
 * Decides whether the once-per-process entrance animation may run and computes its curve: opacity
 * rises over the first half of progress and falls over the second, while scale grows from 0.96 to
 * 1. claim succeeds only on its first call.
 */
package app.ixvovia.next;

/** Policy for the one entrance motion allowed per process. */
public final class OpeningMotion {
    static boolean claimed;

    static boolean eligible(int launchBacks, boolean allowed, boolean direct, float speed) {
        return launchBacks < 31 && allowed && direct && TabFade.enabled(speed);
    }

    static boolean claim() {
        if (claimed) return false;
        claimed = true;
        return true;
    }

    static float opacity(float progress) {
        float t = DockTransition.clamp(progress);
        if (t < .5f) return TabFade.progress(t * 2f);
        return 1f - TabFade.progress((t - .5f) * 2f);
    }

    static float scale(float progress) {
        return 0.96f + 0.04f * TabFade.progress(DockTransition.clamp(progress));
    }
}

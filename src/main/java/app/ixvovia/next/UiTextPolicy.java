/*
 * Clamps a requested text percentage to 85–100 and scales a base size by it, never going below 11.
 * For example, base 12 at 85% is 10.2, which is raised to 11.
 */
package app.ixvovia.next;

public final class UiTextPolicy {
    public static int percent(int requested) {
        return Math.max(85, Math.min(100, requested));
    }

    public static float size(float base, int requestedPercent) {
        return Math.max(11f, base * percent(requestedPercent) / 100f);
    }
}

/*
 * The outgoing view fades over the first half of progress and the incoming view over the second,
 * both eased by smoothstep, so 0.75 gives incoming 0.5.
 */
package app.ixvovia.next;

public final class TabFade {
  static final long DURATION_MS = 160L;
  static final long SLIDE_MS = 260L;

  static float outgoing(float progress) { return 1f - progress(Math.min(1f, Math.max(0f, progress) * 2f)); }
  static float incoming(float progress) { return progress(Math.max(0f, (progress - .5f) * 2f)); }
  static boolean enabled(float animatorScale) { return Float.isFinite(animatorScale) && animatorScale > 0f; }
  static float progress(float value) {
    if (!Float.isFinite(value) || value <= 0f) return 0f;
    if (value >= 1f) return 1f;
    return value * value * (3f - 2f * value);
  }
}

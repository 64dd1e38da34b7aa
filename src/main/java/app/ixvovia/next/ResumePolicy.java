/*
 * Clamps a playback position for saving and decides whether to resume; positions in a known
 * duration's final 5000 ms count as finished.
 */
package app.ixvovia.next;

/** Pure continue-watching math. */
public final class ResumePolicy {
  private ResumePolicy() {}

  public static int savePosition(int currentMs, int durationMs) {
    if (currentMs < 0) return 0;
    if (durationMs > 0 && currentMs >= durationMs - 5000) return 0;
    return currentMs;
  }

  public static boolean shouldResume(int savedMs, int durationMs) {
    return savedMs > 1000 && (durationMs <= 0 || savedMs < durationMs - 5000);
  }
}

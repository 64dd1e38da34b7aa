/*
 * fraction clamps the scale to 60–180 and multiplies scale/100 by 0.0533, so 100 gives 0.0533.
 * colour returns the white value for unknown names.
 */
package app.ixvovia.next;

/** Android caption style policy shared by renderer setup and helpers. */
public final class SubtitleStyle {
  public static float fraction(int scale) {
    int bounded = Math.max(60, Math.min(180, scale));
    return bounded / 100f * 0.0533f;
  }

  public static int colour(String name) {
    if ("yellow".equals(name)) return 0xFFFFE48A;
    if ("cyan".equals(name)) return 0xFFA8E8FF;
    return 0xFFFFFFFF;
  }

  public static boolean known(String name) {
    return "white".equals(name) || "yellow".equals(name) || "cyan".equals(name);
  }
}

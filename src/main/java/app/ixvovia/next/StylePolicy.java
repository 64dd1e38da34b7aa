/*
 * tint adds 30 to alpha and clamps to 55–180, or 70–190 when elevated. Labels show unless icon
 * navigation is on outside settings.
 */
package app.ixvovia.next;

public final class StylePolicy {
  static boolean pearl(String theme) { return "pearl".equals(theme); }

  static int tint(int alpha, boolean elevated) {
    int value = elevated ? Math.max(70, alpha + 30) : Math.max(55, alpha + 30);
    return Math.min(elevated ? 190 : 180, value);
  }

  static boolean showLabels(boolean iconNav, boolean settingsOpen) { return !iconNav || settingsOpen; }
}

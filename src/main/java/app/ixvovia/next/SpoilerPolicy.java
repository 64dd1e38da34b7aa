package app.ixvovia.next;

/** Common spoiler visibility policy used by menu rows and playback captions. */
public final class SpoilerPolicy {
  /**
   * True only when flagged and neither a per-item reveal nor show-all is on.
   */
  public static boolean hidden(boolean flagged, boolean individuallyRevealed, boolean showAllSpoilers) {
    return flagged && !individuallyRevealed && !showAllSpoilers;
  }
}

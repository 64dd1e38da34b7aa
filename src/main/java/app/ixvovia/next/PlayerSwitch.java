package app.ixvovia.next;

/**
 * Picks a list position for a two-state switch: {@code onPos} when both current
 * ids match the expected pair, otherwise {@code offPos}; never negative.
 */
public final class PlayerSwitch {

    public static int position(String currentA, String currentB, String onId, String offId,
                               int onPos, int offPos) {
        // A null current id selects offPos; equals on a null onId or offId is simply false.
        if (currentA != null && currentB != null && currentA.equals(onId) && currentB.equals(offId)) {
            // Negative positions are clamped, so -1 becomes 0.
            return Math.max(0, onPos);
        }
        return Math.max(0, offPos);
    }
}

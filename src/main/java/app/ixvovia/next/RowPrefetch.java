/*
 * Orders row indices for loading: rows flagged near the viewport come first, then a bounded run of
 * rows after the last of them, and mayStart caps concurrent loads at MAX_PARALLEL.
 */
package app.ixvovia.next;

/** Pure ordering: rows near the viewport first, then a bounded lookahead. */
final class RowPrefetch {
    static final int AHEAD_ROWS = 5;
    static final int MAX_PARALLEL = 6;
    private RowPrefetch() {}
    static int lastNear(boolean[] nearVisible) {
        int last = -1;
        for (int i = 0; i < nearVisible.length; i++) if (nearVisible[i]) last = i;
        return last;
    }
    static int[] order(boolean[] nearVisible, int lookahead) {
        int last = lastNear(nearVisible);
        if (last < 0) return new int[0];
        int[] out = new int[nearVisible.length]; int count = 0;
        for (int i = 0; i < nearVisible.length; i++) if (nearVisible[i]) out[count++] = i;
        // E.g. near flags at 1 and 2 of 9 rows with lookahead 5 give 1, 2, 3, 4, 5, 6, 7;
        // unflagged gaps between near rows are skipped.
        for (int i = last + 1; i < nearVisible.length && i <= last + lookahead; i++) out[count++] = i;
        int[] copy = new int[count]; System.arraycopy(out, 0, copy, 0, count); return copy;
    }
    static boolean mayStart(int started) { return started < MAX_PARALLEL; }
}

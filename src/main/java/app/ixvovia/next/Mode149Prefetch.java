package app.ixvovia.next;

final class Mode149Prefetch {
    static final int AHEAD_ROWS = 5;
    static final int MAX_PARALLEL = 3;
    private Mode149Prefetch() {}

    // Index of the last near row, or -1 when no row is near.
    static int lastNear(boolean[] near) {
        int picked = -1;
        for (int i = 0; i < near.length; i++) if (near[i]) picked = i;
        return picked;
    }

    // Near rows first, in row order, then up to `ahead` rows following the
    // last near row.
    static int[] order(boolean[] near, int ahead) {
        // With near true at 1 and 3 of six rows and ahead 2, the result is 1, 3, 4, 5; with no
        // near row it is empty.
        int last = lastNear(near);
        if (last < 0) return new int[0];
        // Near rows and rows after the last near row are distinct indices, so count never exceeds
        // near.length.
        int[] picked = new int[near.length];
        int count = 0;
        for (int index = 0; index < picked.length; index++) if (near[index]) picked[count++] = index;
        for (int index = last + 1; index < picked.length && index <= last + ahead; index++) picked[count++] = index;
        int[] result = new int[count];
        System.arraycopy(picked, 0, result, 0, count);
        return result;
    }

    /**
     * True while fewer than MAX_PARALLEL are active.
     */
    static boolean mayStart(int active) { return active < MAX_PARALLEL; }
}

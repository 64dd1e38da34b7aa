package app.ixvovia.next;

/** Scale and offset mapping a source size onto a target size at a screen position. */
public final class FrostCoverage {
    float dx, dy;
    float scaleX, scaleY;

    /**
     * Any non-positive size returns false and leaves the fields unchanged. For example, 64 to 256
     * gives scale 4.
     */
    boolean set(int sourceW, int sourceH, int targetW, int targetH, float x, float y) {
        if (sourceW <= 0 || sourceH <= 0 || targetW <= 0 || targetH <= 0) return false;
        scaleX = targetW / (float) sourceW;
        scaleY = targetH / (float) sourceH;
        dx = x;
        dy = y;
        return true;
    }

}

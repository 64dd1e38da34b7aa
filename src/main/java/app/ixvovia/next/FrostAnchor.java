package app.ixvovia.next;

/** Screen anchor that stays latched once captured. */
public final class FrostAnchor {
    private boolean locked;
    private float x;
    private float y;

    /**
     * Unlatches so needsPosition(false) returns true; stored x and y stay until the next capture.
     */
    public void reset() { locked = false; }

    /** A position is needed when forced or when none has been captured yet. */
    public boolean needsPosition(boolean force) { return force || !locked; }

    /** Latch the screen location. */
    public void capture(float x, float y) {
        this.x = x;
        this.y = y;
        locked = true;
    }

    public float x() { return x; }
    public float y() { return y; }
}

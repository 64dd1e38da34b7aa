/*
 * Remembers where something was last drawn. needsPosition stays true until capture, again after
 * reset, and whenever either coordinate differs exactly.
 */
package app.ixvovia.next;

public final class FrostPosition {
    private boolean drawn;
    private float x;
    private float y;

    void reset() {
        drawn = false;
    }

    boolean needsPosition(float newX, float newY) {
        return !drawn || x != newX || y != newY;
    }

    void capture(float x, float y) {
        this.x = x;
        this.y = y;
        drawn = true;
    }

    float x() {
        return x;
    }

    float y() {
        return y;
    }
}

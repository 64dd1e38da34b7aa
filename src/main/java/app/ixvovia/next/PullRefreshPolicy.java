/*
 * Decides per touch gesture whether a drag becomes pull-to-refresh: down starts it, move claims
 * it, and release reports whether the pull reached the trigger, then resets so the next gesture
 * needs a fresh down.
 */
package app.ixvovia.next;

/** Gesture policy: a mostly downward drag from an eligible start claims pull-to-refresh. */
public final class PullRefreshPolicy {
    private float x;
    private float y;
    private float distance;
    private int axis;
    private boolean eligible;

    public void down(float x, float y, boolean atTop) {
        this.x = x;
        this.y = y;
        this.distance = 0f;
        this.axis = 0;
        this.eligible = atTop;
    }

    public boolean move(float rawX, float rawY, float touchSlop) {
        if (!eligible) return false;
        float dx = rawX - x;
        float dy = rawY - y;
        if (axis == 0 && Math.max(Math.abs(dx), Math.abs(dy)) > touchSlop) {
            // Claims only a downward drag steeper than 1.5 times the sideways offset, e.g. dx 10,
            // dy 20 claims (20 > 15), but dx 20, dy 25 ends the gesture.
            if (dy <= 0f || dy <= Math.abs(dx) * 1.5f) {
                eligible = false;
                return false;
            }
            axis = 1;
        }
        if (axis != 1) return false;
        // Dragging back above the start point keeps the distance at 0 rather than going negative.
        distance = Math.max(0f, dy);
        return true;
    }

    public boolean ready(float triggerDistance) {
        return eligible && axis == 1 && distance >= triggerDistance;
    }

    public boolean release(float triggerDistance) {
        boolean refresh = ready(triggerDistance);
        cancel();
        return refresh;
    }

    public void cancel() {
        eligible = false;
        axis = 0;
        distance = 0f;
    }
}

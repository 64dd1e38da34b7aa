// Stand-in for androidx.recyclerview.widget.SnapHelper (the library is not served by any registry here), written
// from this project's callers: after a drag or fling it settles the list with one item centred in the padded area.
package androidx.recyclerview.widget;

import android.view.View;

public abstract class SnapHelper {
    RecyclerView rv;

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (rv == recyclerView) return;
        if (rv != null) rv.snap = null;
        rv = recyclerView; if (rv != null) rv.snap = this;
    }

    LinearLayoutManager lm() { return (LinearLayoutManager) rv.layout; }
    /** The laid-out child whose centre is nearest the centre of the padded area. */
    View centreView() {
        View best = null; int d = Integer.MAX_VALUE;
        for (int i = 0; i < rv.getChildCount(); i++) { int c = Math.abs(lm().centreOff(rv.getChildAt(i))); if (c < d) { d = c; best = rv.getChildAt(i); } }
        return best;
    }
    /** Scroll that centres the nearest child. */
    int distance() { View v = centreView(); return v == null ? 0 : lm().centreOff(v); }
    /** Turns a fling into a settle on the position the subclass picks; false leaves it a free fling. */
    boolean fling(int velocity) {
        if (!(rv.layout instanceof LinearLayoutManager) || Math.abs(velocity) < rv.minFling) return false;
        int p = target(velocity);
        if (p < 0 || p >= rv.count()) return false;
        rv.settle(p, true); return true;
    }
    /** Position to settle on after a fling of this velocity (pixels per second along the axis), or -1. */
    abstract int target(int velocity);
}

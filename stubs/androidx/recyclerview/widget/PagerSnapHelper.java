// Stand-in for androidx.recyclerview.widget.PagerSnapHelper (the library is not served by any registry here),
// written from this project's callers: a fling moves at most one item, which then settles centred.
package androidx.recyclerview.widget;

import android.view.View;

public class PagerSnapHelper extends SnapHelper {
    /** The nearest child past the centre in the fling's direction; failing that, the neighbour of the one before it. */
    @Override int target(int velocity) {
        View before = null, after = null; int db = Integer.MIN_VALUE, da = Integer.MAX_VALUE;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i); int d = lm().centreOff(v);
            if (d <= 0 && d > db) { db = d; before = v; }
            if (d >= 0 && d < da) { da = d; after = v; }
        }
        boolean forward = velocity > 0;
        if (forward && after != null) return rv.getChildAdapterPosition(after);
        if (!forward && before != null) return rv.getChildAdapterPosition(before);
        View seen = forward ? before : after;
        return seen == null ? -1 : rv.getChildAdapterPosition(seen) + (lm().reverse == forward ? -1 : 1);
    }
}

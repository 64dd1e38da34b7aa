// Stand-in for androidx.recyclerview.widget.LinearSnapHelper (the library is not served by any registry here),
// written from this project's callers: a fling travels as far as it would freely, then settles on the item centred there.
package androidx.recyclerview.widget;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

public class LinearSnapHelper extends SnapHelper {
    /** The centred item plus as many items as the free fling would cover, at the laid-out children's average size. */
    @Override int target(int velocity) {
        View c = centreView(); int n = rv.getChildCount();
        if (c == null) return -1;
        LinearLayoutManager lm = lm();
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) { lo = Math.min(lo, lm.lo(rv.getChildAt(i))); hi = Math.max(hi, lm.hi(rv.getChildAt(i))); }
        float per = (hi - lo) / (float) n;
        if (per <= 0) return -1;
        Scroller s = new Scroller(rv.getContext(), new DecelerateInterpolator());
        s.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        int jump = Math.round(s.getFinalX() / per) * (lm.reverse ? -1 : 1);
        if (jump == 0) return -1;
        return Math.max(0, Math.min(rv.count() - 1, rv.getChildAdapterPosition(c) + jump));
    }
}

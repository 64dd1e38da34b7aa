// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (the library is not served by any registry here),
// written from this project's callers: lays adapter items out in a row or column, optionally from the far end,
// binding only the items within the visible area plus the extra layout space.
package androidx.recyclerview.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;

import androidx.annotation.NonNull;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL, VERTICAL = RecyclerView.VERTICAL;
    private static final MarginLayoutParams NONE = new MarginLayoutParams(0, 0);
    final int orientation;
    final boolean reverse;
    int pendingPos = RecyclerView.NO_POSITION, pendingOff, dir = 1;
    private final int[] extra = new int[2];

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation; reverse = reverseLayout;
    }

    /** Prefetch hint: items are bound as they enter the laid-out window. */
    public void setInitialPrefetchItemCount(int itemCount) {}

    /**
     * Space laid out beyond the visible area: [0] before the start, [1] past the end. By default one page in
     * the scroll direction while scrolling to a position, otherwise none.
     */
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        int e = state.target ? space() : 0;
        extraLayoutSpace[0] = dir < 0 ? e : 0; extraLayoutSpace[1] = dir > 0 ? e : 0;
    }

    /** Puts the item's start edge offset pixels past the padded start on the next layout. */
    public void scrollToPositionWithOffset(int position, int offset) {
        pendingPos = position; pendingOff = offset; if (rv != null) rv.requestLayout();
    }
    public int findFirstVisibleItemPosition() { return find(false); }
    public int findFirstCompletelyVisibleItemPosition() { return find(true); }
    int find(boolean whole) {
        if (rv == null) return RecyclerView.NO_POSITION;
        int lo = padS(), hi = size() - padE();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i); int s = uS(v), e = uE(v);
            if (whole ? s >= lo && e <= hi : s < hi && e > lo) return rv.getChildAdapterPosition(v);
        }
        return RecyclerView.NO_POSITION;
    }

    @Override public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        if (pendingPos >= 0) { b.putInt("position", pendingPos); b.putInt("offset", pendingOff); }
        else if (rv != null && rv.getChildCount() > 0) { b.putInt("position", rv.pos(0)); b.putInt("offset", uS(rv.getChildAt(0)) - padS()); }
        return b;
    }
    @Override public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle && ((Bundle) state).containsKey("position"))
            scrollToPositionWithOffset(((Bundle) state).getInt("position"), ((Bundle) state).getInt("offset"));
    }

    // ---- geometry. "u" runs along the layout direction: from the left/top, or from the right/bottom when reversed.
    @Override boolean horizontal() { return orientation == HORIZONTAL; }
    int size() { return horizontal() ? rv.lw : rv.lh; }
    int padS() { return horizontal() ? (reverse ? rv.getPaddingRight() : rv.getPaddingLeft()) : (reverse ? rv.getPaddingBottom() : rv.getPaddingTop()); }
    int padE() { return horizontal() ? (reverse ? rv.getPaddingLeft() : rv.getPaddingRight()) : (reverse ? rv.getPaddingTop() : rv.getPaddingBottom()); }
    int space() { return rv == null ? 0 : size() - padS() - padE(); }
    static MarginLayoutParams m(View v) { return v.getLayoutParams() instanceof MarginLayoutParams ? (MarginLayoutParams) v.getLayoutParams() : NONE; }
    int lo(View v) { return horizontal() ? v.getLeft() - m(v).leftMargin : v.getTop() - m(v).topMargin; }
    int hi(View v) { return horizontal() ? v.getRight() + m(v).rightMargin : v.getBottom() + m(v).bottomMargin; }
    int uS(View v) { return reverse ? size() - hi(v) : lo(v); }
    int uE(View v) { return reverse ? size() - lo(v) : hi(v); }
    /** Signed distance from the padded area's centre to v's centre, in view pixels along the axis. */
    int centreOff(View v) {
        int a = horizontal() ? rv.getPaddingLeft() : rv.getPaddingTop(), b = horizontal() ? rv.lw - rv.getPaddingRight() : rv.lh - rv.getPaddingBottom();
        return (lo(v) + hi(v) - a - b) / 2;
    }
    View viewAt(int p) { int i = p - rv.pos(0); return rv.getChildCount() > 0 && i >= 0 && i < rv.getChildCount() ? rv.getChildAt(i) : null; }

    /** Measures v and places it with one edge at u = edge (its start when atEnd, else its end); returns the other edge. */
    int put(View v, int edge, boolean atEnd) {
        MarginLayoutParams m = m(v); ViewGroup.LayoutParams lp = v.getLayoutParams(); boolean h = horizontal();
        int mainM = h ? m.leftMargin + m.rightMargin : m.topMargin + m.bottomMargin, main = h ? lp.width : lp.height;
        int mainSpec = main >= 0 ? View.MeasureSpec.makeMeasureSpec(main, View.MeasureSpec.EXACTLY)
                : main == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.makeMeasureSpec(Math.max(0, space() - mainM), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int crossSpec = ViewGroup.getChildMeasureSpec(rv.crossSpec, h ? rv.getPaddingTop() + rv.getPaddingBottom() + m.topMargin + m.bottomMargin
                : rv.getPaddingLeft() + rv.getPaddingRight() + m.leftMargin + m.rightMargin, h ? lp.height : lp.width);
        if (h) v.measure(mainSpec, crossSpec); else v.measure(crossSpec, mainSpec);
        int w = v.getMeasuredWidth(), ht = v.getMeasuredHeight(), ext = (h ? w : ht) + mainM, u = atEnd ? edge : edge - ext;
        int start = reverse ? size() - u - ext : u;
        if (h) v.layout(start + m.leftMargin, rv.getPaddingTop() + m.topMargin, start + m.leftMargin + w, rv.getPaddingTop() + m.topMargin + ht);
        else v.layout(rv.getPaddingLeft() + m.leftMargin, start + m.topMargin, rv.getPaddingLeft() + m.leftMargin + w, start + m.topMargin + ht);
        return atEnd ? u + ext : u;
    }
    /** Moves every child against a scroll of du along u. */
    void shift(int du) {
        int d = reverse ? du : -du;
        for (int i = 0; i < rv.getChildCount(); i++) { if (horizontal()) rv.getChildAt(i).offsetLeftAndRight(d); else rv.getChildAt(i).offsetTopAndBottom(d); }
    }
    /** Binds items at both ends until the window (view plus extra space, plus moreLo/moreHi) is covered; recycles children outside it. */
    void fill(int moreLo, int moreHi) {
        if (rv.getChildCount() == 0) return;
        calculateExtraLayoutSpace(rv.state, extra);
        int lo = -Math.max(0, extra[0]) - moreLo, hi = size() + Math.max(0, extra[1]) + moreHi, n = rv.count();
        int p = rv.pos(-1), e = uE(rv.getChildAt(rv.getChildCount() - 1));
        while (e < hi && p + 1 < n) e = put(rv.attach(++p, true), e, true);
        p = rv.pos(0); e = uS(rv.getChildAt(0));
        while (e > lo && p > 0) e = put(rv.attach(--p, false), e, false);
        for (int i = rv.getChildCount() - 1; i >= 0 && rv.getChildCount() > 1; i--) {
            View v = rv.getChildAt(i); if (uE(v) <= lo || uS(v) >= hi) rv.recycle(v);
        }
    }
    /** Scrolls du along u, stopping where the first item meets the padded start or the last the padded end. */
    int scrollU(int du) {
        // Long jumps go a view size at a time, so views leaving one end are reused at the other.
        int done = 0, max = Math.max(1, size());
        while (done != du) { int step = Math.max(-max, Math.min(max, du - done)), c = scrollStep(step); done += c; if (c != step) break; }
        return done;
    }
    int scrollStep(int du) {
        if (rv.getChildCount() == 0 || du == 0) return 0;
        dir = du > 0 ? 1 : -1;
        fill(du < 0 ? -du : 0, du > 0 ? du : 0);
        if (du > 0 && rv.pos(-1) == rv.count() - 1) du = Math.max(0, Math.min(du, uE(rv.getChildAt(rv.getChildCount() - 1)) - size() + padE()));
        if (du < 0 && rv.pos(0) == 0) du = Math.min(0, Math.max(du, uS(rv.getChildAt(0)) - padS()));
        shift(du); fill(0, 0);
        return du;
    }
    @Override int scroll(int d) { int c = scrollU(reverse ? -d : d); return reverse ? -c : c; }

    @Override void layoutAll(int w, int h) {
        // Anchor: a pending position, else the first child where it stands (read before the size changes).
        int n = rv.count(), p = pendingPos, s = padS() + pendingOff;
        if (p < 0 && rv.getChildCount() > 0) { p = rv.pos(0); s = uS(rv.getChildAt(0)); }
        rv.lw = w; rv.lh = h;
        if (n == 0) { rv.recycleAll(); return; }
        if (pendingPos >= 0) { rv.recycleAll(); pendingPos = RecyclerView.NO_POSITION; }
        if (p < 0) { p = 0; s = padS(); }
        int c = rv.getChildCount();
        if (c == 0) put(rv.attach(Math.min(p, n - 1), true), s, true);
        else for (int i = 0; i < c; i++) s = put(rv.getChildAt(i), s, true);
        fill(0, 0);
        // Close a gap after the last item, then one before the first.
        View l = rv.getChildAt(rv.getChildCount() - 1), f;
        if (rv.pos(-1) == n - 1 && uE(l) < size() - padE()) scrollU(uE(l) - size() + padE());
        f = rv.getChildAt(0);
        if (rv.pos(0) == 0 && uS(f) > padS()) scrollU(uS(f) - padS());
    }

    /** Scroll distance that brings item p fully into view, or centres it; estimated from the average item size when p is not laid out. */
    @Override int distanceTo(int p, boolean centre) {
        View v = viewAt(p);
        if (v != null && centre) return centreOff(v);
        int lo = padS(), hi = size() - padE(), du;
        if (v != null) du = uS(v) < lo ? uS(v) - lo : uE(v) > hi ? uE(v) - hi : 0;
        else {
            int c = rv.getChildCount(); if (c == 0) return 0;
            View f = rv.getChildAt(0), l = rv.getChildAt(c - 1); int per = Math.max(1, (uE(l) - uS(f)) / c);
            du = p < rv.pos(0) ? (p - rv.pos(0)) * per + uS(f) - lo : (p - rv.pos(-1)) * per + uE(l) - hi;
        }
        return reverse ? -du : du;
    }
}

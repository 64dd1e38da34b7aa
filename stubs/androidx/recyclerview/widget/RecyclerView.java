// Stand-in for androidx.recyclerview.widget.RecyclerView (the library is not served by any registry here),
// written from this project's callers: a ViewGroup that binds adapter items into a scrolling row or column,
// reuses views that leave the laid-out window, scrolls by drag, fling and smooth scroll, and reports scrolls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0, VERTICAL = 1, NO_POSITION = -1;
    public static final int SCROLL_STATE_IDLE = 0, SCROLL_STATE_DRAGGING = 1, SCROLL_STATE_SETTLING = 2;

    Adapter adapter; LayoutManager layout; SnapHelper snap;
    final State state = new State();
    final ArrayList<ViewHolder> live = new ArrayList<>(), pool = new ArrayList<>();
    final ArrayList<OnScrollListener> listeners = new ArrayList<>();
    // lw/lh: size the layout manager lays out in; crossSpec: measure spec children get across the scroll axis.
    int lw, lh, crossSpec, scrollState, pointer, last, target = NO_POSITION, tries;
    boolean centre, moved, blocked;
    float lastX, lastY;
    final int slop, minFling, maxFling;
    final OverScroller scroller;
    VelocityTracker tracker;

    public RecyclerView(Context context) {
        super(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        slop = vc.getScaledTouchSlop(); minFling = vc.getScaledMinimumFlingVelocity(); maxFling = vc.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    public void setLayoutManager(LayoutManager m) {
        recycleAll(); if (layout != null) layout.rv = null;
        layout = m; if (m != null) m.rv = this; requestLayout();
    }
    public LayoutManager getLayoutManager() { return layout; }
    public void setAdapter(Adapter a) {
        if (adapter != null) adapter.rv = null;
        recycleAll(); pool.clear(); adapter = a; if (a != null) a.rv = this; requestLayout();
    }
    /** Caching hint: views leaving the window go to the shared pool and are bound again when reused. */
    public void setItemViewCacheSize(int size) {}
    /** Optimisation hint: this stand-in measures its children on every layout anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {}
    public void addOnScrollListener(OnScrollListener l) { listeners.add(l); }

    public int getChildAdapterPosition(View child) { ViewHolder h = holder(child); return h == null ? NO_POSITION : h.pos; }
    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i); float tx = v.getTranslationX(), ty = v.getTranslationY();
            if (x >= v.getLeft() + tx && x <= v.getRight() + tx && y >= v.getTop() + ty && y <= v.getBottom() + ty) return v;
        }
        return null;
    }
    /** Animates until the item is fully in view (with a snap helper attached, it then settles centred). */
    public void smoothScrollToPosition(int position) { settle(position, false); }
    @Override public void scrollBy(int x, int y) { if (layout != null) scrollMain(layout.horizontal() ? x : y); }

    // ---- items ----
    int count() { return adapter == null ? 0 : adapter.getItemCount(); }
    ViewHolder holder(View v) { for (ViewHolder h : live) if (h.itemView == v) return h; return null; }
    /** Binds item p (reusing a pooled holder of its view type when there is one) and adds it first or last. */
    @SuppressWarnings("unchecked") View attach(int p, boolean atEnd) {
        int t = adapter.getItemViewType(p); ViewHolder h = null;
        for (int i = pool.size() - 1; i >= 0 && h == null; i--) if (pool.get(i).type == t) h = pool.remove(i);
        if (h == null) { h = adapter.onCreateViewHolder(this, t); h.type = t; }
        h.pos = p; adapter.onBindViewHolder(h, p);
        live.add(h); ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
        addViewInLayout(h.itemView, atEnd ? -1 : 0, lp == null ? generateDefaultLayoutParams() : lp, true);
        return h.itemView;
    }
    void recycle(View v) { ViewHolder h = holder(v); removeViewInLayout(v); if (h != null) { live.remove(h); h.pos = NO_POSITION; pool.add(h); } }
    void recycleAll() { for (int i = getChildCount() - 1; i >= 0; i--) recycle(getChildAt(i)); }
    /** notifyDataSetChanged: keeps the scroll anchor, drops every bound view and binds again on the next layout. */
    void changed() { if (layout != null) layout.onRestoreInstanceState(layout.onSaveInstanceState()); recycleAll(); requestLayout(); }
    int pos(int child) { int n = getChildCount(); return n == 0 ? NO_POSITION : getChildAdapterPosition(getChildAt(child < 0 ? n - 1 : child)); }

    @Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof LayoutParams; }
    @Override protected ViewGroup.LayoutParams generateDefaultLayoutParams() { return new LayoutParams(-2, -2); }
    @Override protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    // ---- measure and layout ----
    @Override protected void onMeasure(int ws, int hs) {
        int w = MeasureSpec.getSize(ws), h = MeasureSpec.getSize(hs);
        boolean hz = layout == null || layout.horizontal(); int cs = hz ? hs : ws;
        if (layout != null && MeasureSpec.getMode(cs) != MeasureSpec.EXACTLY) {
            // Wrapping across the scroll axis: lay the window out to learn the tallest (or widest) item.
            crossSpec = cs; run(w, h);
            int c = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i); MarginLayoutParams m = LinearLayoutManager.m(v);
                c = Math.max(c, hz ? v.getMeasuredHeight() + m.topMargin + m.bottomMargin : v.getMeasuredWidth() + m.leftMargin + m.rightMargin);
            }
            c += hz ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
            if (MeasureSpec.getMode(cs) == MeasureSpec.AT_MOST) c = Math.min(c, MeasureSpec.getSize(cs));
            if (hz) h = c; else w = c;
        }
        setMeasuredDimension(w, h);
    }
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layout == null) return;
        crossSpec = MeasureSpec.makeMeasureSpec(layout.horizontal() ? b - t : r - l, MeasureSpec.EXACTLY);
        run(r - l, b - t);
    }
    /** A full layout pass; like the library, onScrolled(0, 0) follows when the laid-out range changed. */
    void run(int w, int h) {
        int a = pos(0), b = pos(-1); blocked = true;
        try { layout.layoutAll(w, h); } finally { blocked = false; }
        if (a != pos(0) || b != pos(-1)) for (OnScrollListener l : new ArrayList<>(listeners)) l.onScrolled(this, 0, 0);
    }
    // Views bound and placed by this class itself must not schedule another full pass.
    @Override public void requestLayout() { if (!blocked) super.requestLayout(); }

    // ---- scrolling ----
    /** Scrolls d pixels along the layout axis (clamped at the ends); returns what was consumed. */
    int scrollMain(int d) {
        if (layout == null || d == 0) return 0;
        int c; blocked = true;
        try { c = layout.scroll(d); } finally { blocked = false; }
        if (c != 0) {
            moved = true; boolean hz = layout.horizontal();
            for (OnScrollListener l : new ArrayList<>(listeners)) l.onScrolled(this, hz ? c : 0, hz ? 0 : c);
            invalidate();
        }
        return c;
    }
    private final Runnable step = new Runnable() {
        @Override public void run() {
            if (!scroller.computeScrollOffset()) { settled(); return; }
            int x = scroller.getCurrX(), d = x - last; last = x;
            if (scrollMain(d) != d) scroller.abortAnimation(); // hit an end
            if (scroller.isFinished()) settled(); else postOnAnimation(this);
        }
    };
    void animateBy(int d) {
        int size = Math.max(1, layout.horizontal() ? getWidth() : getHeight());
        scroller.startScroll(0, 0, d, 0, Math.min(600, 150 + Math.abs(d) * 300 / size));
        last = 0; removeCallbacks(step); setState(SCROLL_STATE_SETTLING); postOnAnimation(step);
    }
    void fling(int v) {
        if (snap != null && snap.fling(v)) return;
        scroller.fling(0, 0, v, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        last = 0; removeCallbacks(step); setState(SCROLL_STATE_SETTLING); postOnAnimation(step);
    }
    /** Smooth scroll until item p is in view, or centred; an off-window target is approached by estimate first. */
    void settle(int p, boolean centre) {
        if (layout == null || p < 0 || p >= count()) return;
        stop(); target = p; this.centre = centre; tries = 3; state.target = true;
        animateBy(layout.distanceTo(p, centre));
    }
    void settled() {
        if (target >= 0 && tries-- > 0) { int d = layout.distanceTo(target, centre); if (d != 0) { animateBy(d); return; } }
        target = NO_POSITION; state.target = false; setState(SCROLL_STATE_IDLE);
    }
    void stop() { scroller.abortAnimation(); removeCallbacks(step); target = NO_POSITION; state.target = false; }
    void setState(int s) {
        // After a move, a snap helper gets to settle the list before it reports idle.
        if (s == SCROLL_STATE_IDLE && snap != null && moved && layout != null) { moved = false; int d = snap.distance(); if (d != 0) { animateBy(d); return; } }
        if (s != SCROLL_STATE_SETTLING) stop();
        if (s == scrollState) return;
        scrollState = s;
        for (OnScrollListener l : new ArrayList<>(listeners)) l.onScrollStateChanged(this, s);
    }

    // ---- touch: drag along the layout axis past the touch slop, then fling or settle ----
    @Override public boolean onInterceptTouchEvent(MotionEvent e) { return touch(e); }
    @Override public boolean onTouchEvent(MotionEvent e) { touch(e); return layout != null; }
    boolean touch(MotionEvent e) {
        if (layout == null) return false;
        if (tracker == null) tracker = VelocityTracker.obtain();
        boolean hz = layout.horizontal(); int a = e.getActionMasked(), i = e.getActionIndex();
        if (a == MotionEvent.ACTION_DOWN) {
            tracker.clear(); pointer = e.getPointerId(0); lastX = e.getX(); lastY = e.getY();
            // A touch catches a list that is still moving.
            if (scrollState == SCROLL_STATE_SETTLING) { disallowParent(); setState(SCROLL_STATE_DRAGGING); }
        }
        tracker.addMovement(e);
        if (a == MotionEvent.ACTION_POINTER_DOWN || a == MotionEvent.ACTION_POINTER_UP && e.getPointerId(i) == pointer) {
            if (a == MotionEvent.ACTION_POINTER_UP) i = i == 0 ? 1 : 0;
            pointer = e.getPointerId(i); lastX = e.getX(i); lastY = e.getY(i);
        } else if (a == MotionEvent.ACTION_MOVE && (i = e.findPointerIndex(pointer)) >= 0) {
            float x = e.getX(i), y = e.getY(i); int d = Math.round(hz ? lastX - x : lastY - y);
            if (scrollState != SCROLL_STATE_DRAGGING) {
                if (Math.abs(d) <= slop) return false;
                d -= d > 0 ? slop : -slop; disallowParent(); setState(SCROLL_STATE_DRAGGING);
            }
            lastX = x; lastY = y; scrollMain(d);
        } else if (a == MotionEvent.ACTION_UP && scrollState == SCROLL_STATE_DRAGGING) {
            tracker.computeCurrentVelocity(1000, maxFling);
            float v = -(hz ? tracker.getXVelocity(pointer) : tracker.getYVelocity(pointer));
            if (Math.abs(v) >= minFling) fling((int) v); else setState(SCROLL_STATE_IDLE);
        } else if (a == MotionEvent.ACTION_CANCEL && scrollState == SCROLL_STATE_DRAGGING) setState(SCROLL_STATE_IDLE);
        return scrollState == SCROLL_STATE_DRAGGING;
    }
    void disallowParent() { if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true); }

    // ---- nested types ----
    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView rv;
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(VH holder, int position);
        public abstract int getItemCount();
        public int getItemViewType(int position) { return 0; }
        public final void notifyDataSetChanged() { if (rv != null) rv.changed(); }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int pos = NO_POSITION, type;
        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
        /** The bound item's position, or NO_POSITION while the holder waits in the pool. */
        public final int getAdapterPosition() { return pos; }
    }

    /** Places the adapter's items; LinearLayoutManager is the one implementation. */
    public abstract static class LayoutManager {
        RecyclerView rv;
        public abstract Parcelable onSaveInstanceState();
        public abstract void onRestoreInstanceState(Parcelable state);
        abstract boolean horizontal();
        abstract void layoutAll(int w, int h);
        abstract int scroll(int d);
        abstract int distanceTo(int position, boolean centre);
    }

    /** Layout state handed to layout managers; here it only tells whether a scroll to a position is running. */
    public static class State { boolean target; }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) { super(width, height); }
        LayoutParams(MarginLayoutParams source) { super(source); }
        LayoutParams(ViewGroup.LayoutParams source) { super(source); }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
    }
}

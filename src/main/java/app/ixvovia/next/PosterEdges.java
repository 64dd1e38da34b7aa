package app.ixvovia.next;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.WeakHashMap;

/** Edge-to-edge poster rows reclaim parent padding only on the scrolling home path. */
public final class PosterEdges {
    /**
     * Weak keys let detached views be collected. An entry stops a view's margins from being
     * reduced twice.
     */
    private static final WeakHashMap<View, Boolean> expanded = new WeakHashMap<>();

    public static void attach(MainActivity a, View row) {
        LinearLayout content = a.content;
        View home = a.homeScroll != null && a.homeScroll.getChildCount() > 0 ? a.homeScroll.getChildAt(0) : null;
        if (home instanceof LinearLayout) {
            // Collect the ancestors between content and home's child, then clear each parent's
            // horizontal padding along that chain down to the row.
            ArrayList<View> ancestors = new ArrayList<>();
            View current = content;
            // Walks up from content until reaching home or a parent that is not a View.
            while (current != home && current.getParent() instanceof View) {
                ancestors.add(current);
                current = (View) current.getParent();
            }
            // Expansion happens only when content actually sits inside home.
            if (current == home) {
                Collections.reverse(ancestors);
                ViewGroup parent = (ViewGroup) home;
                // Top-down order: each ancestor reclaims the padding of the parent just above it.
                for (View ancestor : ancestors) { expand(parent, ancestor, true); parent = (ViewGroup) ancestor; }
                expand(content, row, false);
            } // otherwise the row is added without expanding.
        }
        content.addView(row);
    }

    private static void expand(ViewGroup parent, View child, boolean ancestor) {
        if (expanded.containsKey(child)) return;
        int pl = parent.getPaddingLeft(), pr = parent.getPaddingRight();
        // Nothing is recorded here, so padding added later can still be reclaimed.
        if (pl == 0 && pr == 0) return;
        ViewGroup.LayoutParams parentLayout = child.getLayoutParams();
        // Existing LinearLayout params are copied so weight, gravity and vertical margins survive;
        // other params keep only their height.
        LinearLayout.LayoutParams lp = parentLayout instanceof LinearLayout.LayoutParams
            ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) parentLayout)
            : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parentLayout == null ? ViewGroup.LayoutParams.WRAP_CONTENT : parentLayout.height);
        // With a parent padding of 16 left and right and zero margins, the margins become -16
        // each, so the child spans the parent's full width.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT; lp.leftMargin -= pl; lp.rightMargin -= pr;
        child.setLayoutParams(lp);
        // Keep the parent's gutter as the child's own inset; with clipToPadding off, content can
        // draw into that inset instead of being cropped.
        child.setPadding(child.getPaddingLeft() + pl, child.getPaddingTop(), child.getPaddingRight() + pr, child.getPaddingBottom());
        // Without this, the parent would crop the child where it extends into the padding.
        parent.setClipToPadding(false);
        if (child instanceof ViewGroup) ((ViewGroup) child).setClipToPadding(false);
        expanded.put(child, Boolean.TRUE);
    }
}

/*
 * Builds a Home row placeholder from code alone: a horizontal row holding one centered 28 dp
 * spinner, with a separate helper that estimates how many cards fit a width.
 */
package app.ixvovia.next;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/** Resource-free Home row placeholder. */
final class RowSkeleton {
    static final int CARDS = 6;
    private RowSkeleton() {}

    static int cardCount(int availableDp, int cardDp) {
        // Counts cards at cardDp plus 14 dp each, plus one partial card, clamped to 3..8; e.g. 360
        // dp with 100 dp cards gives 360 / 114 + 1 = 4.
        return Math.max(3, Math.min(8, availableDp / Math.max(1, cardDp + 14) + 1));
    }

    static LinearLayout build(Context ctx, int width, int cardDp, int spaceDp, int height) {
        float d = ctx.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        // Hidden from accessibility services since it carries no content.
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int spinnerPx = Math.round(28 * d);
        ProgressBar spinner = new ProgressBar(ctx);
        row.addView(spinner, new LinearLayout.LayoutParams(spinnerPx, spinnerPx));
        return row;
    }
    private static View line(Context ctx, float d, float width, int margin, int height) {
        View v = new View(ctx);
        v.setBackground(shape(0x18FFFFFF, 4 * d));
        return v;
    }
    private static LinearLayout.LayoutParams cardLayoutParams(float d, int width, int height, int top) {
        // Bars of height 10 dp or more use 82% of the width, shorter ones half.
        float scale = height >= 10 ? 0.82f : 0.5f;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.round(width * scale * d), Math.round(height * d));
        lp.topMargin = Math.round(top * d); return lp;
    }
    private static GradientDrawable shape(int color, float radius) {
        GradientDrawable bg = new GradientDrawable(); bg.setColor(color); bg.setCornerRadius(radius); return bg;
    }
}

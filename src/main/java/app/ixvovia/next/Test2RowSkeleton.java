/*
 * Builds a grey placeholder row of poster cards while real content loads. Each card is a rounded
 * block with two shorter title bars beneath it. All sizes are given in dp and multiplied by screen
 * density here. The card count comes from the available width.
 */
package app.ixvovia.next;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/** Placeholder row of poster cards with title lines, shown while a row loads. */
final class Test2RowSkeleton {
    static final int CARDS = 6;

    private Test2RowSkeleton() {}

    /**
     * Each slot is the card plus its 14-unit right margin. One extra card fills the partial slot
     * at the edge, and the count is clamped to 3–8. For example, width 360 and cardWidth 100 give
     * slot 114, then 360/114 = 3, plus 1 = 4 cards.
     */
    static int cardCount(int width, int cardWidth) {
        int slot = Math.max(1, cardWidth + 14);
        return Math.max(3, Math.min(8, width / slot + 1));
    }

    static LinearLayout build(Context context, int cardWidth, int height, int radius, int width) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setClipChildren(true);
        // The whole row is a placeholder, so it is hidden from accessibility and screen readers
        // skip the empty shapes.
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int count = cardCount(width, cardWidth);
        for (int i = 0; i < count; i++) {
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            View image = new View(context);
            image.setBackground(shape(0x24FFFFFF, radius * density));
            card.addView(image, new LinearLayout.LayoutParams(Math.round(cardWidth * density), Math.round(height * density)));
            // The title bar is 10 tall, so lp makes it 82% of the card width. The subtitle bar is
            // 8 tall and gets 50%. Each bar's top margin separates it from the shape above.
            card.addView(line(context, density, .82f, cardWidth, 10), lp(density, cardWidth, 10, 8));
            card.addView(line(context, density, .5f, cardWidth, 8), lp(density, cardWidth, 8, 6));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(Math.round(cardWidth * density), ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.rightMargin = Math.round(14 * density);
            row.addView(card, rp);
        }
        return row;
    }

    private static View line(Context context, float density, float fraction, int width, int height) {
        View line = new View(context);
        line.setBackground(shape(0x18FFFFFF, 4 * density)); return line;
    }

    private static LinearLayout.LayoutParams lp(float density, int width, int height, int topMargin) {
        // The bar's width share is chosen by its height: 10 or more gives .82, anything less gives
        // .5. At density 2 with cardWidth 100 and height 10, the bar is 164×20 px with a 16 px top
        // margin.
        float fraction = height >= 10 ? .82f : .5f;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(width * fraction * density), Math.round(height * density));
        params.topMargin = Math.round(topMargin * density); return params;
    }

    private static GradientDrawable shape(int color, float radius) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(radius); return shape;
    }
}

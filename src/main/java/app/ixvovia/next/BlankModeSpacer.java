/*
 * Builds an empty horizontal placeholder with no children, hidden from accessibility, whose
 * minimum size matches a row of cards.
 */
package app.ixvovia.next;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

final class BlankModeSpacer {

    static final int CARDS = 6;

    private BlankModeSpacer() {}

    static int cardCount(int screenWidthDp, int cardDp) {
        // 14 is the gap added per card, and +1 allows for a partly visible card. Example: 393 /
        // (120 + 14) = 2, plus 1 gives 3.
        int step = Math.max(1, cardDp + 14);
        int visible = screenWidthDp / step + 1;
        // The result is clamped to 3..8, so even a narrow screen reserves three cards.
        return Math.max(3, Math.min(8, visible));
    }

    static LinearLayout build(Context ctx, int cardDp, int cardHDp,
                                     int gapDp, int screenWidthDp) {
        float d = ctx.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setClipChildren(true);
        box.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Card width and the 14 dp gap are each rounded to pixels before multiplying. Example:
        // density 2, 120 dp cards, 3 cards gives 3 * (240 + 28) = 804 px. The height is the card
        // height plus 8, 10, 6 and 8 dp.
        box.setMinimumWidth(cardCount(screenWidthDp, cardDp)
                * (Math.round(cardDp * d) + Math.round(14 * d)));
        box.setMinimumHeight(Math.round(cardHDp * d)
                + Math.round(8 * d) + Math.round(10 * d)
                + Math.round(6 * d) + Math.round(8 * d));
        return box;
    }
}

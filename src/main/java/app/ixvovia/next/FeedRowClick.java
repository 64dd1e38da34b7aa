/*
 * Click listener that asks MainActivity to retry one catalog row, passing the row, the layout that
 * row fills, and the clicked view.
 */
package app.ixvovia.next;

import android.view.View;
import android.widget.LinearLayout;

class FeedRowClick implements View.OnClickListener {
    final MainActivity activity;
    final CatalogPlan.Row row;
    final LinearLayout layout;

    FeedRowClick(MainActivity activity, CatalogPlan.Row row, LinearLayout layout) {
        this.activity = activity;
        this.row = row;
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        activity.retryFeedRow(row, layout, view);
    }
}

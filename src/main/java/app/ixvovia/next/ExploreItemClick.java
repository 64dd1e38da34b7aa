/*
 * Click listener that hands a fixed explore item and its extra JSON, together with the tapped
 * view, to MainActivity.openExploreItem.
 */
package app.ixvovia.next;

import android.view.View;

import org.json.JSONObject;

class ExploreItemClick implements View.OnClickListener {
    final MainActivity activity;
    final JSONObject item;
    final JSONObject extra;

    ExploreItemClick(MainActivity activity, JSONObject item, JSONObject extra) {
        this.activity = activity;
        this.item = item;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        activity.openExploreItem(item, extra, view);
    }
}

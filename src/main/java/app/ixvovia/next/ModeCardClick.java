/*
 * Click listener that forwards a tap to the activity's openPosterCard, passing the item and
 * provider hint captured at construction together with the tapped view.
 */
package app.ixvovia.next;

import android.view.View;

import org.json.JSONObject;

class ModeCardClick implements View.OnClickListener {
        final MainActivity activity;
        final JSONObject item;
        final JSONObject providerHint;
        ModeCardClick(MainActivity activity, JSONObject item, JSONObject providerHint) {
            this.activity = activity;
            this.item = item;
            this.providerHint = providerHint;
        }
        @Override public final void onClick(View view) {
            activity.openPosterCard(item, providerHint, view);
        }
    }

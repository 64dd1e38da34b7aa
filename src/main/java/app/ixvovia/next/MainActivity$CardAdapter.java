/*
 * RecyclerView adapter that shows poster cards for one addon's JSON array of items. Each holder is
 * a vertical LinearLayout, first built by posterCard from a one-item placeholder array holding an
 * empty object, then filled for each position by posterCardBind.
 */
package app.ixvovia.next;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

class MainActivity$CardAdapter extends RecyclerView.Adapter {
    final MainActivity activity;
    final JSONObject addon;
    final JSONArray arr;

    MainActivity$CardAdapter(MainActivity activity, JSONObject addon, JSONArray arr) {
        this.activity = activity;
        this.addon = addon;
        this.arr = arr;
    }

    @Override
    public int getItemCount() {
        // Caps the list at 40, so a 100-item array shows only positions 0 to 39.
        return Math.min(arr.length(), 40);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JSONObject item = arr.optJSONObject(position);
        // Entries that are not objects are skipped, and the card keeps whatever it showed before.
        if (item != null) {
            activity.posterCardBind(addon, item, (LinearLayout) holder.itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        JSONArray items = new JSONArray();
        items.put(new JSONObject());
        activity.posterCard(addon, items, 0, card);
        return new MainActivity$CardHolder(card);
    }
}

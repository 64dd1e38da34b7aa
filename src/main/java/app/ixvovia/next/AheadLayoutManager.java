/*
 * A horizontal LinearLayoutManager that lays out an extra half screen width of items beyond the
 * trailing edge, so items ahead of the scroll position are built before they come into view.
 */
package app.ixvovia.next;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AheadLayoutManager extends LinearLayoutManager {
    final int ahead;
    public AheadLayoutManager(Context c) {
        super(c, HORIZONTAL, false);
        ahead = (int) (c.getResources().getDisplayMetrics().widthPixels * 0.5f);
    }
    @Override protected void calculateExtraLayoutSpace(
        @androidx.annotation.NonNull RecyclerView.State state, @androidx.annotation.NonNull int[] extra) {
        // Index 1 is the end side; adding after super keeps the default extra space as well.
        super.calculateExtraLayoutSpace(state, extra); extra[1] += ahead;
    }
}

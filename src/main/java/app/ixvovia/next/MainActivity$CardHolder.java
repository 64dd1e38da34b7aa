/*
 * ViewHolder that only wraps the given view and adds no fields.
 */
package app.ixvovia.next;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class MainActivity$CardHolder extends RecyclerView.ViewHolder {
    MainActivity$CardHolder(View view) {
        super(view);
    }
}

/*
 * Click listener that passes the clicked view on to MainActivity.filterLibrary.
 */
package app.ixvovia.next;

import android.view.View;

class LibraryClick implements View.OnClickListener {
    final MainActivity activity;

    LibraryClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.filterLibrary(view);
    }
}

/*
 * Click listener that ignores the clicked view and calls scheduleSourceDetails on the activity
 * captured at construction.
 */
package app.ixvovia.next;

import android.view.View;

class MainActivity$HazInfoClick implements View.OnClickListener {
    final MainActivity activity;

    MainActivity$HazInfoClick(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.scheduleSourceDetails();
    }
}

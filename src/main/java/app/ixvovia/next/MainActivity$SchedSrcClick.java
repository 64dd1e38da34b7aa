/*
 * Click listener bound to one fixed source number; a click passes that number to
 * MainActivity.switchScheduleSrc and ignores the view.
 */
package app.ixvovia.next;

import android.view.View;

class MainActivity$SchedSrcClick implements View.OnClickListener {
    final MainActivity activity;
    final int src;

    MainActivity$SchedSrcClick(MainActivity activity, int src) {
        this.activity = activity;
        this.src = src;
    }

    @Override
    public final void onClick(View view) {
        activity.switchScheduleSrc(src);
    }
}

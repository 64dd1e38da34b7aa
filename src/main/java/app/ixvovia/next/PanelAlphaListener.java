/*
 * SeekBar listener for panel opacity in percent: the label updates on every change, and only on
 * release is the value saved and the activity re-rendered.
 */
package app.ixvovia.next;

import android.widget.SeekBar;
import android.widget.TextView;

class PanelAlphaListener implements SeekBar.OnSeekBarChangeListener {
    final MainActivity activity;
    final TextView valueText;

    PanelAlphaListener(MainActivity activity, TextView valueText) {
        this.activity = activity;
        this.valueText = valueText;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean user) {
        valueText.setText(value + "%");
    }

    @Override public void onStartTrackingTouch(SeekBar seek) {}

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        // The percent is scaled to 0–255: progress 50 gives round(127.5) = 128, and progress 100
        // gives 255.
        activity.prefs().edit().putInt("panelAlpha", Math.round(seek.getProgress() * 255f / 100f)).apply();
        activity.render();
    }
}

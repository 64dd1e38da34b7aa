/*
 * Checked-change listener that forwards the changed button and its new state to
 * MainActivity.settingChecked on every toggle.
 */
package app.ixvovia.next;

import android.widget.CompoundButton;

class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    final MainActivity activity;

    SettingsCheckListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        activity.settingChecked(button, checked);
    }
}

/*
 * Resizes every TextView under a root to the active profile's text percentage, walking the view
 * tree recursively.
 */
package app.ixvovia.next;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Scales text views to the active profile's UI text percentage. Views tagged
 * as text-independent, together with their children, are skipped.
 */
final class UiTextScale {
    static int percent(Context context) {
        try {
            // Any failure reading the profile falls back to 100%, leaving text at its base size.
            return UiTextPolicy.percent(Profiles.data(context, Profiles.active(context)).getInt("uiTextPercent", 100));
        } catch (Exception ignored) {
            return 100;
        }
    }

    static void apply(View root) {
        if (Boolean.TRUE.equals(root.getTag(R.id.yoru_text_independent))) return;
        if (root instanceof TextView) {
            TextView text = (TextView) root;
            // The first visit stores the original size in sp as a tag. Later calls scale from that
            // stored base, so applying twice never compounds: a 16sp base at 90% stays 14.4sp.
            Object stored = text.getTag(R.id.yoru_text_base_size);
            float base;
            if (stored instanceof Float) base = (Float) stored;
            else {
                base = text.getTextSize() / text.getResources().getDisplayMetrics().scaledDensity;
                text.setTag(R.id.yoru_text_base_size, base);
            }
            // Reads the profile percentage for each TextView, so every text in one pass uses the
            // current setting.
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, UiTextPolicy.size(base, percent(text.getContext())));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i));
        }
    }
}

package app.ixvovia.next;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/** Glass look for AccentDialogBuilder dialogs and player sheets. Every call may be repeated. */
final class GlassPopup {
    private GlassPopup() {}

    static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    /** Screen width less 20dp a side, at most 420dp; height wraps. Needs no content views. */
    static void width(AlertDialog d, Context owner) {
        Window w = d.getWindow(); if (w == null) return;
        int screen = owner.getResources().getDisplayMetrics().widthPixels;
        w.setLayout(Math.min(screen - dp(owner, 40), dp(owner, 420)), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /** Rounded translucent surface, light title and message, and a blur behind: the system's where it can, else BlurBehind's overlay. */
    static void apply(AlertDialog d, Context owner) {
        Window w = d.getWindow(); if (w == null) return;
        boolean system = PhoneWall.systemBlur(owner);
        GradientDrawable surface = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                system ? new int[]{0xB8221A30, 0xCC120E1C} : new int[]{0xF0221A30, 0xF5120E1C});
        surface.setCornerRadius(dp(owner, 24));
        surface.setStroke(Math.max(1, dp(owner, 0.8f)), 0x33FFFFFF);
        w.setBackgroundDrawable(surface);
        if (system) {
            w.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.getAttributes().setBlurBehindRadius(dp(owner, 24));
            w.setBackgroundBlurRadius(dp(owner, 28));
            w.setDimAmount(0.3f);
            w.setAttributes(w.getAttributes());
        } else if (d.isShowing()) BlurBehind.attach(d, owner);
        TextView title = title(d), message = d.findViewById(android.R.id.message);
        if (title != null) title.setTextColor(0xFFF7F0FF);
        if (message != null) message.setTextColor(0xFFC9BFD8);
        ListView list = d.getListView();
        if (list != null) { list.setBackgroundColor(0); list.setDivider(null); }
    }

    /** Tighter padding and text for the title, message, buttons and list. */
    static void compact(AlertDialog d, Context owner) {
        if (d.getWindow() == null) return;
        int pad = dp(owner, 22);
        TextView title = title(d), message = d.findViewById(android.R.id.message);
        if (title != null) { title.setTextSize(19); title.setTypeface(Typeface.DEFAULT_BOLD); }
        if (message != null) { message.setTextSize(15); message.setLineSpacing(dp(owner, 2), 1f); message.setPadding(pad, dp(owner, 4), pad, dp(owner, 6)); }
        for (int id : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(id); if (b == null) continue;
            b.setAllCaps(false); b.setTextSize(14); b.setTypeface(Typeface.DEFAULT_BOLD);
            b.setMinHeight(dp(owner, 40)); b.setMinimumHeight(dp(owner, 40));
        }
        ListView list = d.getListView();
        if (list != null) list.setPadding(0, dp(owner, 4), 0, dp(owner, 4));
    }

    /** A sheet window over full-screen video: keeps the system bars hidden and the dim; size, gravity and background stay with the caller. */
    static void overVideo(Window w) {
        if (w == null) return;
        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            w.setAttributes(lp);
        }
        if (Build.VERSION.SDK_INT >= 30) try {
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } catch (Throwable ignored) {}
    }

    /** The framework title view ("alertTitle" has no public id). */
    static TextView title(AlertDialog d) {
        int id = d.getContext().getResources().getIdentifier("alertTitle", "id", "android");
        View v = id == 0 ? null : d.findViewById(id);
        return v instanceof TextView ? (TextView) v : null;
    }
}

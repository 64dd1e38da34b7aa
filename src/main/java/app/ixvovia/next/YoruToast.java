/*
 * Shows short notices and a loading spinner as views laid over the activity's content frame, and
 * falls back to a system Toast when there is no usable activity or frame. show and busy each build
 * a chip with build and add it with attach. attach first cancels the pending auto-hide and drops
 * the chip held in current, so only one tracked overlay is on screen at a time. Hiding goes
 * through remove, which fades the chip out and then clears current. show moves itself to the main
 * thread when called elsewhere, while busy runs on the calling thread.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class YoruToast {
    /**
     * Main-looper handler, used both for delayed hides and for posting show onto the main thread.
     */
    private static final Handler H = new Handler(Looper.getMainLooper());
    private static View current;
    /**
     * Pending auto-hide for the last toast chip; attach cancels it before replacing the chip so
     * the old timer cannot remove the new one.
     */
    private static Runnable currentHide;

    private YoruToast() {}

    static void show(Context ctx, CharSequence msg) {
        // Empty or null messages are dropped outright, with no fallback Toast.
        if (msg == null || msg.length() == 0) return;
        Activity a = BlurBehind.activity(ctx);
        // With no activity, or one that is finishing, a system Toast on the application context is
        // used instead, and its failures are swallowed.
        if (a == null || a.isFinishing()) {
            try {
                Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            } catch (Throwable ignored) {
            }
            return;
        }
        Runnable show = () -> {
            try {
                View v = build(a, msg, false);
                // attach returns false when the content view is not a ViewGroup, so the message
                // still appears as a system Toast.
                if (!attach(a, v)) {
                    Toast.makeText(a.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Display time is 2300 ms plus 45 ms per character, capped at 6500 ms. A
                // 40-character message stays 4100 ms, and from 94 characters on the cap applies.
                long ms = Math.min(6500L, 2300L + msg.length() * 45L);
                currentHide = () -> remove(v, true);
                H.postDelayed(currentHide, ms);
            } catch (Throwable t) {
                try {
                    Toast.makeText(a.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } catch (Throwable ignored) {
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else H.post(show);
    }

    /**
     * The returned Busy may hold a null chip when nothing was attached; dismiss then only marks it
     * done, because remove ignores null.
     */
    static Busy busy(Context ctx, CharSequence msg) {
        Activity a = BlurBehind.activity(ctx);
        if (a == null || a.isFinishing()) return new Busy(null, null);
        try {
            View v = build(a, msg, true);
            if (!attach(a, v)) return new Busy(a, null);
            Busy b = new Busy(a, v);
            // A safety dismiss runs after 40 s in case the caller never dismisses. If the chip was
            // already replaced, remove finds no parent and leaves current alone.
            H.postDelayed(b::dismiss, 40_000L);
            return b;
        } catch (Throwable ignored) {
            return new Busy(a, null);
        }
    }

    /**
     * Converts dp to whole pixels, for example 56 dp at density 2.75 gives 154 px.
     */
    private static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    private static View build(Activity a, CharSequence msg, boolean busy) {
        float d = a.getResources().getDisplayMetrics().density;
        if (busy) {
            // The busy chip is a 56 dp square whose corner radius is half its size, so it draws as
            // a circle.
            int size = dp(a, 56f);
            FrameLayout box = new FrameLayout(a);
            box.setBackground(new LiquidSurface(GlassLook.tinted(0xCC14121F, 0.60f),
                    size / 2f, d));
            box.setClickable(false);
            box.setFocusable(false);
            box.setContentDescription("Loading");
            box.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            int accent;
            try {
                accent = AccentUi.current(a);
            } catch (Throwable t) {
                // Fallback accent used when AccentUi throws.
                accent = 0xff8A5CF6;
            }
            FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(dp(a, 30f),
                    dp(a, 30f), Gravity.CENTER);
            Spinner spinner = new Spinner(a, accent, d * 3f);
            spinner.setContentDescription("Loading");
            box.addView(spinner, sp);
            box.setMinimumWidth(size);
            box.setMinimumHeight(size);
            // These params carry the square size into attach, which copies width and height from
            // them.
            box.setLayoutParams(new FrameLayout.LayoutParams(size, size));
            // Both chips start transparent and 10 dp low; attach animates them to full alpha and
            // zero offset.
            box.setAlpha(0f);
            box.setTranslationY(dp(a, 10f));
            return box;
        }

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(a, 16f), dp(a, 9f), dp(a, 16f), dp(a, 9f));
        box.setBackground(new LiquidSurface(GlassLook.tinted(0xCC14121F, 0.60f),
                dp(a, 20f), d));
        box.setClickable(false);
        box.setFocusable(false);
        box.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        TextView text = new TextView(a);
        text.setText(msg);
        text.setTextColor(0xF2FFFFFF);
        text.setTextSize(13f);
        text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        // Long messages wrap to at most four lines, ending with an ellipsis.
        text.setMaxLines(4);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        box.setAlpha(0f);
        box.setTranslationY(dp(a, 10f));
        return box;
    }

    private static boolean attach(Activity a, View v) {
        View content = a.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return false;
        if (currentHide != null) H.removeCallbacks(currentHide);
        if (current != null) remove(current, false);

        // The toast chip has no params yet, so it wraps its content; the busy chip keeps its 56 dp
        // size.
        ViewGroup.LayoutParams old = v.getLayoutParams();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                old == null ? ViewGroup.LayoutParams.WRAP_CONTENT : old.width,
                old == null ? ViewGroup.LayoutParams.WRAP_CONTENT : old.height,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        int bottom = 0;
        try {
            // The stable bottom inset lifts the chip above the system navigation bar; if reading
            // it fails, the inset counts as 0.
            WindowInsets root = a.getWindow().getDecorView().getRootWindowInsets();
            if (root != null) bottom = root.getStableInsetBottom();
        } catch (Throwable ignored) {
        }
        // MainActivity gets a larger base lift of 104 dp, other activities 40 dp, with the inset
        // added on top.
        int baseLift = a instanceof MainActivity ? 104 : 40;
        lp.bottomMargin = dp(a, baseLift) + bottom;
        try {
            if (a instanceof MainActivity) {
                View nav = ((MainActivity) a).navHolder();
                // Only when the nav holder is shown and the content has been laid out is the
                // overlap measured in window coordinates. Example: content from y=0 with height
                // 2000 and nav top at 1800 gives overlap 200, so the margin becomes 200 px plus 10
                // dp, replacing the fixed lift and inset.
                if (nav != null && nav.isShown() && content.getHeight() > 0) {
                    int[] np = new int[2];
                    int[] cp = new int[2];
                    nav.getLocationInWindow(np);
                    content.getLocationInWindow(cp);
                    int contentBottom = cp[1] + content.getHeight();
                    int overlap = contentBottom - np[1];
                    // An overlap of half the content height or more is ignored, leaving the fixed
                    // lift in place.
                    if (overlap > 0 && overlap < content.getHeight() / 2) {
                        lp.bottomMargin = overlap + dp(a, 10f);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        lp.leftMargin = lp.rightMargin = dp(a, 24f);
        v.setElevation(dp(a, 6f));
        ((ViewGroup) content).addView(v, lp);
        v.animate().alpha(1f).translationY(0f).setDuration(180L).start();
        current = v;
        return true;
    }

    private static void remove(View v, boolean animate) {
        if (v == null) return;
        Runnable end = () -> {
            try {
                ViewGroup parent = (ViewGroup) v.getParent();
                if (parent != null) parent.removeView(v);
            } catch (Throwable ignored) {
            }
            // Clears current only if it still points at this chip, so a late fade-out of an old
            // chip cannot forget a newer one.
            if (current == v) current = null;
        };
        if (!animate) {
            end.run();
            return;
        }
        try {
            // The exit offset of 8 is in pixels, not dp. If animating throws, the chip is removed
            // at once.
            v.animate().alpha(0f).translationY(8f).setDuration(220L)
                    .withEndAction(end).start();
        } catch (Throwable ignored) {
            end.run();
        }
    }

    /**
     * Handle returned by busy; dismissing it fades out the spinner chip.
     */
    static final class Busy {
        private final Activity act;
        private final View chip;
        /**
         * Set on the first dismiss, so the caller's call and the 40 s timer remove the chip only
         * once between them.
         */
        private boolean done;

        Busy(Activity a, View chip) {
            act = a;
            this.chip = chip;
        }

        void dismiss() {
            if (done) return;
            done = true;
            YoruToast.remove(chip, true);
        }
    }

    static final class Spinner extends View {
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();

        Spinner(Context ctx, int accent, float stroke) {
            super(ctx);
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(stroke);
            // The track keeps the accent's RGB at alpha 0x33; the arc below is forced opaque.
            track.setColor((accent & 0x00ffffff) | 0x33000000);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(stroke);
            arc.setStrokeCap(Paint.Cap.ROUND);
            arc.setColor(0xff000000 | accent);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The bounds are inset by half the stroke so the stroke is not clipped at the view
            // edges.
            float half = arc.getStrokeWidth() / 2f;
            box.set(half, half, getWidth() - half, getHeight() - half);
            canvas.drawArc(box, 0f, 360f, false, track);
            long now = SystemClock.uptimeMillis();
            // Rotation and sweep length cycle on different periods.
            float start = (now % 900L) / 900f * 360f;
            float phase = (now % 1400L) / 1400f;
            // The sweep swings between 50 and 240 degrees: at phase 0.25 the sine is 1, giving
            // 240, and at 0.75 it gives 50.
            float sweep = 50f + 190f * (0.5f + 0.5f * (float) Math.sin(phase * 2f * Math.PI));
            // Subtracting 90 degrees makes the rotation start at 12 o'clock.
            canvas.drawArc(box, start - 90f, sweep, false, arc);
            // Requests the next frame, so the spinner keeps animating for as long as it is drawn.
            postInvalidateOnAnimation();
        }
    }
}

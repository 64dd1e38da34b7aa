/*
 * Places a blurred snapshot of an activity window behind a dialog. needed reports whether this is
 * required: always below Android 12, and otherwise unless cross-window blur is enabled. attach
 * adds one tagged, full-size ImageView overlay to the activity's decor view and captures a small
 * copy of the window with PixelCopy, or by drawing the view when that fails. It then blurs the
 * copy on a background thread and fades it in. Dialogs opened while an overlay exists share it,
 * and hookRemove counts them in users so the last one to close fades it out and removes it.
 */
package app.ixvovia.next;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

final class BlurBehind {

    static final String TAG = "yoru_blur_behind";

    static Bitmap cache;
    static int cacheKey;

    // Number of open dialogs sharing each overlay.
    static final Map<View, Integer> users = new WeakHashMap<>();

    private BlurBehind() {}

    static Activity activity(Context ctx) {
        // Unwraps ContextWrapper layers until an Activity is found, and returns null when the
        // chain ends without one.
        for (Context c = ctx; c instanceof android.content.ContextWrapper;
             c = ((android.content.ContextWrapper) c).getBaseContext())
            if (c instanceof Activity) return (Activity) c;
        return null;
    }

    static boolean needed(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        try {
            WindowManager wm = ctx.getSystemService(WindowManager.class);
            if (wm != null && wm.isCrossWindowBlurEnabled()) return false;
        } catch (Throwable ignored) {}
        return true;
    }

    static void attach(Dialog dlg, Context ctx) {
        Activity a = activity(ctx); if (a == null || a.isFinishing()) return;
        Window w = a.getWindow(); if (w == null) return;
        View rootView = w.getDecorView();
        if (!(rootView instanceof ViewGroup)) return;
        final ViewGroup root = (ViewGroup) rootView;
        int vw = rootView.getWidth(), vh = rootView.getHeight();
        // A decor view that has not been laid out has zero size; nothing is attached then, which
        // also keeps the scale divisions below away from zero.
        if (vw <= 0 || vh <= 0) return;
        // An existing overlay is reused, and only this dialog's detach hook and count are added.
        if (root.findViewWithTag(TAG) != null) { hookRemove(dlg, root); return; }

        final ImageView dim = new ImageView(a);
        dim.setTag(TAG);
        dim.setScaleType(ImageView.ScaleType.FIT_XY);
        // Starts fully transparent and is faded in once the blurred image is ready.
        dim.setAlpha(0f);
        dim.setClickable(false);
        dim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(dim, new ViewGroup.LayoutParams(-1, -1));

        hookRemove(dlg, root);

        // The dialog's own dimming is turned off so it does not darken the window on top of the
        // overlay.
        Window dw = dlg.getWindow(); if (dw != null) dw.setDimAmount(0f);

        // Capture a small downscaled copy of the activity window to blur.
        int bw = Math.max(16, Math.min(160, vw / 7));
        // The width is vw/7 clamped to 16..160, and the height keeps the aspect ratio, clamped to
        // 16..620. Example: a 1080x2400 window gives 154 by round(2400*154/1080) = 342.
        int bh = Math.max(16, Math.min(620, Math.round(vh * ((float) bw / vw))));
        final Bitmap bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        final Handler h = new Handler(Looper.getMainLooper());
        final Runnable fallback = () -> {
            try {
                Canvas c = new Canvas(bmp);
                c.scale(bmp.getWidth() / (float) rootView.getWidth(), bmp.getHeight() / (float) rootView.getHeight());
                // The overlay is hidden while the root draws itself into the canvas so it does not
                // appear in its own snapshot; any failure shows a flat tint instead.
                dim.setVisibility(View.INVISIBLE);
                rootView.draw(c);
                dim.setVisibility(View.VISIBLE);
                blurAndShow(bmp, dim);
            } catch (Throwable t) { dim.setVisibility(View.VISIBLE); fallbackTint(dim); }
        };
        try {
            // The callback runs on the main looper; a failed copy, or an exception from the
            // request itself, falls back to drawing the view in software.
            PixelCopy.request(w, bmp, res -> {
                if (res == PixelCopy.SUCCESS) blurAndShow(bmp, dim);
                else fallback.run();
            }, h);
        } catch (Throwable t) { fallback.run(); }
    }

    static void hookRemove(Dialog dlg, ViewGroup root) {
        Window dw = dlg.getWindow(); if (dw == null) return;
        View dv = dw.getDecorView();
        View o = root.findViewWithTag(TAG);
        // Counts this dialog as another user of an existing overlay; for an overlay just created
        // by attach, this sets its count to 1.
        if (o != null) { Integer n = users.get(o); users.put(o, n == null ? 1 : n + 1); }
        dv.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {}
            // The overlay fades out and is removed when the last dialog window using it detaches. The listener
            // removes itself so this runs once.
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                View d = root.findViewWithTag(TAG);
                if (d == null) return;
                Integer n = users.get(d);
                if (n != null && n > 1) { users.put(d, n - 1); return; }
                users.remove(d);
                d.animate().alpha(0f).setDuration(140).withEndAction(() -> root.removeView(d)).start();
            }
        });
    }

    static void blurAndShow(Bitmap src, ImageView dim) {
        final int w = src.getWidth(), h = src.getHeight();
        // Pixels are read on the calling thread. The two blur passes, with different radii, run on
        // a new thread, and the result is posted back through the overlay view.
        final int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        new Thread(() -> {
            int[] out = null;
            try {
                out = FrostBlur.blur(FrostBlur.blur(px, w, h, GlassLook.scaleBlur(3, FrostBackdrop.BLUR_R)),
                        w, h, GlassLook.scaleBlur(2, FrostBackdrop.BLUR_R));
            } catch (Throwable ignored) {}
            final int[] fin = out;
            dim.post(() -> {
                // A failed blur shows the flat tint instead.
                if (fin == null) { fallbackTint(dim); return; }
                Bitmap bl = Bitmap.createBitmap(fin, w, h, Bitmap.Config.ARGB_8888);
                // The blurred bitmap is layered under a dark tint with alpha 56 of 255, lighter
                // than the alpha 120 of the fallback tint alone.
                Drawable layered = new LayerDrawable(new Drawable[]{
                    new BitmapDrawable(dim.getResources(), bl),
                    new ColorDrawable(Color.argb(56, 8, 6, 18))
                });
                dim.setImageDrawable(layered);
                dim.animate().alpha(1f).setDuration(160).start();
            });
        }, "yoru-blur").start();
    }

    static void fallbackTint(ImageView dim) {
        dim.setImageDrawable(new ColorDrawable(Color.argb(120, 8, 6, 18)));
        dim.animate().alpha(1f).setDuration(140).start();
    }
}

package app.ixvovia.next;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager;

import java.io.File;

/**
 * The glass theme's background photo: importing it, frosting it in software
 * (FrostBlur) and picking the dialog scrim colours, which depend on whether
 * the system can blur behind windows itself.
 */
final class PhoneWall {
    /**
     * Set once frosted() has built, or failed to build, the frost for the current state. It is
     * cleared by forget() and by wanted(). Reads and writes take the class lock.
     */
    static boolean tried;
    static Bitmap frosted;
    /**
     * Incremented on every rebuild in frosted(), so it changes whenever the cached frost is
     * replaced.
     */
    static int gen;
    /** The background setting last seen by wanted(); frosted() only builds a
     *  frost while this is "photo". */
    static String mode = "photo";

    /**
     * Two three-colour sets. The first entries differ in alpha, 0x8c against 0xb3, so the set used
     * without system blur is more opaque.
     */
    static int[] scrim(Context context) {
        return systemBlur(context)
                ? new int[] { 0x8c07060d, 0x4d07060d, 0x7307060d }
                : new int[] { 0xb307060d, 0x8007060d, 0xa607060d };
    }

    /** Whether this user's pane is on the frosted photo: glass theme, photo
     *  background, a saved photo, premium, and no skin. */
    static boolean wanted(Context c, android.content.SharedPreferences prefs, boolean skin) {
        String bg = prefs.getString("glassBg090", "dusk");
        boolean want = !skin && Premium.ok && "glass".equals(prefs.getString("theme088", "glass"))
                && "photo".equals(bg) && hasPhoto(c);
        // A changed background clears tried, so the next frosted() call
        // rebuilds the cached frost for it.
        if (want && !bg.equals(mode)) {
            // Same monitor as the static synchronized frosted() and forget().
            synchronized (PhoneWall.class) {
                mode = bg;
                tried = false;
            }
        }
        return want;
    }

    /** Private glass photo in the app's own files dir. */
    static java.io.File photoFile(Context c) {
        return new java.io.File(c.getFilesDir(), "glass_photo_091.jpg");
    }

    static boolean hasPhoto(Context c) {
        java.io.File f = photoFile(c);
        // An empty file counts as no photo.
        return f.exists() && f.length() > 0;
    }

    /** Decodes a picked image to <=1440px (rotation-corrected, normalised to
     *  JPEG 90) in our own dir; the frost pipeline only ever sees the file.
     *  Blocking. Returns true on success. */
    static boolean savePhoto(Context c, Uri src) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // First pass reads only the dimensions and allocates no pixels.
            opts.inJustDecodeBounds = true;
            try (java.io.InputStream in = c.getContentResolver().openInputStream(src)) {
                if (in == null) return false;
                BitmapFactory.decodeStream(in, null, opts);
            }
            // Bounds stay below 1 when the stream is not a decodable image.
            if (opts.outWidth < 1 || opts.outHeight < 1) return false;
            int sample = 1;                              // halve while both sides stay >= 720px
            // Example: 4000x3000 gives sample 4 (1000x750), since sample 8 would give 500x375,
            // below 720 on both sides.
            while (opts.outWidth / (sample * 2) >= 720 && opts.outHeight / (sample * 2) >= 720)
                sample *= 2;
            // Fresh options, so inJustDecodeBounds from the bounds pass does not carry over.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bmp;
            // The stream is reopened because the bounds pass consumed the first one.
            try (java.io.InputStream in = c.getContentResolver().openInputStream(src)) {
                if (in == null) return false;
                bmp = BitmapFactory.decodeStream(in, null, opts);
            }
            if (bmp == null) return false;
            int rot = 0;
            // Rotation read separately: a failed EXIF read keeps the decoded
            // bitmap and only the rotation falls back to 0.
            try (java.io.InputStream in = c.getContentResolver().openInputStream(src)) {
                if (in != null) {
                    int o = new android.media.ExifInterface(in).getAttributeInt(
                            android.media.ExifInterface.TAG_ORIENTATION,
                            android.media.ExifInterface.ORIENTATION_NORMAL);
                    rot = o == android.media.ExifInterface.ORIENTATION_ROTATE_90 ? 90
                            : o == android.media.ExifInterface.ORIENTATION_ROTATE_180 ? 180
                            : o == android.media.ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                }
            } catch (Throwable ignored) {}
            int cap = 1440;
            int longSide = Math.max(bmp.getWidth(), bmp.getHeight());
            // This caps the long side even when sampling could not. Example: a 6000x1000 panorama
            // keeps sample 1 and gets s = 0.24, giving 1440x240.
            float s = longSide > cap ? (float) cap / longSide : 1f;
            if (rot != 0 || s < 1f) {
                android.graphics.Matrix m = new android.graphics.Matrix();
                m.postScale(s, s);
                if (rot != 0) m.postRotate(rot);
                // With a matrix, createBitmap sizes the result to the transformed bounds, so
                // rotating needs no translate.
                Bitmap fixed = Bitmap.createBitmap(bmp, 0, 0,
                        bmp.getWidth(), bmp.getHeight(), m, true);
                // createBitmap can return the same instance for an identity transform. Only a
                // separate source is recycled.
                if (fixed != bmp) bmp.recycle();
                bmp = fixed;
            }
            java.io.File dst = photoFile(c);
            // Compress into a temp file and then rename it, so a failed compress never leaves a
            // partial file under the real name.
            java.io.File tmp = new java.io.File(c.getFilesDir(), "glass_photo_091.tmp");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(tmp)) {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    bmp.recycle(); tmp.delete(); return false;
                }
            }
            bmp.recycle();
            // A rename onto an existing file can fail. The old photo is deleted and the rename
            // retried once.
            if (!tmp.renameTo(dst)) { dst.delete(); if (!tmp.renameTo(dst)) return false; }
            // Drops the cached frost so the next frosted() call uses the new photo.
            forget();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void removePhoto(Context c) {
        // forget() makes the next frosted() call rebuild without the photo.
        try { photoFile(c).delete(); } catch (Throwable ignored) {}
        forget();
    }

    /** The active background, frosted in software. Only the photo background
     *  is frosted; for every other mode this returns null. Cached until
     *  forget() or a background change clears tried. */
    static synchronized Bitmap frosted(Context c) {
        // Returns the cached result, including a null from a failed build, until tried is cleared.
        if (tried) return frosted;
        tried = true;
        // Cleared before building, so any failure below leaves null.
        frosted = null;
        gen++;
        if ("photo".equals(mode)) {
            try {
                File f = photoFile(c);
                if (f.exists()) {
                    Bitmap full = BitmapFactory.decodeFile(f.getPath());
                    frosted = frostPhoto(c, full);
                    // The full-size decode is only needed for the draw and is freed as soon as the
                    // frost exists.
                    if (full != null) full.recycle();
                    if (frosted != null) return frosted;
                }
            } catch (Throwable ignored) { frosted = null; }
        }
        return frosted;
    }

    /** Frosts an already-decoded photo into a 200px-wide working copy with the
     *  screen's aspect ratio: blurred, dimmed, tinted and lightly grained. */
    static Bitmap frostPhoto(Context c, Bitmap src) {
        if (src == null) return null;
        int tw = 200;
        android.util.DisplayMetrics dm = c.getResources().getDisplayMetrics();
        // Height follows the screen's aspect ratio, clamped to 1..640. Example: 1080x2400 gives
        // 200*2400/1080 = 444.
        int th = Math.min(640, Math.max(1, Math.round(tw * dm.heightPixels
                / (float) Math.max(1, dm.widthPixels))));
        Bitmap out = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas cv = new android.graphics.Canvas(out);
        // The larger scale covers the whole target. The overflow is cut equally from both sides.
        float s = Math.max(tw / (float) src.getWidth(),
                th / (float) src.getHeight());          // center-crop
        float dw = src.getWidth() * s, dh = src.getHeight() * s;
        cv.drawBitmap(src, null,
                new android.graphics.RectF((tw - dw) / 2f, (th - dh) / 2f,
                        (tw + dw) / 2f, (th + dh) / 2f),
                new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG));
        int[] px = new int[tw * th];
        out.getPixels(px, 0, tw, 0, 0, tw, th);
        px = FrostBlur.blur(px, tw, th, 9);
        // A fixed seed gives identical grain on every rebuild of the same photo.
        java.util.Random rng = new java.util.Random(91);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            // One noise value in -6..6 for all three channels, so the grain has no colour.
            int n = rng.nextInt(13) - 6;
            // Example before noise: white becomes (218, 208, 230) and black becomes (14, 10, 26).
            // The larger blue lift adds the tint. Alpha is forced opaque.
            int r = Math.max(0, Math.min(255, (int) (((p >> 16) & 0xff) * 0.80f + 14) + n));
            int g = Math.max(0, Math.min(255, (int) (((p >> 8) & 0xff) * 0.78f + 10) + n));
            int b = Math.max(0, Math.min(255, (int) ((p & 0xff) * 0.80f + 26) + n));
            px[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        out.setPixels(px, 0, tw, 0, 0, tw, th);
        return out;
    }

    static synchronized void forget() { tried = false; }

    /** True on API 31+ when the compositor has cross-window blur enabled. */
    static boolean systemBlur(Context c) {
        // isCrossWindowBlurEnabled exists only from API 31.
        if (Build.VERSION.SDK_INT < 31) return false;
        try {
            android.view.WindowManager wm = c.getSystemService(android.view.WindowManager.class);
            return wm != null && wm.isCrossWindowBlurEnabled();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Stops the activity window from showing the system wallpaper: clears
     *  FLAG_SHOW_WALLPAPER, drops any background blur and restores an opaque
     *  window background. */
    static void window(Activity a, boolean systemBlur) {
        android.view.Window w = a.getWindow();
        // Returns early when the wallpaper flag is already clear.
        if ((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) == 0) return;
        w.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            try { w.setBackgroundBlurRadius(0); } catch (Throwable ignored) {}
        }
        // The theme's own window background, or a dark fallback.
        try {
            android.content.res.TypedArray ta = a.obtainStyledAttributes(
                    new int[]{ android.R.attr.windowBackground });
            android.graphics.drawable.Drawable d = ta.getDrawable(0);
            // The TypedArray is recycled before the drawable is used.
            ta.recycle();
            w.setBackgroundDrawable(d != null ? d
                    : new android.graphics.drawable.ColorDrawable(0xff0a0a13));
        } catch (Throwable ignored) {
            w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xff0a0a13));
        }
    }
}

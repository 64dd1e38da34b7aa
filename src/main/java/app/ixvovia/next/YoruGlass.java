package app.ixvovia.next;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * Premium glass skin: panels drawn over a blurred backdrop hosted per activity, with
 * panes cut from it via {@link FrostBackdrop#pane}. {@link #glass} and friends fall back
 * to plain gradient tiles when no backdrop exists.
 */
final class YoruGlass {
    /** Darkening drawn over a personal wallpaper. */
    static final int WALL_DIM = 0x55080910;

    private YoruGlass() {}

    static float density(Context c) { return c.getResources().getDisplayMetrics().density; }

    /** The classic gradient tile, for use without a glass backdrop. */
    static GradientDrawable panel(Context c, float radiusDp) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0x29FFFFFF, 0x47281428, 0x6B0E0814 });
        d.setCornerRadius(radiusDp * density(c));
        // Never thinner than one pixel; at density 3.0 the stroke is round(2.4) = 2px.
        d.setStroke(Math.max(1, Math.round(density(c) * 0.8f)), 0x4DFFFFFF);
        return d;
    }

    /** Classic dark tile for hero/active cards. */
    static GradientDrawable dark(Context c, float radiusDp) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0x17FFFFFF, 0x80120C1A, 0x940A0610 });
        d.setCornerRadius(radiusDp * density(c));
        d.setStroke(Math.max(1, Math.round(density(c) * 0.8f)), 0x29FFFFFF);
        return d;
    }

    /** Classic gradient for emphasized selected surfaces. */
    static GradientDrawable selected(Context c, float radiusDp) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0x52FFFFFF, 0x40D6B4FF, 0x29B88CFF });
        d.setCornerRadius(radiusDp * density(c));
        // One dp stroke, at least one pixel; density 2.625 gives 3px.
        d.setStroke(Math.max(1, Math.round(density(c))), 0x66FFFFFF);
        return d;
    }

    /** Is the glass skin enabled? Reads the per-profile prefs directly. */
    static boolean on(Context c) {
        try {
            android.content.SharedPreferences sp =
                    app.ixvovia.next.Profiles.data(c, app.ixvovia.next.Profiles.active(c));
            // Needs both Premium and the "glass" theme; an unset theme counts as glass, and any
            // failure reading prefs turns the skin off.
            return Premium.on(c) && "glass".equals(sp.getString("theme088", "glass"));
        } catch (Throwable ignored) {}
        return false;
    }

    /** Whether the glass is backed by the dusk image (per-profile): true for 'dusk',
     *  'phone', a missing value or unreadable prefs; false for any other choice. */
    static boolean dusk(Context c) {
        try {
            android.content.SharedPreferences sp =
                    app.ixvovia.next.Profiles.data(c, app.ixvovia.next.Profiles.active(c));
            String v = sp.getString("glassBg090", "dusk");
            return v == null || "dusk".equals(v) || "phone".equals(v);
        } catch (Throwable ignored) {}
        return true;
    }

    static Bitmap duskBitmap, duskFullBitmap;

    /** Shared dusk source bitmap, decoded once at half size. */
    static synchronized Bitmap duskBitmap(Context c) {
        if (duskBitmap == null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Half width and half height, so a quarter of the pixels.
            o.inSampleSize = 2;
            // A null decode is not remembered, so the next call tries again.
            duskBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.yoru_dusk, o);
        }
        return duskBitmap;
    }

    /** Dusk backdrop from the shared half-size bitmap. */
    static Drawable duskBackground(Context c, int panelAlphaPct) {
        return new Dusk(duskBitmap(c), panelAlphaPct);
    }

    /** Dusk backdrop decoded at full resolution with a plain decode, for popup/dialog/player surfaces. */
    static Drawable duskFull(Context c, int panelAlphaPct) {
        // Not cached: every call decodes a fresh full-size bitmap.
        return new Dusk(BitmapFactory.decodeResource(c.getResources(), R.drawable.yoru_dusk),
                panelAlphaPct);
    }

    /**
     * The glass backdrop for content views: MainActivity's own instance (none in black
     * mode), otherwise the one registered for this activity by {@link #host}.
     */
    static FrostBackdrop frostFor(Context c) {
        if (c instanceof MainActivity) {
            MainActivity m = (MainActivity) c;
            // Black mode has no backdrop, so every glass helper falls back to its gradient tile.
            return m.blackMode() ? null : m.frost;
        }
        return HOSTS.get(c);
    }

    static final java.util.WeakHashMap<Context, FrostBackdrop> HOSTS = new java.util.WeakHashMap<>();

    /**
     * Make this Activity's root a glass host: a backdrop placed behind all content and
     * registered for {@link #frostFor}. Idempotent: an existing backdrop is reused and
     * moved under the given root if needed.
     */
    static FrostBackdrop host(android.app.Activity a, FrameLayout root, String profile) {
        FrostBackdrop fb = HOSTS.get(a);
        if (fb != null) {
            // A reused backdrop is moved to the new root at index 0, so it stays behind all
            // content.
            if (fb.getParent() != root) {
                if (fb.getParent() instanceof ViewGroup) {
                    ((ViewGroup) fb.getParent()).removeView(fb);
                }
                root.addView(fb, 0, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            return fb;
        }
        int aKorr = 53;
        // 53 when the pref is missing or prefs cannot be read.
        try { aKorr = app.ixvovia.next.Profiles.data(a, profile != null ? profile : app.ixvovia.next.Profiles.active(a)).getInt("panelAlpha", 53); } catch (Throwable ignored) {}
        boolean motion = true;
        try { motion = app.ixvovia.next.Profiles.data(a, profile != null ? profile : app.ixvovia.next.Profiles.active(a)).getBoolean("motion", true); } catch (Throwable ignored) {}
        fb = new FrostBackdrop(a, motion, aKorr);
        // backdrop priority: personal wallpaper > dusk image > none.
        Bitmap pbg = personalWall(a, profile);
        // DUSK is static and shared by all backdrops, so each new host overwrites it for every
        // backdrop.
        FrostBackdrop.DUSK = pbg == null && "dusk".equals(backgroundKind(a, profile));
        // A personal wallpaper wins; otherwise the dusk image, using the full-size copy. With
        // neither, the backdrop gets no bitmap.
        Bitmap duskSrc = pbg != null ? pbg
                : (FrostBackdrop.DUSK ? duskBitmapFull(a) : null);
        fb.wallpaper = duskSrc;
        root.addView(fb, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        HOSTS.put(a, fb);
        return fb;
    }

    /** Drop this Activity's host entry and dispose of its backdrop. */
    static void unhost(android.app.Activity a) {
        // Removed before disposal, so frostFor never returns a disposed backdrop.
        FrostBackdrop fb = HOSTS.remove(a);
        if (fb != null) fb.dispose();
    }

    static synchronized Bitmap duskBitmapFull(Context c) {
        // Decodes again if the cached copy was recycled.
        if (duskFullBitmap == null || duskFullBitmap.isRecycled()) {
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                duskFullBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.yoru_dusk, o);
            } catch (Throwable err) {
                // Any decode failure, including OutOfMemoryError, falls back to the shared
                // half-size bitmap.
                return duskBitmap(c);
            }
        }
        return duskFullBitmap;
    }

    /** A glass pane (cached blurred crop when a backdrop exists, gradient otherwise). */
    static Drawable glass(Context c, float radiusDp) {
        FrostBackdrop f = frostFor(c);
        // The radius is rounded to whole dp before the pane is cut.
        if (f != null) return f.pane(Math.round(radiusDp), 0.26f);
        return panel(c, radiusDp);
    }

    /** Dark glass for hero/selected cards: a backdrop pane marked dark, or the dark tile. */
    static Drawable glassDark(Context c, float radiusDp) {
        FrostBackdrop f = frostFor(c);
        if (f == null) return dark(c, radiusDp);
        // pane() must return a FrostBackdrop.Pane here, or the cast throws.
        FrostBackdrop.Pane p = (FrostBackdrop.Pane) f.pane(Math.round(radiusDp), 0.26f);
        p.darkGlass = true;
        return p;
    }

    /** Glass material plus an explicit surface color, e.g. selected bottom navigation. */
    static Drawable glassSelected(Context c, float radiusDp, int color) {
        FrostBackdrop f = frostFor(c);
        if (f == null) return selected(c, radiusDp);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(color);
        fill.setCornerRadius(radiusDp * density(c));
        // The fill is layered over the pane, so only a translucent color lets the glass show
        // through.
        return new android.graphics.drawable.LayerDrawable(new Drawable[] { f.pane(Math.round(radiusDp), 0.26f), fill });
    }

    /** Dark glass for featured/poster cards. */
    static Drawable glassPoster(Context c, float radiusDp) {
        FrostBackdrop f = frostFor(c);
        if (f != null) return f.posterPane(Math.round(radiusDp), 0.26f);
        return dark(c, radiusDp);
    }

    /** Which backdrop the profile uses: "dusk", "photo", "wallpaper" or "scene". */
    static String backgroundKind(Context c, String profile) {
        try {
            android.content.SharedPreferences sp = app.ixvovia.next.Profiles.data(c,
                    profile != null ? profile : app.ixvovia.next.Profiles.active(c));
            boolean glass = Premium.on(c)
                    && "glass".equals(sp.getString("theme088", "glass"));
            String bg = sp.getString("glassBg090", "dusk");
            // "phone" and a missing value both count as dusk.
            if (bg == null || "phone".equals(bg)) bg = "dusk";
            // Dusk and photo need the glass skin on (photo also needs a stored photo). Any
            // non-empty wallpaper pick gives "wallpaper" either way. Everything else, and any
            // failure, gives "scene".
            if (glass && "dusk".equals(bg)) return "dusk";
            if (glass && "photo".equals(bg) && app.ixvovia.next.PhoneWall.hasPhoto(c)) return "photo";
            String pick = sp.getString("wallpaper", "");
            if (pick != null && !pick.isEmpty()) return "wallpaper";
        } catch (Throwable ignored) {}
        return "scene";
    }

    /** A chosen or frosted device wallpaper for this profile, or null. */
    static Bitmap personalWall(Context c, String profile) {
        String kind = backgroundKind(c, profile);
        try {
            android.content.SharedPreferences sp = app.ixvovia.next.Profiles.data(c,
                    profile != null ? profile : app.ixvovia.next.Profiles.active(c));
            if ("photo".equals(kind)) {
                app.ixvovia.next.PhoneWall.wanted(c, sp, false);
                Bitmap bmp = app.ixvovia.next.PhoneWall.frosted(c);
                // A recycled frosted bitmap is treated as absent.
                return bmp == null || bmp.isRecycled() ? null : bmp;
            }
            if ("wallpaper".equals(kind))
                return wallpaperBitmap(c, sp.getString("wallpaper", ""));
        } catch (Throwable ignored) {}
        return null;
    }

    /** Clears the cached wallpaper so the next lookup decodes it again. */
    static synchronized void forgetWall() { wallKey = null; wallBmp = null; }

    static String wallKey;
    static Bitmap wallBmp;

    /**
     * Resolve the chosen custom wallpaper to a bitmap: input is capped at 12 MB, frames
     * larger than 16000px are rejected before pixel allocation, and the decode is
     * subsampled down to about 1600×2400. Cached per uri.
     */
    static synchronized Bitmap wallpaperBitmap(Context c, String uri) {
        if (uri == null || uri.isEmpty()) return null;
        // A cache hit needs the same uri and a bitmap that is not recycled.
        if (uri.equals(wallKey) && wallBmp != null && !wallBmp.isRecycled()) return wallBmp;
        try {
            android.net.Uri u = android.net.Uri.parse(app.ixvovia.next.BuiltinThemes.canonicalUri(uri));
            java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream is = c.getContentResolver().openInputStream(u)) {
                // A provider may hand back no stream; the result is then no wallpaper.
                if (is == null) return null;
                byte[] chunk = new byte[8192];
                int read;
                while ((read = is.read(chunk)) != -1) {
                    // Checked before each write, so reading stops once the total would pass 12 MiB
                    // (12,582,912 bytes).
                    if (raw.size() + read > 12 * 1024 * 1024) return null;
                    raw.write(chunk, 0, read);
                }
            }
            byte[] source = raw.toByteArray();
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // Bounds only, no pixel allocation. Unreadable data leaves the sizes below 1, which
            // the next check rejects.
            BitmapFactory.decodeByteArray(source, 0, source.length, o);
            if (o.outWidth < 1 || o.outHeight < 1 || o.outWidth > 16000 || o.outHeight > 16000) return null;
            int s = 1;
            while (o.outWidth / s > 1600 || o.outHeight / s > 2400) s *= 2;
            o.inSampleSize = s;
            o.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeByteArray(source, 0, source.length, o);
            // A failed decode leaves the cache untouched, so the next lookup retries.
            if (b == null) return null;
            wallKey = uri; wallBmp = b;
            return b;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Content screen backdrop: the personal wallpaper dimmed, else the dusk image,
     * else the orb scene.
     */
    static Drawable screenBackground(Context c, String profile, int basePct) {
        Bitmap pbg = personalWall(c, profile);
        // WALL_DIM goes over the wallpaper, then the basePct veil on top.
        if (pbg != null) return new Dusk(pbg, basePct, WALL_DIM);
        if ("dusk".equals(backgroundKind(c, profile))) return duskBackground(c, basePct);
        return new Scene(basePct);
    }

    /** Current-profile convenience. */
    static Drawable screenBackground(Context c, int basePct) {
        return screenBackground(c, null, basePct);
    }

    /**
     * Backdrop for full-screen presentation surfaces (popup, dialog, player): like
     * {@link #screenBackground(Context, String, int)}, but the dusk image is decoded at
     * full resolution.
     */
    static Drawable cardBackground(Context c, String profile, int basePct) {
        Bitmap pbg = personalWall(c, profile);
        if (pbg != null) return new Dusk(pbg, basePct, WALL_DIM);
        if ("dusk".equals(backgroundKind(c, profile))) return duskFull(c, basePct);
        return new Scene(basePct);
    }

    /**
     * Pads content by the system bar insets (plus the display cutout on API 30+) on top
     * of the given base padding, whenever insets are applied to the decor view.
     */
    static void padForSystemBars(View decor, View content, int l, int t, int r, int b) {
        // Padding is rebuilt from the base values on every pass, so repeated inset dispatches
        // don't add up. A later listener on the same decor replaces this one.
        decor.setOnApplyWindowInsetsListener((v, insets) -> {
            int top = 0, right = 0, bottom = 0, left = 0;
            try {
                // API 30+ can include the display cutout. Older versions read the system-window
                // insets only.
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    android.graphics.Insets ins = insets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
                    left = ins.left; top = ins.top; right = ins.right; bottom = ins.bottom;
                } else {
                    left = insets.getSystemWindowInsetLeft();
                    top = insets.getSystemWindowInsetTop();
                    right = insets.getSystemWindowInsetRight();
                    bottom = insets.getSystemWindowInsetBottom();
                }
            } catch (Throwable ignored) {}
            if (content != null) content.setPadding(l + left, t + top, r + right, b + bottom);
            // Returned unconsumed, so they still reach the children.
            return insets;
        });
        // Requests a pass so the padding also applies when the window already has its insets.
        decor.requestApplyInsets();
    }

    /** Center-cropped bitmap fill with an optional dim and an alpha veil. */
    static final class Dusk extends Drawable {
        final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        final Paint veil = new Paint();
        // Reused source rect for the center-crop draw.
        final Rect src = new Rect();
        final Bitmap bmp;
        /** Optional darkening drawn over the bitmap; 0 for none. */
        final int dim;
        Dusk(Bitmap b, int basePct, int darken) {
            bmp = b;
            dim = darken;
            // basePct is used directly as the alpha byte, clamped to 0–255, so 53 gives 0x35.
            veil.setColor((Math.max(0, Math.min(255, basePct)) << 24) | 0x7050C);
        }
        Dusk(Bitmap b, int basePct) { this(b, basePct, 0); }
        @Override public void draw(Canvas c) {
            Rect cb = getBounds();
            if (bmp != null && cb.width() > 0 && cb.height() > 0) {
                // center-crop like scaleType="centerCrop" (image fills, edges cropped)
                float ia = (float) bmp.getWidth() / bmp.getHeight();
                float va = (float) cb.width() / cb.height();
                // Image wider than the view: crop the sides. A 2000×1000 bitmap in a 1000×1000
                // view gives w = 1000, x = 500, src (500,0,1500,1000).
                if (ia > va) {
                    int w = Math.round(bmp.getHeight() * va);
                    int x = (bmp.getWidth() - w) / 2;
                    src.set(x, 0, x + w, bmp.getHeight());
                } else {
                    // Image taller than the view: crop top and bottom to the view's aspect.
                    int h = Math.round(bmp.getWidth() / va);
                    int y = (bmp.getHeight() - h) / 2;
                    src.set(0, y, bmp.getWidth(), y + h);
                }
                c.drawBitmap(bmp, src, cb, p);
                if (dim != 0) c.drawColor(dim);
            } else {
                // No bitmap or empty bounds: a solid fill. The veil is still drawn over it.
                c.drawColor(0xFF0B0812);
            }
            c.drawRect(cb, veil);
        }
        /**
         * Alpha and color filter affect only the bitmap, not the dim or the veil.
         */
        @Override public void setAlpha(int a) { p.setAlpha(a); }
        @Override public void setColorFilter(android.graphics.ColorFilter f) { p.setColorFilter(f); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }

    /** Neutral dark scene with orbs, the fallback when no wallpaper or dusk image is used. */
    static final class Scene extends Drawable {
        final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        final Paint veil = new Paint();
        Scene(int basePct) {
            veil.setColor((Math.max(0, Math.min(255, basePct)) << 24) | 0x7050C);
        }
        @Override public void draw(Canvas c) {
            Rect cb = getBounds();
            c.save();
            // Orbs are drawn in local coordinates and clipped to the bounds. The veil is drawn
            // after restore, in absolute bounds.
            c.translate(cb.left, cb.top);
            c.clipRect(0, 0, cb.width(), cb.height());
            c.drawColor(0xFF080910);
            // Skips orbs for empty bounds.
            if (cb.width() > 0 && cb.height() > 0)
                FrostBackdrop.orbs(c, p, cb.width(), cb.height(), 0f);
            c.restore();
            c.drawRect(cb, veil);
        }
        @Override public void setAlpha(int a) { p.setAlpha(a); }
        @Override public void setColorFilter(android.graphics.ColorFilter f) { p.setColorFilter(f); }
        @Override public int getOpacity() { return android.graphics.PixelFormat.OPAQUE; }
    }
}

/*
 * Draws its bitmap itself in one of three modes picked by the hero and transparentEdges flags:
 * hero fills the view and crops with a bias toward the top, transparentEdges fades the image's top
 * and bottom to transparent, and the default places a fitted image over a faint blurred backdrop
 * and darkens below it. setImageBitmap keeps the bitmap in image and builds the blurred copy soft,
 * and clearing the drawable with null drops both. onImage runs after each non-null bitmap is set.
 */
package app.ixvovia.next;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

class FeaturedArtwork extends ImageView {
    /**
     * Shared by every draw path, so each path resets shader, alpha and xfermode before use and
     * clears what it set afterwards.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    boolean transparentEdges;
    boolean hero;
    /**
     * soft is created only in setImageBitmap, so this view owns it and recycles it whenever it is
     * replaced or cleared.
     */
    Bitmap image, soft;
    Runnable onImage;

    FeaturedArtwork(Context c) {
        this(c, false);
    }

    FeaturedArtwork(Context c, boolean transparentEdges) {
        super(c);
        this.transparentEdges = transparentEdges;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override public void setImageBitmap(Bitmap b) {
        super.setImageBitmap(b);
        image = b;
        if (soft != null) soft.recycle();
        soft = null;
        if (b != null) {
            // Shrinking to 24 px wide and scaling back up with filtering gives the blur; for
            // 1920x1080 the tiny copy is 24x14 (Math.round(13.5)) and soft is 240x135, with
            // heights clamped to 1..120 and 1..1200.
            Bitmap tiny = Bitmap.createScaledBitmap(b, 24, Math.max(1, Math.min(120, Math.round(24f * b.getHeight() / b.getWidth()))), true);
            soft = Bitmap.createScaledBitmap(tiny, 240, Math.max(1, Math.min(1200, Math.round(240f * b.getHeight() / b.getWidth()))), true);
            // createScaledBitmap can return the source itself when the size already matches, so
            // only a distinct copy is recycled and the caller's bitmap is left intact.
            if (tiny != b) tiny.recycle();
        }
        invalidate();
        if (b != null && onImage != null) onImage.run();
    }

    @Override public void setImageDrawable(Drawable d) {
        super.setImageDrawable(d);
        // Only null clears image and soft; other drawables leave them as they are.
        if (d == null) {
            image = null;
            if (soft != null) soft.recycle();
            soft = null;
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        if (hero) {
            if (image == null || image.isRecycled() || getWidth() < 1 || getHeight() < 1) return;
            float w = getWidth(), h = getHeight();
            // Cover scale: for a 1080x600 view and a 1920x1080 image, s = max(0.5625, 0.556) =
            // 0.5625, giving 1080x607.5.
            float s = Math.max(w / image.getWidth(), h / image.getHeight());
            float dw = image.getWidth() * s, dh = image.getHeight() * s;
            paint.setShader(null);
            paint.setAlpha(255);
            // When taller than the view, 35% of the overflow is cut from the top and 65% from the
            // bottom; in the example above top = -7.5 * .35 = -2.625.
            float top = dh > h ? -(dh - h) * .35f : (h - dh) / 2f;
            canvas.drawBitmap(image, null, new RectF((w - dw) / 2, top, (w + dw) / 2, top + dh), paint);
            return;
        }

        if (transparentEdges) {
            drawTransparent(canvas);
            return;
        }

        int w = getWidth(), h = getHeight();
        // soft is non-null whenever image is, since setImageBitmap sets both together.
        if (image == null) return;

        paint.setShader(null);
        paint.setAlpha(90);
        canvas.drawBitmap(soft, null, new Rect(0, 0, w, h), paint);
        paint.setAlpha(255);
        // Fits within the full width and 74% of the height, anchored to the top edge, leaving the
        // lower part to the gradient.
        float s = Math.min(w / (float) image.getWidth(), (h * .74f) / image.getHeight());
        float dw = image.getWidth() * s, dh = image.getHeight() * s;
        canvas.drawBitmap(image, null, new RectF((w - dw) / 2, 0, (w + dw) / 2, dh), paint);
        // Fades from clear to near-opaque dark over the last 100 dp of the image; CLAMP keeps the
        // dark colour below dh, so the full-view rect darkens everything under the image, and
        // Math.max(1, dh) avoids a zero-length gradient.
        paint.setShader(new LinearGradient(0, Math.max(0, dh - 100 * getResources().getDisplayMetrics().density), 0, Math.max(1, dh),
                new int[]{0x00080c13, 0xf2080c13}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
    }

    /**
     * Masks the fitted image with a vertical alpha gradient inside an offscreen layer; with dh =
     * 607.5 and density 2.75, topFade = 121 gives a first stop of 0.199 and bottomFade = 243 gives
     * a third stop of 0.6, clamped to at most .25 and at least .50.
     */
    void drawTransparent(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (image == null || w < 1 || h < 1) return;

        float density = getResources().getDisplayMetrics().density;
        float s = Math.min(w / (float) image.getWidth(), (h * .74f) / image.getHeight());
        float dw = image.getWidth() * s, dh = image.getHeight() * s;
        float topFade = Math.min(dh * .20f, 44f * density);
        float bottomFade = Math.min(dh * .40f, 90f * density);

        // The layer covers only the image height, so the DST_IN pass cuts the image's own pixels
        // and not what is already on the canvas.
        int layer = canvas.saveLayer(0, 0, w, dh, null);
        paint.setShader(null);
        paint.setAlpha(255);
        canvas.drawBitmap(image, null, new RectF((w - dw) / 2, 0, (w + dw) / 2, dh), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setShader(new LinearGradient(0, 0, 0, Math.max(1, dh),
                new int[]{0x00ffffff, 0xffffffff, 0xffffffff, 0x00ffffff},
                new float[]{0f, Math.min(.25f, topFade / dh), Math.max(.50f, 1f - bottomFade / dh), 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, dh, paint);
        // Cleared before restoring so later draws with the shared paint are not masked.
        paint.setXfermode(null);
        paint.setShader(null);
        canvas.restoreToCount(layer);
    }
}

package app.ixvovia.next;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Rounded "glass" surface drawn natively.
 *
 * Layers, back to front: a tinted card body, a diagonal frost wash, a top highlight,
 * then edges: a bright top-left ring and a faint bottom-right hairline.
 */
final class LiquidSurface extends Drawable {
    final int fill;
    final float radius, density;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    final Path clip = new Path();

    /**
     * radius and density are in pixels. The same radius shapes the clip, the outline and both edge
     * strokes.
     */
    LiquidSurface(int fill, float radius, float density) {
        this.fill = fill;
        this.radius = radius;
        this.density = density;
    }

    @Override public void draw(Canvas canvas) {
        RectF r = new RectF(getBounds());
        // Empty bounds draw nothing.
        if (r.isEmpty()) return;
        float w = r.width(), h = r.height();
        clip.reset();
        clip.addRoundRect(r, radius, radius, Path.Direction.CW);

        // The body layers are clipped to the rounded shape. restoreToCount removes that clip
        // before the edges are stroked.
        int save = canvas.save();
        canvas.clipPath(clip);

        // 1) Card body in the fill colour.
        paint.setStyle(Paint.Style.FILL);
        // Any shader left on the shared paint would override the fill colour, so it is cleared.
        paint.setShader(null);
        paint.setColor(fill);
        canvas.drawRect(r, paint);

        // 2) Frost wash — a diagonal white gradient from the top-left to the bottom-right.
        paint.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom,
                new int[]{0x30FFFFFF, 0x0AFFFFFF, 0x1AFFFFFF}, new float[]{0f, .55f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(r, paint);

        // 3) Lid highlight fading out from the top edge.
        paint.setShader(new LinearGradient(0, r.top, 0, r.top + Math.min(h * .55f, 60 * density),
                0x24FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        // The highlight spans 55% of the height, capped at 60 dp. At density 2, a 200 px card
        // fades over min(110, 120) = 110 px.
        canvas.drawRect(r, paint);
        canvas.restoreToCount(save);

        // 4) Edges, drawn outside the clip: a 1.5px ring bright at the top-left, then a 1px
        //    hairline fading in from the bottom-right.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * density);
        paint.setShader(new LinearGradient(r.left, r.top, r.left + w * .6f, r.top + h * .6f,
                0xD9FFFFFF, 0x1AFFFFFF, Shader.TileMode.CLAMP));
        RectF ring = new RectF(r);
        // Inset by half the stroke width so the stroke stays inside the bounds. The hairline below
        // does the same with 0.5 dp.
        ring.inset(.75f * density, .75f * density);
        canvas.drawRoundRect(ring, radius, radius, paint);
        paint.setStrokeWidth(density);
        paint.setShader(new LinearGradient(r.right, r.bottom, r.left + w * .45f, r.top + h * .45f,
                0x73FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        RectF edge = new RectF(r);
        edge.inset(.5f * density, .5f * density);
        canvas.drawRoundRect(edge, radius, radius, paint);

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The outline uses the same rounded shape as the clip, so view shadows and outline clipping
     * follow the corners.
     */
    @Override public void getOutline(Outline outline) { outline.setRoundRect(getBounds(), radius); }
    /**
     * Alpha and colour filters are ignored. Opacity is always reported as translucent.
     */
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter f) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

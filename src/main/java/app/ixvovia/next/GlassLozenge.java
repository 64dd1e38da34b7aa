package app.ixvovia.next;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// Rounded glass pill: a soft drop shadow, a tinted vertical gradient fill, a thin rim
// and a faint top sheen.
final class GlassLozenge extends Drawable {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    final RectF bounds = new RectF();
    final float scale;

    GlassLozenge(float density) { this.scale = density; }

    @Override public void draw(Canvas canvas) {
        bounds.set(getBounds());
        if (bounds.isEmpty()) return;
        bounds.inset(3 * scale, 4 * scale); // breathing room for the floating shadow
        // Capped at 29 dp, so the ends are fully round only for pills up to 58 dp tall.
        float radius = Math.min(bounds.height() / 2f, 29 * scale); // full ends

        // The paint is shared across draws, so style and shader are reset before each layer.
        paint.setStyle(Paint.Style.FILL); paint.setShader(null);
        // Soft drop shadow below the pane.
        paint.setColor(505282620);
        RectF shadow = new RectF(bounds);
        shadow.offset(0, 2.5f * scale);
        shadow.inset(-1f * scale, -0.5f * scale);
        // The corner radius grows by one scale to match the shadow's outward inset.
        canvas.drawRoundRect(shadow, radius + scale, radius + scale, paint);

        // Vertical tint: stronger at the top, softer at the bottom.
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, GlassLook.tinted(1476395007, 0.5f), GlassLook.tinted(704643071, 0.5f), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, radius, radius, paint);

        // Thin rim, then a faint top sheen.
        paint.setStyle(Paint.Style.STROKE); paint.setShader(null);
        paint.setStrokeWidth(scale); paint.setColor(1509949439);
        // Insetting by half the stroke keeps the whole rim inside bounds.
        RectF rim = new RectF(bounds); rim.inset(scale / 2f, scale / 2f);
        canvas.drawRoundRect(rim, radius, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(0, bounds.top, 0, bounds.top + radius * 0.8f,
                -637534209, 16777215, Shader.TileMode.CLAMP));
        RectF lens = new RectF(bounds); lens.inset(0.8f * scale, 1.2f * scale);
        // The radius shrinks with the inset so the sheen follows the same curve.
        canvas.drawRoundRect(lens, radius - scale, radius - scale, paint);
        paint.setShader(null); paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Alpha and colour filter are ignored, so callers cannot fade or tint this drawable through
     * them.
     */
    @Override public void setAlpha(int a) {} @Override public void setColorFilter(ColorFilter c) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

/*
 * A Drawable that paints a bookmark ribbon, filled or outlined, sized from the smaller side of its
 * bounds and centred in them. It reports no intrinsic size, so it takes whatever bounds its host
 * sets.
 */
package app.ixvovia.next;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class BookmarkIcon extends Drawable {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final boolean filled; final int color;
    public BookmarkIcon(int color, boolean filled) {
        this.color = color; this.filled = filled; p.setColor(color);
        p.setStrokeJoin(Paint.Join.ROUND); p.setStrokeCap(Paint.Cap.ROUND);
    }
    @Override public void draw(Canvas c) {
        Rect b = getBounds(); float m = Math.min(b.width(), b.height());
        float w = m * .70f, h = m * .92f, x = b.exactCenterX() - w / 2f, y = b.exactCenterY() - h / 2f;
        // The stroke is 8.5% of the size but at least 2 px, and an outline is inset by half of it
        // so the stroke stays inside the shape. Example: m = 48 gives width 33.6, height 44.16,
        // stroke 4.08 and corner radius 4.8.
        float sw = Math.max(2f, m * .085f), i = filled ? 0 : sw / 2f, r = m * .10f;
        Path path = new Path(); float l = x + i, t = y + i, rr = x + w - i, bb = y + h - i;
        // The path runs up the left side, round the top corners and down the right side, then to a
        // notch at the centre, 26% of the height above the bottom.
        path.moveTo(l, bb); path.lineTo(l, t + r); path.quadTo(l, t, l + r, t); path.lineTo(rr - r, t);
        path.quadTo(rr, t, rr, t + r); path.lineTo(rr, bb); path.lineTo((l + rr) / 2f, bb - h * .26f); path.close();
        // The alpha set through setAlpha is saved and reapplied, because setColor replaces it with
        // the colour's own alpha.
        int a = p.getAlpha();
        if (filled) { p.setStyle(Paint.Style.FILL); p.setColor(color); p.setAlpha(a); c.drawPath(path, p); }
        else { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(sw); p.setColor(color); p.setAlpha(a); c.drawPath(path, p); }
    }
    @Override public void setAlpha(int a) { p.setAlpha(a); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public int getIntrinsicWidth() { return -1; }
    @Override public int getIntrinsicHeight() { return -1; }
}

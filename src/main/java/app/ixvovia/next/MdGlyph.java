/*
 * Draws a small stroked icon, chosen by kind, on a 24-unit grid; the constructor sizes it to 24
 * density-independent pixels. draw maps the grid onto the current bounds, so the path coordinates
 * stay the same at any size. Alpha and colour filter changes go to the one shared paint.
 */
package app.ixvovia.next;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.ShapeDrawable;

/** Small stroked icons drawn on a 24x24 grid. */
final class MdGlyph extends ShapeDrawable {
    final int kind; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    MdGlyph(Context c, int kind, int color) { this.kind = kind; paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // At density 2.75 this gives a square 66 pixels wide.
        int px = Math.round(c.getResources().getDisplayMetrics().density * 24);
        setBounds(0, 0, px, px); }
    public void draw(Canvas c) { c.save(); c.translate(getBounds().left, getBounds().top);
        // Scaling the canvas also scales the 1.8 stroke width, so lines stay in proportion to the
        // icon.
        c.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        paint.setStrokeWidth(1.8f); Path p = new Path();
        // Kind 0 is the arrow, 2 is the check, and any other value, including 1, draws the book.
        if (kind == 0) { // download arrow
            p.moveTo(12, 4); p.lineTo(12, 19);
            p.moveTo(6.5f, 13.5f); p.lineTo(12, 19); p.lineTo(17.5f, 13.5f); }
        else if (kind == 2) { p.moveTo(5, 12); p.lineTo(10, 17); p.lineTo(19, 7); } // check
        else { // open/read book
            p.moveTo(12, 6); p.cubicTo(9, 3, 5, 3, 3, 4); p.lineTo(3, 19);
            p.cubicTo(6, 18, 9, 18, 12, 21); p.cubicTo(15, 18, 18, 18, 21, 19);
            p.lineTo(21, 4); p.cubicTo(18, 3, 15, 3, 12, 6); p.lineTo(12, 21); }
        c.drawPath(p, paint); c.restore(); }
    public void setAlpha(int a) { paint.setAlpha(a); }
    public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
    /**
     * Reported as translucent because only the stroked lines are painted.
     */
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

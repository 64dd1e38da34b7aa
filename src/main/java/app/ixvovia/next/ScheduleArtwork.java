/*
 * A frame that hosts an art tile and clips its drawing to a rounded rectangle. `onSizeChanged`
 * rebuilds the clip path for the new bounds, and `dispatchDraw` applies it around the children's
 * drawing.
 */
package app.ixvovia.next;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.FrameLayout;

/** Artwork tile clipped to rounded corners. */
final class ScheduleArtwork extends FrameLayout {
    private final Path rounded = new Path();
    private final float radius;

    private ScheduleArtwork(Context c) {
        // The 12dp radius becomes pixels; at density 2.0 it is 24px.
        super(c); radius = c.getResources().getDisplayMetrics().density * 12f;
    }

    static FrameLayout tile(MainActivity activity, String title, String type) {
        ScheduleArtwork artwork = new ScheduleArtwork(activity);
        // The tile fills the frame (-1 is match-parent in both directions), so the clip shapes the
        // whole tile.
        artwork.addView(activity.artTile(title, type),
                new LayoutParams(-1, -1));
        return artwork;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rounded.reset();
        rounded.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Saving and restoring by count keeps the clip from affecting later drawing, even if a
        // child throws.
        int save = canvas.save();
        try { canvas.clipPath(rounded); super.dispatchDraw(canvas); }
        finally { canvas.restoreToCount(save); }
    }
}

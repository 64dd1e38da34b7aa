/*
 * Poster container whose height is set from its width and a stored width/height ratio, starting at
 * 2:3. hint sets the ratio from the URL before an image exists, and the nested Image replaces it
 * with the delivered bitmap's own shape. Each ratio change requests a new layout.
 */
package app.ixvovia.next;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Reused poster frame: one ratio source aspect-locks replacement cards until their Image lands. */
final class PosterFrame extends FrameLayout {
    float ratio = 0.6666667f;

    PosterFrame(Context context) { super(context); }

    void hint(String url) { float next = PosterRatio.hint(url); if (next != ratio) { ratio = next; requestLayout(); } }
    void ratio(int w, int h) {
        float next = PosterRatio.snap(PosterRatio.measured(w, h));
        // Differences of 0.005 or less are ignored, so rounding noise does not trigger a layout
        // pass.
        if (Math.abs(next - ratio) > .005f) { ratio = next; requestLayout(); }
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Height is width divided by ratio: width 300 at the default gives 450; the floor of 1
        // keeps the height positive when the width is 0.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(1, Math.round(width / ratio)), MeasureSpec.EXACTLY));
    }

    /** The delivered bitmap is authoritative when its ratio differs from the hint. */
    static final class Image extends ImageView {
        final PosterFrame frame;
        Image(Context context, PosterFrame frame) {
            super(context);
            this.frame = frame;
            setScaleType(ScaleType.CENTER_CROP);
        }
        @Override public void setImageBitmap(Bitmap bitmap) {
            super.setImageBitmap(bitmap);
            // Calling frame.ratio here makes a decoded bitmap override any earlier URL hint.
            if (frame != null && bitmap != null) frame.ratio(bitmap.getWidth(), bitmap.getHeight());
        }
    }
}

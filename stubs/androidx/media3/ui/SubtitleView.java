// Stand-in for androidx.media3 (no registry here serves it), written from this project's callers: only the members they use.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** Caption overlay. The stand-in player decodes no subtitle cues, so there is never text to draw and the
 *  style setters have nothing to restyle. */
public final class SubtitleView extends FrameLayout {
    public static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;
    public SubtitleView(Context context) { super(context); }
    public void setApplyEmbeddedStyles(boolean apply) {}
    public void setApplyEmbeddedFontSizes(boolean apply) {}
    public void setFractionalTextSize(float fraction) {}
    public void setStyle(CaptionStyleCompat style) {}
}

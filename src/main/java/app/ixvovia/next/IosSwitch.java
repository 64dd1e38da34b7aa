/*
 * Draws a custom on/off switch: a rounded track whose colour blends between two colours and a
 * white knob that slides across it. One float, pos, runs from 0 (off) to 1 (on) and drives both
 * the colour blend and the knob position. A click calls toggle, which flips checked at once,
 * animates pos over 180 ms, sends an accessibility click event and then calls the OnChange
 * listener. setChecked instead jumps pos straight to its end value without notifying anyone.
 * Accessibility services see it as a checkable android.widget.Switch.
 */
package app.ixvovia.next;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public final class IosSwitch extends View {
    public interface OnChange { void changed(IosSwitch switchView, boolean checked); }

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), knob = new Paint(Paint.ANTI_ALIAS_FLAG), edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final RectF rect = new RectF();
    private boolean checked;
    /**
     * checked changes immediately, while pos lags behind it until the animation finishes.
     */
    private float pos;
    private ValueAnimator anim;
    private OnChange listener;

    public IosSwitch(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        knob.setColor(Color.WHITE);
        knob.setShadowLayer(2.5f * density, 0, 1.2f * density, 0x55000000);
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(Math.max(1f, density));
        edge.setColor(0x40FFFFFF);
        // Software layer so the knob's shadow layer is actually rendered on the circle.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setClickable(true);
        setFocusable(true);
        setMinimumWidth((int) (51 * density));
        setMinimumHeight((int) (31 * density));
        setOnClickListener(view -> toggle(true));
    }

    public boolean isChecked() { return checked; }
    public void setOnChange(OnChange onChange) { listener = onChange; }
    public void setChecked(boolean on) {
        // Cancels any running animation so it cannot overwrite pos after the jump.
        if (anim != null) { anim.cancel(); anim = null; }
        checked = on;
        pos = on ? 1f : 0f;
        invalidate();
    }

    void toggle(boolean notify) {
        checked = !checked;
        if (anim != null) anim.cancel();
        // Starts from the current pos, so reversing mid-animation continues from wherever the knob
        // is.
        anim = ValueAnimator.ofFloat(pos, checked ? 1f : 0f);
        anim.setDuration(180);
        anim.addUpdateListener(animator -> { pos = (float) animator.getAnimatedValue(); invalidate(); });
        anim.start();
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        if (notify && listener != null) listener.changed(this, checked);
    }

    @Override protected void onMeasure(int w, int h) {
        int dw = (int) (51 * density), dh = (int) (31 * density);
        setMeasuredDimension(resolveSize(dw, w), resolveSize(dh, h));
    }

    @Override protected void onDraw(Canvas canvas) {
        // The track is always 51x31 dp, centred in whatever size the view was given.
        float tw = 51 * density, th = 31 * density, left = (getWidth() - tw) / 2, top = (getHeight() - th) / 2;
        int a = Color.alpha(0x6B78788C), r = Color.red(0x6B78788C), g = Color.green(0x6B78788C), b = Color.blue(0x6B78788C);
        // Each channel is blended linearly by pos, so at pos 0.5 each channel sits halfway between
        // the off and on values.
        int colour = Color.argb((int) (a + (Color.alpha(-13318311) - a) * pos), (int) (r + (Color.red(-13318311) - r) * pos), (int) (g + (Color.green(-13318311) - g) * pos), (int) (b + (Color.blue(-13318311) - b) * pos));
        // When disabled, the RGB is kept and alpha is forced to 0x55.
        if (!isEnabled()) colour = (colour & 0x00FFFFFF) | 0x55000000;
        track.setColor(colour);
        rect.set(left, top, left + tw, top + th);
        canvas.drawRoundRect(rect, th / 2, th / 2, track);
        if (pos < 0.5f) canvas.drawRoundRect(rect, th / 2, th / 2, edge);
        // Knob of 27 dp with 2 dp margins: travel = 51 - 27 - 4 = 20 dp, so the knob's left edge
        // moves from left+2 dp to left+22 dp.
        float knobD = 27 * density, travel = tw - knobD - 4 * density, kx = left + 2 * density + travel * pos;
        canvas.drawCircle(kx + knobD / 2, top + th / 2, knobD / 2, knob);
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName("android.widget.Switch");
        info.setCheckable(true);
        info.setChecked(checked);
    }
}

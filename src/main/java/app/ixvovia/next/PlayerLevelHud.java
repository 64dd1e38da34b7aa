/*
 * Draws a vertical level gauge on a transparent, non-interactive view: an icon, a thin track
 * filled from the bottom by a clamped 0..1 level, and a number taken from the label. setSafe
 * stores the horizontal insets and show stores the label and level; both request a redraw. A label
 * starting with "Bright" puts the gauge at the left edge with the sun icon, and any other label
 * puts it at the right edge with the volume icon.
 */
package app.ixvovia.next;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Bright/Vol glass pill with a vertical level fill. Pointer-inert;
 * {@link #show} just paints the current 0..1 fill.
 */
final class PlayerLevelHud extends View {

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final float density = getResources().getDisplayMetrics().density;
    String label = "";
    float level;
    int safeL;
    int safeR;

    PlayerLevelHud(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
        setVisibility(GONE);
    }

    void setSafe(int l, int r) {
        safeL = l;
        safeR = r;
        invalidate();
    }

    void show(String text, float fill) {
        label = text;
        // Clamps to 0..1 so the fill stays inside the track: 1.3 draws full and -0.2 draws empty.
        level = Math.max(0f, Math.min(1f, fill));
        setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float d = density;
        boolean bright = label.startsWith("Bright");
        float pw = 30f * d;
        float iconPx = 18f * d;
        float gap = 7f * d;
        float trackH = 92f * d;
        float capH = 12f * d;
        // Total height is 18 + 7 + 92 + 7 + 12 = 136 dp, centred vertically below.
        float h = iconPx + gap + trackH + gap + capH;
        // Brightness sits 20 dp inside the left safe inset; volume ends 20 dp inside the right
        // safe inset, so it is shifted left by its own 30 dp width.
        float x = bright ? (20f * d + safeL) : (getWidth() - 20f * d - pw - safeR);
        float y = (getHeight() - h) / 2f;
        float cx = x + pw / 2f;

        paint.setShadowLayer(4f * d, 0, 1f * d, 0x99000000);
        // Icon.
        try {
            // A failure while resolving or drawing the icon is swallowed, so the track and number
            // still paint.
            Drawable ic = PlayerSkin.icon(getContext(), bright ? "sun" : "vol", 0xFFFFFFFF, 18f);
            int ip = Math.round(iconPx);
            int il = Math.round(cx - ip / 2f);
            int it = Math.round(y);
            ic.setBounds(il, it, il + ip, it + ip);
            ic.draw(canvas);
        } catch (Throwable ignored) { }
        // Track.
        float trackTop = y + 25f * d;
        // The track starts 25 dp below the top, which is the 18 dp icon plus the 7 dp gap.
        float trackBot = trackTop + trackH;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x40FFFFFF);
        canvas.drawRoundRect(cx - 2f * d, trackTop, cx + 2f * d, trackBot, 2f * d, 2f * d, paint);
        if (level > 0f) {
            paint.setColor(0xFFFFFFFF);
            // At level 0.5 on the 92 dp track, the fill's top sits 46 dp above trackBot.
            float top = trackBot - (trackBot - trackTop) * level;
            canvas.drawRoundRect(cx - 2f * d, top, cx + 2f * d, trackBot,
                    2f * d, 2f * d, paint);
        }
        // Numeric cap.
        String num = label.replaceAll("^[^0-9]*", "").replace("%", "");
        // The number comes from stripping leading non-digits and percent signs, so "Bright 75%"
        // shows "75"; a label with no digits shows "--".
        if (num.isEmpty()) num = "--";
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setTextSize(10f * d);
        paint.setColor(0xFFFFFFFF);
        canvas.drawText(num, cx, trackBot + gap + 10f * d, paint);
        // The paint is reused on every draw, so the shadow set at the start is removed here.
        paint.clearShadowLayer();
    }
}

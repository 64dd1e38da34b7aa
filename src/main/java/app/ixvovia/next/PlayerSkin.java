/*
 * Static helpers that build the player's drawables, styled text views, buttons and seek bar themes
 * from a fixed palette, with every size given in dp and converted through dp(). Small builders
 * feed larger ones: glass and bareRipple become button backgrounds, iconView and text fill the
 * rows of chip and textButton, and click wires each tappable root. chip and textButton return a
 * Chip that holds the views, so chipValue can later change the value text and its visibility
 * without rebuilding the row. There is no state beyond constants, and the class cannot be
 * instantiated.
 */
package app.ixvovia.next;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The drawable / view / tint factory for the glass player. Every chrome
 * element is composed from one of these so the skin stays consistent.
 */
final class PlayerSkin {

    // Tint for the single-color icon set.
    static final int ICON_TINT = 0xFFA9C8FF;

    // Accent and dim text colors.
    static final int ACCENT_A = 0xFF6EA8FF;
    /**
     * Also used as the end colour of both seek progress gradients and as the first stop of
     * selected().
     */
    static final int ACCENT_B = 0xFFA97BFF;
    static final int TEXT_DIM = 0xB3FFFFFF;
    static final int TEXT_FAINT = 0x9EFFFFFF;

    // ---- "b" skin palette ----
    static final int SELECT_A = ACCENT_B;
    /**
     * Second stop of the diagonal gradient in selected(), which runs from ACCENT_B to this colour.
     */
    static final int SELECT_B = 0xFF6A3FE0;
    /**
     * Sets the radius of the playCircle gradient (plus 2 dp).
     */
    static final float PLAY_ICON_DP = 58f;

    static final int B_VALUE = 0x94FFFFFF;
    static final int B_LABEL = 0xF2FFFFFF;

    private PlayerSkin() { }

    // ---- Sizing ----

    static int dp(Context ctx, float value) {
        // Rounds to the nearest pixel: 1.2 dp at density 2.0 gives 2 px, and 0.4 dp at density 1.0
        // gives 0 px, which is why stroke widths are wrapped in Math.max(1, ...).
        return Math.round(value * ctx.getResources().getDisplayMetrics().density);
    }

    // ---- Drawable factories ----

    /** Liquid-glass rounded rect: translucent gradient + thin border. */
    static Drawable glass(Context ctx, float radiusDp) {
        // Three stops run from a faint white at the top-left corner to a nearly opaque dark at the
        // bottom-right.
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0x24FFFFFF, 0x4D141822, 0x6B0A0C14});
        d.setCornerRadius(dp(ctx, radiusDp));
        d.setStroke(Math.max(1, dp(ctx, 1.2f)), 0x6BFFFFFF);
        return d;
    }

    /** Tray glass, slightly darker so scrubber rows read against it. */
    static Drawable panel(Context ctx, float radiusDp) {
        // Same shape and stroke as glass, but a vertical gradient with higher alpha stops, so the
        // fill is darker behind content.
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x33FFFFFF, 0x80141822, 0x990A0C14});
        d.setCornerRadius(dp(ctx, radiusDp));
        d.setStroke(Math.max(1, dp(ctx, 1.2f)), 0x6BFFFFFF);
        return d;
    }

    /** Flat pill for track chips, scrubber, badges. */
    static Drawable pill(Context ctx, int fill, int stroke, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(ctx, radiusDp));
        // A stroke colour of 0 means no border, so a fully transparent stroke can't be requested
        // here; badge passes 0 to get a borderless pill.
        if (stroke != 0) {
            d.setStroke(Math.max(1, dp(ctx, 1f)), stroke);
        }
        return d;
    }

    static Drawable selected(Context ctx, float radiusDp) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ACCENT_B, SELECT_B});
        d.setCornerRadius(dp(ctx, radiusDp));
        return d;
    }

    /** Ripple-wrapped variant for tappable pills. */
    static Drawable ripple(Drawable content) {
        ColorStateList tint = ColorStateList.valueOf(0x33FFFFFF);
        // With a null mask, the ripple is clipped to the content drawable's shape.
        return new RippleDrawable(tint, content, null);
    }

    /** Top / bottom scrims in one vertical gradient. */
    static Drawable scrims() {
        // Five evenly spaced stops with dark only at the ends, so the top quarter fades to clear,
        // the middle half stays clear, and the bottom quarter darkens toward the edge.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x9E000000, 0x00000000, 0x00000000, 0x00000000, 0xB8000000});
    }

    // ---- Icons (resolved at runtime by name; icons live in drawable/) ----

    static Drawable icon(Context ctx, String name, int tint, float sizeDp) {
        // Looks up ic_pl_<name> by name, so a missing name gives id 0 and the following
        // getDrawable throws; PlayerLevelHud catches that case.
        int id = ctx.getResources().getIdentifier("ic_pl_" + name, "drawable", ctx.getPackageName());
        // mutate() gives this drawable its own state, so the tint below does not change other uses
        // of the same resource.
        Drawable base = ctx.getResources().getDrawable(id, ctx.getTheme()).mutate();
        base.setTint(tint);
        int s = dp(ctx, sizeDp);
        // Bounds are set for callers that draw directly on a canvas; an ImageView host sizes the
        // drawable from its own layout.
        base.setBounds(0, 0, s, s);
        return base;
    }

    static ImageView iconView(Context ctx, String name, int tint, float sizeDp) {
        ImageView iv = new ImageView(ctx);
        iv.setImageDrawable(icon(ctx, name, tint, sizeDp));
        iv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return iv;
    }

    // ---- Type ----

    static TextView text(Context ctx, String s, float sizeSp, boolean bold, int color) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(sizeSp);
        t.setIncludeFontPadding(false);
        if (bold) t.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        t.setSingleLine(true);
        // Long text stays on one line and is cut with an ellipsis at the end.
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    // ---- Interaction ----

    static void click(View v, Runnable action, String cd) {
        v.setClickable(true);
        v.setFocusable(true);
        v.setContentDescription(cd);
        // The description is also what accessibility services announce; chip and textButton pass
        // their label text here.
        v.setOnClickListener(x -> action.run());
    }

    /** Round glass button: ripple + glass, icon centered. */
    static FrameLayout circle(Context ctx, String icon, float diameterDp, float iconDp, Runnable onClick, String cd) {
        FrameLayout b = new FrameLayout(ctx);
        // A corner radius of half the diameter makes the glass round once the view is laid out
        // square.
        b.setBackground(ripple(glass(ctx, diameterDp / 2f)));
        b.addView(iconView(ctx, icon, 0xFFFFFFFF, iconDp),
                new FrameLayout.LayoutParams(dp(ctx, iconDp), dp(ctx, iconDp), Gravity.CENTER));
        click(b, onClick, cd);
        return b;
    }

    // ---- The "b" (redesign) chrome. ----

    /** Round play backdrop: radial sheen + light edge. */
    static Drawable playCircle(Context ctx) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Puts the sheen centre in the upper middle (30% down), with a radius of PLAY_ICON_DP + 2
        // = 60 dp.
        d.setGradientCenter(0.5f, 0.3f);
        d.setGradientRadius(dp(ctx, PLAY_ICON_DP + 2f));
        d.setColors(new int[]{0x4DFFFFFF, 0x2E6E8CFF, 0x591E223C});
        d.setStroke(dp(ctx, 1.5f), 0xA6FFFFFF);
        return d;
    }

    /**
     * Compact track/quality chip: icon + label (bright) + optional value. The
     * value text can be updated in place via {@link #chipValue}.
     * {@code root} carries the ripple.
     */
    static Chip chip(Context ctx, String icon, String labelText, String valueText, Runnable onClick) {
        Chip ch = new Chip();
        LinearLayout r = new LinearLayout(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(ctx, 11f), 0, dp(ctx, 13f), 0);
        // Tappable root: a faint filled pill with a thin border, wrapped in a ripple that is
        // clipped to that pill.
        r.setBackground(ripple(pill(ctx, 0x1AFFFFFF, 0x33FFFFFF, 18f)));
        r.addView(iconView(ctx, icon, ICON_TINT, 18f), new LinearLayout.LayoutParams(dp(ctx, 18f), dp(ctx, 18f)));
        ch.label = text(ctx, labelText, 12.5f, true, 0xFFFFFFFF);
        // -2 is WRAP_CONTENT for both dimensions.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = dp(ctx, 7f);
        r.addView(ch.label, lp);
        // A null value becomes empty text, and the view is hidden unless the value is non-empty.
        ch.value = text(ctx, valueText == null ? "" : valueText, 12.5f, false, PlayerSkin.TEXT_FAINT);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
        lp2.leftMargin = dp(ctx, 5f);
        r.addView(ch.value, lp2);
        ch.value.setVisibility(valueText == null || valueText.isEmpty() ? View.GONE : View.VISIBLE);
        // The chip's content description is its label text, not the value.
        click(r, onClick, labelText);
        ch.root = r;
        return ch;
    }

    static void chipValue(Chip ch, String value) {
        if (ch == null) return;
        // Uses the same null/empty rule as chip(), so an empty or null value hides the value view
        // and leaves only icon and label.
        ch.value.setText(value == null ? "" : value);
        ch.value.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Handles a {@link #chip} mutates in place. */
    static final class Chip {
        /**
         * Filled by chip or textButton: root is the tappable row, label the bold text and value
         * the optional trailing text.
         */
        LinearLayout root;
        TextView label;
        TextView value;
    }

    /** Themes a {@link SeekBar}: rounded track, buffer and gradient progress, ringed thumb. */
    static void styleSeek(Context ctx, SeekBar seek) {
        int h = dp(ctx, 5f);
        GradientDrawable track = new GradientDrawable();
        track.setColor(0x38FFFFFF);
        track.setCornerRadius(h);
        track.setSize(-1, h);
        GradientDrawable buf = new GradientDrawable();
        buf.setColor(0x61FFFFFF);
        buf.setCornerRadius(h);
        GradientDrawable prog = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ACCENT_A, ACCENT_B});
        prog.setCornerRadius(h);
        // Layer order matters: background first, then buffer, then progress on top, so played
        // progress covers buffered.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{
                track,
                new ClipDrawable(buf, Gravity.START, ClipDrawable.HORIZONTAL),
                new ClipDrawable(prog, Gravity.START, ClipDrawable.HORIZONTAL),
        });
        // These ids let SeekBar find the layers; it drives the two ClipDrawables by level to show
        // secondary and main progress.
        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.secondaryProgress);
        ld.setId(2, android.R.id.progress);
        for (int i = 0; i < 3; i++) {
            // Each layer is forced to the 5 dp bar height and centred, so the bar stays thin even
            // when the SeekBar is taller.
            ld.setLayerHeight(i, h);
            ld.setLayerGravity(i, Gravity.CENTER_VERTICAL);
        }
        seek.setProgressDrawable(ld);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(0xFFFFFFFF);
        thumb.setStroke(dp(ctx, 5), 0x478C96FF);
        int ts = dp(ctx, 26);
        // The thumb is 26 dp across, with a 5 dp tinted ring around a white centre.
        thumb.setSize(ts, ts);
        seek.setThumb(thumb);
        // Turning off split track keeps the bar drawn continuously under the thumb.
        seek.setSplitTrack(false);
        // The 13 dp side padding is half of the 26 dp thumb, so the thumb fits fully inside at 0
        // and at max.
        seek.setPadding(dp(ctx, 13), dp(ctx, 8), dp(ctx, 13), dp(ctx, 8));
        seek.setMinimumHeight(dp(ctx, 30));
    }

    /** Small badge. */
    static TextView badge(Context ctx) {
        // Starts empty; callers set the text, which renders as dark bold type on a near-white
        // borderless pill.
        TextView t = text(ctx, "", 10f, true, 0xFF11131A);
        t.setPadding(dp(ctx, 6f), dp(ctx, 2f), dp(ctx, 6f), dp(ctx, 2f));
        t.setBackground(pill(ctx, 0xEBFFFFFF, 0, 6f));
        return t;
    }

    static View sep(Context ctx) {
        View v = new View(ctx);
        v.setBackgroundColor(0x38FFFFFF);
        // A thin vertical rule: at least 1 px wide and 18 dp tall, sized for a LinearLayout
        // parent.
        v.setLayoutParams(new LinearLayout.LayoutParams(
                Math.max(1, dp(ctx, 1)), dp(ctx, 18)));
        return v;
    }

    /** Short quality string from the shorter video edge: 2000+→4K, 1400+→1440p, 1000+→1080p, 700+→720p. */
    static String qualityLabel(int width, int height) {
        // Uses the shorter edge so portrait and landscape give the same label: 1920x1080 and
        // 1080x1920 both give 1080p.
        int edge = Math.min(width, height);
        if (edge <= 0) return "";
        // 3840x2160 has edge 2160, which gives 4K.
        if (edge >= 2000) return "4K";
        if (edge >= 1400) return "1440p";
        if (edge >= 1000) return "1080p";
        if (edge >= 700) return "720p";
        // Edges from 460 to 699 also map to 480p; below 460 the raw edge is shown, so 640x360
        // gives "360p". An edge of zero or less returns "".
        if (edge >= 460) return "480p";
        return edge + "p";
    }

    /** Separate top and bottom tints, leaving the middle of the video clear. */
    static Drawable scrimsB(Context ctx) {
        GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xB3000000, 0x59000000, 0x00000000});
        GradientDrawable bot = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x80000000, 0xCC000000});
        LayerDrawable ld = new LayerDrawable(new Drawable[]{top, bot});
        // The top band is 130 dp and the bottom band 190 dp; any height between them is left
        // uncovered.
        ld.setLayerHeight(0, dp(ctx, 130f));
        ld.setLayerGravity(0, Gravity.TOP | Gravity.FILL_HORIZONTAL);
        ld.setLayerHeight(1, dp(ctx, 190f));
        ld.setLayerGravity(1, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        return ld;
    }

    /** Ripple with no resting shape — the glyph itself is the button. */
    static Drawable bareRipple() {
        // With neither content nor mask, the ripple is unbounded and nothing is drawn at rest.
        return new RippleDrawable(ColorStateList.valueOf(0x40FFFFFF), null, null);
    }

    /**
     * A soft radial shade behind the glyph: presses read without drawing a
     * ring around the icon.
     */
    static Drawable halo(Context ctx, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The radial shade fades from a light black at the centre to clear at radiusDp, wrapped in
        // a ripple for press feedback.
        d.setGradientRadius(dp(ctx, radiusDp));
        d.setColors(new int[]{0x47000000, 0x1F000000, 0x00000000});
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), d, null);
    }

    /**
     * A bare icon button (no resting glass). Returned fixed at {@code sizeDp}
     * so parents holding it in a {@link LinearLayout} need no extra params.
     */
    static FrameLayout iconButton(Context ctx, String icon, float iconDp, float sizeDp, Runnable onClick, String cd) {
        FrameLayout b = new FrameLayout(ctx);
        // Uses the unbounded bare ripple rather than glass, so only the icon shows at rest.
        b.setBackground(bareRipple());
        b.addView(iconView(ctx, icon, 0xFFFFFFFF, iconDp),
                new FrameLayout.LayoutParams(dp(ctx, iconDp), dp(ctx, iconDp), Gravity.CENTER));
        click(b, onClick, cd);
        // Sets LinearLayout params, so adding it to a LinearLayout without params keeps the fixed
        // square size.
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(ctx, sizeDp), dp(ctx, sizeDp)));
        return b;
    }

    /**
     * A rounded text button (icon + label + optional value),
     * mutable in place via {@link #chipValue}.
     */
    static Chip textButton(Context ctx, String icon, String labelText, String valueText, Runnable onClick) {
        Chip c = new Chip();
        LinearLayout r = new LinearLayout(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(ctx, 8f), 0, dp(ctx, 8f), 0);
        GradientDrawable hi = new GradientDrawable();
        hi.setColor(0xFFFFFFFF);
        hi.setCornerRadius(dp(ctx, 10f));
        // The white rounded rect is only a mask, which is never drawn, so the row shows nothing at
        // rest and the ripple is clipped to a 10 dp corner radius.
        r.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), null, hi));
        r.addView(iconView(ctx, icon, 0xFFFFFFFF, 20f), new LinearLayout.LayoutParams(dp(ctx, 20f), dp(ctx, 20f)));
        c.label = text(ctx, labelText, 13f, true, B_LABEL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = dp(ctx, 8f);
        r.addView(c.label, lp);
        c.value = text(ctx, valueText == null ? "" : valueText, 13f, false, B_VALUE);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-2, -2);
        lp2.leftMargin = dp(ctx, 5f);
        r.addView(c.value, lp2);
        c.value.setVisibility(valueText == null || valueText.isEmpty() ? View.GONE : View.VISIBLE);
        click(r, onClick, labelText);
        c.root = r;
        return c;
    }

    /** SeekBar style for the "b" path (bright, glowing thumb). */
    static void styleSeekB(Context ctx, SeekBar seek) {
        // Uses the same layer setup as styleSeek, with a thinner 4 dp bar and slightly brighter
        // track and buffer colours.
        int h = dp(ctx, 4f);
        GradientDrawable track = new GradientDrawable();
        track.setColor(0x40FFFFFF);
        track.setCornerRadius(h);
        GradientDrawable buf = new GradientDrawable();
        buf.setColor(0x6BFFFFFF);
        buf.setCornerRadius(h);
        GradientDrawable prog = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{ACCENT_A, ACCENT_B});
        prog.setCornerRadius(h);
        LayerDrawable ld = new LayerDrawable(new Drawable[]{
                track,
                new ClipDrawable(buf, Gravity.START, ClipDrawable.HORIZONTAL),
                new ClipDrawable(prog, Gravity.START, ClipDrawable.HORIZONTAL),
        });
        ld.setId(0, android.R.id.background);
        ld.setId(1, android.R.id.secondaryProgress);
        ld.setId(2, android.R.id.progress);
        for (int i = 0; i < 3; i++) {
            ld.setLayerHeight(i, h);
            ld.setLayerGravity(i, Gravity.CENTER_VERTICAL);
        }
        seek.setProgressDrawable(ld);
        // Thumb: a wide translucent halo with a solid bright core.
        GradientDrawable halo = new GradientDrawable();
        halo.setShape(GradientDrawable.OVAL);
        halo.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // A 12 dp radius is half of the 24 dp halo size, so the purple fades to clear right at the
        // edge.
        halo.setGradientRadius(dp(ctx, 12f));
        halo.setColors(new int[]{0xCCA97BFF, 0x66A97BFF, 0x00A97BFF});
        int h2 = dp(ctx, 24f);
        halo.setSize(h2, h2);
        GradientDrawable core = new GradientDrawable();
        core.setShape(GradientDrawable.OVAL);
        core.setColor(0xFFFFFFFF);
        LayerDrawable thumb = new LayerDrawable(new Drawable[]{halo, core});
        int inset = dp(ctx, 5f);
        // The core is inset 5 dp on each side, which leaves a 14 dp white dot inside the 24 dp
        // halo.
        thumb.setLayerInset(1, inset, inset, inset, inset);
        seek.setThumb(thumb);
        seek.setSplitTrack(false);
        // The 12 dp side padding is half of the 24 dp thumb, so the thumb fits inside at both
        // ends.
        seek.setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8));
        seek.setMinimumHeight(dp(ctx, 30));
    }

    /** "b" badge: outlined pill, slightly spaced bold text. */
    static TextView badgeB(Context ctx) {
        TextView t = text(ctx, "", 11f, true, 0xFFFFFFFF);
        t.setLetterSpacing(0.04f);
        t.setPadding(dp(ctx, 8f), dp(ctx, 4f), dp(ctx, 8f), dp(ctx, 4f));
        // Transparent fill with a TEXT_DIM border, so only the outline and white text show.
        t.setBackground(pill(ctx, 0x00000000, TEXT_DIM, 7f));
        return t;
    }
}

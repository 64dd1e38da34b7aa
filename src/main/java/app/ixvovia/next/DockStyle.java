package app.ixvovia.next;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.provider.Settings;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * The dock has three looks: Classic, Capsule (a pill around the active tab) and Bubbles (one
 * circle per tab). Capsule and Bubbles restyle the existing tab cells in place, and
 * {@link #restoreClassic} puts back every field they may have changed.
 */
final class DockStyle {
    /** Tab order of adaptiveDock; child index == index in this array. */
    static final String[] TABS = {"Home", "Search", "Schedule", "Library", "Settings"};
    /**
     * Indices into IDS and NAMES; parse() maps a stored id back to one of these.
     */
    static final int CLASSIC = 0, CAPSULE = 1, BUBBLES = 2;
    static final String[] IDS = {"classic", "capsule", "bubbles"};
    static final String[] NAMES = {"Classic", "Capsule", "Bubbles"};
    static final String KEY = "dockStyle";
    /** The fresh-install default, chosen once and stored in GLOBAL_PREFS. */
    static final String GLOBAL_DEFAULT = "dockStyleDefault";
    static final String GLOBAL_PREFS = "yoru_ui097";

    /** Layout weight of the selected Capsule cell; every other cell weighs 1. */
    static final float CAPSULE_SELECTED_WEIGHT = 2.2f;
    static final int BUBBLE_DP = 54;
    static final int BUBBLE_GAP_DP = 4;
    static final int DOT_DP = 5;

    private DockStyle() {}

    /**
     * Unknown or null ids fall back to Classic, since equals(null) is false for every entry.
     */
    static int parse(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        return CLASSIC;
    }

    /**
     * Pins the default dock style on first run. If any other prefs file already exists this is an
     * existing install and keeps Classic; otherwise it gets Capsule. Never throws.
     */
    static void decideDefault(Context c) {
        try {
            decide(c.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE),
                    new File(c.getApplicationInfo().dataDir, "shared_prefs"));
        } catch (Throwable ignored) {}
    }

    /** Once the default is stored, every later call is a no-op. */
    static void decide(SharedPreferences uiPrefs, File sharedPrefsDir) {
        // The stored default is never recomputed, so later-created prefs files can't flip it.
        if (uiPrefs.contains(GLOBAL_DEFAULT)) return;
        int others = 0;
        String[] files = sharedPrefsDir.list();
        // Files starting with GLOBAL_PREFS are not counted, so this file alone still means a fresh
        // install. A missing or unreadable directory (null list) also counts as fresh and gets
        // Capsule.
        if (files != null) for (String f : files) if (!f.startsWith(GLOBAL_PREFS)) others++;
        // commit() writes before returning, so the choice is on disk before any caller reads it.
        uiPrefs.edit().putString(GLOBAL_DEFAULT, IDS[defaultFor(others > 0)]).commit();
    }

    static int defaultFor(boolean existingInstall) {
        return existingInstall ? CLASSIC : CAPSULE;
    }

    static String globalDefault(Context c) {
        try {
            // A missing or unreadable value falls back to Classic.
            return c.getSharedPreferences(GLOBAL_PREFS, Context.MODE_PRIVATE).getString(GLOBAL_DEFAULT, IDS[CLASSIC]);
        } catch (Throwable ignored) { return IDS[CLASSIC]; }
    }

    /**
     * Weight of a tab cell. Only the selected Capsule cell is wider. Cells from index 2 on scale
     * toward zero as {@code libT} goes to 1.
     */
    static float weight(int style, boolean selected, int tab, float libT) {
        float w = (style == CAPSULE && selected) ? CAPSULE_SELECTED_WEIGHT : 1f;
        // Tabs 2..4 shrink with libT and weigh 0 at libT 1, leaving only Home and Search. E.g. a
        // selected Capsule cell at tab 3 with libT 0.5 weighs 2.2 * 0.5 = 1.1.
        if (tab >= 2) w *= 1f - DockTransition.clamp(libT);
        return w;
    }

    static int bubbleWidth(float density, int tab, float libT) {
        // E.g. density 2.75, tab 3, libT 0.25: 2.75 * 54 * 0.75 = 111.375, rounded to 111 px. Tabs
        // 0 and 1 always stay at the full 54dp.
        return Math.round(density * BUBBLE_DP * (tab >= 2 ? 1f - DockTransition.clamp(libT) : 1f));
    }

    /** Horizontal margin on each side of a bubble, scaled like its width. */
    static int bubbleMargin(float density, int tab, float libT) {
        return Math.round(density * BUBBLE_GAP_DP * (tab >= 2 ? 1f - DockTransition.clamp(libT) : 1f));
    }

    static boolean selected(MainActivity a, int tab) {
        // The Addons screen highlights the Settings cell (index 4).
        return a.tab.equals(TABS[tab]) || ("Addons".equals(a.tab) && tab == 4);
    }

    private static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * Skins every tab cell (glyph, indicator dot, label) for Capsule or Bubbles. Does nothing for
     * Classic.
     */
    static void skin(MainActivity a, int style) {
        if (a.adaptiveDock == null || style == CLASSIC) return;
        boolean capsule = style == CAPSULE;
        boolean dark = a.glassDockSkin();
        boolean labels = a.prefs().getBoolean("dockLabels", true);
        float d = a.getResources().getDisplayMetrics().density;
        // Capsule keeps the dock's own background behind all cells; Bubbles has none.
        if (capsule) {
            if (a.dockPaint != null && a.adaptiveDock.getBackground() != a.dockPaint) {
                a.adaptiveDock.setBackground(a.dockPaint);
            }
        } else {
            a.adaptiveDock.setBackground(null);
        }
        // Bounded by TABS so TABS[i] below never goes out of range. If there are fewer children,
        // only those are skinned.
        int n = Math.min(a.adaptiveDock.getChildCount(), TABS.length);
        for (int i = 0; i < n; i++) {
            // Each cell must be a LinearLayout holding the glyph, indicator and label at children
            // 0, 1 and 2. Any other layout fails these casts.
            LinearLayout tab = (LinearLayout) a.adaptiveDock.getChildAt(i);
            ImageView glyph = (ImageView) tab.getChildAt(0);
            View dot = tab.getChildAt(1);
            TextView label = (TextView) tab.getChildAt(2);
            boolean sel = selected(a, i);
            tab.setSelected(sel);
            // Only the selected Capsule cell turns horizontal, so its glyph and label sit side by
            // side inside the pill.
            tab.setOrientation(capsule && sel ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 0, 0, 0);
            tab.setMinimumHeight(0);
            int glassFg = dark ? 0xE0FFFFFF : a.MUTED;
            boolean showLabel = labelVisible(style, sel, labels);
            LinearLayout.LayoutParams glyphLp = lp(a.dp(24f), a.dp(24f));
            // The 6dp gap after the glyph exists only when a label follows it.
            glyphLp.setMargins(0, 0, (capsule && showLabel) ? a.dp(6f) : 0, 0);
            glyph.setLayoutParams(glyphLp);
            glyph.setTranslationY(0f); // clear any lift left over from Classic
            label.setSingleLine(true);
            label.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
            label.setLayoutParams(lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            label.setVisibility(showLabel ? View.VISIBLE : View.GONE);
            if (capsule) {
                glyph.setColorFilter(sel ? 0xFF14121F : glassFg);
                label.setTextColor(0xFF14121F);
                dot.setVisibility(View.GONE);
                if (sel) {
                    // Rounded pill in the accent color at ~95% alpha, inset inside the cell.
                    GradientDrawable pill = new GradientDrawable();
                    pill.setColor((0xFFFFFF & a.LAV) | 0xF2000000);
                    pill.setCornerRadius(a.dp(40f));
                    tab.setBackground(new InsetDrawable(
                            pill, a.dp(2f), a.dp(6f), a.dp(2f), a.dp(6f)));
                } else {
                    tab.setBackground(null);
                }
            } else {
                glyph.setColorFilter(sel ? Color.WHITE : glassFg);
                label.setVisibility(View.GONE);
                LinearLayout.LayoutParams dp_ = lp(a.dp(DOT_DP), a.dp(DOT_DP));
                dp_.setMargins(0, a.dp(3f), 0, 0);
                dot.setLayoutParams(dp_);
                GradientDrawable o = new GradientDrawable();
                o.setShape(GradientDrawable.OVAL);
                // Alpha is forced opaque whatever alpha LAV carries.
                o.setColor(0xFF000000 | (0xFFFFFF & a.LAV));
                dot.setBackground(o);
                dot.setVisibility(sel ? View.VISIBLE : View.INVISIBLE); // keep the cell's spacing
                dot.setAlpha(1f);
                // Glass pane when frost is available, otherwise a translucent stroked circle.
                if (a.frost != null && FrostBackdrop.GLASS && !a.blackMode()) {
                    tab.setBackground(a.frost.pane(27, sel ? 0.50f : 0.26f));
                } else {
                    GradientDrawable ring = new GradientDrawable();
                    ring.setShape(GradientDrawable.OVAL);
                    ring.setColor(sel ? 0x55FFFFFF : 0x30FFFFFF);
                    // The stroke is about 1dp but never under 1px. E.g. density 2.75 gives 3px,
                    // density 0.75 gives 1px.
                    ring.setStroke(Math.max(1, Math.round(d)), sel ? 0x99FFFFFF : 0x33FFFFFF);
                    tab.setBackground(ring);
                }
            }
            // Reset on every skin pass, so the ", selected" suffix follows the current tab.
            tab.setContentDescription(TABS[i] + (sel ? ", selected" : ""));
        }
    }

    /** A label shows only on the selected Capsule cell, and only when dock labels are enabled. */
    static boolean labelVisible(int style, boolean selected, boolean labels) {
        return style == CAPSULE && selected && labels;
    }

    /**
     * Applies the cell weights (Capsule) or fixed bubble sizes (Bubbles) at slide progress
     * {@code libT}. Does nothing for Classic.
     */
    static void layout(MainActivity a, int style, float libT) {
        // Classic is laid out by restoreClassic, not here.
        if (a.adaptiveDock == null || style == CLASSIC) return;
        boolean capsule = style == CAPSULE;
        float d = a.getResources().getDisplayMetrics().density;
        if (!capsule) {
            a.adaptiveDock.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams dockLp = (LinearLayout.LayoutParams) a.adaptiveDock.getLayoutParams();
            dockLp.width = ViewGroup.LayoutParams.WRAP_CONTENT; // size the dock to the bubbles
            a.adaptiveDock.setLayoutParams(dockLp);
        }
        boolean labels = a.prefs().getBoolean("dockLabels", true);
        int n = Math.min(a.adaptiveDock.getChildCount(), TABS.length);
        for (int i = 0; i < n; i++) {
            LinearLayout tab = (LinearLayout) a.adaptiveDock.getChildAt(i);
            boolean sel = selected(a, i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
            if (capsule) {
                // A zero width lets the weights split the dock. E.g. Capsule at libT 0: 2.2 + 4 *
                // 1 = 6.2, so the selected cell gets 2.2 / 6.2, about 35%.
                lp.width = 0;
                lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
                lp.weight = weight(style, sel, i, libT);
                lp.setMargins(0, 0, 0, 0);
            } else {
                lp.width = bubbleWidth(d, i, libT);
                lp.height = a.dp(BUBBLE_DP); // fixed: a weighted cell would be a fraction of the live dock height
                lp.weight = 0f;
                lp.gravity = Gravity.CENTER_VERTICAL;
                int m = bubbleMargin(d, i, libT);
                lp.setMargins(m, 0, m, 0);
            }
            tab.setLayoutParams(lp);
            // Indicator and label alpha are forced back to 1 on every layout pass.
            tab.getChildAt(1).setAlpha(1f);
            TextView label = (TextView) tab.getChildAt(2);
            label.setAlpha(1f);
            label.setVisibility(labelVisible(style, sel, labels) ? View.VISIBLE : View.GONE);
            if (capsule) tab.getChildAt(1).setVisibility(View.GONE); // Capsule shows no indicator dot
            // Clears any glyph lift, as skin() does.
            tab.getChildAt(0).setTranslationY(0f);
        }
    }

    /**
     * Animates the next layout change of the dock with a 220 ms ChangeBounds, unless the dock is
     * detached or system animations are off.
     */
    static void beginSelectionTransition(MainActivity a) {
        if (a.adaptiveDock == null || !a.adaptiveDock.isAttachedToWindow()) return;
        // Falls back to 1 (normal speed) when the setting is absent.
        float scale = Settings.Global.getFloat(a.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        if (!DockTransition.animate(scale)) return;
        ChangeBounds cb = new ChangeBounds();
        cb.setDuration(220);
        // Only changes made after this call and before the next layout are animated, so call it
        // before changing weights or sizes.
        TransitionManager.beginDelayedTransition(a.adaptiveDock, cb);
    }

    /**
     * Restores every field a selectable style may have changed, so a style round-trip leaves no
     * residue (Bubbles' fills, Capsule's pill, padding, min-height, hidden indicators, lifted glyphs).
     */
    static void restoreClassic(MainActivity a) {
        LinearLayout d = a.adaptiveDock;
        if (d == null) return;
        // When dockPaint is null, the dock keeps whatever background it has.
        if (a.dockPaint != null) d.setBackground(a.dockPaint);
        LinearLayout.LayoutParams dockLp = (LinearLayout.LayoutParams) d.getLayoutParams();
        d.setGravity(Gravity.TOP | Gravity.START);
        d.setLayoutParams(dockLp);
        int n = Math.min(d.getChildCount(), TABS.length);
        for (int i = 0; i < n; i++) {
            LinearLayout tab = (LinearLayout) d.getChildAt(i);
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            // Classic padding and min height, both zeroed by skin().
            tab.setPadding(a.dp(2f), a.dp(6f), a.dp(2f), a.dp(6f));
            tab.setMinimumHeight(a.dp(60f));
            tab.setBackground(null);
            tab.setContentDescription(TABS[i]);
            LinearLayout.LayoutParams glyph = lp(a.dp(24f), a.dp(24f));
            glyph.bottomMargin = a.dp(4f);
            tab.getChildAt(0).setLayoutParams(glyph);
            // In Classic the indicator is a 24x3dp bar; Bubbles turns it into a DOT_DP circle.
            LinearLayout.LayoutParams bar = lp(a.dp(24f), a.dp(3f));
            bar.bottomMargin = a.dp(8f);
            tab.getChildAt(1).setLayoutParams(bar);
            tab.getChildAt(1).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams label = lp(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            label.topMargin = a.dp(3f);
            tab.getChildAt(2).setLayoutParams(label);
            tab.getChildAt(2).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
            lp.width = 0;
            lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.weight = 1f;
            lp.setMargins(0, 0, 0, 0);
            // -1 is LinearLayout's unset gravity; Bubbles leaves it CENTER_VERTICAL.
            lp.gravity = -1;
            tab.setLayoutParams(lp);
        }
        // Bubbles sized the dock to its bubbles; Classic fills the width again.
        LinearLayout.LayoutParams dl = (LinearLayout.LayoutParams) d.getLayoutParams();
        dl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        d.setLayoutParams(dl);
    }
}

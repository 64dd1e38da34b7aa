/*
 * Builds the premium screens by hand: a full premium page rendered into the activity's content
 * column, a bottom-sheet dialog that upsells a locked feature, and the entry row shown in
 * Settings. Small factories (tv, round, goldGrad, chip, iconSquare, crown, card, step, buttons)
 * return styled views that page, sheet and settingsRow assemble. Each screen reads Premium.on once
 * while it is built, so a change in premium state only shows after MainActivity.render rebuilds
 * it. Navigation goes through fields and methods on MainActivity (tab, page, settingsReturn,
 * render, settingsDetail, openSettingsGroup), and gate is the check other code calls before
 * opening a paid feature.
 */
package app.ixvovia.next;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Yoru Premium UI: the full premium page, the upsell bottom sheet and the
 * entry row shown in Settings.
 */
final class PremiumUi {

    /**
     * Invite link that openGroup hands to ACTION_VIEW; no other member in this class reads it.
     */
    static final String GROUP_LINK = "https://chat.whatsapp.com/EXAMPLE_GROUP_INVITE";
    /**
     * Accent gold used for prices, the highlighted title word and the Settings row title, with
     * GOLD_LIGHT for secondary gold text and GOLD_INK as the dark text drawn on top of gold
     * gradients.
     */
    static final int GOLD = 0xFFFFD66B;
    static final int GOLD_LIGHT = 0xFFFFE28A;
    static final int GOLD_INK = 0xFF2A1C00;
    static final int WA_GREEN = 0xFF25D366;
    /**
     * Fill of the bottom sheet; it has to be opaque because sheet makes the dialog window itself
     * transparent.
     */
    static final int SHEET_BG = 0xFF15171C; // near-black sheet background

    /**
     * F_TITLE, F_SUB, F_ICON and F_COLOR are parallel arrays read by the same index, so they must
     * stay equally long. featureRow walks them by F_TITLE.length, while the sheet's 2x2 grid reads
     * indices 0 to 3 directly and so needs at least four entries.
     */
    static final String[] F_TITLE = {"Glass theme", "Downloads", "Floating dock", "Original themes"};
    static final String[] F_SUB = {"Adjustable frosted glass + presets",
            "Save episodes & movies, pick your folder",
            "The floating glass bottom bar",
            "Exclusive Yoru designs"};
    static final int[] F_ICON = {R.drawable.ic_yoru_explore, R.drawable.ic_yoru_download,
            R.drawable.ic_yoru_home, R.drawable.ic_yoru_settings};
    static final int[] F_COLOR = {0xFF35C2E0, 0xFF2FBF71, 0xFF6FB6FF, 0xFFFF5D8F};

    private PremiumUi() {}

    /**
     * Converts density-independent pixels to whole pixels by rounding v times the screen density,
     * e.g. 16dp at density 2.75 gives round(44.0) = 44px. Small values can round to 0, which is
     * why stroke widths below are wrapped in Math.max(1, ...).
     */
    static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }

    /**
     * Base text factory behind almost every label here; sp goes to setTextSize as scaled pixels,
     * and bold swaps in the default bold typeface, otherwise the view keeps its default.
     */
    static TextView tv(Context ctx, CharSequence s, float sp, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tv.setIncludeFontPadding(true);
        return tv;
    }

    /**
     * The radius is applied as given, in pixels, so every caller converts with dp first; goldGrad
     * instead converts inside itself.
     */
    static GradientDrawable round(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radiusDp);
        return g;
    }

    /**
     * Top-left to bottom-right gold gradient used behind chips and gold buttons; unlike round,
     * this one takes its radius in dp and converts it.
     */
    static GradientDrawable goldGrad(Context c, float radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFFE39A, 0xFFF2B733});
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    static TextView lockChip(Context c) {
        TextView t = tv(c, "🔒 Premium", 11, GOLD_INK, true);
        t.setBackground(goldGrad(c, 9));
        t.setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3));
        t.setShadowLayer(0, 0, 0, 0);
        return t;
    }

    /**
     * Pill label with a fill and a border; the stroke is clamped to at least 1px so it stays
     * visible on low-density screens where dp(c, 1) could round to 0.
     */
    static TextView chip(Context c, String label, int textColor, int bg, int stroke) {
        TextView t = tv(c, label, 11, textColor, true);
        GradientDrawable b = round(bg, dp(c, 9));
        b.setStroke(Math.max(1, dp(c, 1)), stroke);
        t.setBackground(b);
        t.setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3));
        return t;
    }

    static TextView soonChip(Context c) {
        return chip(c, "Coming soon", 0xFFFFD9EC, 0x2EFF78B4, 0x80FF96C8);
    }

    static TextView okChip(Context c) {
        return chip(c, "✓ Unlocked", 0xFFC9FFD9, 0x3834C759, 0x8C6EE696);
    }

    /**
     * Puts value on the clipboard under label and confirms with a short toast naming both. If
     * anything in that path throws, the value is shown in a long toast instead so the user can
     * still read it and type it by hand.
     */
    static void copy(Context c, String label, String value) {
        try {
            ((ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText(label, value));
            Toast.makeText(c, label + " copied: " + value, Toast.LENGTH_SHORT).show();
        } catch (Throwable e) { Toast.makeText(c, value, Toast.LENGTH_LONG).show(); }
    }

    // Opens a UPI app with the payee and the exact amount pre-filled.
    static void payUpi(Context c) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("upi://pay?pa=payee@axl&pn=Yoru&am=49&cu=INR"));
            c.startActivity(Intent.createChooser(i, "Pay ₹49 with"));
        } catch (Throwable e) {
            Toast.makeText(c, "No UPI app found. Pay ₹49 to payee@axl from any UPI app.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a prefilled message that carries this phone's device ID, so the seller can issue a
     * key bound to it.
     */
    static void whatsapp(Context c) {
        String msg = "Hi, I paid ₹49 for Yoru Premium. Device ID: "
                + Premium.deviceId(c) + " (payment screenshot attached)";
        try {
            // Uri.encode escapes spaces and symbols in the message so it survives as a single text
            // query parameter.
            c.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/910000000000?text=" + Uri.encode(msg))));
        } catch (Throwable e) {
            // With no app able to open the link, the whole message goes to the clipboard through
            // copy instead.
            copy(c, "Message", msg);
        }
    }

    static void openGroup(Context c) {
        try { c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GROUP_LINK))); }
        catch (Throwable e) { Toast.makeText(c, "WhatsApp not found", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Rounded square with a white-tinted icon centred in it. Both the corner radius (30% of the
     * side) and the glyph (58%) scale with sizeDp, e.g. 38dp gives an 11.4dp radius and
     * round(22.04) = 22dp for the icon.
     */
    static FrameLayout iconSquare(Context c, int drawable, int color, int sizeDp) {
        FrameLayout f = new FrameLayout(c);
        // The gradient runs from MainActivity.mixColor(color, white, 0.12) at the top down to the
        // plain accent colour.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{MainActivity.mixColor(color, 0xFFFFFFFF, 0.12f), color});
        g.setCornerRadius(dp(c, sizeDp * 0.30f));
        g.setStroke(Math.max(1, dp(c, 0.7f)), 0x55FFFFFF);
        f.setBackground(g);
        ImageView iv = new ImageView(c);
        iv.setImageResource(drawable);
        iv.setColorFilter(0xFFFFFFFF);
        int pad = Math.round(sizeDp * 0.58f);
        f.addView(iv, new FrameLayout.LayoutParams(dp(c, pad), dp(c, pad), Gravity.CENTER));
        return f;
    }

    /**
     * Gold circle with a crown glyph whose text size is 46% of sizeDp in sp, e.g. 76 gives about
     * 35sp. Callers must give it a square layout of sizeDp, since the OVAL shape follows the
     * view's bounds.
     */
    static TextView crown(Context c, int sizeDp) {
        TextView t = tv(c, "👑", sizeDp * 0.46f, 0xFFFFFFFF, false);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFFE08A, 0xFFE9A920});
        g.setShape(GradientDrawable.OVAL);
        g.setStroke(Math.max(1, dp(c, 1.5f)), 0x99FFF3C4);
        t.setBackground(g);
        // Without font padding the glyph sits closer to the true vertical centre of the circle.
        t.setIncludeFontPadding(false);
        return t;
    }

    /**
     * Picks the card face from FrostBackdrop.GLASS first. With glass on, the activity's glass
     * drawable is kept and accent is ignored. With glass off, a near-opaque rounded card is used,
     * stroked with accent when it is non-zero and with a faint white line when accent is 0.
     */
    static LinearLayout card(MainActivity a, int accent) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(a, 16), dp(a, 16), dp(a, 16), dp(a, 16));
        Drawable bg = a.glass();
        // glass/textured themes keep their face; flat themes get the crisp card
        if (accent != 0 && !FrostBackdrop.GLASS) {
            // The cast on the next line holds because bg was just replaced with the
            // GradientDrawable that round returns.
            bg = round(0xE6181A21, dp(a, 18));
            ((GradientDrawable) bg).setStroke(Math.max(1, dp(a, 1)), accent);
        } else if (!FrostBackdrop.GLASS) {
            bg = round(0xE6181A21, dp(a, 18));
            ((GradientDrawable) bg).setStroke(Math.max(1, dp(a, 1)), 0x1AFFFFFF);
        }
        c.setBackground(bg);
        return c;
    }

    /**
     * Adds a 1px-wide spacer whose height is dp; it only acts as a vertical gap when c is a
     * vertical LinearLayout, as every caller here is.
     */
    static void vgap(LinearLayout c, int dp) {
        c.addView(new View(c.getContext()), new LinearLayout.LayoutParams(1, dp(c.getContext(), dp)));
    }

    /**
     * Primary call-to-action: gold gradient, dark ink text, clickable and focusable so it also
     * works with keyboard or accessibility focus.
     */
    static TextView goldButton(Context c, String label, View.OnClickListener click) {
        TextView t = tv(c, label, 16, GOLD_INK, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(goldGrad(c, 16));
        t.setPadding(dp(c, 18), dp(c, 13), dp(c, 18), dp(c, 13));
        t.setClickable(true);
        t.setFocusable(true);
        t.setOnClickListener(click);
        return t;
    }

    /**
     * Secondary button with a translucent white fill and border; it takes the same click wiring as
     * goldButton.
     */
    static TextView ghostButton(Context c, String label, View.OnClickListener click) {
        TextView t = tv(c, label, 14, 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = round(0x1FFFFFFF, dp(c, 14));
        g.setStroke(Math.max(1, dp(c, 1)), 0x33FFFFFF);
        t.setBackground(g);
        t.setPadding(dp(c, 14), dp(c, 11), dp(c, 14), dp(c, 11));
        t.setClickable(true);
        t.setFocusable(true);
        t.setOnClickListener(click);
        return t;
    }

    /**
     * Dimmed text with the strike-through paint flag OR-ed into the existing flags, used for the
     * crossed-out old price.
     */
    static TextView strike(Context c, String label, float sp) {
        TextView t = tv(c, label, sp, 0x99FFFFFF, false);
        t.setPaintFlags(t.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        return t;
    }

    /**
     * One row of the feature list: icon square, a title and subtitle column that takes the spare
     * width (weight 1, width 0), and an optional trailing view. i indexes the four parallel F_
     * arrays, so it must be within their length. When trailing is null nothing is added after the
     * column.
     */
    static LinearLayout featureRow(Context c, int i, View trailing) {
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(c, 8), 0, dp(c, 8));
        r.addView(iconSquare(c, F_ICON[i], F_COLOR[i], 38), new LinearLayout.LayoutParams(dp(c, 38), dp(c, 38)));
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(c, 13), 0, dp(c, 8), 0);
        col.addView(tv(c, F_TITLE[i], 16, 0xFFFFFFFF, true));
        col.addView(tv(c, F_SUB[i], 12.5f, 0xBFFFFFFF, false));
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        if (trailing != null) r.addView(trailing);
        return r;
    }

    // ====================== single full page ======================

    static void page(final MainActivity a) {
        // Appends every section to a.content in order; it clears nothing, so the column is
        // expected to be empty when this runs.
        LinearLayout page = a.content;
        // Premium state is sampled once; everything below branches on this snapshot until the page
        // is rebuilt through render.
        final boolean on = Premium.on(a);

        // back to settings
        TextView back = tv(a, "‹ Settings", 16, GOLD_LIGHT, true);
        back.setPadding(dp(a, 4), dp(a, 6), dp(a, 12), dp(a, 6));
        back.setClickable(true);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                a.backSettings();
            }
        });
        page.addView(back, new LinearLayout.LayoutParams(-2, -2));
        vgap(page, 10);

        // ---- HERO ----
        LinearLayout hero = new LinearLayout(a);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(dp(a, 18), dp(a, 22), dp(a, 18), dp(a, 20));
        GradientDrawable hg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x4D3A2A08, 0x1AFFC850, 0x33000000});
        hg.setCornerRadius(dp(a, 22));
        hg.setStroke(Math.max(1, dp(a, 1)), 0x59FFDC78);
        hero.setBackground(hg);

        hero.addView(crown(a, 76), new LinearLayout.LayoutParams(dp(a, 76), dp(a, 76)));
        vgap(hero, 12);
        // The title starts empty and gets a spannable so one word can be coloured.
        TextView h = tv(a, "", 30, 0xFFFFFFFF, true);
        SpannableString hs = new SpannableString("Yoru Premium");
        // Offsets 5 to 12 cover the second word of the twelve-character title, so only that word
        // turns gold.
        hs.setSpan(new ForegroundColorSpan(GOLD), 5, 12, 0);
        h.setText(hs);
        h.setGravity(Gravity.CENTER);
        hero.addView(h);
        vgap(hero, 6);
        TextView sub = tv(a, on ? "Thanks for supporting Yoru! Everything is unlocked."
                : "Unlock the full Yoru look. Pay once, keep it forever.", 14, 0xD9FFFFFF, false);
        sub.setGravity(Gravity.CENTER);
        hero.addView(sub);

        page.addView(hero, new LinearLayout.LayoutParams(-1, -2));
        vgap(page, 14);

        // Unlocked users get a green status banner. Its second line shows the owner-build label
        // when Premium.owner is true, otherwise the masked key from Premium.maskedKey.
        if (on) {
            LinearLayout st = new LinearLayout(a);
            st.setGravity(Gravity.CENTER_VERTICAL);
            st.setPadding(dp(a, 16), dp(a, 14), dp(a, 16), dp(a, 14));
            GradientDrawable sg = round(0x3334C759, dp(a, 18));
            sg.setStroke(Math.max(1, dp(a, 1)), 0x996EE696);
            st.setBackground(sg);
            TextView c = tv(a, "✓", 20, 0xFFFFFFFF, true);
            c.setGravity(Gravity.CENTER);
            // oval takes no size, so the 40x40 layout params below are what make the badge a
            // circle.
            c.setBackground(oval(0xFF34C759));
            st.addView(c, new LinearLayout.LayoutParams(dp(a, 40), dp(a, 40)));
            LinearLayout stc = new LinearLayout(a);
            stc.setOrientation(LinearLayout.VERTICAL);
            stc.setPadding(dp(a, 12), 0, 0, 0);
            stc.addView(tv(a, "Premium active ✓", 17, 0xFFC9FFD9, true));
            stc.addView(tv(a, Premium.owner() ? "Owner build · lifetime"
                    : "Key " + Premium.maskedKey(a) + " · lifetime", 13, 0xD9FFFFFF, false));
            st.addView(stc, new LinearLayout.LayoutParams(0, -2, 1f));
            page.addView(st, new LinearLayout.LayoutParams(-1, -2));
            vgap(page, 14);
        }

        // ---- features ----
        LinearLayout feats = card(a, 0);
        for (int i = 0; i < F_TITLE.length; i++) {
            feats.addView(featureRow(a, i, on ? okChip(a) : null));
        }
        page.addView(feats, new LinearLayout.LayoutParams(-1, -2));
        vgap(page, 14);

        // From here to the return runs only for unlocked users, so the payment and activation
        // sections below are built only while locked.
        if (on) {
            page.addView(tv(a, "ORIGINAL THEMES", 12, 0xA6FFFFFF, true));
            vgap(page, 8);
            LinearLayout thr = new LinearLayout(a);
            // At most three theme previews are shown, and fewer if BuiltinThemes.IDS is shorter,
            // so the index never runs past the array.
            for (int i = 0; i < 3 && i < BuiltinThemes.IDS.length; i++) {
                final String id = BuiltinThemes.IDS[i];
                FrameLayout card = new FrameLayout(a);
                ImageView cover = new ImageView(a);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cover.setImageBitmap(a.themePreview(id));
                cover.setContentDescription(BuiltinThemes.name(id) + " theme preview");
                card.addView(cover, new FrameLayout.LayoutParams(-1, -1));
                // The scrim stays clear over the top two thirds and darkens toward the bottom,
                // which keeps the white theme name readable over any preview.
                GradientDrawable dim = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{0x00000000, 0x00000000, 0xB3000000});
                View scrim = new View(a);
                scrim.setBackground(dim);
                card.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
                TextView name = tv(a, BuiltinThemes.name(id), 13, 0xFFFFFFFF, true);
                name.setGravity(Gravity.CENTER);
                name.setPadding(dp(a, 6), 0, dp(a, 6), dp(a, 10));
                card.addView(name, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
                // The radius is turned into pixels once and captured by the outline provider;
                // setClipToOutline then clips the image and scrim to the rounded shape.
                final float radius = dp(a, 16);
                card.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
                    }
                });
                card.setClipToOutline(true);
                // Width 0 with weight 1 gives each card an equal share of the row at a fixed 190dp
                // height; only cards after the first get a left margin, so the row has no leading
                // gap.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(a, 190), 1f);
                if (i > 0) lp.leftMargin = dp(a, 10);
                card.setClickable(true);
                card.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // settingsReturn is blanked before navigating, here and in the two buttons
                        // below, each time just before the call that moves to another settings
                        // screen.
                        a.settingsReturn = "";
                        a.settingsDetail("themes");
                    }
                });
                thr.addView(card, lp);
            }
            page.addView(thr, new LinearLayout.LayoutParams(-1, -2));
            vgap(page, 14);

            LinearLayout acts = new LinearLayout(a);
            TextView customize = ghostButton(a, "Customize Glass", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    a.settingsReturn = "";
                    a.openSettingsGroup("glass");
                }
            });
            TextView folder = ghostButton(a, "Download folder", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    a.settingsReturn = "";
                    a.openSettingsGroup("downloads");
                }
            });
            acts.addView(customize, new LinearLayout.LayoutParams(0, -2, 1f));
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(0, -2, 1f);
            fp.leftMargin = dp(a, 10);
            acts.addView(folder, fp);
            page.addView(acts, new LinearLayout.LayoutParams(-1, -2));
            vgap(page, 14);

            // The device-ID note is skipped on owner builds; everyone else is reminded that the
            // key is tied to the ID shown.
            if (!Premium.owner()) {
                TextView note = tv(a, "This phone " + Premium.deviceId(a)
                        + " · same key works only with the same Device ID", 12.5f, 0xB3FFFFFF, false);
                note.setGravity(Gravity.CENTER);
                page.addView(note, new LinearLayout.LayoutParams(-1, -2));
            }
            // Returning here is what keeps the price, purchase steps and key entry off the page
            // once premium is active.
            return;
        }

        // ---- payment card ----
        LinearLayout pay = card(a, 0x80FFD66B);
        LinearLayout price = new LinearLayout(a);
        price.setGravity(Gravity.BOTTOM);
        price.addView(tv(a, "₹49", 40, GOLD, true));
        TextView old = strike(a, "₹79", 20);
        old.setPadding(dp(a, 10), 0, 0, dp(a, 8));
        price.addView(old);
        pay.addView(price);
        pay.addView(tv(a, "Launch offer · first 100 buyers", 14, GOLD_LIGHT, true));
        pay.addView(tv(a, "One-time payment · lifetime access", 13, 0xBFFFFFFF, false));
        page.addView(pay, new LinearLayout.LayoutParams(-1, -2));
        vgap(page, 14);

        // ---- how to purchase & activate ----
        LinearLayout flow = card(a, 0);
        flow.addView(tv(a, "HOW TO GET IT", 12, 0xA6FFFFFF, true));
        vgap(flow, 10);

        // step returns a row whose child 1 is the text column, so each step's content is added
        // through getChildAt(1); changing the child order in step would break these casts.
        LinearLayout s1 = step(a, 1);
        TextView payLine = tv(a, "", 15, 0xFFFFFFFF, false);
        SpannableStringBuilder b = new SpannableStringBuilder("Pay ");
        // The span runs from the end of the leading word to the end of the appended price, so only
        // the amount is gold and bold.
        int start = b.length();
        b.append("₹49");
        b.setSpan(new ForegroundColorSpan(GOLD), start, b.length(), 0);
        b.setSpan(new StyleSpan(Typeface.BOLD), start, b.length(), 0);
        b.append(" via UPI to");
        payLine.setText(b);
        ((LinearLayout) s1.getChildAt(1)).addView(payLine);
        LinearLayout upiRow = new LinearLayout(a);
        upiRow.setGravity(Gravity.CENTER_VERTICAL);
        upiRow.setPadding(dp(a, 12), dp(a, 8), dp(a, 8), dp(a, 8));
        upiRow.setBackground(round(0x26FFFFFF, dp(a, 12)));
        upiRow.addView(tv(a, "payee@axl", 16, 0xFFA9C8FF, true),
                new LinearLayout.LayoutParams(0, -2, 1f));
        upiRow.addView(chip(a, "Copy", 0xFFFFFFFF, 0x33FFFFFF, 0x4DFFFFFF));
        upiRow.setClickable(true);
        upiRow.setContentDescription("UPI ID payee@axl. Tap to copy");
        // Tapping anywhere on the row, not only the chip, copies the payee ID.
        upiRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copy(a, "UPI ID", "payee@axl");
            }
        });
        LinearLayout.LayoutParams upiLp = new LinearLayout.LayoutParams(-1, -2);
        upiLp.topMargin = dp(a, 8);
        ((LinearLayout) s1.getChildAt(1)).addView(upiRow, upiLp);
        TextView upiBtn = goldButton(a, "Pay via UPI app", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payUpi(a);
            }
        });
        upiBtn.setTextSize(15);
        LinearLayout.LayoutParams ubLp = new LinearLayout.LayoutParams(-1, -2);
        ubLp.topMargin = dp(a, 8);
        ((LinearLayout) s1.getChildAt(1)).addView(upiBtn, ubLp);
        flow.addView(s1);
        vgap(flow, 14);

        LinearLayout s2 = step(a, 2);
        TextView sendLine = tv(a, "", 15, 0xFFFFFFFF, false);
        SpannableStringBuilder b2 = new SpannableStringBuilder("Send the payment screenshot + your ");
        int st2 = b2.length();
        b2.append("Device ID");
        b2.setSpan(new StyleSpan(Typeface.BOLD), st2, b2.length(), 0);
        b2.append(" on WhatsApp / Telegram");
        sendLine.setText(b2);
        ((LinearLayout) s2.getChildAt(1)).addView(sendLine);
        // The ID is read once and captured by the copy handler, the content description and both
        // activation error messages.
        final String dev = Premium.deviceId(a);
        LinearLayout devRow = new LinearLayout(a);
        devRow.setGravity(Gravity.CENTER_VERTICAL);
        devRow.setPadding(dp(a, 12), dp(a, 8), dp(a, 8), dp(a, 8));
        devRow.setBackground(round(0x26FFFFFF, dp(a, 12)));
        devRow.addView(tv(a, "Your Device ID ", 13, 0xBFFFFFFF, false));
        TextView devTv = tv(a, dev, 16, GOLD_LIGHT, true);
        devTv.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        devRow.addView(devTv, new LinearLayout.LayoutParams(0, -2, 1f));
        devRow.addView(chip(a, "Copy", 0xFFFFFFFF, 0x33FFFFFF, 0x4DFFFFFF));
        devRow.setClickable(true);
        devRow.setContentDescription("Device ID " + dev + ". Tap to copy");
        devRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { copy(a, "Device ID", dev); }
        });
        LinearLayout.LayoutParams devLp = new LinearLayout.LayoutParams(-1, -2);
        devLp.topMargin = dp(a, 8);
        ((LinearLayout) s2.getChildAt(1)).addView(devRow, devLp);
        TextView wa = ghostButton(a, "Send on WhatsApp", new View.OnClickListener() {
            @Override public void onClick(View v) { whatsapp(a); }
        });
        LinearLayout.LayoutParams waLp = new LinearLayout.LayoutParams(-1, -2);
        waLp.topMargin = dp(a, 8);
        ((LinearLayout) s2.getChildAt(1)).addView(wa, waLp);
        TextView grp = tv(a, "Join Yoru group for updates", 13, 0xFFC9FFD9, true);
        grp.setGravity(Gravity.CENTER);
        GradientDrawable gb = round(0x1A25D366, dp(a, 12));
        gb.setStroke(Math.max(1, dp(a, 1)), 0x6625D366);
        grp.setBackground(gb);
        grp.setPadding(dp(a, 12), dp(a, 7), dp(a, 12), dp(a, 7));
        grp.setClickable(true);
        grp.setFocusable(true);
        grp.setContentDescription("Join Yoru group for updates");
        grp.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openGroup(a); }
        });
        LinearLayout.LayoutParams gLp = new LinearLayout.LayoutParams(-2, -2);
        gLp.topMargin = dp(a, 8);
        gLp.gravity = Gravity.CENTER_HORIZONTAL;
        ((LinearLayout) s2.getChildAt(1)).addView(grp, gLp);
        flow.addView(s2);
        vgap(flow, 14);

        // ---- step 3: activate (key + activation, one tight step) ----
        LinearLayout s3 = step(a, 3);
        ((LinearLayout) s3.getChildAt(1))
                .addView(tv(a, "Enter the license key you receive below", 15, 0xFFFFFFFF, false));
        flow.addView(s3);
        vgap(flow, 12);

        // Key field: single-line monospace, with suggestions turned off so the keyboard leaves the
        // typed code unchanged, and a Done action that the editor listener below also handles.
        final EditText key = new EditText(a);
        key.setHint("YR2. signed license code");
        key.setHintTextColor(0x73FFFFFF);
        key.setTextColor(0xFFFFFFFF);
        key.setTextSize(17);
        key.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        key.setSingleLine(true);
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        key.setImeOptions(EditorInfo.IME_ACTION_DONE);
        GradientDrawable kb = round(0x33000000, dp(a, 14));
        kb.setStroke(Math.max(1, dp(a, 1)), 0x4DFFFFFF);
        key.setBackground(kb);
        key.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(key, new LinearLayout.LayoutParams(0, -2, 1f));
        // One listener serves both the Activate button and the keyboard action so the two paths
        // behave the same.
        final View.OnClickListener doActivate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String typed = key.getText().toString();
                // Blank or whitespace-only input stops with a hint before Premium.activate is
                // called; anything else is passed on untrimmed.
                if (typed.trim().isEmpty()) {
                    Toast.makeText(a, "Enter your license key first", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (Premium.activate(a, typed)) {
                    Toast.makeText(a, "Yoru Premium activated ✓", Toast.LENGTH_LONG).show();
                    // Hiding the keyboard is best effort; any failure is swallowed so the success
                    // path still reaches render.
                    try {
                        ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(key.getWindowToken(), 0);
                    } catch (Throwable ignore) {}
                    // Rebuilding through render is what turns this page into its unlocked form,
                    // since on was fixed when the page was built.
                    a.render();
                } else {
                    // On rejection the field shows an inline error naming this device's ID and a
                    // long toast explains what to do next.
                    key.setError("This key is not valid for this phone (" + dev + ")");
                    Toast.makeText(a, "Key not valid for this phone. Check it, or send your Device ID "
                            + dev + " again.", Toast.LENGTH_LONG).show();
                }
            }
        };
        key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action is routed to activation, not only Done, and returning true
                // marks the event as handled.
                doActivate.onClick(v);
                return true;
            }
        });
        TextView go = goldButton(a, "Activate", doActivate);
        LinearLayout.LayoutParams goLp = new LinearLayout.LayoutParams(-2, -2);
        goLp.leftMargin = dp(a, 10);
        row.addView(go, goLp);
        flow.addView(row, new LinearLayout.LayoutParams(-1, -2));

        page.addView(flow, new LinearLayout.LayoutParams(-1, -2));
        vgap(page, 14);

        TextView restore = tv(a, "", 14, 0xBFFFFFFF, false);
        SpannableStringBuilder rb = new SpannableStringBuilder("Reinstalled on this phone?  ");
        int rs = rb.length();
        rb.append("Restore purchase");
        rb.setSpan(new ForegroundColorSpan(GOLD), rs, rb.length(), 0);
        rb.setSpan(new StyleSpan(Typeface.BOLD), rs, rb.length(), 0);
        restore.setText(rb);
        restore.setGravity(Gravity.CENTER);
        restore.setPadding(0, dp(a, 8), 0, dp(a, 8));
        restore.setClickable(true);
        // This only focuses the key field and asks for the keyboard; the actual activation still
        // goes through doActivate.
        restore.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                key.requestFocus();
                try { ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(key, 0); } catch (Throwable ignore) {}
                Toast.makeText(a, "Use the same key only if your Device ID is unchanged. If it changed, request a replacement code.",
                        Toast.LENGTH_LONG).show();
            }
        });
        page.addView(restore, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Plain filled oval; its size comes from the view it is set on.
     */
    static GradientDrawable oval(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(color);
        return g;
    }

    /**
     * Numbered step row: child 0 is a 28dp gold circle holding n, child 1 is an empty vertical
     * column that takes the remaining width. page fills that column through getChildAt(1).
     */
    static LinearLayout step(Context c, int n) {
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.TOP);
        TextView num = tv(c, String.valueOf(n), 14, GOLD_INK, true);
        num.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFFE39A, 0xFFF2B733});
        g.setShape(GradientDrawable.OVAL);
        num.setBackground(g);
        num.setIncludeFontPadding(false);
        r.addView(num, new LinearLayout.LayoutParams(dp(c, 28), dp(c, 28)));
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(c, 12), dp(c, 2), 0, 0);
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1f));
        return r;
    }

    // ====================== premium sheet ======================

    static void sheet(final MainActivity a, String featureName) {
        // Builds a one-off dialog each call: a rounded panel pinned to the bottom of the screen,
        // listing the premium features with a price and two actions.
        final Dialog d = new Dialog(a);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout s = new LinearLayout(a);
        s.setOrientation(LinearLayout.VERTICAL);
        s.setGravity(Gravity.CENTER_HORIZONTAL);
        s.setPadding(dp(a, 20), dp(a, 10), dp(a, 20), dp(a, 22));
        GradientDrawable sb = new GradientDrawable();
        sb.setColor(SHEET_BG);
        float tr = dp(a, 28);
        // Corner radii come in x,y pairs starting top-left and going clockwise, so the first four
        // values round the top corners and the zeros keep the bottom square against the screen
        // edge.
        sb.setCornerRadii(new float[]{tr, tr, tr, tr, 0, 0, 0, 0});
        sb.setStroke(Math.max(1, dp(a, 1)), 0x1FFFFFFF);
        s.setBackground(sb);

        View knob = new View(a);
        knob.setBackground(round(0x40FFFFFF, dp(a, 3)));
        // The handle gets no gravity of its own; the panel's CENTER_HORIZONTAL centres it.
        s.addView(knob, new LinearLayout.LayoutParams(dp(a, 40), dp(a, 5))); // centred by parent
        vgap(s, 16);

        s.addView(crown(a, 60), new LinearLayout.LayoutParams(dp(a, 60), dp(a, 60)));
        vgap(s, 12);

        TextView h = tv(a, "", 21, 0xFFFFFFFF, true);
        SpannableStringBuilder hb = new SpannableStringBuilder("Unlock with Yoru Premium – ");
        int hs = hb.length();
        hb.append("₹49");
        hb.setSpan(new ForegroundColorSpan(GOLD), hs, hb.length(), 0);
        h.setText(hb);
        h.setGravity(Gravity.CENTER);
        s.addView(h);
        vgap(s, 4);
        // featureName is the caller's label, shown as the reason the sheet appeared.
        TextView sub = tv(a, featureName + " is a Premium feature", 14, 0xBFFFFFFF, false);
        sub.setGravity(Gravity.CENTER);
        s.addView(sub);
        vgap(s, 16);

        // 2x2 compact feature tiles
        for (int row = 0; row < 2; row++) {
            LinearLayout tr2 = new LinearLayout(a);
            for (int col = 0; col < 2; col++) {
                // Row-major index into the feature arrays, giving 0,1 on the first row and 2,3 on
                // the second, so the grid shows exactly four features.
                int i = row * 2 + col;
                LinearLayout cell = new LinearLayout(a);
                cell.setGravity(Gravity.CENTER_VERTICAL);
                cell.setPadding(dp(a, 10), dp(a, 10), dp(a, 8), dp(a, 10));
                cell.setBackground(round(0x14FFFFFF, dp(a, 14)));
                cell.addView(iconSquare(a, F_ICON[i], F_COLOR[i], 30),
                        new LinearLayout.LayoutParams(dp(a, 30), dp(a, 30)));
                TextView t = tv(a, F_TITLE[i], 13.5f, 0xFFFFFFFF, true);
                t.setPadding(dp(a, 9), 0, 0, 0);
                t.setMaxLines(2);
                cell.addView(t, new LinearLayout.LayoutParams(0, -2, 1f));
                // Each tile is a fixed 56dp tall with equal width; the title is capped at two
                // lines so longer names wrap instead of growing the tile.
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, dp(a, 56), 1f);
                if (col > 0) clp.leftMargin = dp(a, 10);
                tr2.addView(cell, clp);
            }
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            if (row > 0) rlp.topMargin = dp(a, 10);
            s.addView(tr2, rlp);
        }

        vgap(s, 16);
        // price row
        LinearLayout price = new LinearLayout(a);
        price.setGravity(Gravity.CENTER);
        price.addView(tv(a, "₹49", 28, GOLD, true));
        TextView old = strike(a, "₹79", 17);
        old.setPadding(dp(a, 8), 0, dp(a, 10), 0);
        price.addView(old);
        price.addView(tv(a, "One-time · lifetime", 14, 0xBFFFFFFF, false));
        s.addView(price, new LinearLayout.LayoutParams(-1, -2));
        vgap(s, 16);

        s.addView(goldButton(a, "👑 Get Premium – ₹49", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The dialog is dismissed before navigating so it does not stay above the rebuilt
                // Settings page.
                d.dismiss();
                openPage(a);
            }
        }), new LinearLayout.LayoutParams(-1, -2));
        vgap(s, 6);
        TextView no = tv(a, "Not now", 15, 0xBFFFFFFF, true);
        no.setGravity(Gravity.CENTER);
        no.setPadding(0, dp(a, 12), 0, dp(a, 6));
        no.setClickable(true);
        no.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { d.dismiss(); }
        });
        s.addView(no, new LinearLayout.LayoutParams(-1, -2));

        d.setContentView(s);
        // getWindow can return null, so the window styling is guarded.
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded panel show its own corners instead
            // of a rectangular frame behind them.
            w.setBackgroundDrawable(new ColorDrawable(0x00000000));
            // -1 and -2 mean match parent width and wrap content height, so the panel spans the
            // screen and sits on its bottom edge.
            w.setLayout(-1, -2);
            w.setGravity(Gravity.BOTTOM);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.6f);
        }
        // A tap on the dimmed area outside the panel closes the sheet, the same as Not now.
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    /**
     * Sets the Settings tab, blanks settingsReturn and selects the premium page before render,
     * since render builds from these fields and has to see all three.
     */
    static void openPage(MainActivity a) {
        a.tab = "Settings";
        a.settingsReturn = "";
        a.page = "premium";
        a.render();
    }

    /** Gate: if not premium show the sheet and return false. */
    static boolean gate(MainActivity a, String feature) {
        // Returns true straight away for premium users. Otherwise it shows the upsell sheet and
        // returns false, so the caller should open the feature only on true.
        if (Premium.on(a)) return true;
        sheet(a, feature);
        return false;
    }

    /** "Yoru Premium" entry row for Settings. */
    static View settingsRow(final MainActivity a) {
        // Read once, like in page, so the row's subtitle only changes when Settings is rebuilt.
        final boolean on = Premium.on(a);
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(a, 14), dp(a, 12), dp(a, 14), dp(a, 12));
        row.setMinimumHeight(dp(a, 76));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x594A3608, 0x26FFC850});
        bg.setCornerRadius(dp(a, 20));
        bg.setStroke(Math.max(1, dp(a, 1.2f)), 0x99FFD66B);
        row.setBackground(bg);
        row.addView(crown(a, 46), new LinearLayout.LayoutParams(dp(a, 46), dp(a, 46)));
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(a, 13), 0, dp(a, 8), 0);
        c.addView(tv(a, "Yoru Premium", 17, GOLD, true));
        TextView sub = tv(a, on
                ? (Premium.owner() ? "Premium active ✓ · Owner build" : "Premium active ✓ · lifetime")
                : "Glass, downloads, floating dock & more · ₹49", 12.5f, 0xD9FFFFFF, false);
        // The subtitle is forced to one line and ellipsized at the end, so the longer locked text
        // cannot push the row taller than its 76dp minimum.
        sub.setSingleLine(true);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        c.addView(sub);
        row.addView(c, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(tv(a, "›", 26, 0xCCFFD66B, false));
        row.setClickable(true);
        row.setFocusable(true);
        row.setContentDescription("Yoru Premium");
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unlike openPage, the row navigates through settingsDetail and leaves tab and
                // settingsReturn alone.
                a.settingsDetail("premium");
            }
        });
        return row;
    }
}

/*
 * Restyles the view tree that the activity has already rendered, rather than building pages
 * itself. afterRender is the single entry point: it refreshes the accent colour, fixes the bottom
 * dock, then picks one page transform from the activity's tab and page fields. Each transform
 * walks activity.content, finds views by type, text, content description or class simple name, and
 * changes their styling or hides them. Added views carry TAG, or a tag derived from it, so later
 * passes can find, skip or remove them. Dock and hero work repeats itself through pre-draw
 * listeners and delayed posts, so those steps compare before they set.
 */
package app.ixvovia.next;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

// Restyles the pages after MainActivity has rendered them.
public final class Redesign211 {
    /**
     * Tag value placed on every view this class adds to the content root. brand, schedule and
     * heroOverlay find or remove views by it. It is also the prefix for the "-kick", "-lib" and
     * "-ol" marker tags used to avoid inserting a view twice.
     */
    static final String TAG = "yoru-redesign211";
    static final int BG = 0xFF0A0C14;
    static final int CARD = 0x14FFFFFF;
    /**
     * Key for setTag flags, not a tag value. On a dock slot it records that the click listener is
     * installed. On the dock it records that the platter background and margins were applied.
     * fullBleed uses the same key for its per-layer flag.
     */
    static final int DOCK_CLICK_TAG = 2131427860;
    static final int STROKE = 0x26FFFFFF;
    /**
     * ACCENT is reassigned from Accent214.current at the start of every afterRender, so every
     * later method reads the current colour. ACCENT_SOFT is derived from it there.
     */
    static int ACCENT = Accent214.DEF;
    static int ACCENT_SOFT = 0x33B9A7F2;
    static final int TXT = 0xFFF2F1FA;
    static final int MUT = 0xFF9AA3B8;
    /**
     * DOCK_KIND and DOCK_CD are indexed by the dock kind 0 to 4. That is the same numbering that
     * dockSel and dockGo branch on, and the order the slots take in the tab row.
     */
    static final String[] DOCK_KIND = {"home", "search", "calendar", "heart", "settings"};
    static final String[] DOCK_CD = {"Home", "Search", "Schedule", "Library", "Settings"};
    /**
     * Weak so that a replaced tab row can still be collected. It holds only the row that last
     * received a pre-draw listener, and dockFix compares against it to add exactly one listener
     * per newly seen row.
     */
    static WeakReference<ViewGroup> hookedRow = null;
    /**
     * Preset accent swatches shown by accentCard. A swatch counts as selected when its low 24
     * colour bits equal the current accent's, so the alpha byte is ignored.
     */
    static final int[] SW = {0xFFB9A7F2, 0xFF8FB8F2, 0xFF7FD3B5, 0xFFF2A7BE, 0xFFF2C77A, 0xFFE59490};

    /**
     * Thin wrapper so the static helpers can convert dp through the activity's own conversion.
     */
    static int dp(MainActivity activity, float value) {
        return activity.dp(value);
    }

    /**
     * Rounded translucent card with a 1dp STROKE border. The radius is in dp and is converted
     * here, so callers pass values such as 18 rather than pixels.
     */
    static GradientDrawable card(MainActivity activity, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(CARD);
        drawable.setCornerRadius(activity.dp(radius));
        drawable.setStroke(activity.dp(1), STROKE);
        return drawable;
    }

    /**
     * Filled rounded shape with no border. Callers use it for selected chips, accent buttons and
     * badges, while unselected ones get strokePill.
     */
    static GradientDrawable pill(MainActivity activity, int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(activity.dp(radius));
        return drawable;
    }

    /**
     * Builds the same fill, radius and border as card. Callers use it for outlined pills and round
     * icon buttons.
     */
    static GradientDrawable strokePill(MainActivity activity, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(CARD);
        drawable.setCornerRadius(activity.dp(radius));
        drawable.setStroke(activity.dp(1), STROKE);
        return drawable;
    }

    /**
     * Draws a vector-like icon into a new square bitmap each call, so callers that refresh often
     * must avoid calling it when nothing changed. dockFix guards this with its token tag. The kind
     * selects the shape, and any unrecognised kind falls through to the heart branch.
     */
    static android.graphics.drawable.Drawable icon(MainActivity activity, String kind, int dp, int color) {
        int size = dp(activity, dp);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // All coordinates below are on a 24-unit grid multiplied by this factor. If dp() returns
        // 48 pixels, scale is 2, so the search circle's radius of 6.5 becomes 13 px centred at
        // 20,20.
        float scale = size / 24f;
        // Magnifier: a stroked circle, then a round-capped handle running diagonally from near the
        // circle's edge to the lower right.
        if ("search".equals(kind)) {
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2.2f * scale);
            canvas.drawCircle(10f * scale, 10f * scale, 6.5f * scale, paint);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            canvas.drawLine(14.8f * scale, 14.8f * scale, 20f * scale, 20f * scale, paint);
        } else if ("calendar".equals(kind)) {
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2f * scale);
            android.graphics.RectF box = new android.graphics.RectF(3.5f * scale, 5f * scale, 20.5f * scale, 20.5f * scale);
            canvas.drawRoundRect(box, 2.5f * scale, 2.5f * scale, paint);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            canvas.drawLine(8f * scale, 2.5f * scale, 8f * scale, 7f * scale, paint);
            canvas.drawLine(16f * scale, 2.5f * scale, 16f * scale, 7f * scale, paint);
            canvas.drawLine(3.5f * scale, 10f * scale, 20.5f * scale, 10f * scale, paint);
        } else if ("home".equals(kind)) {
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2f * scale);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            android.graphics.Path path = new android.graphics.Path();
            path.moveTo(3.5f * scale, 11f * scale);
            path.lineTo(12f * scale, 3.8f * scale);
            path.lineTo(20.5f * scale, 11f * scale);
            path.moveTo(5.5f * scale, 9.5f * scale);
            path.lineTo(5.5f * scale, 20f * scale);
            path.lineTo(18.5f * scale, 20f * scale);
            path.lineTo(18.5f * scale, 9.5f * scale);
            path.moveTo(10f * scale, 20f * scale);
            path.lineTo(10f * scale, 14f * scale);
            path.lineTo(14f * scale, 14f * scale);
            path.lineTo(14f * scale, 20f * scale);
            canvas.drawPath(path, paint);
        } else if ("settings".equals(kind)) {
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2f * scale);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            canvas.drawCircle(12f * scale, 12f * scale, 3.6f * scale, paint);
            for (int i = 0; i < 8; i++) {
                // Spokes are spaced PI/4 apart, so i from 0 to 7 covers 0 to 315 degrees. For i
                // equal to 2 the spoke points straight down, running from y 18.8 to 21.2 before
                // scaling.
                double a = i * Math.PI / 4;
                float x1 = (float) (12 + 6.8 * Math.cos(a)) * scale;
                float y1 = (float) (12 + 6.8 * Math.sin(a)) * scale;
                float x2 = (float) (12 + 9.2 * Math.cos(a)) * scale;
                float y2 = (float) (12 + 9.2 * Math.sin(a)) * scale;
                canvas.drawLine(x1, y1, x2, y2, paint);
            }
        } else if ("filters".equals(kind)) {
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(2f * scale);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            canvas.drawLine(4f * scale, 7f * scale, 20f * scale, 7f * scale, paint);
            canvas.drawLine(4f * scale, 12f * scale, 20f * scale, 12f * scale, paint);
            canvas.drawLine(4f * scale, 17f * scale, 20f * scale, 17f * scale, paint);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            canvas.drawCircle(9f * scale, 7f * scale, 2.4f * scale, paint);
            canvas.drawCircle(15f * scale, 12f * scale, 2.4f * scale, paint);
            canvas.drawCircle(7f * scale, 17f * scale, 2.4f * scale, paint);
        } else {
            android.graphics.Path path = new android.graphics.Path();
            path.moveTo(12f * scale, 21f * scale);
            path.cubicTo(5.5f * scale, 15.5f * scale, 2f * scale, 12.2f * scale, 2f * scale, 8.5f * scale);
            path.cubicTo(2f * scale, 5.4f * scale, 4.4f * scale, 3f * scale, 7.5f * scale, 3f * scale);
            path.cubicTo(9.2f * scale, 3f * scale, 10.9f * scale, 3.8f * scale, 12f * scale, 5.1f * scale);
            path.cubicTo(13.1f * scale, 3.8f * scale, 14.8f * scale, 3f * scale, 16.5f * scale, 3f * scale);
            path.cubicTo(19.6f * scale, 3f * scale, 22f * scale, 5.4f * scale, 22f * scale, 8.5f * scale);
            path.cubicTo(22f * scale, 12.2f * scale, 18.5f * scale, 15.5f * scale, 12f * scale, 21f * scale);
            // Only "heart_outline" is stroked. "heart" and every unknown kind are filled, which is
            // how the Library dock icon shows filled when selected and outlined otherwise.
            if ("heart_outline".equals(kind)) {
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setStrokeWidth(2f * scale);
                paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            } else {
                paint.setStyle(android.graphics.Paint.Style.FILL);
            }
            canvas.drawPath(path, paint);
        }
        // The bitmap is wrapped with the activity's resources so the drawable reports its size at
        // the screen density.
        return new android.graphics.drawable.BitmapDrawable(activity.getResources(), bitmap);
    }

    /**
     * Each stage has its own catch, so a failure in the accent lookup or the dock never prevents
     * the page transform from running.
     */
    public static void afterRender(MainActivity activity) {
        try {
            ACCENT = Accent214.current(activity);
            // Keeps the accent's RGB and replaces the alpha with 0x33. The default 0xFFB9A7F2
            // becomes 0x33B9A7F2, matching the field's initial value.
            ACCENT_SOFT = 0x33000000 | (ACCENT & 0x00FFFFFF);
        } catch (Throwable ignored) {
        }
        // The dock runs on every page, before the page branch, so its selection state follows the
        // tab and page that were just rendered.
        try {
            dock(activity);
        } catch (Throwable ignored) {
        }
        try {
            // Branches are tested in order, and the first match wins. The details and sources
            // pages are checked before any tab. Home needs an empty page. The Library and Schedule
            // branches do not test the page at all. explore and search are reached only when no
            // earlier tab branch matched.
            if ("details".equals(activity.page)) {
                details(activity);
            } else if ("sources".equals(activity.page)) {
                // The sources page is left as rendered.
            } else if ("Home".equals(activity.tab) && "".equals(activity.page)) {
                home(activity);
            } else if ("Library".equals(activity.tab)) {
                library(activity);
            } else if ("Schedule".equals(activity.tab)) {
                // The schedule transform has an extra inner catch that prints the stack trace to
                // standard output before the outer catch would swallow it.
                try {
                    schedule(activity);
                } catch (Throwable t) {
                    t.printStackTrace(System.out);
                }
            } else if ("Settings".equals(activity.tab) && "settingsGroup:downloads".equals(activity.page)) {
                downloads(activity);
            } else if ("Settings".equals(activity.tab) && "".equals(activity.page)) {
                settings(activity);
            } else if ("explore".equals(activity.page)) {
                explore(activity);
            } else if ("search".equals(activity.page)) {
                search(activity);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Kept as a separate entry so afterRender and the pre-draw listener share one path into
     * dockFix.
     */
    static void dock(MainActivity activity) {
        dockFix(activity);
    }

    /**
     * Maps a dock kind to whether that slot is selected for the activity's current tab and page.
     * Kind 1 is selected on either the search or the explore page, whatever the tab is.
     */
    static boolean dockSel(MainActivity activity, int kind) {
        boolean canonical = "".equals(activity.page);
        if (kind == 0) return "Home".equals(activity.tab) && canonical;
        if (kind == 1) return "search".equals(activity.page) || "explore".equals(activity.page);
        if (kind == 2) return "Schedule".equals(activity.tab) && canonical;
        if (kind == 3) return "Library".equals(activity.tab) && canonical;
        // Settings stays selected inside settings groups, but not inside the downloads group.
        // String.valueOf turns a null page into "null", so it never matches the prefix.
        return "Settings".equals(activity.tab) && (canonical || String.valueOf(activity.page).startsWith("settingsGroup")) && !"settingsGroup:downloads".equals(activity.page);
    }

    /**
     * Idempotent: it runs on every afterRender and again before each draw of the hooked row.
     * Almost every setter is therefore preceded by a comparison, so an already-correct dock is
     * left untouched instead of being invalidated every frame.
     */
    static void dockFix(MainActivity activity) {
        try {
            // When a PublicDock exists it is the canonical dock and gets the platter styling
            // below. Otherwise the tab row is searched for under appFrame, and that fallback dock
            // is only recoloured.
            PublicDock publicDock = PublicDock.current(activity);
            ViewGroup dock = publicDock;
            boolean canonical = true;
            if (dock == null) {
                dock = findGlassDock(activity.appFrame);
                canonical = false;
            } else {
                // The labels flag is turned off on the canonical dock. The label TextViews in each
                // slot are hidden separately in the slot loop.
                publicDock.labels = false;
            }
            if (dock == null) return;
            ViewGroup row = findTabRow(dock);
            if (row == null) return;

            // Only LinearLayout children count as tabs. The first one becomes the model that a
            // missing search slot copies its gravity and layout params from.
            int tabCount = 0;
            LinearLayout model = null;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if (child instanceof LinearLayout) {
                    tabCount++;
                    if (model == null) model = (LinearLayout) child;
                }
            }
            // Four tabs means the search slot is missing; add it after the first tab.
            if (tabCount == 4 && model != null) {
                // The new slot reproduces the child order of an existing tab: icon, an indicator
                // view, then a label that is hidden from the start. The slot loop below then
                // treats it like any other tab.
                LinearLayout inserted = new LinearLayout(activity);
                inserted.setTag("y214-search");
                inserted.setOrientation(LinearLayout.VERTICAL);
                inserted.setGravity(model.getGravity());
                // Copying the model's params keeps the LinearLayout weight, so the five slots
                // share the row evenly. Only the height is forced.
                ViewGroup.LayoutParams parameters = cloneLp(model.getLayoutParams());
                parameters.height = activity.dp(67);
                inserted.setLayoutParams(parameters);
                inserted.addView(new ImageView(activity), new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
                inserted.addView(new View(activity), new LinearLayout.LayoutParams(activity.dp(24), activity.dp(3)));
                TextView hiddenLabel = new TextView(activity);
                hiddenLabel.setVisibility(View.GONE);
                inserted.addView(hiddenLabel, new LinearLayout.LayoutParams(-1, -2));
                // Inserted right after the first tab. A row of Home, Schedule, Library, Settings
                // becomes Home, new slot, Schedule, Library, Settings, which lines the slots up
                // with kinds 0 to 4.
                row.addView(inserted, row.indexOfChild(model) + 1);
            }

            // The identity map assigns kinds by slot position. LinearLayout children beyond the
            // fifth are skipped because visualIndex reaches the map length.
            int visualIndex = 0;
            int[] visualMap = {0, 1, 2, 3, 4};
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if (!(child instanceof LinearLayout) || visualIndex >= visualMap.length) continue;
                final LinearLayout slot = (LinearLayout) child;
                final int kind = visualMap[visualIndex++];
                ImageView image = null;
                TextView label = null;
                // If a slot has several ImageViews or TextViews, the last of each kind wins. A
                // TextView found here is the label that gets hidden.
                for (int j = 0; j < slot.getChildCount(); j++) {
                    View item = slot.getChildAt(j);
                    if (item instanceof ImageView) image = (ImageView) item;
                    if (item instanceof TextView) label = (TextView) item;
                }
                if (label != null && label.getVisibility() != View.GONE) label.setVisibility(View.GONE);
                boolean selected = dockSel(activity, kind);
                // The token records icon kind, selection and accent, so the bitmap is redrawn only
                // when one of them changes. For example, "home:true:-4610062" is the token for a
                // selected Home slot with the default accent, which prints as a signed int.
                String token = DOCK_KIND[kind] + ":" + selected + ":" + ACCENT;
                if (image != null && !token.equals(image.getTag())) {
                    image.setColorFilter(null);
                    // An unselected Library slot gets the outlined heart, and a selected one the
                    // filled heart. Any tint left by the original rendering is cleared first so
                    // the icon's own colour shows.
                    image.setImageDrawable(icon(activity, kind == 3 && !selected ? "heart_outline" : DOCK_KIND[kind], 24, selected ? ACCENT : 0xFFAAB2C5));
                    image.setTag(token);
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    ViewGroup.LayoutParams iconLp = image.getLayoutParams();
                    // The icon box is forced to 40dp square. setLayoutParams, which asks for a new
                    // layout, is called only when the size differs.
                    if (iconLp != null && (iconLp.width != activity.dp(40) || iconLp.height != activity.dp(40))) {
                        iconLp.width = activity.dp(40);
                        iconLp.height = activity.dp(40);
                        image.setLayoutParams(iconLp);
                    }
                }
                // The selected-state oval is cached on the slot under one tag key, and the colour
                // it was built with under another. It is rebuilt only when the accent changes.
                GradientDrawable pressed = (GradientDrawable) slot.getTag(2131427861);
                // Accent RGB with alpha 0x40. The default accent gives 0x40B9A7F2. Boxing it with
                // Integer.valueOf makes the tag comparison compare values, not references.
                int pressToken = 0x40000000 | (ACCENT & 0x00FFFFFF);
                if (pressed == null || !Integer.valueOf(pressToken).equals(slot.getTag(2131427862))) {
                    pressed = new GradientDrawable();
                    pressed.setShape(GradientDrawable.OVAL);
                    pressed.setColor(pressToken);
                    slot.setTag(2131427861, pressed);
                    slot.setTag(2131427862, pressToken);
                }
                android.graphics.drawable.Drawable wanted = selected ? pressed : null;
                // Comparing by reference works because a selected slot is always given the same
                // cached instance. A deselected slot has its background cleared.
                if (slot.getBackground() != wanted) slot.setBackground(wanted);
                if (slot.getContentDescription() == null || !DOCK_CD[kind].contentEquals(slot.getContentDescription())) {
                    slot.setContentDescription(DOCK_CD[kind]);
                }
                // The flag stops a new lambda from being attached on every pass. Each slot's
                // listener captures the kind it was given the first time.
                if (!Boolean.TRUE.equals(slot.getTag(DOCK_CLICK_TAG))) {
                    slot.setOnClickListener(v -> dockGo(activity, kind));
                    slot.setTag(DOCK_CLICK_TAG, Boolean.TRUE);
                }
                // Only the inserted search slot is aligned, and only to the child at index 2. When
                // the first tab is at index 0, that child is the tab right after the inserted
                // slot. It copies that tab's icon offset and vertical margins, plus the slot's
                // offset, padding and gravity, so the new slot sits level with the others.
                if (kind == 1 && "y214-search".equals(slot.getTag()) && image != null && row.getChildCount() > 2 && row.getChildAt(2) instanceof LinearLayout) {
                    LinearLayout neighbour = (LinearLayout) row.getChildAt(2);
                    ImageView neighbourIcon = null;
                    for (int j = 0; j < neighbour.getChildCount(); j++) {
                        if (neighbour.getChildAt(j) instanceof ImageView) neighbourIcon = (ImageView) neighbour.getChildAt(j);
                    }
                    if (neighbourIcon != null) {
                        if (image.getTranslationY() != neighbourIcon.getTranslationY()) image.setTranslationY(neighbourIcon.getTranslationY());
                        ViewGroup.LayoutParams neighbourLp = neighbourIcon.getLayoutParams();
                        ViewGroup.LayoutParams iconLp = image.getLayoutParams();
                        if (neighbourLp instanceof ViewGroup.MarginLayoutParams && iconLp instanceof ViewGroup.MarginLayoutParams) {
                            ViewGroup.MarginLayoutParams source = (ViewGroup.MarginLayoutParams) neighbourLp;
                            ViewGroup.MarginLayoutParams target = (ViewGroup.MarginLayoutParams) iconLp;
                            if (target.topMargin != source.topMargin || target.bottomMargin != source.bottomMargin) {
                                target.topMargin = source.topMargin;
                                target.bottomMargin = source.bottomMargin;
                                image.setLayoutParams(target);
                            }
                        }
                    }
                    if (slot.getTranslationY() != neighbour.getTranslationY()) slot.setTranslationY(neighbour.getTranslationY());
                    if (slot.getPaddingTop() != neighbour.getPaddingTop() || slot.getPaddingBottom() != neighbour.getPaddingBottom()) {
                        slot.setPadding(neighbour.getPaddingLeft(), neighbour.getPaddingTop(), neighbour.getPaddingRight(), neighbour.getPaddingBottom());
                    }
                    if (slot.getGravity() != neighbour.getGravity()) slot.setGravity(neighbour.getGravity());
                }
                if (slot.isSelected() != selected) slot.setSelected(selected);
                // Unselected slots are dimmed slightly to 0.90 alpha. Both values are compared
                // first so an unchanged slot is not redrawn.
                float alpha = selected ? 1f : 0.90f;
                if (slot.getAlpha() != alpha) slot.setAlpha(alpha);
            }

            // Applied once per canonical dock, marked by the click-tag flag: a semi-opaque rounded
            // platter with a border, plus margins that make it float 16dp from the sides and 10dp
            // from the bottom.
            if (canonical && !Boolean.TRUE.equals(dock.getTag(DOCK_CLICK_TAG))) {
                dock.setTag(DOCK_CLICK_TAG, Boolean.TRUE);
                GradientDrawable platter = new GradientDrawable();
                platter.setColor(0xCC12141F);
                platter.setCornerRadius(activity.dp(32));
                platter.setStroke(activity.dp(1), STROKE);
                dock.setBackground(platter);
                ViewGroup.LayoutParams lp = dock.getLayoutParams();
                // Margins and the fixed 64dp height are applied only when the dock sits in a
                // FrameLayout. Other parents keep their params, but the platter and centring still
                // apply.
                if (lp instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) lp;
                    frame.leftMargin = activity.dp(16);
                    frame.rightMargin = activity.dp(16);
                    frame.bottomMargin = activity.dp(10);
                    frame.height = activity.dp(64);
                    frame.width = -1;
                    dock.setLayoutParams(frame);
                }
                ((LinearLayout) dock).setGravity(Gravity.CENTER);
            }

            // Re-apply the dock styling before each draw of a newly seen tab row.
            ViewGroup installed = hookedRow == null ? null : hookedRow.get();
            // A new listener is added only when the row differs from the one already hooked. A
            // rebuilt row gets its own listener, and an unchanged row does not collect duplicates.
            if (installed != row) {
                hookedRow = new WeakReference<>(row);
                row.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        try {
                            // A listener whose row has been replaced removes itself from the
                            // window. The attached check stops a listener on a detached row from
                            // restyling the dock. The listener always returns true so drawing
                            // proceeds.
                            ViewGroup current = hookedRow == null ? null : hookedRow.get();
                            if (current != row) {
                                activity.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
                                return true;
                            }
                            if (row.isAttachedToWindow()) dockFix(activity);
                        } catch (Throwable ignored) {
                        }
                        return true;
                    }
                });
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Copies layout params while keeping the most specific known type. Weight and gravity survive
     * for LinearLayout params, and margins for margin params. Anything else is copied as plain
     * width and height.
     */
    static ViewGroup.LayoutParams cloneLp(ViewGroup.LayoutParams source) {
        if (source instanceof LinearLayout.LayoutParams) return new LinearLayout.LayoutParams((LinearLayout.LayoutParams) source);
        if (source instanceof ViewGroup.MarginLayoutParams) return new ViewGroup.MarginLayoutParams((ViewGroup.MarginLayoutParams) source);
        return new ViewGroup.LayoutParams(source);
    }

    /**
     * Kind 1 opens the search page under the Home tab. Every other kind opens its tab's root page
     * with an empty page string. Both then call render, which leads back into afterRender.
     */
    static void dockGo(MainActivity activity, int kind) {
        if (kind == 1) {
            activity.tab = "Home";
            activity.page = "search";
            activity.render();
        } else {
            // Kinds 0, 2 and 3 map to Home, Schedule and Library. Every other value, in practice
            // 4, maps to Settings.
            activity.tab = kind == 0 ? "Home" : kind == 2 ? "Schedule" : kind == 3 ? "Library" : "Settings";
            activity.page = "";
            activity.render();
        }
    }

    /**
     * Returns the parent of the tab row as the dock container, or the row itself when its parent
     * is not a ViewGroup. It returns null for a null root or when no tab row exists.
     */
    static ViewGroup findGlassDock(ViewGroup root) {
        if (root == null) return null;
        ViewGroup row = findTabRow(root);
        if (row == null) return null;
        android.view.ViewParent parent = row.getParent();
        return parent instanceof ViewGroup ? (ViewGroup) parent : row;
    }

    /**
     * Depth-first search for the first ViewGroup that directly holds at least three LinearLayouts
     * described as Home, Schedule, Library or Settings. "Search" is not in the list, so a slot
     * added by dockFix never affects the count.
     */
    static ViewGroup findTabRow(ViewGroup root) {
        int hits = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            CharSequence description = child.getContentDescription();
            if (description != null && ("Home".contentEquals(description) || "Schedule".contentEquals(description) || "Library".contentEquals(description) || "Settings".contentEquals(description))) {
                hits++;
            }
        }
        // Three hits are enough, so the row is still found if one of the four descriptions is
        // missing or changed.
        if (hits >= 3) return root;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup found = findTabRow((ViewGroup) child);
            if (found != null) return found;
        }
        return null;
    }

    /* Home */

    static void home(MainActivity activity) {
        // Home transforms run in this order. The hero is reshaped before brand adds the top bar,
        // heroOverlay needs the bar that brand just added, and section and continue-watching
        // styling come last. The original search header is hidden because brand adds its own
        // search button.
        try {
            if (activity.searchHeader != null) activity.searchHeader.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
        try {
            hero(activity);
        } catch (Throwable ignored) {
        }
        try {
            brand(activity, "");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            heroOverlay(activity);
        } catch (Throwable ignored) {
        }
        try {
            sectionHeaders(activity);
        } catch (Throwable ignored) {
        }
        try {
            continueStyle(activity);
        } catch (Throwable ignored) {
        }
    }

    static void hero(MainActivity activity) {
        hero(activity, 0);
    }

    /**
     * Retries through delayed posts because the hero and its cards may be filled in after
     * afterRender runs. Each retry checks that the Home tab is still active and increments
     * attempt, which bounds the chain.
     */
    static void hero(MainActivity activity, int attempt) {
        View hero = activity.hero;
        if (hero == null || !(hero instanceof ViewGroup)) {
            // With no usable hero view, it checks again every 200ms for up to 25 attempts, about
            // five seconds, as long as the content view exists.
            if (attempt < 25 && activity.content != null) activity.content.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ("Home".equals(activity.tab)) hero(activity, attempt + 1);
                }
            }, 200);
            return;
        }
        ViewGroup.LayoutParams hlp = hero.getLayoutParams();
        if (hlp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) hlp;
            int sid = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            int status = sid > 0 ? activity.getResources().getDimensionPixelSize(sid) : 0;
            mlp.leftMargin = 0;
            mlp.rightMargin = 0;
            // The negative top margin pulls the hero up under the status bar and the 46dp area
            // above it. For example, a 63px status bar with dp(46) equal to 138 gives a margin of
            // -201.
            mlp.topMargin = -(status + activity.dp(46));
            mlp.width = -1;
            hero.setLayoutParams(mlp);
        }
        ViewGroup heroGroup = (ViewGroup) hero;
        fullBleed(activity, heroGroup);
        int restyled = 0;
        for (int i = 0; i < heroGroup.getChildCount(); i++) {
            View child = heroGroup.getChildAt(i);
            // A carousel card is recognised by having at least three children with a first child
            // whose class name contains "FeaturedArtwork". Dot rows and a view class named "Dots"
            // are handled separately.
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() >= 3
                    && ((ViewGroup) child).getChildAt(0) != null
                    && ((ViewGroup) child).getChildAt(0).getClass().getSimpleName().contains("FeaturedArtwork")) {
                styleHeroCard(activity, (ViewGroup) child);
                restyled++;
                continue;
            }
            if (child instanceof LinearLayout && isDotsRow((LinearLayout) child)) {
                styleHeroDots(activity, (LinearLayout) child);
                continue;
            }
            if ("Dots".equals(child.getClass().getSimpleName())) {
                styleHeroDotsView(activity, child);
            }
        }
        // If no card was found, it keeps polling up to 25 times. Once cards exist, it repeats a
        // few more times up to attempt 8, 250ms apart, to catch cards the carousel adds later.
        if (restyled == 0 && attempt < 25) {
            hero.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ("Home".equals(activity.tab) && activity.hero != null) hero(activity, attempt + 1);
                }
            }, 200);
        } else if (restyled > 0 && attempt < 8) {
            hero.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ("Home".equals(activity.tab) && activity.hero != null) hero(activity, attempt + 1);
                }
            }, 250);
        }
    }

    /**
     * Turns off child and padding clipping on the hero and each ancestor, stopping before
     * activity.content or at its parent, so the artwork can extend outside its bounds. It then
     * reshapes the carousel's cards.
     */
    static void fullBleed(MainActivity activity, ViewGroup heroGroup) {
        ViewGroup parent = heroGroup;
        while (parent != null) {
            parent.setClipChildren(false);
            parent.setClipToPadding(false);
            // The walk ends when the next parent would be content's own parent or not a ViewGroup.
            // The break below stops before content itself is changed.
            parent = parent.getParent() instanceof ViewGroup && parent.getParent() != activity.content.getParent()
                    ? (ViewGroup) parent.getParent() : null;
            if (parent == activity.content) break;
        }
        ViewGroup carousel = null;
        for (int i = 0; i < heroGroup.getChildCount(); i++) {
            if (heroGroup.getChildAt(i).getClass().getSimpleName().equals("HeroCarousel")) carousel = (ViewGroup) heroGroup.getChildAt(i);
        }
        // Cards are looked for inside a child whose class name is "HeroCarousel". Without one, the
        // hero's own children are scanned.
        ViewGroup target = carousel != null ? carousel : heroGroup;
        target.setClipChildren(false);
        target.setClipToPadding(false);
        for (int i = 0; i < target.getChildCount(); i++) {
            View child = target.getChildAt(i);
            String name = child.getClass().getSimpleName();
            if ("Dots".equals(name)) {
                styleHeroDotsView(activity, child);
            } else if ("Card".equals(name) && child instanceof ViewGroup) {
                ViewGroup card = (ViewGroup) child;
                card.setBackground(null);
                card.setClipToOutline(false);
                card.setOutlineProvider(null);
                card.setClipChildren(false);
                card.setClipToPadding(false);
                // Artwork layers are pulled up by 220dp and set to full height, so the image
                // bleeds upward behind the brand bar and status bar.
                int bleed = activity.dp(220);
                // A third child whose class is exactly View is hidden. Subclasses of View are not
                // matched by this check.
                if (card.getChildCount() >= 3 && card.getChildAt(2).getClass() == View.class) {
                    card.getChildAt(2).setVisibility(View.GONE);
                }
                for (int j = 0; j < card.getChildCount(); j++) {
                    View layer = card.getChildAt(j);
                    String layerName = layer.getClass().getSimpleName();
                    ViewGroup.LayoutParams lp = layer.getLayoutParams();
                    if ((layerName.contains("FeaturedArtwork") || layer.getClass() == View.class) && lp instanceof FrameLayout.LayoutParams) {
                        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) lp;
                        // The tag flag limits the shift to once per layer. Without it every retry
                        // would subtract another 220dp.
                        if (frame.getClass() != null && !Boolean.TRUE.equals(layer.getTag(DOCK_CLICK_TAG))) {
                            layer.setTag(DOCK_CLICK_TAG, Boolean.TRUE);
                            frame.topMargin = -bleed;
                            frame.gravity = Gravity.TOP;
                            frame.height = -1;
                            layer.setLayoutParams(frame);
                        }
                    }
                    // styleHeroCard runs once for each LinearLayout layer in the card. Its kicker
                    // check and its button matching keep repeated calls from adding duplicates.
                    if (layer instanceof LinearLayout) styleHeroCard(activity, card);
                }
            }
        }
    }

    /**
     * Lifts the brand bar that brand added, found by TAG, above the hero so the hero's negative
     * margin does not cover it. Only the first match is changed.
     */
    static void heroOverlay(MainActivity activity) {
        if (activity.hero == null) return;
        for (int i = 0; i < activity.content.getChildCount(); i++) {
            View child = activity.content.getChildAt(i);
            if (TAG.equals(child.getTag()) && child instanceof LinearLayout) {
                child.setElevation(activity.dp(6));
                return;
            }
        }
    }

    /**
     * A dot indicator row is taken to be 2 to 12 children with no text, image or nested group, so
     * each child is a plain view.
     */
    static boolean isDotsRow(LinearLayout row) {
        int count = row.getChildCount();
        if (count < 2 || count > 12) return false;
        for (int i = 0; i < count; i++) {
            View child = row.getChildAt(i);
            if (child instanceof TextView || child instanceof ImageView || child instanceof ViewGroup) return false;
        }
        return true;
    }

    /**
     * Overlaps the dots with the bottom of the artwork by 30dp when the params support margins.
     */
    static void styleHeroDotsView(MainActivity activity, View dots) {
        ViewGroup.LayoutParams lp = dots.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).topMargin = -activity.dp(30);
            dots.setLayoutParams(lp);
        }
    }

    static void styleHeroDots(MainActivity activity, LinearLayout row) {
        ViewGroup.LayoutParams lp = row.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            mlp.topMargin = -activity.dp(30);
            mlp.rightMargin = activity.dp(18);
            row.setLayoutParams(mlp);
        }
        row.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    /**
     * Removes the card frame so the artwork spans edge to edge, then restyles the text block
     * inside it. Its own rules decide what is inserted or relabelled.
     */
    static void styleHeroCard(MainActivity activity, ViewGroup card) {
        card.setBackground(null);
        card.setClipToOutline(false);
        ViewGroup.LayoutParams cardLp = card.getLayoutParams();
        if (cardLp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) cardLp;
            mlp.leftMargin = 0;
            mlp.rightMargin = 0;
            mlp.topMargin = 0;
            mlp.width = -1;
            card.setLayoutParams(mlp);
        }
        LinearLayout content = null;
        for (int i = 0; i < card.getChildCount(); i++) {
            View child = card.getChildAt(i);
            if (child instanceof LinearLayout) content = (LinearLayout) child;
        }
        if (content == null) return;
        // The title used for the resume lookup is the first child's text when that child is a
        // TextView, otherwise it is empty.
        String title = content.getChildAt(0) instanceof TextView ? ((TextView) content.getChildAt(0)).getText().toString() : "";
        int resumeEp = resumeEp(activity, title);
        boolean hasResume = resumeEp >= 0;
        int rank = 0;
        // The rank is read from the card's item when the card is a HeroCarousel.Card. Any cast or
        // lookup failure leaves it at 0, and then no kicker is added.
        try { rank = ((HeroCarousel.Card) card).item.optInt("rank", 0); } catch (Throwable ignored) {}
        // The "-kick" tag makes the insertion one-time. The kicker goes in at index 0, above the
        // existing content.
        if (rank > 0 && content.findViewWithTag(TAG + "-kick") == null) {
            TextView kick = activity.text("TRENDING #" + rank, 12, ACCENT, true);
            kick.setTag(TAG + "-kick");
            kick.setLetterSpacing(0.12f);
            kick.setPadding(0, 0, 0, activity.dp(6));
            content.addView(kick, 0);
        }
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Genre chips inside a horizontal scroller get outlined pills. Their first child is
            // cast to a ViewGroup as the chip rail.
            if (child instanceof android.widget.HorizontalScrollView) {
                android.widget.HorizontalScrollView scroller = (android.widget.HorizontalScrollView) child;
                if (scroller.getChildCount() > 0) {
                    ViewGroup rail = (ViewGroup) scroller.getChildAt(0);
                    for (int j = 0; j < rail.getChildCount(); j++) {
                        View chip = rail.getChildAt(j);
                        if (chip instanceof TextView) {
                            TextView label = (TextView) chip;
                            label.setBackground(strokePill(activity, 14));
                            label.setTextColor(TXT);
                            label.setTypeface(android.graphics.Typeface.DEFAULT);
                        }
                    }
                }
            } else if (child instanceof LinearLayout) {
                LinearLayout actions = (LinearLayout) child;
                for (int j = 0; j < actions.getChildCount(); j++) {
                    View action = actions.getChildAt(j);
                    if (action instanceof TextView) {
                        TextView button = (TextView) action;
                        String text = button.getText().toString();
                        // A button whose text contains "Library" is hidden. Details and Continue
                        // buttons become glass pills in the accent colour.
                        if (text.contains("Library")) {
                            button.setVisibility(View.GONE);
                        } else if (text.contains("Details") || text.contains("Continue")) {
                            GradientDrawable glass = new GradientDrawable();
                            glass.setColor(0x21FFFFFF);
                            glass.setCornerRadius(activity.dp(22));
                            glass.setStroke(activity.dp(1), STROKE);
                            button.setBackground(glass);
                            button.setTextColor(ACCENT);
                            button.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                            // The new text keeps "Continue" or "Details", so later passes still
                            // match this button. resumeEp of 5 gives a play sign plus "Continue ·
                            // E5", 0 gives "Continue", and -1 gives "Details".
                            button.setText("\u25b6  " + (hasResume ? (resumeEp > 0 ? "Continue \u00b7 E" + resumeEp : "Continue") : "Details"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when no continue-watching item has this exact name or when reading fails. It
     * returns 0 when the item exists but no episode number can be parsed. Only the first item with
     * a matching name is checked.
     */
    static int resumeEp(MainActivity activity, String title) {
        try {
            org.json.JSONArray array = Usability192.continueItems(activity);
            for (int i = 0; i < array.length(); i++) {
                org.json.JSONObject item = array.getJSONObject(i);
                String itemTitle = item.optString("name");
                if (itemTitle == null || !itemTitle.equals(title)) continue;
                String episode = item.optString("episode", "");
                // Case-insensitive: an "ep" or "episode" prefix, optionally followed by a dot and
                // spaces, or a word-initial "e", then the digits. "Episode 12" gives 12 and "E4"
                // gives 4. "S1E4" gives 0, because no word boundary separates the digit from the
                // E.
                java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?i)(?:\\bep(?:isode)?\\.?\\s*|\\be)(\\d+)").matcher(episode);
                return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Like resumeEp but only reports whether an item with exactly this name exists. Errors count
     * as false.
     */
    static boolean hasResume(MainActivity activity, String title) {
        try {
            org.json.JSONArray array = Usability192.continueItems(activity);
            for (int i = 0; i < array.length(); i++) {
                String itemTitle = array.getJSONObject(i).optString("name");
                if (itemTitle != null && itemTitle.equals(title)) return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * First removes every TAG-tagged LinearLayout from content, including an earlier brand bar. It
     * then adds a new bar only on the Home root page. On other pages a call just performs that
     * cleanup.
     */
    static void brand(MainActivity activity, String user) {
        for (int i = activity.content.getChildCount() - 1; i >= 0; i--) {
            View child = activity.content.getChildAt(i);
            if (TAG.equals(child.getTag()) && child instanceof LinearLayout) activity.content.removeViewAt(i);
        }
        if (!"Home".equals(activity.tab) || !"".equals(activity.page)) return;

        final LinearLayout fr = new LinearLayout(activity);
        fr.setGravity(Gravity.CENTER_VERTICAL);
        fr.setTag(TAG);
        TextView mark = activity.text("yoru", 22, TXT, true);
        mark.setLetterSpacing(0.02f);
        // The weight of 1 makes the wordmark take all the free width, which pushes the search
        // button to the right edge.
        fr.addView(mark, new LinearLayout.LayoutParams(0, -2, 1));

        if ("Home".equals(activity.tab) && "".equals(activity.page)) {
            ImageView search = new ImageView(activity);
            search.setImageDrawable(icon(activity, "search", 18, 0xFFD0D5E2));
            search.setContentDescription("Search");
            search.setBackground(pill(activity, 0x33FFFFFF, 20));
            search.setPadding(activity.dp(11), activity.dp(11), activity.dp(11), activity.dp(11));
            // The button switches to the search page under Home and re-renders, the same route as
            // dock kind 1.
            search.setOnClickListener(v -> { activity.tab = "Home"; activity.page = "search"; activity.render(); });
            fr.addView(search, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
        }
        fr.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(2));
        // Inserted at index 0 so heroOverlay and later passes find it at the top of content.
        activity.content.addView(fr, 0);

        // Keep the brand bar pinned just below the status bar while the content scrolls.
        if ("Home".equals(activity.tab) && "".equals(activity.page) && activity.hero != null) {
            fr.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    try {
                        // A bar that a later pass has removed drops its listener from the window.
                        if (fr.getParent() != activity.content) {
                            activity.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
                            return true;
                        }
                        int[] position = new int[2];
                        fr.getLocationInWindow(position);
                        int sid = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                        int safe = (sid > 0 ? activity.getResources().getDimensionPixelSize(sid) : 0) + activity.dp(6);
                        float base = fr.getTranslationY();
                        // position includes the current translation, so subtracting base gives the
                        // bar's untranslated window Y. For example, with the status bar plus 6dp
                        // equal to 80 and an untranslated Y of -300 after scrolling, the
                        // translation becomes 380.
                        float neat = safe - (int) (position[1] - base);
                        // The one-pixel tolerance stops the bar from being moved again on every
                        // draw for rounding differences alone.
                        if (Math.abs(neat - base) > 1) fr.setTranslationY(neat);
                    } catch (Throwable ignored) {
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Two passes over content's direct children. The first finds rail sections: vertical, with
     * TextViews at 0 and 2 and a RecyclerView somewhere inside. The second finds the horizontal
     * "Continue watching" header row.
     */
    static void sectionHeaders(MainActivity activity) {
        try {
            LinearLayout root = activity.content;
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (!(child instanceof LinearLayout) || ((LinearLayout) child).getOrientation() != LinearLayout.VERTICAL || ((LinearLayout) child).getChildCount() < 3) continue;
                if (!(((LinearLayout) child).getChildAt(0) instanceof TextView) || !(((LinearLayout) child).getChildAt(2) instanceof TextView)) continue;
                if (!hasRecycler((ViewGroup) child)) continue;
                TextView title = (TextView) ((LinearLayout) child).getChildAt(0);
                title.setTextSize(20);
                title.setTextColor(TXT);
                title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                ((TextView) ((LinearLayout) child).getChildAt(2)).setTextColor(MUT);
            }
        } catch (Throwable ignored) {
        }
        final LinearLayout root = activity.content;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) child;
            if (row.getChildCount() < 2 || !(row.getChildAt(0) instanceof TextView) || row.getOrientation() != LinearLayout.HORIZONTAL) continue;
            TextView header = (TextView) row.getChildAt(0);
            CharSequence text = header.getText();
            if (text == null || !"Continue watching".equals(text.toString())) continue;
            header.setTextSize(20);
            header.setTextColor(TXT);
            header.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            // The third child of the continue-watching header is hidden only when it is a
            // TextView.
            if (row.getChildCount() >= 3 && row.getChildAt(2) instanceof TextView) {
                row.getChildAt(2).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Every horizontal scroller in content is assumed to wrap a LinearLayout. Another child type
     * would throw, and home's catch would end this step.
     */
    static void continueStyle(MainActivity activity) {
        for (int i = 0; i < activity.content.getChildCount(); i++) {
            View child = activity.content.getChildAt(i);
            if (!(child instanceof android.widget.HorizontalScrollView)) continue;
            LinearLayout row = (LinearLayout) ((android.widget.HorizontalScrollView) child).getChildAt(0);
            for (int j = 0; j < row.getChildCount(); j++) styleContinueCard(activity, row.getChildAt(j));
        }
    }

    /**
     * Tints progress bars found two levels inside FrameLayout cards with the accent. Wrappers of
     * other types are skipped.
     */
    static void styleContinueCard(MainActivity activity, View wrapper) {
        if (!(wrapper instanceof FrameLayout)) return;
        FrameLayout wrap = (FrameLayout) wrapper;
        for (int i = 0; i < wrap.getChildCount(); i++) {
            View child = wrap.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout content = (LinearLayout) child;
            for (int j = 0; j < content.getChildCount(); j++) {
                View item = content.getChildAt(j);
                if (item instanceof ProgressBar) {
                    ((ProgressBar) item).getProgressDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /* Library */

    static void library(MainActivity activity) {
        // Library runs in four steps: restyle the filter header row, collect and hide the original
        // poster cards, rebuild a two-column grid from the sorted library data, and insert it
        // where the first original card was.
        LinearLayout root = activity.content;
        try {
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (!(child instanceof LinearLayout) || ((LinearLayout) child).getChildCount() < 3 || !(((LinearLayout) child).getChildAt(0) instanceof TextView)) continue;
                if (!"Library".contentEquals(((TextView) ((LinearLayout) child).getChildAt(0)).getText())) continue;
                LinearLayout row = (LinearLayout) child;
                row.setGravity(Gravity.CENTER_VERTICAL);
                // Children after the "Library" title become fixed 40dp round buttons with an 8dp
                // gap. Offsets and padding are reset so earlier styling does not shift them.
                for (int j = 1; j < row.getChildCount(); j++) {
                    View filter = row.getChildAt(j);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40));
                    lp.leftMargin = activity.dp(8);
                    filter.setLayoutParams(lp);
                    filter.setBackground(strokePill(activity, 20));
                    filter.setElevation(0);
                    filter.setTranslationX(0);
                    filter.setTranslationY(0);
                    filter.setPadding(0, 0, 0, 0);
                    if (filter instanceof TextView) {
                        ((TextView) filter).setGravity(Gravity.CENTER);
                        ((TextView) filter).setTextColor(MUT);
                    }
                }
                break;
            }
        } catch (Throwable ignored) {
        }
        java.util.ArrayList<LinearLayout> cards = new java.util.ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // A child can match more than one of these checks. The hint line is hidden, poster
            // rows are collected, and filter chip scrollers are restyled.
            if (child instanceof TextView && ((TextView) child).getText().toString().startsWith("Tap a poster to open")) child.setVisibility(View.GONE);
            if (child instanceof LinearLayout && hasPoster((ViewGroup) child)) {
                cards.add((LinearLayout) child);
            }
            if (child instanceof android.widget.HorizontalScrollView) {
                View inner = ((android.widget.HorizontalScrollView) child).getChildAt(0);
                if (inner instanceof LinearLayout) restyleChips(activity, (LinearLayout) inner);
            }
        }

        // Remember the original view of each title so gestures can be forwarded to it.
        java.util.HashMap<String, View> external = new java.util.HashMap<>();
        // Only the first view seen for each title is kept, so duplicate titles all forward to the
        // first one. Views without any text are not recorded.
        for (LinearLayout card : cards) {
            for (int j = 0; j < card.getChildCount(); j++) {
                View sub = card.getChildAt(j);
                if (sub instanceof ViewGroup) {
                    String title = firstText((ViewGroup) sub);
                    if (title != null && !external.containsKey(title)) external.put(title, sub);
                }
            }
        }
        // Originals are hidden but kept in the tree, because the new cells forward long presses to
        // them.
        for (LinearLayout card : cards) card.setVisibility(View.GONE);

        org.json.JSONArray items;
        try {
            items = Usability193.sorted(activity);
        } catch (Throwable keepOriginal) {
            return;
        }
        LinearLayout newRoot = new LinearLayout(activity);
        newRoot.setOrientation(LinearLayout.VERTICAL);
        newRoot.setTag(TAG);
        LinearLayout row = null;
        int shown = 0;
        for (int i = 0; i < items.length(); i++) {
            org.json.JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            try {
                // Items that are blocked, or whose policy check throws, are skipped and do not
                // count toward the total.
                if (PublicContentPolicy.blocked(item)) {
                    continue;
                }
            } catch (Throwable ignored) {
                continue;
            }
            String type = item.optString("type", "");
            // A null libraryType or "All" shows every type. Otherwise the item's type must match
            // exactly.
            if (activity.libraryType != null && !"All".equals(activity.libraryType) && !activity.libraryType.equals(type)) continue;
            if (activity.libraryStatus != null && !activity.libraryStatus.equals(item.optString("status"))) continue;
            View original = external.get(item.optString("title", ""));
            // A new row starts when none exists or the current one holds two cells, which gives a
            // two-column grid.
            if (row == null || row.getChildCount() >= 2) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
                rowLp.bottomMargin = activity.dp(14);
                newRoot.addView(row, rowLp);
            }
            View card = libraryCell(activity, item, i, original);
            LinearLayout.LayoutParams cellLp = new LinearLayout.LayoutParams(0, -2, 1);
            // The first cell gets a 7dp right margin and the second a 7dp left margin, making a
            // 14dp gutter between equal-width columns.
            cellLp.leftMargin = row.getChildCount() == 0 ? 0 : activity.dp(7);
            cellLp.rightMargin = row.getChildCount() == 0 ? activity.dp(7) : 0;
            row.addView(card, cellLp);
            shown++;
        }
        // With an odd count, the last row gets a weighted spacer so its only cell keeps half
        // width. Five titles give three rows, the last holding one cell and the spacer.
        if (row != null && row.getChildCount() == 1) {
            View spacer = new View(activity);
            LinearLayout.LayoutParams spacerLp = new LinearLayout.LayoutParams(0, 1, 1);
            spacerLp.leftMargin = activity.dp(7);
            row.addView(spacer, spacerLp);
        }
        if (shown > 0) {
            TextView count = activity.text(shown + (shown == 1 ? " title" : " titles"), 13, MUT, false);
            count.setTag(TAG);
            count.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(10));
            // The count line goes after the first child, or at index 0 in an empty root. It is
            // added before insertAt is computed, so that index already includes it.
            root.addView(count, Math.min(root.getChildCount(), 1));
        }
        // The grid takes the position of the first original card, now hidden. If there were no
        // original cards, it is appended at the end.
        int insertAt = root.getChildCount();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if ((child instanceof LinearLayout) && cards.contains(child)) {
                insertAt = i;
                break;
            }
        }
        if (newRoot.getChildCount() > 0) root.addView(newRoot, insertAt);
    }

    /**
     * Matches on the class simple name, so any view whose class name contains "RecyclerView"
     * counts.
     */
    static boolean hasRecycler(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child.getClass().getSimpleName().contains("RecyclerView")) return true;
            if (child instanceof ViewGroup && hasRecycler((ViewGroup) child)) return true;
        }
        return false;
    }

    /**
     * Depth-first check for any PosterFrame descendant. Library, schedule, downloads and
     * overlayGrid use it to recognise poster cards.
     */
    static boolean hasPoster(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof PosterFrame) return true;
            if (child instanceof ViewGroup && hasPoster((ViewGroup) child)) return true;
        }
        return false;
    }

    /**
     * Highlights a chip when its label equals either the status filter or the type filter. The
     * cast assumes each chip sits in a LinearLayout.
     */
    static void restyleChips(MainActivity activity, LinearLayout chips) {
        for (int i = 0; i < chips.getChildCount(); i++) {
            View child = chips.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            TextView chip = (TextView) child;
            String label = chip.getText().toString();
            boolean selected = label.equals(activity.libraryStatus) || label.equals(activity.libraryType);
            chip.setTextSize(13);
            chip.setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(8));
            if (selected) {
                chip.setBackground(pill(activity, ACCENT, 20));
                chip.setTextColor(0xFF14121E);
                chip.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            } else {
                chip.setBackground(strokePill(activity, 20));
                chip.setTextColor(MUT);
            }
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) chip.getLayoutParams();
            lp.rightMargin = activity.dp(8);
            lp.height = activity.dp(36);
            chip.setLayoutParams(lp);
            chip.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Depth-first, in child order. It returns the first non-empty TextView text, or null when
     * there is none.
     */
    static String firstText(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView) {
                CharSequence text = ((TextView) child).getText();
                if (text != null && text.length() > 0) return text.toString();
            }
            if (child instanceof ViewGroup) {
                String nested = firstText((ViewGroup) child);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Builds one grid cell: a poster with optional progress overlays, and a one-line title. A tap
     * opens the title, and a long press goes to the original view.
     */
    static android.view.View libraryCell(final MainActivity activity, final org.json.JSONObject item, int index, final android.view.View external) {
        org.json.JSONObject rawMeta = item.optJSONObject("meta");
        final org.json.JSONObject meta = rawMeta == null ? new org.json.JSONObject() : rawMeta;
        final String title = item.optString("title", meta.optString("name", "Untitled"));
        int originalIndex;
        // When the original index cannot be resolved, the position in the sorted list is used
        // instead.
        try { originalIndex = Usability193.original(activity, item); } catch (Throwable ignored) { originalIndex = index; }
        final org.json.JSONObject addon = item.optJSONObject("addon");
        final int openIndex = originalIndex;

        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);

        // Poster frame with a fixed 2:3 aspect ratio.
        FrameLayout poster = new FrameLayout(activity) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // The height is always 1.5 times the given width, whatever the parent allows. A
                // 300px wide cell gets a 450px poster.
                int width = MeasureSpec.getSize(widthSpec);
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(width * 3 / 2, MeasureSpec.EXACTLY));
            }
        };
        poster.setBackground(strokePill(activity, 16));
        // Clipping to the background outline gives the poster image the rounded corners of the
        // pill.
        poster.setClipToOutline(true);
        poster.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String posterUrl = meta.optString("poster", "");
        if (!posterUrl.isEmpty()) activity.loadPoster(posterUrl, image);
        poster.addView(image, new FrameLayout.LayoutParams(-1, -1));

        // The episode total is the length of the meta's videos array. Without one it is 0 and no
        // badge or bar is shown.
        int maxEpisode = meta.optJSONArray("videos") != null ? meta.optJSONArray("videos").length() : 0;
        int watched = watchedCount(activity, meta.optString("id", ""));
        // watched is -1 when there is no id or the history cannot be read, so the badge also needs
        // a non-negative count.
        if (maxEpisode > 0 && watched >= 0) {
            // The count is capped at the total. 14 distinct watched videos of 12 show as "12/12".
            TextView badge = activity.text(Math.min(watched, maxEpisode) + "/" + maxEpisode, 12, 0xFFFFFFFF, true);
            badge.setBackground(pill(activity, 0x99000000, 10));
            badge.setPadding(activity.dp(8), activity.dp(3), activity.dp(8), activity.dp(3));
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
            badgeLp.topMargin = activity.dp(8);
            badgeLp.rightMargin = activity.dp(8);
            poster.addView(badge, badgeLp);

            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(maxEpisode);
            progress.setProgress(Math.min(watched, maxEpisode));
            progress.getProgressDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
            progress.setBackgroundColor(0x40FFFFFF);
            poster.addView(progress, new FrameLayout.LayoutParams(-1, activity.dp(4), Gravity.BOTTOM));
        }
        cell.addView(poster, new LinearLayout.LayoutParams(-1, -2));

        TextView label = activity.text(title, 14, TXT, true);
        label.setSingleLine(true);
        label.setEllipsize(android.text.TextUtils.TruncateAt.END);
        label.setPadding(activity.dp(2), activity.dp(8), activity.dp(2), 0);
        cell.addView(label);

        if (external != null) {
            // Long presses anywhere on the cell go to the original view.
            View.OnLongClickListener forward = v -> { external.performLongClick(); return true; };
            cell.setOnLongClickListener(forward);
            poster.setOnLongClickListener(forward);
            label.setOnLongClickListener(forward);
        }
        cell.setOnClickListener(view -> {
            try { Usability192.openLibrary(activity, meta, item, openIndex); } catch (Throwable ignored) {}
        });
        return cell;
    }

    /**
     * Builds a horizontal list card with poster, name, a detail line, an optional progress row and
     * an edit button. Tapping the card opens the title through the same openIndex as libraryCell.
     */
    static android.view.View libraryCard(final MainActivity activity, final org.json.JSONObject item, int index, final android.view.View old) {
        org.json.JSONObject rawMeta = item.optJSONObject("meta");
        final org.json.JSONObject meta = rawMeta == null ? new org.json.JSONObject() : rawMeta;
        final String title = item.optString("title", meta.optString("name", "Untitled"));
        int originalIndex;
        try { originalIndex = Usability193.original(activity, item); } catch (Throwable ignored) { originalIndex = index; }
        final org.json.JSONObject addon = item.optJSONObject("addon");
        final int openIndex = originalIndex;

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(card(activity, 18));
        card.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        LinearLayout.LayoutParams outer = new LinearLayout.LayoutParams(-1, -2);
        outer.bottomMargin = activity.dp(12);
        card.setLayoutParams(outer);

        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(strokePill(activity, 12));
        poster.setClipToOutline(true);
        poster.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
        String posterUrl = meta.optString("poster", "");
        if (!posterUrl.isEmpty()) activity.loadPoster(posterUrl, poster);
        card.addView(poster, new LinearLayout.LayoutParams(activity.dp(62), activity.dp(86)));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(activity.dp(12), 0, activity.dp(4), 0);
        TextView name = activity.text(title, 16, TXT, true);
        name.setSingleLine(true);
        info.addView(name);

        String episode = meta.optString("releaseInfo", "");
        int maxEpisode = meta.optJSONArray("videos") != null ? meta.optJSONArray("videos").length() : 0;
        String type = meta.optString("type", item.optString("type", ""));
        // Joins type, release info and episode count with middle dots. For example "series · 2019
        // · 24 eps".
        StringBuilder details = new StringBuilder();
        if (!type.isEmpty()) details.append(type);
        if (!episode.isEmpty()) details.append(" · ").append(episode);
        if (maxEpisode > 0) details.append(" · ").append(maxEpisode).append(" eps");
        if (details.length() > 0) {
            TextView meta2 = activity.text(details.toString(), 12, MUT, false);
            meta2.setPadding(0, activity.dp(3), 0, 0);
            info.addView(meta2);
        }

        int watched = watchedCount(activity, meta.optString("id", ""));
        if (maxEpisode > 0 && watched >= 0) {
            LinearLayout progressRow = new LinearLayout(activity);
            progressRow.setGravity(Gravity.CENTER_VERTICAL);
            progressRow.setPadding(0, activity.dp(8), 0, 0);
            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            progress.setMax(maxEpisode);
            progress.setProgress(Math.min(watched, maxEpisode));
            progress.getProgressDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
            progressRow.addView(progress, new LinearLayout.LayoutParams(0, activity.dp(4), 1));
            progressRow.addView(activity.text("  " + watched + " / " + maxEpisode, 12, MUT, false));
            info.addView(progressRow);
        }
        if (old != null) {
            // Long presses anywhere on the card go to the original view.
            View.OnLongClickListener forward = v -> { old.performLongClick(); return true; };
            card.setOnLongClickListener(forward);
            info.setOnLongClickListener(forward);
            name.setOnLongClickListener(forward);
        }
        card.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

        final TextView edit = activity.text("\u270E", 18, MUT, false);
        edit.setContentDescription("Edit title");
        edit.setGravity(Gravity.CENTER);
        edit.setBackground(strokePill(activity, 22));
        // The edit button passes the resolved original index, not the sorted position, to the
        // activity.
        edit.setOnClickListener(view -> activity.editTitle(openIndex));
        card.addView(edit, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));

        card.setOnClickListener(view -> {
            try { Usability192.openLibrary(activity, meta, item, openIndex); } catch (Throwable ignored) {}
        });
        return card;
    }

    /**
     * Counts distinct episodes watched for a title id. Each history event with a matching titleId
     * adds its videoId, or its key when videoId is missing. Events with ids a, a and b give 2. It
     * returns -1 for an empty id or a read failure.
     */
    static int watchedCount(MainActivity activity, String id) {
        if (id == null || id.isEmpty()) return -1;
        try {
            org.json.JSONArray history = activity.history();
            java.util.HashSet<String> episodes = new java.util.HashSet<>();
            for (int i = 0; i < history.length(); i++) {
                org.json.JSONObject event = history.optJSONObject(i);
                if (event == null || !id.equals(event.optString("titleId", ""))) continue;
                String episode = event.optString("videoId", event.optString("key", ""));
                if (!episode.isEmpty()) episodes.add(episode);
            }
            return episodes.size();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /* Schedule */

    static String schedSelDay;

    /**
     * Rebuilds the schedule view for the Monday-based week containing today in the Schedule.INDIA
     * zone. Original widgets are hidden and replaced by a day strip, a list of the selected day's
     * shows, and a next-up card, all tagged TAG.
     */
    static void schedule(final MainActivity activity) {
        LinearLayout root = activity.content;
        java.time.LocalDate today = java.time.LocalDate.now(Schedule.INDIA);
        java.time.LocalDate monday = Schedule.monday(today);
        // schedSelDay is static, so the chosen day survives re-renders. It holds an ISO date
        // string and starts as today on first use, and again when it falls outside the shown week.
        if (schedSelDay == null) schedSelDay = today.toString();
        java.time.LocalDate selected = java.time.LocalDate.parse(schedSelDay);
        if (selected.isBefore(monday) || !selected.isBefore(monday.plusDays(7))) {
            selected = today;
            schedSelDay = today.toString();
        }

        java.util.List<Schedule.Row> rows;
        try {
            JSONObject source = activity.scheduleData;
            if (source == null && activity.scheduleHindi) source = Schedule.hindiBundled(activity);
            // Rows cover Monday through Sunday inclusive (between's end is exclusive). Any failure
            // reading the source leaves an empty list, so the page still shows its day strip and empty message.
            rows = Schedule.between(source, monday, monday.plusDays(7), false);
        } catch (Throwable ignored) {
            rows = new java.util.ArrayList<>();
        }

        // Hide the original empty labels, show cards and day headings; remember show cards by title.
        // Added widgets are tagged and removed first, so repeated redraws never duplicate them.
        java.util.HashMap<String, View> episodeDetails = new java.util.HashMap<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView) {
                String text = String.valueOf(((TextView) child).getText());
                if (text.startsWith("Nothing on") || text.startsWith("No Hindi")) {
                    child.setVisibility(View.GONE);
                }
            }
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) child;
            // Original show cards are recognised by a LinearLayout first child and a poster. They
            // are hidden and remembered by their first text so new cards can forward taps to them.
            if (row.getChildCount() >= 2 && row.getChildAt(0) instanceof LinearLayout && hasPoster(row)) {
                String title = firstText(row);
                if (title != null && !episodeDetails.containsKey(title)) episodeDetails.put(title, row);
                row.setVisibility(View.GONE);
                continue;
            }
            if (row.getOrientation() != LinearLayout.HORIZONTAL) continue;
            for (int j = 0; j < row.getChildCount(); j++) {
                View heading = row.getChildAt(j);
                if (heading instanceof TextView) {
                    String text = String.valueOf(((TextView) heading).getText());
                    if (text.equals("Today") || text.equals("Tomorrow") || text.equals("This week")) {
                        row.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Removing in reverse keeps the remaining indexes valid during removal.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (TAG.equals(root.getChildAt(i).getTag())) root.removeViewAt(i);
        }

        // A tagged subtitle is added right below the "Schedule" heading. The loop stops there, so
        // only one is added per pass.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!(child instanceof LinearLayout) || ((LinearLayout) child).getChildCount() < 1 || !(((LinearLayout) child).getChildAt(0) instanceof TextView)) continue;
            if (!"Schedule".contentEquals(((TextView) ((LinearLayout) child).getChildAt(0)).getText())) continue;
            ((TextView) ((LinearLayout) child).getChildAt(0)).setTextSize(30);
            TextView subtitle = activity.text("Stories find their time.", 14, MUT, false);
            subtitle.setPadding(activity.dp(2), activity.dp(2), 0, activity.dp(6));
            subtitle.setTag(TAG);
            root.addView(subtitle, i + 1);
            break;
        }
        try {
            // On the Schedule tab brand adds no bar. It only removes TAG-tagged LinearLayouts,
            // which the earlier cleanup already cleared.
            brand(activity, "");
        } catch (Throwable ignored) {
        }
        // New widgets go just after the subtitle. If no heading was found to attach it to, they
        // are appended at the end.
        int insertAt = root.getChildCount();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView && "Stories find their time.".contentEquals(((TextView) child).getText())) {
                insertAt = i + 1;
                break;
            }
        }

        LinearLayout stripWrap = new LinearLayout(activity);
        stripWrap.setTag(TAG);
        for (int d = 0; d < 7; d++) {
            final java.time.LocalDate date = monday.plusDays(d);
            boolean active = date.equals(selected);
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackground(active ? pill(activity, ACCENT, 16) : strokePill(activity, 16));
            TextView day = activity.text(date.format(java.time.format.DateTimeFormatter.ofPattern("EEE", java.util.Locale.US)), 12, active ? 0xFF14121E : MUT, false);
            TextView number = activity.text(String.valueOf(date.getDayOfMonth()), 16, active ? 0xFF14121E : TXT, true);
            cell.addView(day);
            cell.addView(number);
            cell.setPadding(0, activity.dp(8), 0, activity.dp(8));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.leftMargin = activity.dp(3);
            lp.rightMargin = activity.dp(3);
            cell.setLayoutParams(lp);
            // Each cell captures its own date. A tap stores it and re-renders, which runs this
            // method again with that day selected.
            cell.setOnClickListener(view -> {
                schedSelDay = date.toString();
                activity.render();
            });
            stripWrap.addView(cell);
        }
        stripWrap.setPadding(activity.dp(2), activity.dp(4), activity.dp(2), activity.dp(6));
        // insertAt is incremented after each insertion, so the strip, title, cards and next-up
        // block appear in the order added.
        root.addView(stripWrap, insertAt++);

        java.util.ArrayList<Schedule.Row> shown = new java.util.ArrayList<>();
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(Schedule.INDIA);
        Schedule.Row nextUp = null;
        for (Schedule.Row row : rows) {
            // Rows without a date are ignored entirely. Rows without a time can be listed for the
            // day but never become next up.
            if (row.date == null) continue;
            if (row.date.equals(selected)) shown.add(row);
            // Next up is the earliest future show of the whole week; the first of equal times wins.
            if (row.time == null) continue;
            java.time.ZonedDateTime start =
                    java.time.LocalDateTime.of(row.date, row.time).atZone(Schedule.INDIA);
            // Only shows starting strictly after now qualify. isBefore is strict, so when two
            // shows start at the same instant the earlier row in the list is kept.
            if (!start.isAfter(now)) continue;
            if (nextUp == null) {
                nextUp = row;
            } else {
                java.time.ZonedDateTime currentStart = java.time.LocalDateTime.of(
                        nextUp.date, nextUp.time).atZone(Schedule.INDIA);
                if (start.isBefore(currentStart)) nextUp = row;
            }
        }
        // Timed rows first, by time; untimed rows last.
        java.util.Collections.sort(shown, new java.util.Comparator<Schedule.Row>() {
            @Override
            public int compare(Schedule.Row left, Schedule.Row right) {
                if (left.time == null && right.time == null) return 0;
                if (left.time == null) return 1;
                if (right.time == null) return -1;
                return left.time.compareTo(right.time);
            }
        });

        // Any day other than today is labelled with weekday, day and short month in US locale.
        String label = selected.equals(today) ? "Airing today" : "Airing " + selected.format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM", java.util.Locale.US));
        LinearLayout titleRow = new LinearLayout(activity);
        titleRow.setTag(TAG);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(activity.text(label, 20, TXT, true), new LinearLayout.LayoutParams(0, -2, 1));
        if (!shown.isEmpty()) {
            titleRow.addView(activity.text(shown.size() + (shown.size() == 1 ? " show" : " shows"), 13, MUT, false));
        }
        titleRow.setPadding(activity.dp(4), activity.dp(10), activity.dp(4), activity.dp(6));
        root.addView(titleRow, insertAt++);

        if (shown.isEmpty()) {
            TextView empty = activity.text("Nothing listed for this day from the selected source.", 13, MUT, false);
            empty.setTag(TAG);
            empty.setPadding(activity.dp(6), activity.dp(4), activity.dp(6), activity.dp(10));
            root.addView(empty, insertAt++);
        }
        for (Schedule.Row row : shown) {
            View card = schedCard(activity, row, today, now, episodeDetails);
            card.setTag(TAG);
            root.addView(card, insertAt++);
        }
        if (nextUp != null) {
            LinearLayout upTitle = new LinearLayout(activity);
            upTitle.setTag(TAG);
            upTitle.setGravity(Gravity.CENTER_VERTICAL);
            upTitle.addView(activity.text("Next up", 20, TXT, true), new LinearLayout.LayoutParams(0, -2, 1));
            upTitle.setPadding(activity.dp(4), activity.dp(12), activity.dp(4), activity.dp(6));
            root.addView(upTitle, insertAt++);
            View card = schedCard(activity, nextUp, today, now, episodeDetails);
            card.setTag(TAG);
            root.addView(card, insertAt++);
        }
    }

    /**
     * Builds one schedule card: poster, title, episode and status lines, an optional time column
     * with countdown, and tap forwarding to the original card with the same title.
     */
    static View schedCard(final MainActivity activity, Schedule.Row row, java.time.LocalDate today, java.time.ZonedDateTime now, java.util.HashMap<String, View> details) {
        final org.json.JSONObject item = row.item != null ? row.item : new org.json.JSONObject();
        final String title = item.optString("title", "Untitled");
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackground(card(activity, 18));
        card.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        LinearLayout.LayoutParams outer = new LinearLayout.LayoutParams(-1, -2);
        outer.bottomMargin = activity.dp(10);
        card.setLayoutParams(outer);

        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(strokePill(activity, 12));
        poster.setClipToOutline(true);
        poster.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
        // The poster URL falls back through poster_url, image and cover, then the large and medium
        // entries of coverImage. The first non-empty one is used.
        String url = item.optString("poster_url", item.optString("image", item.optString("cover", "")));
        // Fall back to the coverImage object when no flat image URL is given.
        if (url.isEmpty()) {
            JSONObject cover = item.optJSONObject("coverImage");
            if (cover != null) url = cover.optString("large", cover.optString("medium", ""));
        }
        if (!url.isEmpty()) activity.loadPoster(url, poster);
        card.addView(poster, new LinearLayout.LayoutParams(activity.dp(56), activity.dp(76)));

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(activity.dp(12), 0, activity.dp(8), 0);
        TextView name = activity.text(title, 16, TXT, true);
        name.setSingleLine(true);
        info.addView(name);

        String episode = "";
        try { episode = Schedule.episodeLabel(row); } catch (Throwable ignored) {}
        if (!episode.isEmpty()) {
            String source = item.optString("source", "");
            // Shortens labels, for example "Episode 5" to "E 5" and "Ep 5" to "E5", then appends
            // the source after a middle dot.
            episode = episode.replace("Episode", "E").replace("Ep ", "E");
            TextView meta = activity.text(episode + (source.isEmpty() ? "" : " · " + source), 13, MUT, false);
            meta.setPadding(0, activity.dp(4), 0, 0);
            info.addView(meta);
        }
        StringBuilder status = new StringBuilder();
        String source = item.optString("source", "");
        // The source goes in the status line only when no episode line already shows it. The notes
        // about missing time and time clashes follow.
        if (episode.isEmpty() && !source.isEmpty()) status.append(source);
        if (row.time == null) status.append(status.length() == 0 ? "" : " · ").append("time not supplied");
        if (row.conflict) status.append(status.length() == 0 ? "" : " · ").append("time clash");
        if (status.length() > 0) {
            TextView more = activity.text(status.toString(), 11, MUT, false);
            more.setPadding(0, activity.dp(4), 0, 0);
            info.addView(more);
        }
        card.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

        if (row.time != null) {
            LinearLayout time = new LinearLayout(activity);
            time.setOrientation(LinearLayout.VERTICAL);
            time.setGravity(Gravity.RIGHT);
            time.addView(activity.text(row.time.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")), 16, TXT, true));
            java.time.ZonedDateTime airing = java.time.LocalDateTime.of(row.date, row.time).atZone(Schedule.INDIA);
            // Minutes are measured from the same now used to pick next up. Shows already started
            // produce no countdown.
            long minutes = java.time.Duration.between(now, airing).toMinutes();
            if (minutes > 0) {
                String countdown;
                // 1565 minutes give "in 1d 2h", 135 give "in 2h 15m", and 45 give "in 45m".
                if (minutes >= 1440) {
                    countdown = "in " + (minutes / 1440) + "d " + ((minutes % 1440) / 60) + "h";
                } else if (minutes >= 60) {
                    countdown = "in " + (minutes / 60) + "h " + (minutes % 60) + "m";
                } else {
                    countdown = "in " + minutes + "m";
                }
                TextView delta = activity.text(countdown, 13, ACCENT, false);
                delta.setPadding(0, activity.dp(4), 0, 0);
                // The countdown is placed under the episode text in the info column, while the
                // clock time stays in the right-hand column.
                info.addView(delta);
            }
            card.addView(time);
        }

        View details2 = details.get(title);
        // The tap is forwarded only when a hidden original card had the same title. Otherwise the
        // card is not clickable.
        if (details2 != null) card.setOnClickListener(v -> details2.performClick());
        return card;
    }

    /* Downloads */

    static void downloads(MainActivity activity) {
        // Restyles the downloads page in place by matching text. brand only performs its tag
        // cleanup here, because the page is a settings group.
        try {
            brand(activity, "");
        } catch (Throwable ignored) {
        }
        LinearLayout root = activity.content;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView) {
                TextView text = (TextView) child;
                String value = String.valueOf(text.getText());
                if ("Downloads".equals(value)) {
                    text.setTextSize(28);
                    text.setTextColor(TXT);
                    text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                    text.setPadding(activity.dp(4), activity.dp(2), activity.dp(4), activity.dp(0));
                } else if ("Episodes & movies".equals(value)) {
                    text.setTextSize(13);
                    text.setTextColor(MUT);
                    text.setPadding(activity.dp(4), 0, activity.dp(4), activity.dp(8));
                } else if ("Back to Settings".equals(value)) {
                    text.setTextSize(13);
                    text.setTextColor(MUT);
                    text.setPadding(activity.dp(4), activity.dp(2), activity.dp(4), activity.dp(2));
                } else if (value.contains("episodes") && value.contains("free")) {
                    text.setTextSize(12);
                    text.setTextColor(MUT);
                    text.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(4));
                    text.setBackground(card(activity, 16));
                    LinearLayout.LayoutParams summary = (LinearLayout.LayoutParams) text.getLayoutParams();
                    if (summary != null) {
                        summary.bottomMargin = activity.dp(10);
                        text.setLayoutParams(summary);
                    }
                    ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                    bar.setTag(TAG);
                    bar.setMax(100);
                    bar.setProgress(0);
                    bar.setProgressDrawable(pill(activity, ACCENT, 6));
                    bar.setBackgroundDrawable(pill(activity, STROKE, 6));
                    LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, activity.dp(6));
                    barLp.leftMargin = barLp.rightMargin = activity.dp(14);
                    barLp.bottomMargin = activity.dp(12);
                    barLp.topMargin = -activity.dp(8);
                    root.addView(bar, i + 1, barLp);
                    // Skips over the bar just inserted, so the next iteration looks at the view
                    // that followed the summary.
                    i++;
                    continue;
                }
            }
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout content = (LinearLayout) child;
            // Rows with a LinearLayout first child and a poster are treated as download items and
            // given card styling.
            if (content.getChildCount() >= 2 && content.getChildAt(0) instanceof LinearLayout && hasPoster(content)) {
                content.setBackground(card(activity, 16));
                content.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
                if (lp != null) {
                    lp.bottomMargin = activity.dp(10);
                    content.setLayoutParams(lp);
                }
                continue;
            }
            boolean flat = false;
            // The download folder option may sit directly in the row or one level deeper. Both
            // depths are checked.
            for (int j = 0; j < content.getChildCount(); j++) {
                View option = content.getChildAt(j);
                if (option instanceof TextView && "Download folder".contentEquals(((TextView) option).getText())) flat = true;
                if (option instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) option;
                    for (int k = 0; k < group.getChildCount(); k++) {
                        View nested = group.getChildAt(k);
                        if (nested instanceof TextView && "Download folder".contentEquals(((TextView) nested).getText())) flat = true;
                    }
                }
            }
            if (flat) {
                content.setBackground(card(activity, 16));
                content.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
                if (lp != null) {
                    lp.bottomMargin = activity.dp(10);
                    content.setLayoutParams(lp);
                }
            } else if (content.getChildCount() >= 1 && content.getChildAt(0) instanceof TextView
                    && "No downloads yet".contentEquals(((TextView) content.getChildAt(0)).getText())) {
                content.setBackground(card(activity, 16));
                content.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
                if (lp != null) {
                    lp.topMargin = activity.dp(6);
                    content.setLayoutParams(lp);
                }
                for (int j = 0; j < content.getChildCount(); j++) {
                    View option = content.getChildAt(j);
                    if (option instanceof TextView) ((TextView) option).setTextColor(MUT);
                }
            }
        }
    }

    /* Settings */

    static void settings(MainActivity activity) {
        // Rebuilds the Settings root page. The setting rows are collected and detached, everything
        // except the heading is cleared, and the rows are reattached inside grouped cards after
        // the accent card. If there is no heading or no row, the page is left as it was.
        try {
            LinearLayout root = activity.content;
            TextView heading = null;
            // The last TextView reading "Settings" becomes the heading. It is the only original
            // child kept.
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child instanceof TextView && "Settings".contentEquals(((TextView) child).getText())) {
                    heading = (TextView) child;
                }
            }
            if (heading == null) return;

            java.util.ArrayList<View> rows = new java.util.ArrayList<>();
            collectSettingsRows(root, rows);
            if (rows.isEmpty()) return;
            // Rows must be detached from their current parents before the clear below, which would
            // otherwise discard them with their containers.
            for (View row : rows) {
                ViewParent parent = row.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(row);
            }
            for (int i = root.getChildCount() - 1; i >= 0; i--) {
                if (root.getChildAt(i) != heading) root.removeViewAt(i);
            }

            brand(activity, "");
            heading.setTextSize(30);
            heading.setTextColor(TXT);
            heading.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            heading.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(10));

            accentCard(activity, root);

            final String[] groups = {"", "Account", "Appearance", "Playback", "Downloads", "Sources & addons",
                    "Notifications", "Privacy & backup", "About"};
            // A LinkedHashMap keeps the groups in array order. Rows with no known group go in the
            // unnamed first group, which gets a card but no header.
            java.util.LinkedHashMap<String, java.util.ArrayList<View>> earlyGrouped = new java.util.LinkedHashMap<>();
            for (String group : groups) earlyGrouped.put(group, new java.util.ArrayList<View>());
            for (View row : rows) {
                // Collected rows always have a non-empty content description, so the prefix match
                // in settingsGroup never sees a missing value.
                String description = String.valueOf(row.getContentDescription());
                String group = settingsGroup(description);
                if (group == null) group = "";
                earlyGrouped.get(group).add(row);
            }

            for (String group : groups) {
                java.util.ArrayList<View> rowsInGroup = earlyGrouped.get(group);
                if (rowsInGroup.isEmpty()) continue;
                if (group.length() > 0) {
                    TextView header = activity.text(group, 17, TXT, true);
                    header.setTag(TAG);
                    header.setPadding(activity.dp(6), activity.dp(14), activity.dp(6), activity.dp(6));
                    root.addView(header);
                }
                LinearLayout card = new LinearLayout(activity);
                card.setTag(TAG);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackground(card(activity, 20));
                card.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(6));
                for (View row : rowsInGroup) {
                    // The row's own background is cleared so only the surrounding group card is
                    // drawn.
                    row.setBackgroundColor(0);
                    card.addView(row);
                }
                LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
                cardLp.bottomMargin = activity.dp(6);
                root.addView(card, cardLp);
            }

            // A small centred signature line closes the page, tagged TAG like the other added
            // views.
            TextView signature = activity.text("vc214 \u00b7 flat UI v2 \u00b7 private build", 12, MUT, false);
            signature.setTag(TAG);
            signature.setGravity(Gravity.CENTER);
            signature.setPadding(0, activity.dp(14), 0, activity.dp(10));
            root.addView(signature);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the accent picker card: preset swatches, a custom-colour button and a hex readout.
     * The hex readout and the custom button both open the activity's colour picker.
     */
    static void accentCard(final MainActivity activity, LinearLayout root) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag(TAG);
        card.setBackground(card(activity, 20));
        card.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));
        card.addView(activity.text("Accent colour", 17, TXT, true));
        TextView hint = activity.text("Default is Lavender. Pick any colour.", 13, MUT, false);
        hint.setPadding(0, activity.dp(4), 0, activity.dp(12));
        card.addView(hint);
        int current = Accent214.current(activity);

        LinearLayout swatches = new LinearLayout(activity);
        swatches.setGravity(Gravity.CENTER_VERTICAL);
        boolean customActive = true;
        for (final int colour : SW) {
            // Alpha is masked off before comparing. A stored colour that differs from a preset
            // only in alpha still selects that preset.
            boolean active = (colour & 0x00FFFFFF) == (current & 0x00FFFFFF);
            if (active) customActive = false;
            View dot = new View(activity);
            final GradientDrawable painted = new GradientDrawable();
            painted.setShape(GradientDrawable.OVAL);
            painted.setColor(colour);
            if (active) painted.setStroke(activity.dp(2.5f), 0xFFFFFFFF);
            dot.setBackground(painted);
            dot.setContentDescription("Accent " + String.format("#%06X", colour & 0x00FFFFFF));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, activity.dp(36), 1);
            lp.rightMargin = activity.dp(6);
            dot.setOnClickListener(v -> {
                // Saves the colour under "accent214", drops "accentPro", and re-renders.
                // afterRender then reloads ACCENT from Accent214.current.
                activity.prefs().edit().putInt("accent214", colour).remove("accentPro").apply();
                activity.render();
            });
            swatches.addView(dot, lp);
        }
        // The custom button shows as selected, filled with the current colour, only when no preset
        // matched.
        TextView wheel = activity.text("\u25D0", 22, customActive ? 0xFFFFFFFF : MUT, true);
        wheel.setGravity(Gravity.CENTER);
        wheel.setContentDescription("Custom colour");
        wheel.setBackground(customActive ? pill(activity, current, 18) : strokePill(activity, 18));
        wheel.setOnClickListener(v -> activity.customColor());
        swatches.addView(wheel, new LinearLayout.LayoutParams(0, activity.dp(36), 1));
        card.addView(swatches);

        LinearLayout hex = new LinearLayout(activity);
        hex.setGravity(Gravity.CENTER_VERTICAL);
        hex.setPadding(0, activity.dp(14), 0, 0);
        hex.addView(activity.text("Hex", 13, MUT, false), new LinearLayout.LayoutParams(0, -2, 1));
        // Shows the RGB part only, so 0xFFB9A7F2 reads "#B9A7F2".
        TextView code = activity.text(String.format("#%06X", current & 0x00FFFFFF), 14, TXT, true);
        hex.addView(code);
        hex.setOnClickListener(v -> activity.customColor());
        card.addView(hex);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = activity.dp(10);
        root.addView(card, lp);
    }

    /**
     * Collects LinearLayouts that have a non-empty content description and contain any TextView.
     * It does not descend into a collected row, so nested rows are never collected separately.
     */
    static void collectSettingsRows(View view, java.util.ArrayList<View> rows) {
        if (!(view instanceof ViewGroup)) return;
        if (view instanceof LinearLayout) {
            CharSequence description = view.getContentDescription();
            if (description != null && description.length() > 0 && hasText(view)) {
                rows.add(view);
                return;
            }
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) collectSettingsRows(group.getChildAt(i), rows);
    }

    /**
     * True when the view is a TextView or has one anywhere below it. compactEps relies on this
     * before calling firstTv.
     */
    static boolean hasText(View view) {
        if (view instanceof TextView) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * Maps a row description to its group by prefix, checked top to bottom. It returns null for
     * unknown rows, which settings files under the unnamed group.
     */
    static String settingsGroup(String description) {
        if (description.startsWith("Profile") || description.startsWith("Account")) return "Account";
        if (description.startsWith("Home & discovery") || description.startsWith("Text & appearance")
                || description.startsWith("Glass") || description.startsWith("Floating dock")
                || description.startsWith("Original themes")) return "Appearance";
        if (description.startsWith("Playback")) return "Playback";
        if (description.startsWith("Downloads")) return "Downloads";
        if (description.startsWith("Notifications")) return "Notifications";
        if (description.startsWith("Sources")) return "Sources & addons";
        if (description.startsWith("Privacy")) return "Privacy & backup";
        if (description.startsWith("About") || description.startsWith("Check for updates")) return "About";
        return null;
    }

    /* Explore */

    static void explore(final MainActivity activity) {
        // Each explore step has its own catch. brand adds no bar here, because the page is not the
        // Home root.
        try {
            brand(activity, "");
        } catch (Throwable ignored) {
        }
        try {
            exploreBar(activity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            exploreChips(activity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the original bar holding the "Explore" title and replaces it with a search pill and a
     * filters button. The original source button is kept so filters can forward clicks to it.
     */
    static void exploreBar(final MainActivity activity) {
        LinearLayout root = activity.content;
        LinearLayout originalBar = null;
        View originalGlobe = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) child;
            for (int j = 0; j < row.getChildCount(); j++) {
                View nested = row.getChildAt(j);
                if (nested instanceof TextView && "Explore".contentEquals(((TextView) nested).getText())) originalBar = row;
                if (nested instanceof ImageView && "Choose Explore source".equals(String.valueOf(nested.getContentDescription()))) originalGlobe = nested;
            }
        }
        if (originalBar != null) originalBar.setVisibility(View.GONE);

        LinearLayout bar = new LinearLayout(activity);
        bar.setTag(TAG);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout searchPill = new LinearLayout(activity);
        searchPill.setGravity(Gravity.CENTER_VERTICAL);
        searchPill.setBackground(strokePill(activity, 24));
        searchPill.setPadding(activity.dp(14), activity.dp(10), activity.dp(14), activity.dp(10));
        ImageView searchIcon = new ImageView(activity);
        searchIcon.setImageDrawable(icon(activity, "search", 19, MUT));
        searchPill.addView(searchIcon);
        TextView placeholder = activity.text("   Search anime, genres, or anything...", 14, MUT, false);
        placeholder.setSingleLine(true);
        placeholder.setEllipsize(android.text.TextUtils.TruncateAt.END);
        searchPill.addView(placeholder, new LinearLayout.LayoutParams(0, -2, 1));
        // The pill changes only the page, not the tab. afterRender then routes on the tab that was
        // already active.
        searchPill.setOnClickListener(v -> { activity.page = "search"; activity.render(); });
        bar.addView(searchPill, new LinearLayout.LayoutParams(0, -2, 1));

        ImageView filters = new ImageView(activity);
        filters.setImageDrawable(icon(activity, "filters", 19, MUT));
        filters.setContentDescription("Explore filters");
        filters.setBackground(strokePill(activity, 20));
        filters.setPadding(activity.dp(11), activity.dp(11), activity.dp(11), activity.dp(11));
        LinearLayout.LayoutParams filterLp = new LinearLayout.LayoutParams(activity.dp(42), activity.dp(42));
        filterLp.leftMargin = activity.dp(10);
        filters.setLayoutParams(filterLp);
        final View globe = originalGlobe;
        // If no original source button was found, the filters button does nothing.
        filters.setOnClickListener(v -> { if (globe != null) globe.performClick(); });
        bar.addView(filters);
        bar.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(8));
        // Both views are inserted at index 1. The heading, added second, ends up above the bar.
        root.addView(bar, 1);

        TextView heading = activity.text("Explore", 30, TXT, true);
        heading.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        heading.setTag(TAG);
        heading.setPadding(activity.dp(4), activity.dp(10), activity.dp(4), activity.dp(6));
        root.addView(heading, 1);
    }

    /**
     * Restyles known filter chips in horizontal scrollers, or in a horizontal row that starts with
     * "Movies" or "Trending". A chip is active when its label or derived token matches exploreType
     * or exploreList.
     */
    static void exploreChips(final MainActivity activity) {
        LinearLayout root = activity.content;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            LinearLayout chips = null;
            if (child instanceof android.widget.HorizontalScrollView) {
                View inner = ((android.widget.HorizontalScrollView) child).getChildAt(0);
                if (inner instanceof LinearLayout) chips = (LinearLayout) inner;
            } else if (child instanceof LinearLayout && ((LinearLayout) child).getOrientation() == LinearLayout.HORIZONTAL
                    && ((LinearLayout) child).getChildCount() >= 2 && ((LinearLayout) child).getChildAt(0) instanceof TextView) {
                String first = ((TextView) ((LinearLayout) child).getChildAt(0)).getText().toString();
                if (first.equals("Movies") || first.equals("Trending")) chips = (LinearLayout) child;
            }
            if (chips == null) continue;
            for (int j = 0; j < chips.getChildCount(); j++) {
                View view = chips.getChildAt(j);
                if (!(view instanceof TextView)) continue;
                TextView chip = (TextView) view;
                String label = chip.getText().toString();
                if (!(label.equals("Movies") || label.equals("Series") || label.equals("Mixed")
                        || label.equals("Trending") || label.equals("Latest") || label.equals("Top rated")
                        || label.equals("All lists"))) continue;
                // Derives a token by lowercasing, replacing spaces with underscores, and dropping
                // a trailing "s" from tokens longer than three characters. "Top rated" becomes
                // "top_rated", "Movies" becomes "movie", and "Mixed" stays "mixed".
                String token = label.toLowerCase(java.util.Locale.US).replace(" ", "_");
                if (token.endsWith("s") && token.length() > 3) token = token.substring(0, token.length() - 1);
                // exploreList is compared as given and with underscores turned into spaces. A list
                // value of "top_rated" therefore selects the "Top rated" chip through either
                // check.
                boolean active = token.equals(activity.exploreType)
                        || label.equalsIgnoreCase(activity.exploreList)
                        || token.equals(activity.exploreList)
                        || label.equalsIgnoreCase(String.valueOf(activity.exploreList).replace("_", " "));
                chip.setTextSize(13);
                chip.setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(8));
                chip.setGravity(Gravity.CENTER);
                if (active) {
                    chip.setBackground(pill(activity, ACCENT, 20));
                    chip.setTextColor(0xFF14121E);
                    chip.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                } else {
                    chip.setBackground(strokePill(activity, 20));
                    chip.setTextColor(MUT);
                }
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) chip.getLayoutParams();
                if (lp != null) {
                    lp.rightMargin = activity.dp(8);
                    lp.height = activity.dp(36);
                    chip.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * For each two-level grid cell with a poster FrameLayout and a title TextView, it adds a
     * bottom gradient and a white title over the poster. The original title is shrunk beneath it.
     * The "-ol" tag stops a cell from being overlaid twice.
     */
    static void overlayGrid(MainActivity activity, LinearLayout root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View row = root.getChildAt(i);
            if (!(row instanceof LinearLayout)) continue;
            LinearLayout grid = (LinearLayout) row;
            for (int j = 0; j < grid.getChildCount(); j++) {
                View column = grid.getChildAt(j);
                if (!(column instanceof LinearLayout)) continue;
                LinearLayout cardHost = (LinearLayout) column;
                FrameLayout poster = null;
                TextView title = null;
                for (int k = 0; k < cardHost.getChildCount(); k++) {
                    View child = cardHost.getChildAt(k);
                    if (poster == null && child instanceof FrameLayout && hasPoster((ViewGroup) child)) poster = (FrameLayout) child;
                    if (title == null && child instanceof TextView) title = (TextView) child;
                }
                if (poster == null || title == null || poster.findViewWithTag(TAG + "-ol") != null) continue;
                View gradient = new View(activity);
                gradient.setTag(TAG + "-ol");
                GradientDrawable fade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {0x00000000, 0xB0050610});
                fade.setCornerRadius(activity.dp(14));
                gradient.setBackground(fade);
                FrameLayout.LayoutParams gradientLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
                gradientLp.height = activity.dp(64);
                // The gradient is added before the title, so the title is drawn on top of the
                // fade.
                poster.addView(gradient, gradientLp);
                TextView overlayTitle = activity.text(title.getText().toString(), 12, 0xFFFFFFFF, true);
                overlayTitle.setTag(TAG + "-ol");
                overlayTitle.setPadding(activity.dp(8), 0, activity.dp(8), activity.dp(8));
                poster.addView(overlayTitle, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
                title.setTextSize(11);
                title.setTextColor(MUT);
                title.setPadding(0, activity.dp(4), 0, 0);
            }
        }
    }

    /* Search */

    static void search(final MainActivity activity) {
        // Search reuses the explore chip styling and the grid overlay after restyling the input
        // bar. Only the bar and the overlay steps print failures.
        try {
            searchBar(activity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            exploreChips(activity);
        } catch (Throwable ignored) {
        }
        try {
            overlayGrid(activity, activity.content);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Styles only the first LinearLayout that directly contains an EditText, then returns. A back
     * button is recognised by its "Back" description.
     */
    static void searchBar(final MainActivity activity) {
        LinearLayout root = activity.content;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout header = (LinearLayout) child;
            android.widget.EditText input = null;
            TextView back = null;
            for (int j = 0; j < header.getChildCount(); j++) {
                View nested = header.getChildAt(j);
                if (nested instanceof android.widget.EditText) input = (android.widget.EditText) nested;
                if (nested instanceof TextView && "Back".equals(String.valueOf(nested.getContentDescription()))) back = (TextView) nested;
            }
            if (input == null) continue;
            header.setBackground(strokePill(activity, 24));
            header.setPadding(activity.dp(10), activity.dp(4), activity.dp(10), activity.dp(4));
            header.setGravity(Gravity.CENTER_VERTICAL);
            input.setBackgroundColor(0);
            input.setSingleLine(true);
            input.setTextSize(15);
            input.setTextColor(TXT);
            input.setHint("Search anime, genres, or anything...");
            input.setHintTextColor(MUT);
            if (back != null) {
                back.setTextSize(18);
                back.setTextColor(MUT);
                back.setPadding(activity.dp(6), activity.dp(6), activity.dp(10), activity.dp(6));
            }
            return;
        }
    }

    /* Details */

    static void details(MainActivity activity) {
        // Each transform has its own try so one failure does not stop the rest.
        try { detailsHero(activity); } catch (Throwable ignored) {}
        // Order matters here. detailsActions puts a new label at index 0 with the episodes
        // description copied onto it, so detailsFlat finds it. detailsSections renames "Cast" and
        // comments adds the card whose text detailsFlat uses as its move markers. detailsFlat also
        // overrides some of detailsHero's sizes and padding.
        try { detailsActions(activity); } catch (Throwable ignored) {}
        try { detailsSections(activity); } catch (Throwable ignored) {}
        try { detailsEpisodes(activity); } catch (Throwable ignored) {}
        try {
            detailsFlat(activity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Second pass over the details page. It adjusts the banner, turns the action bar into an
     * accent button plus a library button, collapses the overview header, moves the
     * cast-through-comments block to the end, joins the episodes heading with the season picker,
     * and compacts episode cards.
     */
    static void detailsFlat(MainActivity activity) {
        LinearLayout root = activity.content;
        final String host = TAG;
        // With a backdrop image, hide the added poster and move the text back to the left edge.
        if (activity.activeMeta != null && !activity.activeMeta.optString("background","").isEmpty()
                && root.getChildCount() > 0 && root.getChildAt(0) instanceof FrameLayout) {
            FrameLayout banner = (FrameLayout) root.getChildAt(0);
            for (int i = 0; i < banner.getChildCount(); i++) {
                View child = banner.getChildAt(i);
                if (child instanceof ImageView && "Poster".equals(String.valueOf(child.getContentDescription()))) {
                    child.setVisibility(View.GONE);
                }
            }
            for (int i = 0; i < banner.getChildCount(); i++) {
                View child = banner.getChildAt(i);
                if (child instanceof LinearLayout) child.setPadding(activity.dp(16),0,activity.dp(16),activity.dp(18));
            }
        }

        // Enlarge the banner title.
        if (root.getChildCount() > 0 && root.getChildAt(0) instanceof FrameLayout) {
            FrameLayout banner = (FrameLayout) root.getChildAt(0);
            for (int i = 0; i < banner.getChildCount(); i++) {
                View child = banner.getChildAt(i);
                if (!(child instanceof LinearLayout)) continue;
                LinearLayout overlay = (LinearLayout) child;
                if (overlay.getChildCount() > 0 && overlay.getChildAt(0) instanceof TextView) {
                    TextView title = (TextView) overlay.getChildAt(0);
                    // Runs after detailsHero, so the banner title ends at 30sp rather than the
                    // 24sp set there.
                    title.setTextSize(30);
                    title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                }
            }
        }

        // Turn the episode button into an accent pill and replace the library icon
        // with a labelled "+ Library" button right after it.
        int find = 0; while (find < root.getChildCount()) {
            View child = root.getChildAt(find);
            if (child instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) child;
                if (layout.getChildCount() >= 3 && layout.getChildAt(0) instanceof TextView
                        && "View episodes".equals(String.valueOf(layout.getChildAt(0).getContentDescription()))) {
                    // An existing "-lib" button means this bar was already converted, so the whole
                    // search stops.
                    if (layout.findViewWithTag(host + "-lib") != null) break;
                    layout.setBackground(null);
                    layout.setPadding(activity.dp(4), activity.dp(8), activity.dp(4), activity.dp(4));
                    TextView episodes = (TextView) layout.getChildAt(0);
                    if ("View episodes".equals(String.valueOf(episodes.getContentDescription()))
                            && episodes.getVisibility() == View.VISIBLE) {
                        episodes.setBackground(pill(activity, ACCENT, 24));
                        episodes.setTextColor(0xFF14121E);
                        LinearLayout.LayoutParams episodesLp = new LinearLayout.LayoutParams(0, activity.dp(46), 1.3f);
                        episodesLp.rightMargin = activity.dp(10);
                        episodes.setLayoutParams(episodesLp);
                        episodes.setGravity(Gravity.CENTER);
                        episodes.setPadding(activity.dp(8), 0, activity.dp(8), 0);
                    }
                    for (int j = 0; j < layout.getChildCount(); j++) {
                        View child2 = layout.getChildAt(j);
                        if (!(child2 instanceof ImageView)
                                || !"Add to Library".equals(String.valueOf(child2.getContentDescription()))) continue;
                        child2.setVisibility(View.GONE);
                        TextView library = activity.text("+  Library", 14, TXT, true);
                        library.setTag(host + "-lib");
                        library.setGravity(Gravity.CENTER);
                        library.setBackground(strokePill(activity, 24));
                        // The new button forwards to the hidden original icon and is inserted
                        // right after it, so the action keeps its place in the row.
                        library.setOnClickListener(view -> child2.performClick());
                        layout.addView(library, j + 1, new LinearLayout.LayoutParams(0, activity.dp(46), 1));
                        break;
                    }
                    break;
                }
            }
            find++;
        }

        for (int find2 = 0; find2 < root.getChildCount(); find2++) {
            View child = root.getChildAt(find2);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout overview = (LinearLayout) child;
            if (overview.getChildCount() > 0 && overview.getChildAt(0) instanceof TextView
                    && "Overview".contentEquals(((TextView) overview.getChildAt(0)).getText())) {
                overview.setBackground(null);
                overview.getChildAt(0).setVisibility(View.GONE);
                if (overview.getChildCount() > 1 && !(overview.getChildAt(1) instanceof TextView)) overview.getChildAt(1).setVisibility(View.GONE);
                break;
            }
        }

        // Move the block from the characters section through the comments card to the end.
        int sectionStart = -1;
        int sectionEnd = -1;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (sectionStart < 0 && child instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) child;
                if (layout.getChildCount() > 0 && layout.getChildAt(0) instanceof TextView
                        && ((TextView) layout.getChildAt(0)).getText().toString().startsWith("Characters")) {
                    sectionStart = i;
                }
            }
            if (child instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) child;
                if (layout.getChildCount() > 0 && layout.getChildAt(0) instanceof TextView
                        && "Comments are coming soon.".contentEquals(((TextView) layout.getChildAt(0)).getText())) sectionEnd = i;
            }
        }
        if (sectionStart >= 0 && sectionEnd >= sectionStart) {
            java.util.ArrayList<View> moved = new java.util.ArrayList<>();
            // Views are collected before removing any, because removal would shift the indexes the
            // loop depends on.
            for (int i = sectionStart; i <= sectionEnd; i++) moved.add(root.getChildAt(i));
            for (View child : moved) root.removeView(child);
            for (View child : moved) root.addView(child);
        }

        TextView episodes = null;
        HorizontalScrollView seasons = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (episodes == null && child instanceof TextView && "Episodes".contentEquals(((TextView) child).getText())) episodes = (TextView) child;
            // The season scroller must come after the "Episodes" heading. Only the first of each
            // is used.
            if (episodes != null && seasons == null && child instanceof HorizontalScrollView) seasons = (HorizontalScrollView) child;
        }
        // Once the heading has been moved into the strip its parent is no longer the root, so a
        // second pass does not wrap it again.
        if (episodes != null && seasons != null && episodes.getParent() == root) {
            // The index is read before removal. The seasons view comes later in the list, so
            // removing it does not change where the strip goes.
            int index = root.indexOfChild(episodes);
            root.removeView(episodes);
            root.removeView(seasons);
            LinearLayout strip = new LinearLayout(activity);
            strip.setGravity(Gravity.CENTER_VERTICAL);
            strip.setPadding(activity.dp(4), 0, 0, 0);
            strip.addView(episodes, new LinearLayout.LayoutParams(0, -2, 1));
            strip.addView(seasons, new LinearLayout.LayoutParams(-2, -2));
            root.addView(strip, index);
        }
        compactEps(activity, root);
    }

    /**
     * Recursively finds episode cards: exactly two children, a FrameLayout whose first TextView
     * reads "Play", and a LinearLayout. It turns them into a horizontal thumbnail-and-text row. A
     * tag marks each converted card so later passes skip it.
     */
    static void compactEps(MainActivity activity, ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout card = (LinearLayout) child;
            // hasText is checked before firstTv, so the cast and getText never receive null.
            if (card.getChildCount() == 2 && card.getChildAt(1) instanceof LinearLayout
                    && card.getChildAt(0) instanceof FrameLayout
                    && card.getTag(2131362324) == null
                    && hasText(card.getChildAt(0))
                    && ((TextView) firstTv(card.getChildAt(0))).getText().toString().equals("Play")) {
                // Mark the card as done, then put the thumbnail and the text side by side.
                card.setTag(2131362324, Boolean.TRUE);
                View poster = card.getChildAt(0);
                View meta = card.getChildAt(1);
                card.setOrientation(LinearLayout.HORIZONTAL);
                card.setGravity(Gravity.CENTER_VERTICAL);
                // The thumbnail is fixed at 112 by 64dp. The text side takes the remaining width
                // through weight 1 after a 12dp gap.
                poster.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(112),activity.dp(64)));
                LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(0,-2,1);
                text.leftMargin = activity.dp(12);
                meta.setLayoutParams(text);
            } else {
                compactEps(activity, card);
            }
        }
    }

    /**
     * Depth-first search for the first TextView, including the view itself. It returns null when
     * none exists.
     */
    static View firstTv(View view) {
        if (view instanceof TextView) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = firstTv(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Decorates the banner, which must be the first child of content. It adds a 96 by 134dp poster
     * at the bottom left when the meta has a poster or background URL, then restyles the text
     * overlays to sit beside it.
     */
    static void detailsHero(MainActivity activity) {
        if (activity.content.getChildCount()==0) return;
        View bannerView=activity.content.getChildAt(0);
        if(!(bannerView instanceof FrameLayout))return;
        FrameLayout banner=(FrameLayout)bannerView;
        JSONObject meta=activity.activeMeta;
        boolean added=false;
        if(meta!=null){
            String poster=meta.optString("poster",meta.optString("background",""));
            if(!poster.isEmpty()){
                ImageView image=new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setContentDescription("Poster");
                image.setTag(TAG);
                FrameLayout.LayoutParams imageLp=new FrameLayout.LayoutParams(activity.dp(96),activity.dp(134),Gravity.BOTTOM|Gravity.LEFT);
                imageLp.leftMargin=activity.dp(16);
                imageLp.bottomMargin=activity.dp(16);
                image.setLayoutParams(imageLp);
                image.setBackground(strokePill(activity,14));
                image.setClipToOutline(true);
                image.setOutlineProvider(android.view.ViewOutlineProvider.BACKGROUND);
                activity.loadPoster(poster,image);
                banner.addView(image);
                added=true;
            }
        }
        for(int i=0;i<banner.getChildCount();i++){
            View child=banner.getChildAt(i);
            if(!(child instanceof LinearLayout))continue;
            LinearLayout overlay=(LinearLayout)child;
            FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)overlay.getLayoutParams();
            lp.gravity=Gravity.BOTTOM|Gravity.LEFT;
            lp.width=-1;
            overlay.setLayoutParams(lp);
            overlay.setGravity(Gravity.BOTTOM|Gravity.LEFT);
            // The 126dp left padding is the 16dp margin, the 96dp poster and a 14dp gap. Without a
            // poster the padding stays at 16dp.
            overlay.setPadding(activity.dp(added?126:16),0,activity.dp(16),activity.dp(18));
            for(int j=0;j<overlay.getChildCount();j++){
                View item=overlay.getChildAt(j);
                if(item instanceof TextView&&j==0){
                    TextView title=(TextView)item;title.setTextSize(24);title.setGravity(Gravity.LEFT);title.setSingleLine(false);
                }
                // Any later text line containing a middle dot is treated as a metadata line and
                // recoloured.
                if(item instanceof TextView&&j>0){ TextView info=(TextView)item; if(info.getText().toString().contains("·")) info.setTextColor(0xFFD8CBFF); }
                if(item instanceof LinearLayout){
                    LinearLayout chips=(LinearLayout)item;chips.setGravity(Gravity.LEFT);
                    for(int k=0;k<chips.getChildCount();k++){
                        View chip=chips.getChildAt(k);
                        if(chip instanceof TextView){
                            TextView chipText=(TextView)chip; chipText.setTextSize(12); chipText.setPadding(activity.dp(10),activity.dp(4),activity.dp(10),activity.dp(4)); chipText.setBackground(strokePill(activity,14)); LinearLayout.LayoutParams chipLp=(LinearLayout.LayoutParams)chipText.getLayoutParams(); chipLp.rightMargin=activity.dp(8); chipText.setLayoutParams(chipLp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first row whose first child's description contains "View episodes". It hides that
     * button and puts a visible Play or Resume label in front of it, which forwards taps to the
     * hidden button. The remaining icon buttons get round outlined backgrounds.
     */
    static void detailsActions(MainActivity activity) {
        LinearLayout bar=null;
        for(int i=0;i<activity.content.getChildCount();i++){
            View child=activity.content.getChildAt(i); if(!(child instanceof LinearLayout))continue; LinearLayout layout=(LinearLayout)child;
            if(layout.getChildCount()>=1 && layout.getChildAt(0) instanceof TextView){ CharSequence description=layout.getChildAt(0).getContentDescription(); if(description!=null && description.toString().contains("View episodes")){ bar=layout; break; } }
        }
        if(bar==null)return;
        bar.setBackground(card(activity,28)); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(activity.dp(6),activity.dp(4),activity.dp(6),activity.dp(4));
        // The original button stays as the click target behind a new label with a play icon.
        final TextView hiddenButton=(TextView)bar.getChildAt(0);
        String label="Play";
        // "Resume" is used when the activity reports a last-watched entry for this title. Any
        // exception keeps "Play".
        try{ if(activity.detailsLastWatched()!=null)label="Resume"; }catch(Throwable ignored){}
        hiddenButton.setVisibility(View.GONE);
        // Zero width and weight make sure the hidden button takes no share of the row.
        LinearLayout.LayoutParams hiddenLp=(LinearLayout.LayoutParams)hiddenButton.getLayoutParams(); hiddenLp.width=0; hiddenLp.weight=0; hiddenButton.setLayoutParams(hiddenLp);
        TextView visible=activity.text(label,15,TXT,true); visible.setGravity(Gravity.CENTER); visible.setPadding(activity.dp(8),activity.dp(12),activity.dp(8),activity.dp(12));
        android.graphics.drawable.Drawable triangle=playTriangle(activity); triangle.setBounds(0,0,activity.dp(14),activity.dp(14));
        SpannableString spannable=new SpannableString("  "+label);
        // The span covers only the first of the two leading spaces, so the triangle replaces it
        // and the second space is the gap before the label.
        spannable.setSpan(new ImageSpan(triangle,ImageSpan.ALIGN_BOTTOM),0,1,0);visible.setText(spannable);
        // The copied content description is what lets detailsFlat later recognise this label as
        // the episodes button.
        visible.setContentDescription(hiddenButton.getContentDescription()); visible.setOnClickListener(view->hiddenButton.performClick());
        bar.addView(visible,0,new LinearLayout.LayoutParams(0,-2,1));
        for(int i=1;i<bar.getChildCount();i++){ View child=bar.getChildAt(i); if(child instanceof ImageView){ child.setBackground(strokePill(activity,24)); child.setPadding(activity.dp(10),activity.dp(10),activity.dp(10),activity.dp(10)); } }
    }

    /**
     * Draws a filled accent triangle pointing right. With a 32px size its corners are 8,3.84,
     * 27.2,16 and 8,28.16. detailsActions then sets the bounds to 14dp, so the bitmap is scaled.
     */
    static android.graphics.drawable.Drawable playTriangle(MainActivity activity) {
        int size=activity.dp(16);
        Bitmap bitmap=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(ACCENT);
        Path path=new Path(); path.moveTo(size*.25f,size*.12f); path.lineTo(size*.85f,size*.5f); path.lineTo(size*.25f,size*.88f); path.close();
        canvas.drawPath(path,paint);
        return new BitmapDrawable(activity.getResources(),bitmap);
    }

    /**
     * Two passes. The first works on text inside each row: it hides lines starting with ☰ and
     * relabels a line starting with ▷ as the trailer entry, hiding the row if nothing visible is
     * left. The second renames headings at both levels. Then comments inserts its placeholder.
     */
    static void detailsSections(MainActivity activity) {
        LinearLayout root=activity.content;
        for(int i=0;i<root.getChildCount();i++){
            View child=root.getChildAt(i);
            if(!(child instanceof LinearLayout))continue; LinearLayout layout=(LinearLayout)child;
            TextView trailer=null; boolean hasGenre=false;
            for(int j=0;j<layout.getChildCount();j++){
                View item=layout.getChildAt(j);
                if(item instanceof TextView){ String text=((TextView)item).getText().toString(); if(text.startsWith("☰")){item.setVisibility(View.GONE);hasGenre=true;} if(text.startsWith("▷"))trailer=(TextView)item; }
            }
            // The row is hidden only when it had a ☰ line, no ▷ line, and every child is now
            // hidden.
            if(hasGenre&&trailer==null){ boolean visibleChild=false; for(int j=0;j<layout.getChildCount();j++) if(layout.getChildAt(j).getVisibility()==View.VISIBLE)visibleChild=true; if(!visibleChild)layout.setVisibility(View.GONE); }
            if(trailer!=null){ trailer.setText("  Watch trailer on YouTube"); trailer.setTextSize(15); trailer.setTextColor(TXT); trailer.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); trailer.setGravity(Gravity.CENTER_VERTICAL); trailer.setPadding(activity.dp(18),activity.dp(16),activity.dp(18),activity.dp(16)); }
        }
        for(int i=0;i<root.getChildCount();i++){
            View child=root.getChildAt(i);
            if(child instanceof LinearLayout){
                LinearLayout layout=(LinearLayout)child;
                for(int j=0;j<layout.getChildCount();j++){
                    View item=layout.getChildAt(j);
                    if(item instanceof TextView){ TextView text=(TextView)item; String content=text.getText().toString(); if(content.equals("Cast")){text.setText("Characters & Voice Cast");text.setTextSize(20);} else if(content.equals("See all")){text.setText("See All ›");text.setTextColor(MUT);} }
                }
            }
            if(child instanceof TextView){
                TextView text=(TextView)child; String content=text.getText().toString();
                if(content.startsWith("☰"))text.setVisibility(View.GONE);
                else if(content.startsWith("▷")){ text.setText("  Watch trailer on YouTube"); text.setTextSize(15); text.setTextColor(TXT); text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD); text.setGravity(Gravity.CENTER_VERTICAL); text.setPadding(activity.dp(18),activity.dp(16),activity.dp(18),activity.dp(16)); text.setBackground(card(activity,20)); LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)text.getLayoutParams(); lp.bottomMargin=activity.dp(12); lp.topMargin=activity.dp(4); text.setLayoutParams(lp); text.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null); }
                else if(content.equals("Cast")){text.setText("Characters & Voice Cast");text.setTextSize(20);} else if(content.equals("Overview")){text.setTextSize(20);} else if(content.equals("Episodes")){text.setTextSize(20);}
            }
        }
        comments(activity);
    }

    /**
     * Inserts a Comments heading and a placeholder card. They go after the last "Cast not supplied
     * by this addon." line, or else just before the first "Episodes" heading.
     */
    static void comments(MainActivity activity) {
        LinearLayout root=activity.content; int insertAt=-1;
        for(int i=0;i<root.getChildCount();i++){
            View child=root.getChildAt(i); if(!(child instanceof TextView))continue;
            if("Cast not supplied by this addon.".contentEquals(((TextView)child).getText()))insertAt=i;
            // If "Episodes" is at index 7, insertAt becomes 6, and the heading and card land at 7
            // and 8, ahead of Episodes. If Episodes is first, insertAt is -1 and nothing is added.
            if("Episodes".contentEquals(((TextView)child).getText())&&insertAt<0)insertAt=i-1;
        }
        if(insertAt<0)return;
        LinearLayout heading=new LinearLayout(activity); heading.setGravity(Gravity.CENTER_VERTICAL); heading.addView(activity.text("Comments",20,TXT,true),new LinearLayout.LayoutParams(0,-2,1)); heading.setPadding(activity.dp(4),activity.dp(14),activity.dp(4),activity.dp(8));
        LinearLayout empty=new LinearLayout(activity); empty.setOrientation(LinearLayout.VERTICAL); empty.setBackground(card(activity,18)); empty.setPadding(activity.dp(16),activity.dp(16),activity.dp(16),activity.dp(16));
        empty.addView(activity.text("Comments are coming soon.",15,TXT,true));
        TextView noFake=activity.text("There is no comments service in Yoru yet. When it arrives, this section will show real viewer comments for this title - never sample posts.",12,MUT,false); noFake.setPadding(0,activity.dp(6),0,0); empty.addView(noFake);
        // The heading and card are inserted one after the other, so the card follows the heading.
        root.addView(heading,insertAt+1); root.addView(empty,insertAt+2);
    }

    /**
     * Gives card styling to episode rows two levels down: at least three children, a FrameLayout
     * first and a CheckBox last.
     */
    static void detailsEpisodes(MainActivity activity) {
        LinearLayout root=activity.content;
        for(int i=0;i<root.getChildCount();i++){
            View child=root.getChildAt(i);
            if(!(child instanceof LinearLayout))continue;
            LinearLayout list=(LinearLayout)child;
            for(int j=0;j<list.getChildCount();j++){
                View item=list.getChildAt(j);
                if(item instanceof LinearLayout){ LinearLayout card=(LinearLayout)item; if(card.getChildCount()>=3 && card.getChildAt(0) instanceof FrameLayout && card.getChildAt(card.getChildCount()-1) instanceof CheckBox){ item.setBackground(card(activity,16)); item.setPadding(activity.dp(6),activity.dp(10),activity.dp(10),activity.dp(10)); LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)item.getLayoutParams(); if(lp!=null){ lp.bottomMargin=activity.dp(10); item.setLayoutParams(lp);} } }
            }
        }
    }
}

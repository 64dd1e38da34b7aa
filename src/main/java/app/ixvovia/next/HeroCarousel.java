/*
 * Runs a swipeable hero carousel of cards built from a JSON array, with a blurred backdrop and a
 * dot indicator. One float position drives every card. Drags write it directly, goTo animates it,
 * and settle snaps it to a page, records the index, resets the slide clock, swaps the backdrop and
 * tells the host. A self-reposting frame runnable fills the slide clock and calls next when it is
 * full. It pauses while a touch, a drag or a glide is in progress, while the hero is off screen,
 * or while the host refuses. Card, Backdrop and Dots read the outer pos, index and progress and
 * call back into jump and the host.
 */
package app.ixvovia.next;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The home hero carousel.
 *
 * Everything hangs off one continuous `pos`: each card's scale, alpha and translation follow from its
 * offset to it, so a drag and a settle render through the identical transform.
 *
 * The backdrop is a Bitmap blurred with FrostBlur at 54 px wide and scaled back up.
 */
final class HeroCarousel extends FrameLayout {

    /**
     * Callbacks the carousel needs from its owner: colours, permission to auto-advance, an artwork
     * view per item whose Runnable runs when its image is ready, the two pill actions, and notice
     * each time settle lands on a new page.
     */
    interface Host {
        int background();

        int accent();

        boolean mayAdvance();

        FeaturedArtwork art(JSONObject item, Runnable onReady);

        void details(JSONObject item);

        void library(JSONObject item);

        void indexChanged(int index);
    }

    /**
     * SLIDE_MS is how long the clock takes to fill before advancing. GLIDE_MS is the length of
     * each animated move. The peek values are the scale and alpha a card reaches at one slot or
     * more from centre.
     */
    static final long SLIDE_MS = 6000;
    static final long GLIDE_MS = 400;
    static final float PEEK_SCALE = 0.86f;
    static final float PEEK_ALPHA = 0.55f;

    final Host host;
    final JSONArray items;
    final int count;
    final float density;
    final List<Card> cards = new ArrayList<>();

    final Backdrop backdrop;
    final Dots dots;

    /**
     * Set by measureCards; applyPositions does nothing while cardW is still zero.
     */
    int cardW, cardH, gap;

    // Continuous page position; index is the page it last settled on.
    int index;
    /**
     * On a wrapping strip pos may leave 0..count-1 during a glide, for example moving from 4 to 5
     * with five pages; offset and nearest fold it back, and settle resets it.
     */
    float pos;

    // The slide clock, 0..1 over SLIDE_MS; reaching 1 advances to the next slide.
    float progress;

    /**
     * lastFrame is zero whenever the clock is paused, so the first tick after a pause adds no
     * time.
     */
    long lastFrame;
    ValueAnimator glide;
    final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!isAttachedToWindow()) return;
            long now = SystemClock.uptimeMillis();
            // The frame gap is capped at 100 ms so one stalled frame cannot jump the clock; at
            // about 16 ms per frame progress grows by roughly 0.0027 each tick.
            long dt = lastFrame == 0 ? 0 : Math.min(100, now - lastFrame);
            lastFrame = now;
            // Tick only while idle, visible and allowed by the host; otherwise poll slowly.
            if (count > 1 && !touching && !dragging && (glide == null || !glide.isRunning())
                    && onScreen() && host.mayAdvance()) {
                progress += dt / (float) SLIDE_MS;
                if (progress >= 1f) {
                    progress = 0f;
                    next();
                }
                dots.invalidate();
                postOnAnimation(this);
                return;
            }
            // Clearing lastFrame means the resumed tick starts from dt 0 instead of counting the
            // paused time.
            lastFrame = 0;
            postDelayed(this, 200);
        }
    };

    /**
     * Cards are added between the backdrop and the dots, so child order gives draw order; the 10
     * by 10 card params are placeholders that onMeasure replaces. startIndex is clamped, so with
     * an empty array index stays 0.
     */
    HeroCarousel(Context c, Host h, JSONArray items, int startIndex, int topInset) {
        super(c);
        this.host = h;
        this.items = items;
        this.count = items.length();
        density = getResources().getDisplayMetrics().density;
        this.topInset = topInset;
        slop = android.view.ViewConfiguration.get(c).getScaledTouchSlop();
        // Clipping is off so cards translated a slot sideways, and their raised shadows, still
        // draw where they reach past the carousel's bounds.
        setClipChildren(false);
        setClipToPadding(false);

        backdrop = new Backdrop(c);
        addView(backdrop, new LayoutParams(-1, -1));

        for (int i = 0; i < count; i++) {
            Card card = new Card(c, items.optJSONObject(i), i);
            cards.add(card);
            addView(card, new LayoutParams(10, 10, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        }

        dots = new Dots(c);
        addView(dots, new LayoutParams(-1, dp(22), Gravity.TOP));

        index = Math.max(0, Math.min(count - 1, startIndex));
        pos = index;
    }

    int dp(float v) {
        return Math.round(v * density);
    }

    /** The height the hero needs at this width: the top inset, the cards and the dot row. */
    int preferredHeight(int width) {
        // Uses the same formula as onMeasure, so a caller can size the hero before it is measured.
        measureCards(width);
        return topInset + cardH + dp(40);
    }

    final int topInset;

    /** Cards take the full width; the height is 1.15 times the width, capped at 420 dp. */
    void measureCards(int availPx) {
        gap = dp(12);
        cardW = availPx - dp(0);
        // For example, a 1080 px width at density 3 gives cardH = min(1242, 1260) = 1242 px.
        cardH = Math.min(Math.round(cardW * 1.15f), dp(420));
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int availPx = MeasureSpec.getSize(wSpec);
        measureCards(availPx);
        // Touch the children's params only when the size really changed.
        for (Card card : cards) {
            LayoutParams lp = (LayoutParams) card.getLayoutParams();
            if (lp.width != cardW || lp.height != cardH || lp.topMargin != topInset) {
                lp.width = cardW;
                lp.height = cardH;
                lp.topMargin = topInset;
                card.setLayoutParams(lp);
            }
        }
        LayoutParams dotsLp = (LayoutParams) dots.getLayoutParams();
        if (dotsLp.topMargin != topInset + cardH + dp(12)) {
            dotsLp.topMargin = topInset + cardH + dp(12);
            dots.setLayoutParams(dotsLp);
        }
        // The height is forced to exactly the preferredHeight value, whatever the parent offers.
        super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(topInset + cardH + dp(40), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Positions are reapplied after every layout because the pivots and translations depend on
        // the measured card size.
        applyPositions();
    }

    /** Signed distance of this card from the centred page; with more than two pages the strip wraps. */
    float offset(int i) {
        // Worked example with five pages and pos 0: card 4 gives raw 4, which is past 2.5, so it
        // becomes -1 and sits one slot left; card 3 becomes -2 and is hidden. With one or two
        // pages the plain difference is kept.
        float raw = i - pos;
        if (count > 2) {
            raw = (raw % count + count) % count;
            if (raw > count / 2f) raw -= count;
        }
        return raw;
    }

    /** Scales, fades and places every card from its offset to the current position. */
    void applyPositions() {
        if (cardW == 0) return;
        // slot is the distance between neighbouring card centres: 93% of a card width plus the
        // gap.
        float slot = cardW * 0.93f + gap;
        for (Card c : cards) {
            float f = offset(c.index);
            float near = Math.min(1f, Math.abs(f));
            // At f = 0.5 a card has scale 0.93 and alpha 0.775; from one slot out both sit at the
            // peek values.
            float s = PEEK_SCALE + (1f - PEEK_SCALE) * (1f - near);
            float a = PEEK_ALPHA + (1f - PEEK_ALPHA) * (1f - near);
            // Beyond one slot alpha keeps falling linearly to zero at two slots, e.g. f = 1.5
            // gives 0.55 * 0.5 = 0.275, which lines up with the visibility cut below.
            if (Math.abs(f) > 1f) a *= Math.max(0f, 2f - Math.abs(f));
            c.setPivotX(cardW / 2f);
            c.setPivotY(cardH / 2f);
            c.setScaleX(s);
            c.setScaleY(s);
            c.setTranslationX(f * slot);
            c.setAlpha(a);
            // The centred card is raised by up to 3 dp so it draws above neighbours that overlap
            // it.
            c.setTranslationZ((1f - near) * dp(3));
            c.setVisibility(Math.abs(f) < 2f ? VISIBLE : INVISIBLE);
            // centre decides whether a tap opens details or calls jump, and whether the card lets
            // its pills receive touches.
            c.setCentre(Math.abs(f) < 0.5f);
        }
        backdrop.invalidate();
        dots.invalidate();
    }

    int nearest() {
        // Rounds pos and folds it into 0..count-1, e.g. pos -1 with five pages gives 4.
        int i = Math.round(pos);
        return ((i % count) + count) % count;
    }

    void goTo(float target) {
        // Cancelling first sets the old glide's cancelled flag, so its end callback does not
        // settle.
        if (glide != null) glide.cancel();
        // Two pages do not wrap, so clamp the target to the pair.
        if (count <= 2) target = Math.max(0, Math.min(count - 1, target));
        final float from = pos;
        final float to = target;
        // The animator runs from 0 to 1 and is mapped onto from..to, so each call starts from
        // wherever pos currently is.
        glide = ValueAnimator.ofFloat(0f, 1f);
        glide.setDuration(GLIDE_MS);
        glide.setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
        glide.addUpdateListener(a -> {
            pos = from + (to - from) * (float) a.getAnimatedValue();
            applyPositions();
        });
        glide.addListener(new android.animation.AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel as well, so this flag is what
            // tells a finished glide from an interrupted one.
            boolean cancelled;

            @Override
            public void onAnimationCancel(android.animation.Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator a) {
                if (cancelled) return; // a drag took it over; do not snap to where it was going
                pos = to;
                settle();
            }
        });
        glide.start();
    }

    void settle() {
        int i = nearest();
        // Only a wrapping strip snaps the position back into range.
        if (count > 2) pos = i;
        applyPositions();
        // Only a change of page resets the clock, swaps the backdrop and calls indexChanged; a
        // glide that returns to the same page does none of these.
        if (i != index) {
            index = i;
            progress = 0f;
            // show returns early on a null bitmap, on the bitmap already shown, or when blurring
            // fails.
            backdrop.show(cards.get(i).art.image);
            host.indexChanged(i);
        }
        dots.invalidate();
    }

    void next() {
        if (count < 2) return;
        // The pair branch uses index rather than pos because goTo clamps a pair's target to 0..1,
        // so adding one from page 1 would go nowhere.
        if (count == 2) {
            // Two pages: go to the other one.
            goTo(index == 0 ? 1 : 0);
            return;
        }
        // Targets one page past the rounded position, so on a wrapping strip pos can climb past
        // count - 1 until settle folds it back.
        goTo(Math.round(pos) + 1);
    }

    /** Brings the tapped slide to the centre. */
    void jump(int to) {
        if (count < 2 || to == index) return;
        if (count == 2) {
            goTo(to);
        } else {
            // Go the short way round the wrapping strip.
            float delta = offset(to);
            // For example, with five pages, pos 0 and to = 4, offset is -1, so the glide goes to
            // -1 and settle maps it to page 4.
            goTo(Math.round(pos + delta));
        }
    }

    boolean onScreen() {
        // On screen only while at least half of the hero is visible.
        Rect r = new Rect();
        return isShown() && getGlobalVisibleRect(r) && r.height() >= getHeight() / 2;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        lastFrame = 0;
        // Removing the runnable before posting keeps a re-attach from starting a second clock
        // loop.
        removeCallbacks(frame);
        post(frame);
        // The empty check covers an empty item list, where index is 0 but no card exists.
        backdrop.show(cards.isEmpty() ? null : cards.get(index).art.image);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        // A glide cancelled here keeps a detached view from settling, since its cancelled flag
        // skips settle.
        if (glide != null) glide.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent e) {
        // With a single slide there is nothing to drag, so touches stay with the children and parent.
        if (count < 2) return false;
        // A down is claimed only when a glide is running, so children such as the pills still get
        // ordinary taps.
        int action = e.getActionMasked();
        switch (action) {
            case android.view.MotionEvent.ACTION_DOWN:
                downX = e.getX();
                downY = e.getY();
                downPos = pos;
                touching = true;
                dragging = false;
                if (velocity != null) velocity.recycle();
                velocity = android.view.VelocityTracker.obtain();
                velocity.addMovement(e);
                if (glide != null && glide.isRunning()) {
                    // A glide is in flight; take over from where it is.
                    glide.cancel();
                    // Returning true sends the rest of the gesture to onTouchEvent already in
                    // dragging mode, starting from the frozen pos.
                    dragging = true;
                    downPos = pos;
                    return true;
                }
                return false;
            case android.view.MotionEvent.ACTION_MOVE:
                if (velocity != null) velocity.addMovement(e);
                float dx = e.getX() - downX;
                float dy = e.getY() - downY;
                // Stay out of a vertical scroll: claim only when the drag is clearly horizontal.
                if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                    dragging = true;
                    // downX is reset at the claim point so pos does not jump by the slop distance
                    // once the drag starts.
                    downX = e.getX();
                    downPos = pos;
                    // Stops an enclosing scroller from taking the gesture back while the carousel
                    // drags.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            case android.view.MotionEvent.ACTION_UP:
            case android.view.MotionEvent.ACTION_CANCEL:
                // touching is cleared on up, so the frame clock can resume once any glide ends.
                touching = false;
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent e) {
        // Reached for the rest of a gesture after an intercept claimed it, or for events that no
        // child consumed.
        if (count < 2) return super.onTouchEvent(e);
        if (velocity == null) velocity = android.view.VelocityTracker.obtain();
        velocity.addMovement(e);
        float slot = cardW * 0.93f + gap;
        switch (e.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                touching = true;
                downX = e.getX();
                downPos = pos;
                return true;
            case android.view.MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(e.getX() - downX) > slop) {
                    dragging = true;
                    downX = e.getX();
                    downPos = pos;
                }
                if (dragging) {
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    // One slot of finger travel moves pos by one page, and dragging left increases
                    // pos. With two pages the clamp below keeps pos within -0.25 to 1.25.
                    pos = downPos - (e.getX() - downX) / slot;
                    // A pair does not wrap, so only a little overdrag past either end is allowed.
                    if (count <= 2) pos = Math.max(-0.25f, Math.min(count - 0.75f, pos));
                    applyPositions();
                }
                return true;
            case android.view.MotionEvent.ACTION_UP:
            case android.view.MotionEvent.ACTION_CANCEL:
                touching = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (dragging) {
                    dragging = false;
                    // The argument 1000 makes the velocity pixels per second.
                    velocity.computeCurrentVelocity(1000);
                    float vx = velocity.getXVelocity();
                    // A fling moves one page in its direction; a slow drag snaps to the nearest page.
                    float target = Math.round(pos);
                    float v = dp(500);
                    // The threshold is 500 dp per second. A fast leftward fling from pos 2.3
                    // rounds to 2, which is not ahead, so it goes to floor + 1 = 3. From 2.6
                    // rounding already gives 3 and the fling adds nothing. The rightward case
                    // mirrors this with ceil - 1.
                    if (vx < -v && target <= pos) {
                        target = (float) Math.floor(pos) + 1f;
                    } else if (vx > v && target >= pos) {
                        target = (float) Math.ceil(pos) - 1f;
                    }
                    progress = 0f; // the slide clock resets when the slide does
                    // goTo clamps this target for a pair, and settle folds it back into range for
                    // a wrapping strip.
                    goTo(target);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Gesture state shared by the intercept and touch handlers; touching and dragging also pause
     * the slide clock in frame.
     */
    float downX, downY, downPos;
    boolean touching, dragging;
    android.view.VelocityTracker velocity;
    /**
     * The platform touch slop in pixels: how far a finger must move before a drag is recognised.
     */
    final int slop;

    /** One slide: the artwork, a bottom wash, a rim, the title, metadata chips and the Details and
     *  Library pills. */
    final class Card extends FrameLayout {
        final int index;
        final FeaturedArtwork art;
        final JSONObject item;
        boolean centre;

        Card(Context c, JSONObject it, int index) {
            super(c);
            this.index = index;
            // A null item becomes an empty object, so every opt lookup below falls back to its
            // default.
            this.item = it != null ? it : new JSONObject();
            float radius = dp(26);
            setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(View v, android.graphics.Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
                }
            });
            // Clipping to the rounded outline trims the artwork and the overlays to the 26 dp
            // corners.
            setClipToOutline(true);
            android.graphics.drawable.GradientDrawable plate = new android.graphics.drawable.GradientDrawable();
            plate.setColor(0xFF15131F);
            plate.setCornerRadius(radius);
            setBackground(plate);

            // The callback compares this card's index with the carousel's current page. The null
            // check on art covers a callback that runs before host.art has returned and the field
            // is assigned.
            art = host.art(item, () -> {
                // The load may land late; repaint the backdrop only for the current page.
                if (this.index == HeroCarousel.this.index && Card.this.art != null) {
                    backdrop.show(Card.this.art.image);
                }
            });
            addView(art, new LayoutParams(-1, -1));

            // Bottom wash over the art for legible text.
            View fade = new View(c);
            fade.setBackground(new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {0x00000000, 0x00000000, 0x8C05040A, 0xF205040A}));
            addView(fade, new LayoutParams(-1, -1));

            View rim = new View(c);
            android.graphics.drawable.GradientDrawable edge = new android.graphics.drawable.GradientDrawable();
            edge.setColor(0x00000000);
            edge.setCornerRadius(radius);
            edge.setStroke(Math.max(1, dp(1)), 0x2EFFFFFF);
            rim.setBackground(edge);
            addView(rim, new LayoutParams(-1, -1));

            LinearLayout body = new LinearLayout(c);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(18), 0, dp(18), dp(18));

            TextView title = new TextView(c);
            title.setText(item.optString("name", "Title"));
            title.setTextColor(0xFFFFFFFF);
            title.setTextSize(27);
            title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            title.setMaxLines(2);
            title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            title.setLetterSpacing(-0.01f);
            title.setShadowLayer(dp(6), 0, dp(1), 0xAA000000);
            body.addView(title);

            LinearLayout meta = new LinearLayout(c);
            meta.setGravity(Gravity.CENTER_VERTICAL);
            String rating = DetailMetadata.rating(item);
            // Both an empty rating and the text null are skipped, so no chip shows an empty or
            // null value.
            if (!rating.isEmpty() && !"null".equals(rating)) meta.addView(chip("★ " + rating, 0xFFFFC94D));
            String year = item.optString("releaseInfo", item.optString("year", "")).trim();
            // The year text is cut to nine characters, enough for a span such as 2019–2023.
            if (year.length() > 9) year = year.substring(0, 9);
            if (!year.isEmpty() && !"null".equals(year)) meta.addView(chip(year, 0xFFFFFFFF));
            List<String> genres = DetailMetadata.genres(item);
            for (int i = 0; i < Math.min(2, genres.size()); i++) {
                meta.addView(chip(genres.get(i), 0xFFFFFFFF));
            }
            // The item type appears only when no rating, year or genre chip was added, with its
            // first letter capitalised, e.g. movie becomes Movie.
            if (meta.getChildCount() == 0) {
                String type = item.optString("type", "");
                if (!type.isEmpty()) meta.addView(chip(type.substring(0, 1).toUpperCase() + type.substring(1), 0xFFFFFFFF));
            }
            // The chip row never wraps; a row longer than the card scrolls sideways.
            LinearLayout.LayoutParams metaLp = new LinearLayout.LayoutParams(-1, -2);
            metaLp.topMargin = dp(8);
            HorizontalScrollView metaRow = new HorizontalScrollView(c);
            metaRow.setHorizontalScrollBarEnabled(false);
            metaRow.addView(meta);
            body.addView(metaRow, metaLp);

            // 46 dp tall pills: Details at weight 1.15, Library at weight 1.
            LinearLayout buttons = new LinearLayout(c);
            buttons.setGravity(Gravity.CENTER_VERTICAL);

            TextView details = pill("▶  Details", true);
            details.setOnClickListener(v -> host.details(item));
            details.setContentDescription("Details for " + title.getText());
            TextView library = pill("+  Library", false);
            library.setOnClickListener(v -> host.library(item));
            library.setContentDescription("Add " + title.getText() + " to library");

            LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(0, dp(46), 1.15f);
            l1.rightMargin = dp(10);
            buttons.addView(details, l1);
            buttons.addView(library, new LinearLayout.LayoutParams(0, dp(46), 1f));
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, -2);
            bl.topMargin = dp(14);
            body.addView(buttons, bl);

            addView(body, new LayoutParams(-1, -2, Gravity.BOTTOM));

            // The centre card opens Details; a tapped side card is brought to the centre.
            setOnClickListener(v -> {
                // centre is refreshed by applyPositions on every position change, so a tap acts on
                // the card's current place.
                if (centre) host.details(item);
                else jump(this.index);
            });
            setContentDescription("Featured: " + title.getText());
        }

        /**
         * Called from applyPositions on every pass; true only while the card is within half a slot
         * of centre.
         */
        void setCentre(boolean c) {
            centre = c;
        }

        @Override
        public boolean onInterceptTouchEvent(android.view.MotionEvent e) {
            // Side cards take every touch themselves, so their pills cannot be pressed.
            return !centre || super.onInterceptTouchEvent(e);
        }

        /**
         * Builds a bold single-line label on a translucent rounded capsule with a 6 dp right
         * margin, ready for the meta row.
         */
        TextView chip(String s, int color) {
            TextView t = new TextView(getContext());
            t.setText(s);
            t.setTextColor(color);
            t.setTextSize(12);
            t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            t.setSingleLine(true);
            t.setPadding(dp(10), dp(4), dp(10), dp(4));
            android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
            d.setColor(0x33FFFFFF);
            d.setCornerRadius(dp(20));
            d.setStroke(Math.max(1, dp(1)), 0x22FFFFFF);
            t.setBackground(d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(6);
            t.setLayoutParams(lp);
            return t;
        }

        /**
         * The primary pill uses the host accent colour as its fill with dark text; the other is
         * translucent with a thin light stroke. Its size comes from the weighted params the caller
         * passes.
         */
        TextView pill(String label, boolean primary) {
            TextView b = new TextView(getContext());
            b.setText(label);
            b.setGravity(Gravity.CENTER);
            b.setTextSize(15);
            b.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            b.setSingleLine(true);
            android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
            d.setCornerRadius(dp(23));
            if (primary) {
                d.setColor(host.accent());
                b.setTextColor(0xFF15131F);
            } else {
                d.setColor(0x2EFFFFFF);
                d.setStroke(Math.max(1, dp(1)), 0x55FFFFFF);
                b.setTextColor(0xFFFFFFFF);
            }
            b.setBackground(d);
            b.setFocusable(true);
            return b;
        }
    }

    /** The backdrop: a 54 px-wide FrostBlur of the centred card's art, crossfading over 600 ms on
     *  change. */
    final class Backdrop extends View {
        /**
         * source is the last unblurred art shown and is used only to skip repeats; current and
         * previous are the blurred results being crossfaded.
         */
        Bitmap current, previous, source;
        float fade = 1f;
        ValueAnimator fader;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        final Paint shade = new Paint();
        final Paint mask = new Paint();

        Backdrop(Context c) {
            super(c);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void show(Bitmap art) {
            // Skipping a repeat of the same source keeps a repeated show call from restarting the
            // crossfade.
            if (art == null || art.isRecycled() || art == source) return;
            source = art;
            Bitmap blurred = blur(art);
            // A failed blur keeps the backdrop that is already showing.
            if (blurred == null) return;
            // The old blur becomes previous, drawn at full opacity under the new one while fade
            // rises from 0 to 1.
            previous = current;
            current = blurred;
            if (fader != null) fader.cancel();
            fade = 0f;
            fader = ValueAnimator.ofFloat(0f, 1f);
            fader.setDuration(600);
            fader.addUpdateListener(a -> {
                fade = (float) a.getAnimatedValue();
                invalidate();
            });
            fader.start();
        }

        /** Scales the art to 54 px wide (8 to 120 px tall) and blurs it twice; null on failure. */
        Bitmap blur(Bitmap art) {
            try {
                int w = 54;
                // The height keeps the aspect ratio at 54 px wide, clamped to 8..120: 300 by 450
                // art gives 81, very wide art gives 8, and very tall art stops at 120.
                int h = Math.max(8, Math.round(art.getHeight() * (w / (float) art.getWidth())));
                if (h > 120) h = 120;
                Bitmap bm = Bitmap.createScaledBitmap(art, w, h, true);
                int[] px = new int[w * h];
                bm.getPixels(px, 0, w, 0, 0, w, h);
                // createScaledBitmap can return its input when no scaling is needed, so only a new
                // intermediate is recycled.
                if (bm != art) bm.recycle();
                int[] out = FrostBlur.blur(FrostBlur.blur(px, w, h, 4), w, h, 3);
                return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
            } catch (Throwable ignored) {
                return null;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w == 0 || h == 0) return;
            // The offscreen layer confines the DST_IN mask to the backdrop's own pixels, so the
            // faded edges show whatever lies behind the view rather than black.
            int save = canvas.saveLayer(0, 0, w, h, null);

            // Before the first show both bitmaps are null, and drawCover draws nothing.
            if (previous != null && fade < 1f) drawCover(canvas, previous, 255);
            drawCover(canvas, current, Math.round(fade * 255));

            shade.setShader(null);
            shade.setColor(0x5E000000);
            canvas.drawRect(0, 0, w, h, shade);

            // DST_IN mask: the backdrop fades in below the top inset and out toward the bottom.
            mask.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
            // Worked at density 1 with a 100 px inset on a 500 px view: s0 = 66/500 = 0.132, s1 =
            // 136/500 = 0.272, s2 = 0.5, s3 = 0.78, s4 = 1. The max calls keep the stops
            // non-decreasing when the inset is large relative to the height.
            float s0 = Math.max(0f, (topInset - dp(34)) / (float) h);
            float s1 = Math.max(s0 + 0.01f, Math.min(0.5f, (topInset + dp(36)) / (float) h));
            float s2 = Math.max(0.5f, s1);
            float s3 = Math.max(0.78f, s2);
            float s4 = Math.max(1f, s3);
            mask.setShader(new android.graphics.LinearGradient(0, 0, 0, h,
                    new int[] {0x00, 0x00, 0x80000000, 0xFF000000, 0xFF000000, 0x99000000, 0x00},
                    new float[] {0f, s0, (s0 + s1) / 2f, s1, s2, s3, s4}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, mask);

            canvas.restoreToCount(save);
        }

        void drawCover(Canvas canvas, Bitmap bm, int alpha) {
            if (bm == null || bm.isRecycled()) return;
            int w = getWidth(), h = getHeight();
            // Centre-crops with 15% to spare: a 54 by 81 blur in a 1080 by 1400 view scales by
            // max(20, 17.28) * 1.15 = 23, so it draws 1242 by 1863 centred and the edges overflow.
            float scale = Math.max(w / (float) bm.getWidth(), h / (float) bm.getHeight()) * 1.15f;
            float dw = bm.getWidth() * scale, dh = bm.getHeight() * scale;
            paint.setAlpha(alpha);
            canvas.drawBitmap(bm, null, new RectF((w - dw) / 2f, (h - dh) / 2f,
                    (w + dw) / 2f, (h + dh) / 2f), paint);
        }
    }

    // --- The indicator ---------------------------------------------------------------------------
    // The active pill is 26 dp wide and fills with the slide clock; every other dot is 7 dp wide,
    // 6 dp apart, and the row is centred. A tap on a dot jumps to that slide.
    final class Dots extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Dots(Context c) {
            super(c);
            setContentDescription("Slide position");
        }

        float activeW() {
            return dp(26);
        }

        float dotW() {
            return dp(7);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (count < 2) return;
            float gap = dp(6);
            float h = dp(6);
            // With five slides at density 1 the row is 26 + 4 * 7 + 4 * 6 = 78 px wide.
            float total = activeW() + (count - 1) * dotW() + (count - 1) * gap;
            float left = (getWidth() - total) / 2f;
            float top = (getHeight() - h) / 2f;
            int accent = host.accent();

            for (int i = 0; i < count; i++) {
                // The pill follows index, the settled page, so it moves only after a glide settles
                // and not during a drag.
                boolean active = (i == index);
                float w = active ? activeW() : dotW();
                RectF r = new RectF(left, top, left + w, top + h);
                paint.setColor(active ? 0x40FFFFFF : 0x4DFFFFFF);
                float rad = h / 2f;
                canvas.drawRoundRect(r, rad, rad, paint);
                if (active) {
                    // The fill never drops below 8%, so the pill shows a rounded stub even when
                    // the clock has just reset.
                    float f = Math.max(0.08f, Math.min(1f, progress));
                    paint.setColor(accent);
                    canvas.drawRoundRect(new RectF(left, top, left + w * f, top + h), rad, rad, paint);
                }
                left += w + gap;
            }
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent e) {
            if (count < 2) return false;
            // Down and move are consumed so that the up arrives here; only the up selects a dot.
            if (e.getActionMasked() != android.view.MotionEvent.ACTION_UP) return true;
            float gap = dp(6);
            float total = activeW() + (count - 1) * dotW() + (count - 1) * gap;
            float left = (getWidth() - total) / 2f;
            for (int i = 0; i < count; i++) {
                float w = (i == index) ? activeW() : dotW();
                // Each hit area is widened by the gap on both sides, so neighbouring areas overlap
                // and the lower index wins; a tap on the active pill reaches jump, which ignores
                // the current index.
                if (e.getX() >= left - gap && e.getX() <= left + w + gap) {
                    progress = 0f;
                    jump(i);
                    return true;
                }
                left += w + gap;
            }
            return true;
        }
    }
}

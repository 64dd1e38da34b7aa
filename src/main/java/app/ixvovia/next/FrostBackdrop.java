/*
 * Renders a blurred, frosted backdrop view and hands out Pane drawables that paint a matching
 * slice of that blur behind other views. requestFrame runs on the UI thread and records the size,
 * version, time and wallpaper. It then queues renderFrame on one worker thread, which draws the
 * scene at 180 px wide, blurs it with FrostBlur and, in glass mode, boosts its colours. applyFrame
 * then runs back on the main looper, discards results whose version is stale, and invalidates the
 * view and every live pane. Static volatile flags act as global style settings read on both
 * threads, and panes are tracked by weak reference and repainted from scroll and layout listeners.
 * dispose stops the tick and the worker.
 */
package app.ixvovia.next;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FrostBackdrop extends View {

    /**
     * Process-wide style switches shared by every backdrop and pane; they are volatile because
     * renderFrame and drawScene read GLASS, MANGA, BLUR_R and QUIET on the worker thread.
     */
    static volatile boolean GLASS = true;
    static volatile int BLUR_R = 9;
    static volatile float TINT = 1f;
    static volatile float TONE = 0f;
    static volatile boolean EDGE = true;
    static volatile int TINT_RGB = 0;
    static volatile boolean QUIET = false;
    static volatile boolean PHONE = false;
    static volatile boolean MANGA = false;
    static volatile boolean DUSK = false;
    /**
     * restyle increments this counter, and each Pane compares it with its lqGen to learn that its
     * cached liquid gradients must be rebuilt.
     */
    static volatile int STYLE_GEN = 0;

    /**
     * Per-pane override of TINT, TONE, EDGE and TINT_RGB; drawLiquid reads these fields when a
     * pane has a Style and falls back to the statics when it has none.
     */
    static final class Style {
        float tint, tone;
        boolean edge;
        int rgb;
        Style(float tint, float tone, boolean edge, int rgb) {
            this.tint = tint; this.tone = tone; this.edge = edge; this.rgb = rgb;
        }
    }

    /**
     * Alternative blur source for a pane: bitmap supplies the layer, and map fills the matrix from
     * the host view's space into it or returns false to skip the fill for that draw.
     */
    interface Sampler {
        Bitmap bitmap();
        boolean map(View anchor, Matrix m);
    }

    private static final int BASE_COLOR = 0xFF080910;

    /**
     * True only when animation was requested and the system animator duration scale is not zero;
     * it gates orb drift and the 500 ms tick loop.
     */
    final boolean motion;
    final int opacity;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    Bitmap blurred;
    Bitmap scene;
    boolean pearl;
    boolean pureBlack;
    Bitmap wallpaper;
    int[] scrimColors;
    Sampler defaultSampler;
    /**
     * Time value the current scene was rendered with, so onDraw redraws the orbs at the same
     * positions as the blurred copy.
     */
    float frameTime;
    /**
     * busy blocks a second render while one is in flight, and version is bumped whenever the
     * inputs change so applyFrame can drop results rendered from old inputs.
     */
    boolean busy;
    boolean dead;
    int version;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued renders run one after another and never overlap.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Runnable tick = new Runnable() { @Override public void run() { requestFrame(); } };

    boolean scrolling;
    boolean refreshQueued;
    /**
     * Runs on the next animation frame after a scroll; the scrolling flag makes refreshPanes skip
     * sticky panes, and finally resets it even if refreshPanes throws.
     */
    final Runnable refreshFrame = new Runnable() {
        @Override public void run() {
            refreshQueued = false;
            scrolling = true;
            try { refreshPanes(); } finally { scrolling = false; }
        }
    };
    ViewTreeObserver paneObserver;
    final Rect visibleRect = new Rect();
    final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override public final void onScrollChanged() {
            // Collapses a burst of scroll callbacks within one frame into a single refresh.
            if (refreshQueued) return;
            refreshQueued = true;

            postOnAnimation(refreshFrame);
        }
    };
    final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public final void onGlobalLayout() { refreshPanes(); }
    };
    /**
     * Weak references keep discarded drawables collectable; refreshPanes removes entries that were
     * cleared.
     */
    final ArrayList<WeakReference<Pane>> panes = new ArrayList<WeakReference<Pane>>();
    /**
     * Origin of the animation clock: t = elapsed ms / 18000, so one radian of orb phase takes 18
     * seconds.
     */
    long start = System.currentTimeMillis();

    FrostBackdrop(Context context, boolean animate, int opacity) {
        super(context);
        this.opacity = opacity;

        android.content.ContentResolver cr = context.getContentResolver();
        this.motion = animate && Settings.Global.getFloat(cr, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }

    /**
     * Sticky panes are skipped by scroll-driven refreshes and repositioned only on layout passes
     * or their own draws.
     */
    Drawable posterPane(int cornerDp, float radiusScale) {
        Pane p = (Pane) pane(cornerDp, radiusScale);
        p.sticky = true;
        return p;
    }

    /**
     * Dock panes drop the sampler, so they always read the backdrop's own blurred bitmap, and
     * liquidNow decides their look on each draw. snap insets 8 dp top and bottom, e.g. 24 px at
     * density 3.
     */
    Drawable dockPane(boolean snap) {
        Pane p = (Pane) pane(GLASS ? 34 : 25, 0.28f);
        p.sampler = null;
        p.liquid = false;
        p.dockSkin = true;

        p.verticalInset = snap ? getResources().getDisplayMetrics().density * 8f : 0f;
        return p;
    }

    /**
     * Each new pane copies the current defaultSampler; changing defaultSampler later leaves
     * existing panes unchanged.
     */
    Drawable pane(int cornerDp, float radiusScale) {
        Pane p = new Pane(this, cornerDp, radiusScale);
        p.sampler = defaultSampler;
        panes.add(new WeakReference<Pane>(p));
        return p;
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // A new size makes any frame in flight stale, because its aspect no longer matches, so the
        // version is bumped before rendering again.
        version++;
        requestFrame();
    }

    /**
     * Three outcomes: pure black only repaints, see-through mode drops the bitmaps and lets onDraw
     * paint the scrim, and otherwise a background render starts when idle, sized, visible and not
     * disposed.
     */
    void requestFrame() {
        if (pureBlack) {
            invalidate();
            return;
        }

        if (seeThrough()) {
            scene = null;
            blurred = null;
            invalidate();
            for (WeakReference<Pane> ref : panes) {
                Pane p = ref.get();
                if (p != null) p.invalidateSelf();
            }
            return;
        }
        if (dead || busy || getWidth() == 0 || getHeight() == 0
                || getWindowVisibility() != VISIBLE) return;
        busy = true;
        // All inputs are captured here on the UI thread. Height keeps the view's aspect at width
        // 180, clamped to 1..640: a 1080x2340 view gives round(180*2340/1080) = 390.
        final int v = version;
        final int w = 180;
        final int h = Math.min(640, Math.max(1, Math.round(w * getHeight() / (float) getWidth())));
        // Orb phase in radians; it stays at 0 when motion is off, so the scene is static.
        final float t = motion ? (System.currentTimeMillis() - start) / 18000f : 0f;
        final Bitmap wp = wall();
        worker.execute(new Runnable() {
            @Override public void run() { renderFrame(w, h, t, wp, v); }
        });
    }

    /**
     * Worker-thread body. An OutOfMemoryError or RuntimeException leaves bg or blur null, and
     * applyFrame then frees whatever was made. If only the boost step fails, the unboosted blur is
     * kept and used.
     */
    void renderFrame(final int w, final int h, final float t, Bitmap wp, final int v) {
        Bitmap bg = null, blur = null;
        try {
            bg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawScene(new Canvas(bg), w, h, t, wp);
            int[] px = new int[w * h];
            bg.getPixels(px, 0, w, 0, 0, w, h);
            // In glass mode the radius is BLUR_R clamped to 1..12 (20 becomes 12, 0 becomes 1);
            // otherwise it is fixed at 5.
            int radius = GLASS && !MANGA ? Math.max(1, Math.min(12, BLUR_R)) : 5;
            blur = Bitmap.createBitmap(FrostBlur.blur(px, w, h, radius), w, h,
                    Bitmap.Config.ARGB_8888);

            // Saturation 1.8 is applied first, then postConcat adds the brightness matrix: each
            // RGB channel times 1.06 plus 4 out of 255.
            if (GLASS && !MANGA) {
                Bitmap boosted = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                float s = 1.8f;
                ColorMatrix sat = new ColorMatrix();

                sat.setSaturation(s);
                ColorMatrix brt = new ColorMatrix(new float[] {
                        1.06f,0,0,0,4f, 0,1.06f,0,0,4f, 0,0,1.06f,0,4f, 0,0,0,1,0});
                sat.postConcat(brt);
                Paint bp = new Paint(Paint.FILTER_BITMAP_FLAG);
                bp.setColorFilter(new ColorMatrixColorFilter(sat));
                new Canvas(boosted).drawBitmap(blur, 0, 0, bp);
                // The plain blur is recycled only after it has been drawn into the boosted copy.
                blur.recycle();
                blur = boosted;
            }
        } catch (OutOfMemoryError ignored) {

        } catch (RuntimeException ignored) {

        }
        final Bitmap fbg = bg, fblur = blur;
        // Results go back to the main looper, the only thread that assigns scene, blurred and
        // busy.
        ui.post(new Runnable() {
            @Override public void run() { applyFrame(v, fbg, fblur, t); }
        });
    }

    void applyFrame(int v, Bitmap bg, Bitmap blur, float t) {
        // busy is cleared first so the retry below can start. A stale version frees both bitmaps
        // and requests a frame from the current inputs instead.
        busy = false;
        if (dead || v != version) {
            if (bg != null) bg.recycle();
            if (blur != null) blur.recycle();
            if (!dead) requestFrame();
            return;
        }
        // A frame is shown only when both bitmaps exist; the parent is invalidated along with the
        // view and each live pane.
        if (bg != null && blur != null) {
            scene = bg;
            blurred = blur;
            frameTime = t;
            invalidate();
            if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).invalidate();
            for (WeakReference<Pane> ref : panes) {
                Pane p = ref.get();
                if (p != null) p.invalidateSelf();
            }
        } else {
            if (bg != null) bg.recycle();
            if (blur != null) blur.recycle();
        }
        // The tick loop continues only for the generated scene (no wallpaper), after a successful
        // frame, while visible. Each tick renders a frame whose apply schedules the next, so about
        // two frames per second plus render time.
        if (motion && wall() == null && !dead && bg != null && blur != null
                && getWindowVisibility() == VISIBLE) {
            ui.postDelayed(tick, 500);
        }
    }

    void restyle() {
        // Panes rebuild their gradient caches on their next draw because lqGen no longer matches.
        STYLE_GEN++;
        for (WeakReference<Pane> ref : panes) {
            Pane p = ref.get();
            if (p != null) p.invalidateSelf();
        }
    }

    void reblur() {

        // Forces a fresh render even while one runs: the bumped version makes the running result
        // get discarded, and clearing busy lets this request queue behind it.
        version++;
        busy = false;
        requestFrame();
    }

    boolean phoneMode() {
        // Phone mode takes its wallpaper from PhoneWall.frosted instead of the wallpaper field;
        // while that is null, seeThrough holds and no scene is rendered.
        return PHONE && GLASS && !pureBlack;
    }

    boolean seeThrough() {
        return phoneMode() && PhoneWall.frosted == null;
    }

    Bitmap wall() {
        if (phoneMode()) return PhoneWall.frosted;
        return wallpaper;
    }

    void setQuiet(boolean quiet) {
        // QUIET only changes drawScene when no wallpaper is used, so a re-render is forced just in
        // that case or when no frame exists yet.
        if (QUIET == quiet) return;
        QUIET = quiet;
        Bitmap wp = wall();

        if (wp == null || wp.isRecycled() || scene == null || blurred == null) {
            version++;
            busy = false;
            requestFrame();
            invalidate();
        }
    }

    /**
     * Static so the worker can call it. It paints the base colour, then either the wallpaper, a
     * quiet gradient (diagonal in glass mode, vertical otherwise), or the three orbs.
     */
    static void drawScene(Canvas c, int w, int h, float t, Bitmap wp) {
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        c.drawColor(BASE_COLOR);
        if (wp == null || wp.isRecycled()) {
            if (QUIET) {
                if (GLASS) {
                    p.setShader(new LinearGradient(0, 0, w, h, new int[] {
                            0xFF2A1E52, 0xFF0D0E1C, 0xFF0B1E2A, 0xFF081016},
                            new float[] {0f, 0.42f, 0.78f, 1f}, Shader.TileMode.CLAMP));
                    c.drawRect(0, 0, w, h, p);
                    p.setShader(null);
                } else {
                    p.setShader(new LinearGradient(0, 0, 0, h, new int[] {
                            0xFF151828, BASE_COLOR, 0xFF07090A},
                            new float[] {0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
                    c.drawRect(0, 0, w, h, p);
                    p.setShader(null);
                }
                return;
            }
            orbs(c, p, w, h, t);
            return;
        }
        // Cover scaling uses the larger ratio so both dimensions are filled and the overflow is
        // cropped evenly. For a 180x390 target and a 1080x1920 wallpaper: max(0.167, 0.203) =
        // 0.203, giving 219.4x390 drawn from x = -19.7.
        float scale = Math.max(w / (float) wp.getWidth(), h / (float) wp.getHeight());

        float sw = wp.getWidth() * scale, sh = wp.getHeight() * scale;
        c.drawBitmap(wp, null, new RectF((w - sw) / 2f, (h - sh) / 2f,
                (w + sw) / 2f, (h + sh) / 2f), p);
        // The darkening veil is skipped when DUSK is set.
        if (!DUSK) c.drawColor(0x55080910);

    }

    /**
     * Orbs sit at fixed fractions of the size: the first drifts ±8% of the width with sin(t), the
     * second ±4% of the height at 0.8 speed, and the third is still.
     */
    static void orbs(Canvas c, Paint p, int w, int h, float t) {
        orb(c, p, w * 0.05f + (float) Math.sin(t) * w * 0.08f, h * 0.30f, w * 0.43f,
                0xFFAF94FF, 0xFF5732BC, 0xFF251343);
        orb(c, p, w * 0.98f, h * 0.58f + (float) Math.sin(t * 0.8f) * h * 0.04f, w * 0.40f,
                0xFF91DFCD, 0xFF287C73, 0xFF102B32);
        orb(c, p, w * 0.63f, h * 0.87f, w * 0.29f, 0xFFCF829F, 0xFF713650, 0xFF29172B);
    }

    static void orb(Canvas c, Paint p, float cx, float cy, float r,
                    int a, int b, int ccc) {
        // The gradient centre is shifted up-left by 0.3r and its radius is 1.3r, so the highlight
        // sits off-centre and the last stop falls outside the circle.
        p.setShader(new RadialGradient(cx - r * 0.3f, cy - r * 0.3f, r * 1.3f,
                new int[] {a, b, ccc}, new float[] {0f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, p);
        p.setShader(null);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The observer is stored so detach removes the listeners from the same one they were added
        // to.
        paneObserver = getViewTreeObserver();
        paneObserver.addOnScrollChangedListener(scrollListener);
        paneObserver.addOnGlobalLayoutListener(layoutListener);
    }

    @Override protected void onDetachedFromWindow() {
        ViewTreeObserver ob = paneObserver;
        // Removal is attempted only on a live observer; the field is cleared either way.
        if (ob != null && ob.isAlive()) {
            ob.removeOnScrollChangedListener(scrollListener);
            ob.removeOnGlobalLayoutListener(layoutListener);

        }

        paneObserver = null;
        super.onDetachedFromWindow();
    }

    void clearPaneTargets() {
        panes.clear();
    }

    /**
     * For each pane it drops cleared or callback-less entries and skips sticky panes during scroll
     * and hidden or off-screen hosts. It then repaints the pane when anchor.needsPosition accepts
     * the current backdrop-to-host offset.
     */
    public void refreshPanes() {
        if (dead) return;
        Iterator<WeakReference<Pane>> it = panes.iterator();
        while (it.hasNext()) {
            Pane p = it.next().get();
            if (p == null || p.getCallback() == null) { it.remove(); continue; }

            if (scrolling && p.sticky) continue;

            if (!(p.getCallback() instanceof View)) continue;
            View v = (View) p.getCallback();
            if (!v.isAttachedToWindow() || !v.isShown()
                    || !v.getGlobalVisibleRect(visibleRect)) continue;

            // The offset is the backdrop's screen position minus the host's, i.e. the backdrop
            // origin in the host's coordinates.
            getLocationOnScreen(p.bgPos);
            v.getLocationOnScreen(p.viewPos);
            if (p.anchor.needsPosition(p.bgPos[0] - p.viewPos[0],
                    p.bgPos[1] - p.viewPos[1])) p.invalidateSelf();
        }
    }

    @Override protected void onWindowVisibilityChanged(int v) {
        super.onWindowVisibilityChanged(v);
        // Any pending tick is cancelled; becoming visible restarts the loop at once.
        ui.removeCallbacks(tick);
        if (v == VISIBLE && !dead) ui.post(tick);
    }

    @Override protected void onDraw(Canvas c) {
        if (pureBlack) {
            c.drawColor(0xFF000000);
            return;
        }
        if (seeThrough()) {

            // Scrim colours are fetched once and cached; they must be three, to match the three
            // stops.
            if (scrimColors == null) scrimColors = PhoneWall.scrim(getContext());
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(), scrimColors,
                    new float[] {0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setShader(null);
            return;
        }
        c.drawColor(BASE_COLOR);
        // The scene bitmap is not drawn here; its presence only gates redrawing drawScene at full
        // view size with the same frameTime, so the sharp scene matches the blur.
        if (scene != null && !scene.isRecycled())
            drawScene(c, getWidth(), getHeight(), frameTime, wall());
    }

    void dispose() {
        // Bumping the version makes applyFrame free any render in flight; shutdownNow interrupts
        // the worker. Afterwards the render path of requestFrame returns early.
        dead = true;
        version++;
        ui.removeCallbacks(tick);
        worker.shutdownNow();

    }

    /**
     * Drawable that fills its outline with the matching region of a blurred bitmap, then adds a
     * flat tint or layered liquid highlights and an outline stroke.
     */
    static final class Pane extends Drawable {

        /**
         * Fixed at construction from the globals; dock panes instead re-check the globals on every
         * draw in liquidNow.
         */
        boolean liquid = GLASS && !MANGA;

        boolean darkGlass;
        boolean dockSkin;
        float verticalInset;
        final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        Bitmap shaderBitmap;
        BitmapShader blurShader;
        final Path clip = new Path();
        final FrostBackdrop source;
        final float radius;
        final int[] bgPos = new int[2];
        final int[] viewPos = new int[2];
        /**
         * Holds the last backdrop offset; it is reset whenever the bounds change.
         */
        final FrostPosition anchor = new FrostPosition();
        final FrostCoverage coverage = new FrostCoverage();
        final Matrix blurMatrix = new Matrix();

        /**
         * Span along the top edge, in px from the bounds' left, where the stroke is clipped out;
         * -1/-1 means none, since stroke clips only when end > start.
         */
        float gapStart = -1, gapEnd = -1;

        /**
         * A custom outline in bounds-relative coordinates; outline shifts it by the bounds'
         * top-left, and it rules out the liquid rounded fill.
         */
        Path shape;

        boolean minimal;

        Path edge;

        Style style;

        Sampler sampler;

        boolean sticky;

        boolean liquidNow() {

            return dockSkin ? GLASS && !MANGA && !source.pearl : liquid;
        }

        /**
         * Together with lqKey, the key for the cached gradients below.
         */
        int lqGen = -1;

        LinearGradient lqTint, lqSheen, lqGlow, lqRim, lqTop;
        final RectF tmp = new RectF();
        final RectF lqKey = new RectF();
        final int[] spanPos = new int[2];
        final int[] srcPos = new int[2];

        Pane(FrostBackdrop background, int cornerDp, float radiusScale) {
            this.source = background;
            this.radius = cornerDp * background.getResources().getDisplayMetrics().density;
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        @SuppressWarnings("deprecation")
        @Override protected void onBoundsChange(Rect b) { anchor.reset(); }

        void setGap(float start, float end) {
            // Repaints only when the gap actually changes.
            if (start == gapStart && end == gapEnd) return;
            gapStart = start;
            gapEnd = end;
            invalidateSelf();
        }

        void outline(RectF r) {
            clip.reset();
            if (shape != null) clip.addPath(shape, getBounds().left, getBounds().top);
            else clip.addRoundRect(r, radius, radius, Path.Direction.CW);
        }

        /**
         * With an edge path, it draws that path shifted to the bounds and ignores the gap.
         * Otherwise it insets by half the width so the line stays inside r; the gap clip spans
         * from two widths above to 1.5 below the top line.
         */
        void stroke(Canvas c, RectF r, float wv) {
            if (edge != null) {
                int s = c.save();
                c.translate(getBounds().left, getBounds().top);
                c.drawPath(edge, p);
                c.restoreToCount(s);
                return;
            }
            RectF line = new RectF(r);
            line.inset(wv / 2f, wv / 2f);
            int s = c.save();
            if (gapEnd > gapStart) c.clipOutRect(getBounds().left + gapStart, line.top - wv * 2, getBounds().left + gapEnd, line.top + wv * 1.5f);
            c.drawRoundRect(line, radius, radius, p);
            c.restoreToCount(s);
        }

        @SuppressWarnings("deprecation")
        @Override public void draw(Canvas c) {
            final Rect b = getBounds();
            final float dp = source.getResources().getDisplayMetrics().density;
            final RectF r = new RectF(b);
            r.inset(0, verticalInset);
            outline(r);

            if (source.pureBlack) {
                p.setShader(null);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF000000);
                c.drawPath(clip, p);
                p.setColor(0xFF4B4653);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp);
                stroke(c, r, dp);
                p.setStyle(Paint.Style.FILL);
                return;
            }

            int top = c.save();
            boolean lq = liquidNow() && !minimal && shape == null;
            if (!lq) c.clipPath(clip);
            Bitmap bitmap = source.blurred;
            // Once a sampler is set, the backdrop bitmap is never used, even when the sampler
            // draws nothing this time.
            if (sampler != null) {
                Bitmap layer = sampler.bitmap();
                if (layer != null && !layer.isRecycled()
                        && getCallback() instanceof View
                        && sampler.map((View) getCallback(), blurMatrix)) {
                    // The shader is rebuilt only when the bitmap changes; the matrix is updated on
                    // every draw.
                    if (shaderBitmap != layer || blurShader == null) {
                        shaderBitmap = layer;
                        blurShader = new BitmapShader(layer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    }

                    // In liquid mode the blur is magnified about 13.6% around the pane centre.
                    if (liquidNow() && !minimal) blurMatrix.postScale(1.1363636f, 1.1363636f, r.centerX(), r.centerY());
                    blurShader.setLocalMatrix(blurMatrix);
                    p.setColor(0xFFFFFFFF);
                    p.setShader(blurShader);
                    if (lq) c.drawRoundRect(r, radius, radius, p);
                    else c.drawRect(r, p);
                    p.setShader(null);
                }
                bitmap = null;
            }
            if (bitmap != null && !bitmap.isRecycled() && getCallback() instanceof View) {
                View v = (View) getCallback();
                source.getLocationOnScreen(bgPos);
                v.getLocationOnScreen(viewPos);
                anchor.capture(bgPos[0] - viewPos[0], bgPos[1] - viewPos[1]);
                // When coverage.set returns true, its scale is applied first and its offset after,
                // mapping bitmap pixels into view space.
                if (coverage.set(bitmap.getWidth(), bitmap.getHeight(), source.getWidth(), source.getHeight(), anchor.x(), anchor.y())) {
                    if (shaderBitmap != bitmap) {
                        shaderBitmap = bitmap;
                        blurShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    }
                    blurMatrix.setScale(coverage.scaleX, coverage.scaleY);
                    blurMatrix.postTranslate(coverage.dx, coverage.dy);
                    if (liquidNow() && !minimal) blurMatrix.postScale(1.1363636f, 1.1363636f, r.centerX(), r.centerY());
                    blurShader.setLocalMatrix(blurMatrix);
                    p.setColor(0xFFFFFFFF);
                    p.setShader(blurShader);
                    if (lq) c.drawRoundRect(r, radius, radius, p);
                    else c.drawRect(r, p);
                    p.setShader(null);
                }
            }

            // The liquid path returns here; drawLiquid itself restores the save taken before
            // clipping.
            if (liquidNow() && !minimal) {
                drawLiquid(c, r, dp, top);
                return;
            }
            if (minimal) {
                p.setShader(null);
                p.setColor(0x08000000);
            } else if (source.pearl) {
                p.setShader(null);
                p.setColor(0x161E1929);
            } else {
                p.setShader(new LinearGradient(gradientLeft(b), gradientTop(b), gradientRight(b), gradientBottom(b),
                        new int[] {0x28FFFFFF, 0x07100D1C, 0x330B0B14}, null, Shader.TileMode.CLAMP));
            }
            c.drawRect(r, p);
            p.setShader(null);
            // Alpha from StylePolicy.tint goes in the top byte over a fixed dark RGB; it is a
            // second flat layer above the gradient.
            p.setColor((StylePolicy.tint(source.opacity, source.pearl) << 24) | 0x151421);
            c.drawRect(r, p);
            // Restored before stroking so the outline is drawn without the clip.
            c.restoreToCount(top);

            p.setStyle(Paint.Style.STROKE);
            float sw = dp * (source.pearl ? 1.5f : 1f);
            p.setStrokeWidth(sw);
            if (minimal) { p.setShader(null); p.setColor(0x455B5D6A); }
            else if (source.pearl) { p.setShader(null); p.setColor(0x455D566C); }
            else {
                p.setShader(new LinearGradient(gradientLeft(b), gradientTop(b), gradientRight(b), gradientBottom(b),
                        new int[] {0x99EEE4FF, 0x33796A92, 0x66796C8D}, null, Shader.TileMode.CLAMP));
            }

            stroke(c, r, sw);
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
        }

        /**
         * Custom shapes rely on the clip path for their outline, since lq is false then, so a
         * plain rectangle fill is enough.
         */
        void fillShape(Canvas c, RectF r, float rad, boolean custom) {
            if (custom) c.drawRect(r, p);
            else c.drawRoundRect(r, rad, rad, p);
        }

        /**
         * Layers in order: tint gradient, tone veil, top sheen, bottom glow, inner top highlight;
         * then the clip is restored and the outer line and rim are stroked.
         */
        void drawLiquid(Canvas c, RectF r, float dp, int layer) {
            final float w = r.width(), h = r.height();
            // The radius is capped at half the shorter side: a 200x60 pane with radius 90 uses 30.
            final float rad = Math.min(radius, Math.min(w, h) / 2f);

            float tint  = style != null ? style.tint : TINT;
            float tone  = style != null ? style.tone : TONE;
            boolean edge = style != null ? style.edge : EDGE;
            int rgb = style != null ? style.rgb : TINT_RGB;

            // The gradients depend only on r and the style generation, so they are rebuilt only
            // when either changes.
            if (lqTint == null || !lqKey.equals(r) || lqGen != STYLE_GEN) {
                lqGen = STYLE_GEN;
                lqKey.set(r);
                // Half-height times tan 20° tilts the tint axis 20° from vertical; h = 60 gives
                // about 10.9.
                float slant = (float) (Math.tan(Math.toRadians(20)) * h / 2);

                int[] t;
                if (dockSkin) t = new int[] {0x52FFFFFF, 0x24FFFFFF, 0x33FFFFFF};
                else if (darkGlass) t = new int[] {0x33FFFFFF, 0x38281450, 0x4D1E0A3C};
                else t = new int[] {0x42FFFFFF, 0x1AFFFFFF, 0x24FFFFFF};
                if (tint != 1f || rgb != 0) {
                    for (int i = 0; i < t.length; i++) {
                        // Each stop's alpha is scaled by tint and clamped to 0..255: 0x42 (66) at
                        // tint 1.5 gives 99.
                        int a = Math.max(0, Math.min(255, Math.round((t[i] >>> 24) * tint)));
                        int col = t[i] & 0x00FFFFFF;

                        // white stops take the custom tint colour when one is set
                        if (rgb != 0 && col == 0x00FFFFFF) col = rgb & 0xFFFFFF;
                        t[i] = (a << 24) | (col);
                    }
                }
                lqTint = new LinearGradient(r.centerX() - slant, r.top, r.centerX() + slant, r.bottom,
                        t, new float[] {0f, darkGlass ? 0.40f : 0.45f, 1f}, Shader.TileMode.CLAMP);
                lqSheen = new LinearGradient(0, r.top, 0, r.top + h * 0.5f,
                        0x2EFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
                lqGlow = new LinearGradient(0, r.bottom - Math.min(h * 0.35f, 22 * dp), 0, r.bottom,
                        0x00FFFFFF, 0x14FFFFFF, Shader.TileMode.CLAMP);
                // Shrinks the second rim stop for tall panes: w=300, h=100 gives 1.3, clamped to
                // 1; w=100, h=300 gives 0.633, placing the stop at 0.139.
                float sx = Math.min(1f, w / Math.max(w, h) + 0.30f);
                float span = Math.max(w, h);
                // The rim runs along the 45° diagonal of a square whose side is the longer side.
                lqRim = new LinearGradient(r.left, r.top, r.left + span, r.top + span, new int[] {
                        0xF2FFFFFF, 0x40FFFFFF, 0x00FFFFFF, 0x00FFFFFF, 0x59FFFFFF, 0xBFFFFFFF},
                        new float[] {0f, 0.22f * sx, 0.45f, 0.62f, 0.85f, 1f}, Shader.TileMode.CLAMP);
                // The top highlight fades over max(3 dp, min(0.9 rad, h/2)).
                lqTop = new LinearGradient(0, r.top, 0, r.top + Math.max(3 * dp, Math.min(rad * 0.9f, h * 0.5f)),
                        0xBFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
            }

            final boolean custom = shape != null;

            p.setShader(lqTint);
            fillShape(c, r, rad, custom);
            if (tone != 0f) {
                p.setShader(null);
                // Negative tone darkens with black up to alpha 150 at -1, and positive tone
                // lightens with white up to 90 at 1; tone -0.5 gives alpha 75.
                p.setColor(tone < 0
                        ? (Math.round(-tone * 150) << 24) | 0x000000
                        : (Math.round(tone * 90) << 24) | 0xFFFFFF);
                fillShape(c, r, rad, custom);
                p.setColor(0xFFFFFFFF);
            }
            p.setShader(lqSheen);
            // setAlpha keeps the RGB and changes only the alpha, so the sheen is drawn at 205/255
            // and full alpha is restored afterwards.
            p.setAlpha(205);
            fillShape(c, r, rad, custom);
            p.setAlpha(255);
            p.setShader(lqGlow);
            fillShape(c, r, rad, custom);
            p.setShader(null);
            if (edge) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1.5f * dp);
                p.setShader(lqTop);
                tmp.set(r);
                tmp.inset(0.75f * dp, 1.5f * dp);
                // The inner highlight is inset 0.75 dp sideways and 1.5 dp vertically, with its
                // radius reduced by 1 dp.
                c.drawRoundRect(tmp, Math.max(0, rad - dp), Math.max(0, rad - dp), p);
            }
            // Restoring here drops the clip before the outer strokes.
            c.restoreToCount(layer);

            p.setShader(null);
            p.setColor(0x4DFFFFFF);
            p.setStrokeWidth(dp);
            stroke(c, r, dp);

            p.setColor(0xFFFFFFFF);
            if (edge) {
                p.setStrokeWidth(1.5f * dp);
                p.setShader(lqRim);
                stroke(c, r, 1.5f * dp);
            }
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
        }

        View spanView() {
            // Panes with a gap or a custom shape stretch their gradients across the whole backdrop
            // in host coordinates, so adjacent pieces line up; the others use their own bounds.
            if (shape == null && !(gapEnd > gapStart)) return null;
            return getCallback() instanceof View ? (View) getCallback() : null;
        }

        /**
         * Backdrop origin in the host view's coordinates, on one axis each.
         */
        float spanX(View v) { v.getLocationOnScreen(spanPos); source.getLocationOnScreen(srcPos); return srcPos[0] - spanPos[0]; }
        float spanY(View v) { v.getLocationOnScreen(spanPos); source.getLocationOnScreen(srcPos); return srcPos[1] - spanPos[1]; }
        float gradientLeft(Rect b) { View v = spanView(); return v == null ? b.left : spanX(v); }
        float gradientTop(Rect b) { View v = spanView(); return v == null ? b.top : spanY(v); }
        float gradientRight(Rect b) { View v = spanView(); return v == null ? b.right : spanX(v) + source.getWidth(); }
        float gradientBottom(Rect b) { View v = spanView(); return v == null ? b.bottom : spanY(v) + source.getHeight(); }
        float dpx(float value) { return value * source.getResources().getDisplayMetrics().density; }
    }
}

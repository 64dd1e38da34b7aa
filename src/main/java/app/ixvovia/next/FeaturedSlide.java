/*
 * Moves the host's first child out and the new page in through a prepare-then-commit pair joined
 * by the static pendingOut. prepare detaches the current page, or unwraps a leftover tagged
 * FrameLayout stage and keeps only its top child, and stores it as outgoing. commit either adds
 * the incoming page directly or wraps both in a new stage and animates them horizontally in
 * opposite directions. Because pendingOut is static, one prepare/commit pair applies across all
 * hosts at a time.
 */
package app.ixvovia.next;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Horizontal slide transition between featured hero pages. */
final class FeaturedSlide {
    private static final long DURATION_MS = 1500L;
    /**
     * Set by prepare and consumed and cleared by commit, so a commit without a fresh prepare adds
     * the page without animation.
     */
    private static View pendingOut;
    private static final String STAGE_TAG = "featuredStage";

    private FeaturedSlide() {
    }

    static void prepare(final LinearLayout host) {
        pendingOut = null;
        // Only a FrameLayout first child counts as a page; otherwise nothing is pending.
        if (host == null || host.getChildCount() <= 0 || !(host.getChildAt(0) instanceof FrameLayout))
            return;
        View current = host.getChildAt(0);
        // A plain page with no stage tag becomes the outgoing view directly once its animation is
        // stopped.
        if (!STAGE_TAG.equals(current.getTag())) {
            current.animate().cancel();
            host.removeView(current);
            pendingOut = current;
            return;
        }
        FrameLayout stage = (FrameLayout) current;
        host.removeView(stage);
        if (stage.getChildCount() <= 0)
            return;
        // The last child is the page most recently added as incoming; earlier children are
        // leftovers of an unfinished slide, so they are discarded with their translation reset.
        View oldContent = stage.getChildAt(stage.getChildCount() - 1);
        oldContent.animate().cancel();
        stage.removeView(oldContent);
        while (stage.getChildCount() > 0) {
            View stale = stage.getChildAt(0);
            stale.animate().cancel();
            stage.removeView(stale);
            stale.setTranslationX(0f);
        }
        pendingOut = oldContent;
    }

    static void commit(final Context context, final LinearLayout host,
            final FrameLayout incoming, int height, int direction) {
        final View outgoing = pendingOut;
        pendingOut = null;
        // With no outgoing page, a zero direction or animations turned off, the page is added at
        // full height with no stage.
        if (outgoing == null || direction == 0 || reducedMotion(context)) {
            host.addView(incoming, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
            return;
        }

        final FrameLayout stage = new FrameLayout(context);
        stage.setTag(STAGE_TAG);
        stage.addView(outgoing, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Offsets the incoming page off-screen before the first layout so it does not show in
        // place; with a width of 1080 and direction 1 it starts at +1080 and the outgoing page
        // ends at -1080.
        if (host.getWidth() > 0) incoming.setTranslationX(host.getWidth() * direction);
        stage.addView(incoming, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        host.addView(stage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // Posted so the stage has been laid out and its real width is known.
        stage.post(new Runnable() {
            @Override public void run() {
                // If the stage was detached before this runs, the outgoing page is dropped and
                // both translations are reset without animating.
                if (stage.getWindowToken() == null) {
                    stage.removeView(outgoing);
                    outgoing.setTranslationX(0f);
                    incoming.setTranslationX(0f);
                    return;
                }
                float width = stage.getWidth();
                if (width <= 0f) {
                    stage.removeView(outgoing);
                    outgoing.setTranslationX(0f);
                    incoming.setTranslationX(0f);
                    return;
                }
                incoming.setTranslationX(width * direction);
                ViewPropertyAnimator animator = outgoing.animate().translationX(-width * direction)
                        .setDuration(DURATION_MS).setInterpolator(new AccelerateDecelerateInterpolator());
                // cleanup runs on end or cancel, and clearing the listener stops a later animation
                // on the same view from repeating it.
                animator.setListener(new AnimatorListenerAdapter() {
                            private void cleanup() {
                                stage.removeView(outgoing);
                                outgoing.setTranslationX(0f);
                                outgoing.animate().setListener(null);
                            }
                            @Override public void onAnimationEnd(Animator animation) { cleanup(); }
                            @Override public void onAnimationCancel(Animator animation) { cleanup(); }
                        }).start();
                incoming.animate().translationX(0f)
                        .setDuration(DURATION_MS).setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
                // Fallback 200 ms after the duration: removes the outgoing page if it is still
                // staged and snaps the incoming page to 0 when the animations did not finish.
                stage.postDelayed(new Runnable() {
                    @Override public void run() {
                        ViewParent parent = outgoing.getParent();
                        if (parent == stage) {
                            stage.removeView(outgoing);
                            outgoing.setTranslationX(0f);
                        }
                        if (incoming.getTranslationX() != 0f) {
                            incoming.animate().cancel();
                            incoming.setTranslationX(0f);
                        }
                    }
                }, DURATION_MS + 200L);
            }
        });
    }

    /**
     * Reads the global animator_duration_scale through reflection; 0 means animations are off, and
     * any failure counts as not reduced.
     */
    private static boolean reducedMotion(Context context) {
        try {
            Object value = Class.forName("android.provider.Settings$Global")
                    .getMethod("getFloat", ContentResolver.class, String.class, float.class)
                    .invoke(null, context.getContentResolver(), "animator_duration_scale", 1f);
            return value instanceof Float && ((Float) value) == 0f;
        } catch (Throwable ignored) { return false; }
    }
}

/*
 * Turns a deliberate one-finger downward pull from the top of the scroll view into a Home refresh
 * command. The command is reported through Listener. When enabled, dispatchTouchEvent feeds down,
 * move and release into a PullRefreshPolicy. Once a move is accepted, the child gets a cancel and
 * later events are swallowed while progress is reported. Release posts refresh when the policy
 * accepts the release. An accessibility action offers the same refresh, and HomeIdle sees every
 * touch and scroll change.
 */
package app.ixvovia.next;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

/** Dedicated scroll container that makes deliberate downward pull an explicit Home-only command. */
public final class HomePullScrollView extends ScrollView {
    public interface Listener { void progress(boolean armed, boolean active); void refresh(); }

    private final PullRefreshPolicy pull = new PullRefreshPolicy();
    private final float slop;
    private final float threshold;
    private Listener listener;
    private boolean enabled;
    private boolean consuming;

    public HomePullScrollView(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        slop = configuration.getScaledTouchSlop();
        // The pull distance is 96 dp in pixels; at density 2.75 that is 264 px.
        threshold = 96f * context.getResources().getDisplayMetrics().density;
    }

    public void configure(boolean enabled, Listener listener) {
        this.enabled = enabled;
        this.listener = listener;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        HomeIdle.touch(this, event);
        // When disabled or without a listener the view scrolls normally, but HomeIdle has already
        // seen the touch.
        if (!enabled || listener == null) return super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            consuming = false;
            // A pull may only start at the top, meaning the scroll offset is 0 and the view cannot
            // scroll further up.
            pull.down(event.getX(), event.getY(), getScrollY() == 0 && !canScrollVertically(-1));
        }
        // Multi-touch, especially another finger moving upward, is not a singular downward pull.
        if (event.getPointerCount() > 1 || action == MotionEvent.ACTION_POINTER_DOWN) {
            pull.cancel();
            // A pull already in progress is dropped, its progress is cleared, and the event is
            // swallowed so the child still sees nothing.
            if (consuming) { listener.progress(false, false); return true; }
        }
        if (action == MotionEvent.ACTION_MOVE && pull.move(event.getX(), event.getY(), slop)) {
            if (!consuming) {
                // Prevent the child from seeing half a gesture once the singular pull is established.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                consuming = true;
            }
            // The armed flag comes from the policy's threshold check; the active flag tells the
            // listener a pull is underway.
            listener.progress(pull.ready(threshold), true);
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            boolean start = pull.release(threshold);
            // Refresh is posted so it runs after this event finishes dispatching, and only when a
            // consumed pull was released past the threshold.
            if (consuming) { consuming = false; listener.progress(false, false); if (start) post(() -> listener.refresh()); return true; }
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            pull.cancel(); listener.progress(false, false);
            // Cancel always clears progress, and it is swallowed only if the child was already
            // cancelled at the start of the pull.
            if (consuming) { consuming = false; return true; }
        }
        // While consuming, every other event is kept from the child until up or cancel ends the
        // gesture.
        if (consuming) return true;
        return super.dispatchTouchEvent(event);
    }

    private static final int REFRESH_ACTION = 16909313;

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The action is only advertised when enabled; performing it also requires a listener.
        if (enabled) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(REFRESH_ACTION, "Refresh Home"));
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (enabled && listener != null && action == REFRESH_ACTION) { listener.refresh(); return true; }
        return super.performAccessibilityAction(action, arguments);
    }

    @Override protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        HomeIdle.moved(this, top, oldTop);
    }

}

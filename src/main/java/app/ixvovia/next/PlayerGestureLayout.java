/*
 * Watches touches on the player and, once the PlayerGesture state machine accepts a mostly
 * vertical one-finger drag past the touch slop, takes the stream from child views and reports
 * begin, change and finish to the Listener. Each ACTION_DOWN resets the gesture, picking
 * brightness or volume by screen half and asking allowed() whether it may start; a second finger
 * cancels it.
 */
package app.ixvovia.next;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/** Touch entry point for the fullscreen player gesture state machine. */
final class PlayerGestureLayout extends FrameLayout {

    interface Listener {
        boolean allowed(float x, float y);
        void begin(int mode);
        void change(int mode, float fraction);
        void finish();
    }

    final PlayerGesture gesture = new PlayerGesture();
    final Listener listener;
    final float slop;
    /**
     * True from the intercepting move until up or cancel; while false, onTouchEvent falls back to
     * FrameLayout's own handling.
     */
    boolean swallowing;

    PlayerGestureLayout(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        this.slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            swallowing = false;
            gesture.down(event.getX(), event.getY(), getWidth(),
                    listener.allowed(event.getX(), event.getY()));
        } else if (action != MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 1) {
            if (action == MotionEvent.ACTION_MOVE
                    && gesture.move(event.getX(), event.getY(), slop)) {
                swallowing = true;
                listener.begin(gesture.mode);
                return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                gesture.end();
            }
        } else {
            gesture.cancel();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swallowing) return super.onTouchEvent(event);
        int action = event.getActionMasked();
        // A second finger blocks further change() calls, but events are still consumed until the
        // touch ends.
        if (action == MotionEvent.ACTION_POINTER_DOWN || event.getPointerCount() != 1) {
            gesture.cancel();
        }
        if (action == MotionEvent.ACTION_MOVE && gesture.candidate && !gesture.blocked) {
            // Upward travel from the down point gives a positive fraction: down at y=800, now at
            // 540, height 1000 gives 260/650 = 0.4.
            listener.change(gesture.mode, gesture.fraction(event.getY(), getHeight()));
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            listener.finish();
            gesture.end();
            swallowing = false;
        }
        return true;
    }

    /** Cancels the running gesture and tells the listener it finished. */
    void cancelGesture() {
        gesture.cancel();
        listener.finish();
    }
}

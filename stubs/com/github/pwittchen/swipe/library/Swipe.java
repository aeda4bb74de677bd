// Stand-in for pwittchen's Swipe (library not served): finds swipes in MotionEvents by their distance from the touch-down point.
package com.github.pwittchen.swipe.library;

import android.view.MotionEvent;

public class Swipe {
    /** Pixels a finger must move before a swipe is reported while it goes on, and when it ends. */
    private static final float SWIPING_THRESHOLD = 20, SWIPED_THRESHOLD = 100;
    private SwipeListener listener;
    private float downX, downY;

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    /** Returns true when the event was part of a swipe that was reported. */
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                return report(event, SWIPING_THRESHOLD, false);
            case MotionEvent.ACTION_UP:
                return report(event, SWIPED_THRESHOLD, true);
            default:
                return false;
        }
    }

    /** The larger of the two distances gives the direction. */
    private boolean report(MotionEvent event, float threshold, boolean ended) {
        float dx = event.getX() - downX, dy = event.getY() - downY;
        if (listener == null || Math.max(Math.abs(dx), Math.abs(dy)) <= threshold) return false;
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx < 0) {
                if (ended) listener.onSwipedLeft(event);
                else listener.onSwipingLeft(event);
            } else if (ended) listener.onSwipedRight(event);
            else listener.onSwipingRight(event);
        } else if (dy < 0) {
            if (ended) listener.onSwipedUp(event);
            else listener.onSwipingUp(event);
        } else if (ended) listener.onSwipedDown(event);
        else listener.onSwipingDown(event);
        return true;
    }
}

/*
 * Shows chat timestamps while the user drags horizontally across the list, and hides them again
 * when the finger lifts or the gesture is cancelled. Down and move events go to the Swipe library,
 * which calls the swiping callbacks below. swipedX and swipedY remember the gesture's directions
 * until up or cancel resets them, so a gesture that moved vertically first never reveals
 * timestamps.
 */
package com.talsatec.app.waferTab.chat.activity;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import com.github.pwittchen.swipe.library.Swipe;
import com.github.pwittchen.swipe.library.SwipeListener;

class SwipeDetector implements SwipeListener {
    private static final String TAG = "SwipeDetector";

    private RecyclerView recyclerView;
    private Swipe swipe;
    private ChatAdapter adapter;

    private boolean swipedX;
    private boolean swipedY;

    SwipeDetector(RecyclerView recyclerView, ChatAdapter adapter) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
        swipe = new Swipe();
        swipe.setListener(this);
    }

    /**
     * Returns true for down and move events, which are passed to Swipe. Up and cancel are not
     * passed on and return false.
     */
    boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                swipe.dispatchTouchEvent(event);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancelTouch();
                break;
        }
        return false;
    }

    private void cancelTouch() {
        // Hide the time stamps again if a horizontal swipe showed them
        if (swipedX) {
            adapter.setShowTimeStamp(recyclerView, false);
        }

        swipedX = false;
        swipedY = false;
    }

    @Override
    public void onSwipingLeft(final MotionEvent event) {
        // Timestamps appear only on the first horizontal callback of a gesture with no earlier
        // vertical movement. Later callbacks just keep swipedX set so cancelTouch hides them.
        if (!swipedX && !swipedY) {
            adapter.setShowTimeStamp(recyclerView, true);
        }
        swipedX = true;
    }

    @Override
    public void onSwipedLeft(final MotionEvent event) {
    }

    @Override
    public void onSwipingRight(final MotionEvent event) {
        if (!swipedX && !swipedY) {
            adapter.setShowTimeStamp(recyclerView, true);
        }
        swipedX = true;
    }

    @Override
    public void onSwipedRight(final MotionEvent event) {
    }

    @Override
    public void onSwipingUp(final MotionEvent event) {
        // Once set, vertical movement stops a later horizontal swipe in the same gesture from
        // showing timestamps.
        swipedY = true;
    }

    @Override
    public void onSwipedUp(final MotionEvent event) {
    }

    @Override
    public void onSwipingDown(final MotionEvent event) {
        swipedY = true;
    }

    @Override
    public void onSwipedDown(final MotionEvent event) {
    }
}

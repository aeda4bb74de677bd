/*
 * Turns a single tap on a message into a like toggle, sent through the application's authenticated
 * connection. The like state and the message, chat and group ids are captured once in the
 * constructor, so the toggle is based on the message as it was when this listener was created.
 * Touches go to a GestureDetector with long press disabled. onSingleTapConfirmed then uses the tap
 * pressure to decide whether a like is forced.
 */
package com.talsatec.app.waferTab.chat.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talsatec.MainApplication;
import com.talsatec.database.models.Message;
import com.norlelor.WSManager;

class LikeTouchListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    private static final String TAG = "LikeTouchListener";
    private static final float MAX_SYSTEM_PRESSURE = 1;
    private static final float MIN_FORCE_LIKE_PRESSURE = 0.3f;

    private final String msgId;
    private final String chatWithId;
    private final String groupId;
    private final boolean isLiked;
    private GestureDetector gestureDetector;

    LikeTouchListener(Message message, ChatAdapter chatAdapter) {
        chatWithId = message.chatWithId();
        msgId = message.realmGet$msgId();
        isLiked = message.isLikedBy(chatAdapter.myUserId);
        groupId = message.realmGet$groupId();
        gestureDetector = new GestureDetector(chatAdapter.chatActivity, this);
        // With long press disabled, holding a finger down never produces a long-press callback
        // from this detector.
        gestureDetector.setIsLongpressEnabled(false);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        // Returning true consumes every touch, so the view's own click and long-click handling
        // does not run.
        return true;
    }

    private void toggleLike(boolean hardTap) {
        boolean like = !isLiked;
        // Only a hard tap that turns a like on is forced; removing a like is never forced.
        boolean forceLike = hardTap && like;

        WSManager wsManager = MainApplication.getAuthenticatedConnection();
        // When there is no authenticated connection, the tap is dropped without feedback.
        if (wsManager != null) {
            wsManager.sendToggleLike(chatWithId, msgId, groupId, like, forceLike);
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        float pressure = e.getPressure();

        // A pressure of 0.5 counts as a hard tap and 0.2 as a normal one; readings of 1 or more
        // are treated as normal, because devices without pressure sensing usually report 1.0.
        if (pressure < MAX_SYSTEM_PRESSURE) {
            toggleLike(pressure > MIN_FORCE_LIKE_PRESSURE);
        } else {
            toggleLike(false);
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // onDown must return true, otherwise GestureDetector stops tracking the gesture and never
        // confirms a single tap.
        return true;
    }
}

/*
 * Opens the profile screen for the chat partner whose id the listener was built with, and marks
 * the chat screen as the caller.
 */
package com.talsatec.app.waferTab.chat.preview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talsatec.app.waferTab.contact.profile.ProfileActivity;
import com.talsatec.enums.CallingActivityType;

class LikeImageClickListener implements View.OnClickListener {
    private Activity activity;
    private String chatWithId;

    LikeImageClickListener(Activity activity, String chatWithId) {
        this.activity = activity;
        this.chatWithId = chatWithId;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored, so every tap starts the same intent.
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("chatWithId", chatWithId);
        intent.putExtra("screen", CallingActivityType.CHAT);
        activity.startActivity(intent);
    }
}

/*
 * Shows a non-cancelable, full-width, centred popup saying a contact has just knocked, and plays a
 * knocking sound once it is on screen. The constructor sets up the window first, then binds the
 * views, then fills in the texts. While filling in the texts it checks whether the owner activity
 * is a ChatActivity already showing the same contact. If so, it hides the ignore option, relabels
 * the chat action as OK and re-lays out the message. A tap on the chat action opens ChatActivity
 * for the knocking contact unless that chat is already open, and a tap on either option dismisses
 * the dialog.
 */
package com.talsatec.app.waferTab.chat.action;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.notification.NotificationHandler;

import java.util.Locale;

public class KnockReceiverDialog extends Dialog implements View.OnClickListener {

    private LinearLayout linearLayout;
    private TextView tvKnockMessage;
    private TextView tvChatWithName;
    private TextView tvIgnore;
    private String chatWithId;
    private String displayName;

    public KnockReceiverDialog(Activity activity, String chatWithId, String displayName) {
        super(activity, R.style.CustomTheme);
        this.chatWithId = chatWithId;
        this.displayName = displayName;

        // The owner must be set before initializeDialog runs, because isChattingWithUser reads
        // getOwnerActivity to choose the layout.
        setOwnerActivity(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_knocking);

        Window window = getWindow();
        if (window != null) {
            // A transparent window background means only the inflated layout draws the dialog's
            // visible area.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The current attributes are copied and only the size is overridden, so the other
            // window attributes set by the theme stay as they are.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.CENTER);
        }
        // Back presses and outside touches do not close the dialog, so it closes only on a tap on
        // one of the two options or when it is detached.
        setCancelable(false);

        // This order is required because initializeView assigns the TextView fields that
        // initializeDialog writes to.
        initializeView();
        initializeDialog();
    }

    private void initializeView() {
        Typeface typeFace = MainApplication.getInstance().getAppTypeFace();
        tvKnockMessage = (TextView) findViewById(R.id.tv_knocked_name);
        tvChatWithName = (TextView) findViewById(R.id.tv_chat_with_name);
        tvIgnore = (TextView) findViewById(R.id.tv_ignore);
        linearLayout = (LinearLayout) findViewById(R.id.liner_layout);

        tvKnockMessage.setTypeface(typeFace, Typeface.BOLD);
        tvChatWithName.setTypeface(typeFace);

        tvIgnore.setOnClickListener(this);
        tvChatWithName.setOnClickListener(this);
    }

    private void initializeDialog() {
        // The name is joined straight to the justKnocked text with no separator, so any space has
        // to come from the resource; the chat line is "<chat_with_us> Ana" for a contact named
        // Ana.
        String knockMessage = String.format(Locale.ENGLISH, "%s%s", displayName, getString(R.string.justKnocked));
        tvKnockMessage.setText(knockMessage);
        tvChatWithName.setText(String.format(Locale.ENGLISH, "%s %s", getString(R.string.chat_with_us), displayName));

        // When this conversation is already open, onClick skips openChat, so the only remaining
        // option is labelled OK.
        if (isChattingWithUser()) {
            tvIgnore.setVisibility(View.GONE);
            tvChatWithName.setText(R.string.knock_dialog_ok);

            // A height of 0 with weight 1.5 lets the parent LinearLayout share vertical space by
            // weight, and the 30 px bottom margin keeps the message away from the button; the same
            // params object is applied to both views.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    0, 1.5f);
            layoutParams.setMargins(0, 0, 0, 30);

            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setGravity(Gravity.CENTER);

            tvKnockMessage.setLayoutParams(layoutParams);
            tvKnockMessage.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        }
    }

    @Override
    public void show() {
        super.show();

        //Play Audio
        NotificationHandler.playSound(getContext(), "sounds/Knocking.mp3");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismissing on detach keeps the dialog's showing state in line with its window when the
        // window is removed without a dismiss call.
        dismiss();
    }

    @Override
    public void onClick(View v) {
        // Only the chat option has its own action; the ignore option goes straight to dismiss.
        switch (v.getId()) {
            case R.id.tv_chat_with_name:
                if (!isChattingWithUser()) {
                    openChat();
                }
                break;
        }
        dismiss();
    }

    private void openChat() {
        Activity activity = getOwnerActivity();
        assert activity != null;

        // A ChatActivity owner that shows a different contact is finished first, so the old
        // conversation is not left behind the new one.
        if (activity instanceof ChatActivity) {
            activity.finish();
        }

        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("chatWithId", chatWithId);
        // CLEAR_TOP removes any activities above an existing ChatActivity in the task; without
        // SINGLE_TOP that instance is recreated with this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private boolean isChattingWithUser() {
        boolean isChattingWithUser = false;
        Activity activity = getOwnerActivity();
        if (activity instanceof ChatActivity) {
            String appChatWithId = ((ChatActivity) activity).chatWithId();
            // Calling equals on the dialog's own id makes a null id from ChatActivity simply give
            // false, but the dialog's chatWithId must not be null.
            isChattingWithUser = chatWithId.equals(appChatWithId);
        }

        return isChattingWithUser;
    }

    /**
     * Resources are resolved through the dialog's context, so the text follows that context's
     * configuration.
     */
    private String getString(int resourceId) {
        return getContext().getString(resourceId);
    }
}

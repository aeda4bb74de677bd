/*
 * Drives the knocking panel inside ChatActivity rather than a separate window: show toggles the
 * panel, swaps the action icon and highlights the display name. Tapping the panel text either
 * sends a poke to a one-to-one Wafer contact, followed by a thirty-second countdown during which
 * the text is disabled, or, when the chat involves non-Wafer users, opens an InviteNonWaferDialog
 * to share an access link. One lazily created dialog serves both chat and call links and reports
 * back through the delegate methods, which reset the once-only popup flag or record a call
 * timestamp on the activity.
 */
package com.talsatec.app.waferTab.chat.action;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v7.content.res.AppCompatResources;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.call.CallOptionsDialog;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.COLOR;
import com.talsatec.enums.LinkType;
import com.talsatec.notification.NotificationHandler;
import com.norlelor.WSManager;

import java.util.Locale;

public class ChatActionsDialog implements View.OnClickListener, InviteNonWaferDelegate {

    /**
     * Countdown length in milliseconds; the timer ticks every 1000 ms, so the text shows whole
     * seconds.
     */
    private static final long THIRTY_SECONDS = 30 * 1000;

    private final ChatActivity chatActivity;
    private final Contact contact;
    private final TextView tvDisplayName;

    private final LinearLayout lv_knocking;
    private final ImageView iv_knocking_call;
    private final TextView tv_knock_knock;
    private final RelativeLayout rel_knocking_text;

    /**
     * Set once the invite popup has been shown; it blocks further unforced popups until a PRIV or
     * GROUP share is cancelled.
     */
    private boolean isNonWaferOnceShow;
    /**
     * True while the poke countdown runs, so show does not overwrite the countdown text with the
     * default one-to-one text.
     */
    private boolean isCounterTime;

    /**
     * Created on first use and reused for chat and call links; setNonWaferPath is called before
     * every show because dismiss clears the path.
     */
    private InviteNonWaferDialog inviteNonWaferDialog;


    public ChatActionsDialog(@NonNull ChatActivity chatActivity,
                             @NonNull Contact contact,
                             @NonNull TextView tvDisplayName) {
        this.chatActivity = chatActivity;
        this.contact = contact;
        this.tvDisplayName = tvDisplayName;

        // The views belong to the activity layout, so it must already be inflated when this object
        // is built.
        lv_knocking = chatActivity.findViewById(R.id.lv_knocking);
        iv_knocking_call = chatActivity.findViewById(R.id.iv_knocking_call);
        tv_knock_knock = chatActivity.findViewById(R.id.tv_knock_knock);
        rel_knocking_text = chatActivity.findViewById(R.id.rel_knocking_text);

        iv_knocking_call.setOnClickListener(this);
        rel_knocking_text.setOnClickListener(this);
        tv_knock_knock.setTypeface(MainApplication.getInstance().getAppTypeFace());
    }

    public void toggleShow() {
        show(!isShowing());
    }

    /**
     * Icon and name colour always follow isVisible, but the text is refreshed only for groups or
     * when no countdown is running. The text helpers also set the call icon's visibility, so that
     * is updated only in the same cases.
     */
    public void show(boolean isVisible) {
        int resourceId;
        if (isVisible) {
            resourceId = R.drawable.layer_dash_circle;
        } else {
            resourceId = R.drawable.layer_plus_circle;
        }

        Drawable drawable = AppCompatResources.getDrawable(chatActivity, resourceId);
        if (drawable != null) {
            chatActivity.iv_chat_actions.setImageDrawable(drawable);
        }

        lv_knocking.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        setDisplayNameColor(isVisible);

        if (contact.isGroup()) {
            tv_knock_knock.setText(getTextForGroup());
        } else if (!isCounterTime) {
            tv_knock_knock.setText(getTextForOneToOne());
        }
    }

    /**
     * The panel's visibility is the only record of whether it is shown; toggleShow relies on it.
     */
    public boolean isShowing() {
        return lv_knocking.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rel_knocking_text:
                // Non-Wafer contacts and groups with non-Wafer members get the invite popup,
                // forced past the once-only flag because the user tapped; show(false) then
                // restores the plus icon and black name.
                if (contact.isNonWafer() || contact.hasNonWaferMembers()) {
                    nonWaferMessagePopUp(true);
                    show(false);
                } else {
                    knockUser();
                }
                break;

            case R.id.iv_knocking_call:
                showPopUpForCall();
                break;
        }
    }

    /**
     * Without forceShow the popup appears at most once until onLinkShareCancelled resets the flag.
     * It hides the panel directly without changing the action icon.
     */
    public void nonWaferMessagePopUp(boolean forceShow) {

        if (isNonWaferOnceShow && !forceShow) {

            //Nothing to do
            return;
        }

        isNonWaferOnceShow = true;
        if (inviteNonWaferDialog == null) {
            inviteNonWaferDialog = new InviteNonWaferDialog(chatActivity, contact, this);
        }
        LinkType linkType = (contact.isGroup()) ? LinkType.GROUP : LinkType.PRIV;
        inviteNonWaferDialog.setNonWaferPath(contact.realmGet$resourceUrl(), linkType);
        inviteNonWaferDialog.show();

        lv_knocking.setVisibility(View.GONE);
    }

    /**
     * Uses the same dialog instance with LinkType.CALL and leaves the once-only flag untouched.
     */
    public void nonWaferCallPopUp(String httpResourcePath) {
        if (inviteNonWaferDialog == null) {
            inviteNonWaferDialog = new InviteNonWaferDialog(chatActivity, contact, this);
        }
        inviteNonWaferDialog.setNonWaferPath(httpResourcePath, LinkType.CALL);
        inviteNonWaferDialog.show();
    }

    private void knockUser() {
        //Sending poke
        final WSManager connection = MainApplication.getAuthenticatedConnection();
        // Pokes go only to one-to-one Wafer contacts over an authenticated connection; otherwise
        // the tap does nothing.
        if (connection != null && !contact.isGroup() && contact.realmGet$isWafer()) {

            boolean isPokeSuccess = connection.sendPoke(contact.realmGet$waferId());
            // The panel is disabled and the countdown started only when sendPoke reports success,
            // so after a failed poke the panel stays tappable.
            if (isPokeSuccess) {
                rel_knocking_text.setEnabled(false);
                rel_knocking_text.setClickable(false);

                tv_knock_knock.setTextColor(COLOR.PURPLE.get());
                tv_knock_knock.setBackgroundResource(R.drawable.ic_knock_disable);

                NotificationHandler.playSound(chatActivity, "sounds/Knocking.mp3");
                timerDown();
            }
        }
    }

    private void timerDown() {
        final CountDownTimer thirtySecondTimer = new CountDownTimer(THIRTY_SECONDS, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds come from integer division: 29500 ms left gives 29. The knocked
                // text and the number are joined with no space between them.
                String textMsg = String.format(Locale.getDefault(), "%s%s %s", chatActivity.getString(R.string.xml_text_knocked_thirty_second), String.valueOf(millisUntilFinished / 1000), chatActivity.getString(R.string.xml_sec));
                tv_knock_knock.setText(textMsg);
                isCounterTime = true;
            }

            @Override
            public void onFinish() {
                // Re-enables the panel and resets the text and colours; the name colour goes back
                // to black even if the panel is still open.
                setTextDefault();
                isCounterTime = false;
            }
        };
        thirtySecondTimer.start();
    }

    private void setTextDefault() {
        rel_knocking_text.setEnabled(true);
        rel_knocking_text.setClickable(true);

        tv_knock_knock.setText(getTextForOneToOne());
        tv_knock_knock.setBackgroundResource(R.drawable.ic_white_rounded);
        tv_knock_knock.setTextColor(COLOR.WHITE.get());
        setDisplayNameColor(false);
    }

    private void setDisplayNameColor(boolean highlighted) {
        int i = highlighted ? COLOR.PURPLE.get() : COLOR.BLACK.get();
        tvDisplayName.setTextColor(i);
    }


    /**
     * Besides building the text, this makes the call icon visible. For non-Wafer contacts the bold
     * span runs from the end of the grant_name text to the end of the first line, covering the
     * space and the display name: a 5-character prefix and a 3-character name make indices 5 to 9
     * bold.
     */
    private CharSequence getTextForOneToOne() {

        iv_knocking_call.setVisibility(View.VISIBLE);

        if (contact.realmGet$isWafer()) {
            return chatActivity.getString(R.string.knock_knock);

        } else { // Non- wafer
            String start = chatActivity.getString(R.string.grant_name);
            String firstLine = start + " " + contact.realmGet$displayName();
            String msg = firstLine + "\n" + chatActivity.getString(R.string.access_to_this_chat);
            SpannableString spannableString = new SpannableString(msg);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                    start.length(), firstLine.length(), 0);

            return spannableString;
        }
    }

    /**
     * Hides the call icon and centres the text, so group chats show no call shortcut in the panel.
     */
    private String getTextForGroup() {
        String text;
        if (contact.hasNonWaferMembers()) {
            text = chatActivity.getString(R.string.grant_everyone);

        } else {
            int groupMember = contact.realmGet$members().size();
            text = String.format(Locale.getDefault(), "%s %s %s", chatActivity.getString(R.string.great_all), groupMember, chatActivity.getString(R.string.participants_wafer));
        }

        iv_knocking_call.setVisibility(View.GONE);
        rel_knocking_text.setGravity(Gravity.CENTER);
        return text;
    }


    private void showPopUpForCall() {
        CallOptionsDialog callOptionsDialog = new CallOptionsDialog(chatActivity, contact);

        callOptionsDialog.setKnockImageActive(iv_knocking_call);
        callOptionsDialog.show();
    }

    @Override
    public void onLinkShareCancelled(LinkType linkType) {
        // Cancelling a chat or group link lets the popup appear again without forcing; cancelling
        // a call link changes nothing.
        switch (linkType) {
            case PRIV:
            case GROUP:
                isNonWaferOnceShow = false;
                break;
        }

    }

    @Override
    public void onLinkShareSuccess(LinkType linkType, ShareVia shareVia) {
        switch (linkType) {
            case CALL:
                // Only call-link shares are recorded, as the current time in the activity's
                // initCallOnResumeTs field; other shares are ignored.
                chatActivity.initCallOnResumeTs = System.currentTimeMillis();
                break;
        }
    }
}

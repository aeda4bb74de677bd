/*
 * Shows a dialog that cannot be cancelled and offers ways to send an access link to non-Wafer
 * users: SMS, copying to the clipboard, or messaging apps that appear only when installed and only
 * in one-to-one chats. setNonWaferPath must be called before show, because it stores the resource
 * path and link type that shareLinkVia turns into a URL, and dismiss clears them. A tap starts the
 * chosen share, reports to the delegate and dismisses the dialog. The exception is SMS in a group
 * chat, which hands off to GroupInviteNonWaferDialog and leaves this dialog open.
 */
package com.talsatec.app.waferTab.chat.action;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.group.dialog.GroupInviteNonWaferDialog;
import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.LinkType;
import com.talsatec.utils.AppUtils;

import java.util.List;
import java.util.Locale;

class InviteNonWaferDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "InviteNonWaferDialog";

    /**
     * Set by setNonWaferPath and cleared to null by dismiss; shareLinkVia and the cancel callback
     * read them.
     */
    private String httpResourcePath;
    private LinkType linkType;

    private final ChatActivity chatActivity;
    private Contact contact;
    private InviteNonWaferDelegate delegate;

    private TextView tv_send_sms, tv_copy_link, tv_next_time, tv_success, tv_message_not_wafer, txt_shared_app;
    private LinearLayout share_link_layout;
    private ImageView fbMessenger, whatsApp, viber, snapChat, skype;

    /**
     * The constructor inflates the layout and binds views and listeners, but the message text and
     * link stay unset until setNonWaferPath.
     */
    InviteNonWaferDialog(@NonNull ChatActivity chatActivity,
                         @NonNull Contact contact,
                         @NonNull InviteNonWaferDelegate delegate) {
        super(chatActivity);
        this.chatActivity = chatActivity;
        this.contact = contact;
        this.delegate = delegate;


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_send_msgfor_notwafer);

        Window window = getWindow();
        // A transparent background, MATCH_PARENT width and WRAP_CONTENT height let the layout's
        // own shape span the screen width, centred.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            wlp.copyFrom(window.getAttributes());
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
            wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(wlp);
            window.setGravity(Gravity.CENTER);
        }

        initializeView();
        typeFaceSet();

        Animation clock_wise_rotation = AnimationUtils.loadAnimation(getContext(), R.anim.anti_clock_wise);
        clock_wise_rotation.setFillAfter(true);


        // Back presses and outside taps do not close it; only the click handler calls dismiss.
        setCancelable(false);
    }


    private void initializeView() {
        tv_send_sms = findViewById(R.id.tv_send_sms);

        tv_copy_link = findViewById(R.id.tv_copy_link);
        tv_next_time = findViewById(R.id.tv_next_time);

        tv_success = findViewById(R.id.tv_success);
        tv_message_not_wafer = findViewById(R.id.tv_message_not_wafer);

        share_link_layout = findViewById(R.id.share_link_layout);
        fbMessenger = findViewById(R.id.ic_fb_messenger);
        whatsApp = findViewById(R.id.ic_whatsApp);
        viber = findViewById(R.id.ic_viber);
        snapChat = findViewById(R.id.ic_snapchat);
        skype = findViewById(R.id.ic_skype);
        txt_shared_app = findViewById(R.id.txt_shared_app);

        // Tags carry the ShareVia value that onClick casts and passes to shareLinkVia.
        tv_send_sms.setTag(ShareVia.SMS);
        tv_copy_link.setTag(ShareVia.COPY);

        // App icons are shown and tagged only for one-to-one chats; for groups they keep their
        // state from the layout.
        if (!contact.isGroup()) {
            share_link_layout.setVisibility(View.VISIBLE);
            txt_shared_app.setVisibility(View.VISIBLE);
            checkAndSetVisibility(fbMessenger, ShareVia.FACEBOOK);
            checkAndSetVisibility(whatsApp, ShareVia.WHATSAPP);
            checkAndSetVisibility(viber, ShareVia.VIBER);
            checkAndSetVisibility(snapChat, ShareVia.SNAPCHAT);
            checkAndSetVisibility(skype, ShareVia.SKYPE);
        }
    }

    /**
     * Hides the icon when the target app is absent and tags it with the ShareVia value for
     * onClick.
     */
    private void checkAndSetVisibility(ImageView iv, ShareVia appName) {
        String appPackage = appName.getPackage();
        iv.setVisibility(isPackageInstalled(appPackage) ? View.VISIBLE : View.GONE);
        iv.setTag(appName);
    }

    private void typeFaceSet() {
        Typeface typeface = MainApplication.getInstance().getAppTypeFace();
        tv_send_sms.setTypeface(typeface);
        tv_copy_link.setTypeface(typeface);
        tv_next_time.setTypeface(typeface);
        tv_success.setTypeface(typeface, Typeface.BOLD);
        tv_message_not_wafer.setTypeface(typeface, Typeface.BOLD);

        tv_send_sms.setOnClickListener(this);
        tv_copy_link.setOnClickListener(this);
        tv_next_time.setOnClickListener(this);
        tv_success.setOnClickListener(this);

        fbMessenger.setOnClickListener(this);
        whatsApp.setOnClickListener(this);
        viber.setOnClickListener(this);
        snapChat.setOnClickListener(this);
        skype.setOnClickListener(this);

        tv_next_time.setText(R.string.next_time);
    }


    /**
     * The message wording depends only on whether the link is for a call; PRIV and GROUP use the
     * same chat wording.
     */
    void setNonWaferPath(String httpResourcePath, LinkType linkType) {
        this.httpResourcePath = httpResourcePath;
        this.linkType = linkType;

        String text;
        switch (linkType) {
            case CALL:
                text = String.format(Locale.getDefault(),
                        "%s%s",
                        getString(R.string.a_web_link_for),
                        getString(R.string.to_access_call_created));
                break;

            default:
                text = String.format(Locale.getDefault(),
                        "%s%s",
                        getString(R.string.a_web_link_for),
                        getString(R.string.to_access_this_chat_has_been_created));
        }

        tv_message_not_wafer.setText(text);
    }

    @Override
    public void dismiss() {
        // Path and type are cleared on every dismissal, so each show must be preceded by
        // setNonWaferPath.
        super.dismiss();

        httpResourcePath = null;
        linkType = null;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.tv_send_sms:
                // Group SMS opens GroupInviteNonWaferDialog with the group's id and returns early,
                // skipping dismiss. For one-to-one chats the case falls through to the shared
                // handling and uses the SMS tag.
                if (contact.isGroup()) {
                    FragmentManager supportFragmentManager = chatActivity.getSupportFragmentManager();
                    GroupInviteNonWaferDialog dialogFragment = new GroupInviteNonWaferDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("group", contact.realmGet$waferId());
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(supportFragmentManager, dialogFragment.getClass().getName());
                    return;
                }
            case R.id.ic_fb_messenger:
            case R.id.ic_whatsApp:
            case R.id.ic_viber:
            case R.id.ic_snapchat:
            case R.id.ic_skype:
            case R.id.tv_copy_link:
                shareLinkVia((ShareVia) v.getTag());
                break;
            // Cancelling reports the current link type, which is still set because dismiss runs
            // afterwards.
            case R.id.tv_next_time:
                if (delegate != null) {
                    delegate.onLinkShareCancelled(linkType);
                }
                break;
            default:
                break;
        }
        // Reached on every click except the group SMS case, including tv_success through the
        // default branch.
        dismiss();

    }


    /**
     * Scans the whole installed-application list on each call, so the five icon checks query it
     * five times; a match needs the exact package name.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager pm = getContext().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName))
                return true;
        }
        return false;
    }

    private void shareLinkVia(ShareVia shareVia) {
        // The link is rebuilt from the stored path and type on each share.
        String shareLink = MessageBuilder.getHTTPResourceUrl(httpResourcePath, linkType);
        String message;
        String number;
        switch (shareVia) {
            case SMS:
                // A plus sign is put in front of the stored number before it goes into the smsto
                // URI.
                number = "+".concat(contact.realmGet$number());
                message = AppUtils.getMessageFormatNonWafer(shareLink);
                nonWaferMessageSendSMS(message, number);
                break;

            case COPY:
                copyLink(shareLink);
                break;

            default:
                shareViaApp(shareVia.getPackage(), shareLink);
                break;
        }

        // Success is reported as soon as the intent is started or the clip copied, not when the
        // user actually finishes sending.
        if (delegate != null) {
            delegate.onLinkShareSuccess(linkType, shareVia);
        }

    }

    private void shareViaApp(String packageName, String shareLink) {
        // The send intent is limited to the chosen app's package and wrapped in a chooser titled
        // Share with.
        Intent whatsAppIntent = new Intent(Intent.ACTION_SEND);
        whatsAppIntent.setType("text/plain");
        whatsAppIntent.setPackage(packageName);
        whatsAppIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
        chatActivity.startActivity(Intent.createChooser(whatsAppIntent, "Share with"));
    }

    private void nonWaferMessageSendSMS(String message, String number) {
        if (message != null || number != null) {
            String smsNumber = "smsto:" + number; //"smsto:" is prefix number is +XXXXXXXX
            // ACTION_SENDTO with an smsto URI opens an SMS composer addressed to the number, and
            // sms_body fills in the text.
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsNumber));
            smsIntent.putExtra("sms_body", message);
            smsIntent.putExtra("compose_mode", true);
            chatActivity.startActivity(smsIntent);
        }
    }

    private void copyLink(String shareLink) {
        Log.d(TAG, "copyLink");
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current clipboard content with the link as plain text.
        ClipData clip = ClipData.newPlainText("label", shareLink);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Dialog has no getString of its own, so strings are read through its context.
     */
    private String getString(int stringResId) {
        return getContext().getString(stringResId);
    }

}

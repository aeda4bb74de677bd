/*
 * Builds a call-choice dialog for one contact: a standard call path that asks for permission and
 * opens the dialer, and, for formatted contacts with voice calls enabled in preferences, an in-app
 * call path. onClick routes each option; the standard option continues asynchronously through
 * onAccessPermission into callUserBySim. A knock icon handed in by the caller is shown active
 * while the dialog is open and reset when the in-app or back option closes it.
 */
package com.talsatec.app.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.contact.profile.ProfileActivity;
import com.talsatec.database.models.Contact;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppOptionsDialog;
import com.talsatec.utils.AppPreferences;
import com.norlelor.WSManager;

public class CallOptionsDialog extends AppOptionsDialog implements View.OnClickListener, PermissionCallBack {

    private static final String TAG = "CallOptionsDialog";
    private Activity activity;
    private Contact contact;
    private ImageView iv_knock;

    /**
     * Option two is added only when both the contact's formatted flag and the voice-call
     * preference are true; otherwise the dialog offers just the standard call and back.
     */
    public CallOptionsDialog(Activity activity, Contact contact) {
        super(activity);
        this.activity = activity;
        this.contact = contact;
        AppPreferences preferences = MainApplication.getAppPreferences();
        setOptionOne(R.string.standardCall, R.color.purple_color);
        if (contact.realmGet$isFormatted() && preferences.isVoiceCallEnabled()) {
            setOptionTwo(R.string.voip_call, R.color.purple_color);
        }
        setOptionBack(R.string.xml_back);
    }

    /**
     * A null image is ignored, leaving any earlier reference in place; the stored view is what
     * onClick later resets.
     */
    public void setKnockImageActive(ImageView iv_knock) {
        if (iv_knock != null) {
            this.iv_knock = iv_knock;
            iv_knock.setImageResource(R.drawable.ic_knowking_real_active);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_one:
                // The dialer is opened later, from onAccessPermission, and only if permission is
                // granted.
                PermissionManager.callPermission(activity, this);
                break;

            case R.id.tv_two:
                startCallActivity();
                // falls through to reset the knock image and dismiss

            case R.id.tv_back:
                if (iv_knock != null) {
                    iv_knock.setImageResource(R.drawable.ic_knowking_active);
                }
                dismiss();
                break;
        }
    }

    /**
     * Needs an authenticated connection even for the chat branches. Contacts with the wafer flag
     * open CallActivity; other contacts open ChatActivity with a boolean call extra when shown
     * from a profile, or ask an open chat to fetch a call URL; from any other activity nothing
     * happens.
     */
    private void startCallActivity() {
        WSManager connection = MainApplication.getAuthenticatedConnection();
        if (connection == null) {
            Toast.makeText(activity, activity.getString(R.string.err_network_connection), Toast.LENGTH_SHORT).show();
        } else {
            String callWithId = contact.chatWithId();
            if (contact.realmGet$isWafer()) {
                Intent intent = new Intent(activity, CallActivity.class);
                intent.putExtra("callWithId", callWithId);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            } else if (activity instanceof ProfileActivity) {
                Intent intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("chatWithId", callWithId);
                intent.putExtra("callWithId", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            } else if (activity instanceof ChatActivity) {
                ((ChatActivity) activity).fetchNonWaferCallUrl();
            }
        }
    }

    @Override
    public void onAccessPermission(boolean permissionGranted, int permission) {
        if (permissionGranted) {
            CallOptionsDialog.callUserBySim(activity, contact);
        }
    }

    /**
     * Silently returns for a null activity, a null contact or an invalid contact. Formatted
     * contacts get a plus prefix, so a stored number 441234 becomes the URI tel:+441234;
     * unformatted ones use the original number unchanged.
     */
    public static void callUserBySim(Activity activity, Contact contact) {
        if (activity == null || contact == null || !contact.isValid()) {
            return;
        }
        String phoneNumber;
        if (contact.realmGet$isFormatted()) {
            phoneNumber = "+".concat(contact.realmGet$number());
        } else {
            phoneNumber = contact.realmGet$originalNumber();
        }
        if (!isTelephonyEnabled(activity)) {
            Toast.makeText(activity, "Telephony Service Unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        // ACTION_DIAL only fills in the dialer and the user still places the call; the
        // resolveActivity check avoids starting an intent that no app handles.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        if (callIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(callIntent);
        }

    }

    /**
     * Returns false when there is no telephony service or the SIM is in any state other than
     * ready.
     */
    private static boolean isTelephonyEnabled(Activity activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

}

/*
 * Handles the edit, chat and call buttons of one profile number row, for the contact it was built
 * with. Edit and chat act only when the current activity is a ProfileActivity. Edit first asks
 * through ContactFormatDialog when the number is unformatted and otherwise goes straight to
 * editOrSaveContact. Call opens CallOptionsDialog on whichever activity is current.
 */
package com.talsatec.app.waferTab.contact.profile;

import android.view.View;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.call.CallOptionsDialog;
import com.talsatec.database.models.Contact;

class ProfileAdapterClickListener implements View.OnClickListener {
    private Contact contact;

    ProfileAdapterClickListener(Contact contact) {
        this.contact = contact;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_edit_number:
                editNumber(contact);
                break;
            case R.id.iv_chat:
                onClickedChat();
                break;
            case R.id.iv_call:
                showCallPopUp();
                break;
        }
    }

    private void editNumber(Contact contact) {
        // The activity comes from the app-wide current activity rather than the view's context.
        // instanceof is false for null, so nothing happens when there is no current activity.
        BaseActivity baseActivity = MainApplication.getInstance().getCurrentActivity();
        if (baseActivity instanceof ProfileActivity) {
            ProfileActivity activity = (ProfileActivity) baseActivity;

            if(!contact.realmGet$isFormatted()) {
                new ContactFormatDialog(activity, contact).show();
            } else {
                activity.editOrSaveContact(contact);
            }
        }
    }

    private void onClickedChat() {
        BaseActivity baseActivity = MainApplication.getInstance().getCurrentActivity();
        if (baseActivity instanceof ProfileActivity) {
            ProfileActivity activity = (ProfileActivity) baseActivity;
            activity.onClickedChat(contact);
        }
    }

    private void showCallPopUp() {
        BaseActivity activity = MainApplication.getInstance().getCurrentActivity();
        if (activity != null) {
            CallOptionsDialog callOptionsDialog = new CallOptionsDialog(activity, contact);
            callOptionsDialog.show();
        }
    }
}

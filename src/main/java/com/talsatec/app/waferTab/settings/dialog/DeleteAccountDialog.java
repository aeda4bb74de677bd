/*
 * First of two account-deletion prompts: yes opens DeleteAccountConfirmDialog, and any tap closes
 * this dialog.
 */
package com.talsatec.app.waferTab.settings.dialog;

import android.app.Activity;
import android.view.View;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.utils.AppOptionsDialog;

public class DeleteAccountDialog extends AppOptionsDialog implements View.OnClickListener {

    public DeleteAccountDialog(Activity ownerActivity) {
        super(ownerActivity);
        setHeaderText(R.string.delete_account);
        setOptionOne(R.string.yes);
        setOptionTwo(R.string.no, R.color.purple_color);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.tv_one:
                confirmDeleteAccountAction();
                break;
        }

        dismiss();
    }

    private void confirmDeleteAccountAction() {
        // Falls back to the application's current activity when this dialog has no owner, so the
        // follow-up dialog still gets an activity to show in.
        Activity activity = getOwnerActivity();

        if (activity == null) {
            activity = MainApplication.getInstance().getCurrentActivity();
        }

        DeleteAccountConfirmDialog confirmDialog = new DeleteAccountConfirmDialog(activity);
        confirmDialog.show();
    }
}

/*
 * Second and final prompt before the account is removed on the server. Choosing yes sends a delete
 * request over the authenticated connection. A successful reply signs the user out locally and
 * restarts the app at its main screen; a failed reply changes nothing.
 */
package com.talsatec.app.waferTab.settings.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.MainActivity;
import com.talsatec.enums.RegistrationState;
import com.talsatec.utils.AppOptionsDialog;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

class DeleteAccountConfirmDialog extends AppOptionsDialog implements View.OnClickListener, OnWSResponseListener {

    /**
     * Yes is option two here and no is option one, the reverse of DeleteAccountDialog, so onClick
     * acts on tv_two.
     */
    DeleteAccountConfirmDialog(Activity ownerActivity) {
        super(ownerActivity);
        setHeaderText(R.string.delete_wafer_account);
        setOptionOne(R.string.no, R.color.purple_color);
        setOptionTwo(R.string.yes);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.tv_two:
                deleteAccount();
                break;
        }

        dismiss();
    }

    private void deleteAccount() {
        WSManager connection = MainApplication.getAuthenticatedConnection();
        // With no authenticated connection nothing is sent and no reply arrives, though onClick
        // still dismisses the dialog.
        if (connection != null) {
            connection.deleteAccount(this);
        }
    }

    @Override
    public void onWSResponse(WSPacket wsPacket) {
        // The connection is closed and the registration state set to cleanup before the activity
        // restarts. The clear-task and new-task flags drop the old back stack, so MainActivity
        // starts fresh. Without an owner activity, only the local cleanup happens.
        if (wsPacket.isSuccess()) {
            MainApplication mainApplication = MainApplication.getInstance();
            mainApplication.closeConnection();

            MainApplication.getAppPreferences().setRegistrationState(RegistrationState.cleanup);

            Activity activity = getOwnerActivity();
            if (activity != null){
                activity.finish();
                Intent intent = new Intent(activity, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }
    }
}

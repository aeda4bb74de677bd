/*
 * Confirms one of two group actions, picked by isMute: muting the group or leaving it. The
 * constructor sets the matching question, and the yes option sends the request over the
 * authenticated connection. Any click closes the dialog.
 */
package com.talsatec.app.waferTab.group.dialog;

import android.content.Context;
import android.view.View;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.utils.AppOptionsDialog;
import com.norlelor.WSManager;

public class LeaveMuteGroupDialog extends AppOptionsDialog implements View.OnClickListener {
    private String groupId;
    private boolean isMute;

    public LeaveMuteGroupDialog(Context context, String groupId, boolean isMute) {
        super(context);
        this.groupId = groupId;
        this.isMute = isMute;
        if (isMute) {
            setHeaderText(R.string.do_you_want_to_mute_group);
        } else {
            setHeaderText(R.string.do_you_want_to_leave_group);
        }
        setOptionOne(R.string.yes);
        setOptionBack(R.string.no, R.color.purple_color);
    }

    @Override
    public void onClick(View view) {
        // Only the yes option (tv_one) acts; any other click just dismisses.
        if (view.getId() == R.id.tv_one) {
            if (isMute) {
                muteGroup();
            } else {
                leaveGroup();
            }
        }
        dismiss();
    }

    private void leaveGroup() {
        // Without an authenticated connection nothing is sent, though the dialog still closes.
        WSManager connection = MainApplication.getAuthenticatedConnection();
        if (connection != null) {
            // Leaving is sent as removeGroupMember for this group, with the other two arguments
            // null.
            connection.removeGroupMember(groupId, null, null);
        }
    }

    private void muteGroup() {
        WSManager connection = MainApplication.getAuthenticatedConnection();
        if (connection != null) {
            connection.muteGroup(groupId, null);
        }
    }
}

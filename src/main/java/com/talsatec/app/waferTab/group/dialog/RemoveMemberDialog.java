/*
 * Asks for confirmation before removing one group member. Yes passes the stored memberId to the
 * delegate's removeMember, and any click dismisses.
 */
package com.talsatec.app.waferTab.group.dialog;

import android.content.Context;
import android.view.View;

import com.talsatec.R;
import com.talsatec.app.waferTab.group.RemoveMemberDelegate;
import com.talsatec.utils.AppOptionsDialog;

public class RemoveMemberDialog extends AppOptionsDialog implements View.OnClickListener {
    private final RemoveMemberDelegate delegate;
    private final String memberId;

    public RemoveMemberDialog(Context context, RemoveMemberDelegate delegate, String memberId) {
        super(context);
        this.delegate = delegate;
        this.memberId = memberId;
        setHeaderText(R.string.remove_contact_message);
        setOptionOne(R.string.yes);
        setOptionBack(R.string.no, R.color.purple_color);
    }

    @Override
    public void onClick(View view) {
        // With a null delegate, yes only closes the dialog.
        if (view.getId() == R.id.tv_one && delegate != null) {
            delegate.removeMember(memberId);
        }
        dismiss();
    }
}

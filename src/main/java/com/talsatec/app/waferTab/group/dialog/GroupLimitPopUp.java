package com.talsatec.app.waferTab.group.dialog;

import android.content.Context;

import com.talsatec.R;
import com.talsatec.utils.AppOptionsDialog;

/**
 * Tells the user that the group already has as many members as it can take. Its only option
 * closes it.
 */
public class GroupLimitPopUp extends AppOptionsDialog {

    public GroupLimitPopUp(Context context) {
        super(context);
        setHeaderText(R.string.group_limit_reached);
        setOptionBack(R.string.xml_ok, R.color.purple_color);
    }
}

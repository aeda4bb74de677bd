/*
 * Asks whether to add a country code to a contact's number. Choosing the first option hands the
 * contact to ProfileActivity.editOrSaveContact, and every click dismisses the dialog.
 */
package com.talsatec.app.waferTab.contact.profile;

import android.view.View;

import com.talsatec.R;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppOptionsDialog;

class ContactFormatDialog extends AppOptionsDialog implements View.OnClickListener {
    private ProfileActivity activity;
    private Contact contact;

    ContactFormatDialog(ProfileActivity activity, Contact contact) {
        super(activity);
        this.activity = activity;
        this.contact = contact;
        setHeaderText(R.string.add_country_code);
        setOptionOne(R.string.yes, R.color.purple_color);
        setOptionBack(R.string.no);
    }

    @Override
    public void onClick(View v) {
        // Only tv_one acts; the back option falls through to dismiss.
        switch (v.getId()) {
            case R.id.tv_one:
                activity.editOrSaveContact(contact);
                break;
        }
        dismiss();
    }
}

/*
 * Asks the user to confirm forwarding to one contact, on top of the app's option dialog. The
 * constructor fills the header with a "forward to" line followed by the contact's display name,
 * and sets up a "yes" option and a back option. Clicking the first option reports the contact to
 * the supplied ForwardActionListener together with this dialog, then hands the click to the base
 * class.
 */
package com.talsatec.app.waferTab.chat.forward.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;

import com.talsatec.R;
import com.talsatec.app.waferTab.chat.forward.ForwardActionListener;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppOptionsDialog;

import java.util.Locale;

public class ForwardConfirmationDialog extends AppOptionsDialog implements View.OnClickListener {

    private final Contact contact;
    private ForwardActionListener actionListener;

    public ForwardConfirmationDialog(Context context, ForwardActionListener actionListener, Contact contact) {
        super(context);
        this.actionListener = actionListener;
        this.contact = contact;

        SpannableString displayName = new SpannableString(contact.realmGet$displayName());
        // The bold span covers every character of the name, from index 0 up to its length.
        displayName.setSpan(new StyleSpan(Typeface.BOLD), 0, displayName.length(), 0);

        // The header reads as two lines: the "forward" and "to" strings joined by a space, then a
        // newline, then the name, formatted with the default locale.
        String headerMsg = String.format(Locale.getDefault(), "%s %s \n %s",
                context.getString(R.string.forward),
                context.getString(R.string.to),
                displayName);

        setHeaderText(headerMsg);
        setOptionOne(R.string.yes, R.color.purple_color);
        setOptionBack(R.string.no);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_one:
                // The listener receives this dialog as well as the contact. With no listener the
                // callback is skipped, but the base click handling below still runs.
                if (actionListener != null) actionListener.onForwardConfirmed(this, contact);
                break;
        }
        // The base dialog closes on "No" (tv_back).
        super.onClick(v);
    }
}

/*
 * Defines the two callbacks of forwarding: picking a contact, and confirming the forward in a
 * dialog.
 */
package com.talsatec.app.waferTab.chat.forward;

import com.talsatec.app.waferTab.chat.forward.dialogs.ForwardConfirmationDialog;
import com.talsatec.database.models.Contact;

public interface ForwardActionListener {
	void onContactSelected(Contact contact);

	void onForwardConfirmed(ForwardConfirmationDialog dialog, Contact contact);
}

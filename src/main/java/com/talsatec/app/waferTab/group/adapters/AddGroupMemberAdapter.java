/*
 * Keeps a sectioned contact list in which the user ticks contacts to add to a group, up to a cap.
 * Ticked contacts are tracked by their chatWithId. A tap on a row and a tap on its checkbox both
 * go through onCheckedChange, which refuses an add once the cap is reached and shows
 * GroupLimitPopUp instead. A checkbox change also notifies the owning fragment's dataSetObserver,
 * while a row tap only rebinds the rows.
 */
package com.talsatec.app.waferTab.group.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.talsatec.R;
import com.talsatec.app.waferTab.contact.ContactListAdapter;
import com.talsatec.app.waferTab.contact.SectionedListItem;
import com.talsatec.app.waferTab.group.dialog.GroupLimitPopUp;
import com.talsatec.app.waferTab.group.fragments.SelectMembersFragment;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class AddGroupMemberAdapter extends ContactListAdapter implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemClickListener {
    /**
     * The chatWithId of each ticked contact, in the order they were ticked. getSelectedContact
     * hands out this same list, so callers see later changes to it.
     */
    private ArrayList<String> selectedContacts = new ArrayList<>();
    private SelectMembersFragment fragment;
    /**
     * Once the list holds this many ids, further adds are refused. With the default of 256, the
     * 257th tick is rejected.
     */
    private int maxSelection = 256;

    public AddGroupMemberAdapter(SelectMembersFragment fragment, List<Contact> contactList, Typeface mTypeface) {
        // The superclass gets a null list here; the rows are filled by the updateData call just
        // below.
        super(fragment.getContext(), null, mTypeface, true);
        this.fragment = fragment;
        updateData(contactList);
    }

    /**
     * Null input empties the rows, and anything else rebuilds the sectioned rows. The selection is
     * never cleared here, so ids of contacts no longer listed stay selected.
     */
    public void updateData(List<Contact> contacts) {
        if (contacts == null) {
            itemList.clear();
        } else {
            itemList = createTableSectionedData(contacts);
        }
        notifyDataSetChanged();
    }

    @Override
    protected void customizeView(Contact contact, View convertView, ViewHolderItem viewHolder) {
        // The listener is detached before setChecked. Otherwise binding a recycled row would run
        // onCheckedChanged and change the selection.
        viewHolder.chkBxContact.setOnCheckedChangeListener(null);
        boolean isChecked = selectedContacts.contains(contact.chatWithId());
        viewHolder.chkBxContact.setVisibility(View.VISIBLE);
        viewHolder.chkBxContact.setChecked(isChecked);
        // The tag carries the contact's id so that onCheckedChanged knows which contact the box
        // belongs to.
        viewHolder.chkBxContact.setTag(R.id.checkBox, contact.chatWithId());
        viewHolder.chkBxContact.setOnCheckedChangeListener(this);
    }

    public boolean isSelected() {
        return !selectedContacts.isEmpty();
    }

    public List<String> getSelectedContact() {
        return selectedContacts;
    }

    public void setMaxSelection(int maxSelection) {
        this.maxSelection = maxSelection;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SectionedListItem item = getItem(position);
        // Items of type 1 are not toggled by a row tap.
        if (item.type == 1) return;

        boolean isChecked = selectedContacts.contains(item.contact.chatWithId());
        // The rows are only rebound when the change was accepted; a refused add leaves them as
        // they are.
        if (onCheckedChange(parent.getContext(), item.contact.chatWithId(), !isChecked)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String contactID = (String) buttonView.getTag(R.id.checkBox);
        if (AppUtils.isEmpty(contactID)) return;
        // A refused add unticks the box with the listener detached, so that unticking is not
        // handled as a removal.
        if (!onCheckedChange(buttonView.getContext(), contactID, isChecked)) {
            buttonView.setOnCheckedChangeListener(null);
            buttonView.setChecked(false);
            buttonView.setOnCheckedChangeListener(this);
        }
        // Runs for every checkbox change that has an id, including refused adds, so the fragment
        // can refresh.
        fragment.dataSetObserver.onChanged();
    }

    /**
     * Returns false only for an add at the limit. A removal always reports success, even for an id
     * that is not in the list.
     */
    private boolean onCheckedChange(Context context, String checkID, boolean isChecked) {
        if (!isChecked) {
            selectedContacts.remove(checkID);
            return true;
        }

        if (selectedContacts.size() >= maxSelection) {
            GroupLimitPopUp popUp = new GroupLimitPopUp(context);
            popUp.show();
            return false;
        }

        // Nothing here checks for duplicates; both callers only ask for an add when the id is not
        // already ticked.
        selectedContacts.add(checkID);
        return true;
    }
}

/*
 * Shows Realm contacts as rows with checkboxes for choosing whom to send an invite to by SMS. The
 * selection is keyed by phone number in a LinkedHashSet, which keeps the order of picking and
 * drops repeats. A row tap and a checkbox change both update the set through onCheckedChange. A
 * checkbox change also notifies the dialog's dataSetObserver, while a row tap and markAllSelected
 * go through notifyDataSetChanged. getSelectedMemberNumbers turns the set into "+"-prefixed
 * numbers for sending.
 */
package com.talsatec.app.waferTab.group.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.group.dialog.GroupInviteNonWaferDialog;
import com.talsatec.database.models.Contact;
import com.talsatec.utils.AppUtils;

import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupInviteAdapter extends RealmBaseAdapter<Contact> implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    /**
     * Holds numbers, not contacts. Entries survive a data update, so numbers hidden by a new
     * filter stay selected.
     */
    private Set<String> selectedMembers = new LinkedHashSet<>();
    private Context context;
    private final Typeface typeFace;
    private GroupInviteNonWaferDialog dialog;

    public GroupInviteAdapter(GroupInviteNonWaferDialog dialog, RealmResults<Contact> data) {
        super(data);
        context = dialog.getContext();
        this.dialog = dialog;
        typeFace = MainApplication.getInstance().getAppTypeFace();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolderItem viewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_sending_sms, null);
            viewHolder = new ViewHolderItem(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) view.getTag();
        }

        // Detached before rebinding, so that setting the recycled box's state does not add or
        // remove the previous row's number.
        viewHolder.check_contact.setOnCheckedChangeListener(null);

        Contact member = getItem(position);
        // When the item is null, the recycled row keeps its old text and check state, and its box
        // is left with no listener.
        if (member != null) {
            boolean isChecked = selectedMembers.contains(member.realmGet$number());
            viewHolder.contactName.setText(member.realmGet$displayName());
            viewHolder.check_contact.setTag(R.id.checkBox, member.realmGet$number());
            viewHolder.check_contact.setChecked(isChecked);
            viewHolder.check_contact.setOnCheckedChangeListener(this);
        }
        return view;
    }

    public int getSelectedCount() {
        return selectedMembers.size();
    }

    /**
     * Builds a new list in selection order, so changing it does not touch the selection. For
     * example, "123" becomes "+123".
     */
    public Collection<String> getSelectedMemberNumbers() {
        List<String> members = new ArrayList<>();
        for (String number : selectedMembers) {
            members.add("+".concat(number));
        }
        return members;
    }


    /**
     * The set is cleared first, so false deselects everyone. True then selects only the contacts
     * in the current adapterData, and numbers picked under a different filter are dropped.
     */
    public void markAllSelected(boolean selected) {
        selectedMembers.clear();
        if (selected && adapterData != null) {
            for (Contact member : adapterData) {
                selectedMembers.add(member.realmGet$number());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contact member = getItem(position);
        if (member != null) {
            // Flips the number's current state, then rebinds so the row's checkbox shows the
            // change.
            onCheckedChange(member.realmGet$number(), !selectedMembers.contains(member.realmGet$number()));
            notifyDataSetChanged();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String contact = (String) buttonView.getTag(R.id.checkBox);
        // A box with no number in its tag is ignored.
        if (AppUtils.isEmpty(contact)) return;
        onCheckedChange(contact, isChecked);
        // Only checkbox changes reach the dialog this way; row taps reach it through
        // notifyDataSetChanged.
        dialog.dataSetObserver.onChanged();
    }

    private void onCheckedChange(String checkID, boolean isChecked) {
        if (isChecked) {
            selectedMembers.add(checkID);
        } else {
            selectedMembers.remove(checkID);
        }
    }

    private class ViewHolderItem {
        TextView contactName;
        CheckBox check_contact;

        ViewHolderItem(View convertView) {
            contactName = (TextView) convertView.findViewById(R.id.nickNameView);
            check_contact = (CheckBox) convertView.findViewById(R.id.check_contact);
            contactName.setTypeface(typeFace);
        }
    }
}

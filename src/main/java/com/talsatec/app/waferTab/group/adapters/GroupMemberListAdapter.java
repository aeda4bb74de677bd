/*
 * Lists a group's members from a Realm collection. It labels the current user's row "you" and
 * shows the wafer icon for members flagged as wafer. Each row binds one click listener that
 * carries the member's chatWithId. Tapping the name opens that member's profile, and tapping the
 * remove icon opens a RemoveMemberDialog that calls back into the delegate. Whether removal is
 * allowed is read from the delegate at construction and on every notifyDataSetChanged, and getView
 * reads that cached value.
 */
package com.talsatec.app.waferTab.group.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.contact.profile.ProfileActivity;
import com.talsatec.app.waferTab.group.RemoveMemberDelegate;
import com.talsatec.app.waferTab.group.dialog.RemoveMemberDialog;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.CallingActivityType;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;

public class GroupMemberListAdapter extends RealmBaseAdapter<Contact> {
    private final Activity activity;
    private final RemoveMemberDelegate delegate;
    private final Typeface mTypeFace;
    private final String myUserId;
    /**
     * A cached copy of delegate.allowDelete(). It is refreshed in the constructor and before each
     * rebind in notifyDataSetChanged.
     */
    private boolean canDelete;

    public GroupMemberListAdapter(Activity activity, OrderedRealmCollection<Contact> contactList,
                                  RemoveMemberDelegate delegate) {
        super(contactList);
        this.activity = activity;
        this.delegate = delegate;
        mTypeFace = MainApplication.getInstance().getAppTypeFace();
        myUserId = MainApplication.getMyUserId();
        checkAllowDelete();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_group_member_list, parent, false);
            viewHolder = new ViewHolderItem(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        Contact member = getItem(position);
        // getView expects a non-null item; a null one would throw on the next line when its fields
        // are read.
        assert member != null;
        // The current user's row is recognised by its waferId. It shows the "you" label and never
        // shows a remove icon.
        if (myUserId.equals(member.realmGet$waferId())) {
            viewHolder.contactName.setText(activity.getString(R.string.you));
            viewHolder.iv_remove_contact.setVisibility(View.GONE);
            // The icon set here can still be hidden below, since the isWafer check decides
            // visibility for every row, including the user's own.
            viewHolder.userImg.setImageResource(R.drawable.ic_is_wafer);
        } else {
            viewHolder.contactName.setText(member.realmGet$displayName());
            viewHolder.iv_remove_contact.setVisibility(View.VISIBLE);
        }
        if (member.realmGet$isWafer()) {
            viewHolder.userImg.setImageResource(R.drawable.ic_is_wafer);
            viewHolder.userImg.setVisibility(View.VISIBLE);
        } else {
            viewHolder.userImg.setVisibility(View.INVISIBLE);
        }

        // A new listener on each bind, so that a recycled view never keeps the previous member's
        // id.
        GroupMemberClickListener listener = new GroupMemberClickListener(member.chatWithId());
        viewHolder.contactName.setOnClickListener(listener);
        // When removal is not allowed, the icon stays visible on other members' rows but does
        // nothing when tapped.
        if (canDelete) {
            viewHolder.iv_remove_contact.setOnClickListener(listener);
        } else {
            viewHolder.iv_remove_contact.setOnClickListener(null);
        }
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // canDelete is refreshed before the superclass triggers a rebind, so the new rows use the
        // current permission.
        checkAllowDelete();
        super.notifyDataSetChanged();
    }

    private void checkAllowDelete() {
        canDelete = delegate.allowDelete();
    }

    private class ViewHolderItem {
        TextView contactName;
        ImageView userImg;
        ImageView iv_remove_contact;

        ViewHolderItem(View convertView) {
            contactName = (TextView) convertView.findViewById(R.id.nickNameView);
            userImg = (ImageView) convertView.findViewById(R.id.userImg);
            iv_remove_contact = (ImageView) convertView.findViewById(R.id.iv_remove_contact);
            contactName.setTypeface(mTypeFace);
        }
    }

    private class GroupMemberClickListener implements View.OnClickListener {
        private final String memberId;

        GroupMemberClickListener(String memberId) {
            this.memberId = memberId;
        }

        @Override
        public void onClick(View v) {
            // One listener serves both views and picks the action from the id of the tapped view.
            switch (v.getId()) {
                case R.id.nickNameView: {
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra("chatWithId", memberId);
                    intent.putExtra("screen", CallingActivityType.DISMISS);
                    activity.startActivity(intent);
                    break;
                }
                case R.id.iv_remove_contact: {
                    // Which member to remove goes to the dialog along with the delegate; the
                    // delegate performs the actual removal.
                    RemoveMemberDialog dialog = new RemoveMemberDialog(activity, delegate, memberId);
                    dialog.show();
                    break;
                }
            }
        }
    }
}

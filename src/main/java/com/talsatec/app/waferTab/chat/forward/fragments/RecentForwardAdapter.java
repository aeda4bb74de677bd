/*
 * Binds Realm contact results into RecyclerView rows for the recent-forward list. Each row shows
 * the display name and either a profile picture or a non-Wafer marker image. RecentForwardFragment
 * supplies the results and later swaps them in through updateData.
 */
package com.talsatec.app.waferTab.chat.forward.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.models.Contact;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

class RecentForwardAdapter extends RealmRecyclerViewAdapter<Contact, RecentForwardAdapter.ViewHolderItem> {

    private Typeface mTypeface;
    private Context context;

    RecentForwardAdapter(Context context, RealmResults<Contact> contactList) {
        // Both flags are true, so the adapter refreshes its rows itself when the underlying Realm
        // results change.
        super(contactList, true, true);
        this.context = context;
        this.mTypeface = MainApplication.getInstance().getAppTypeFace();
    }

    @Override
    public ViewHolderItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.row_recent_forward, parent, false);
        return new ViewHolderItem(itemView);
    }

    @Override
    public void onBindViewHolder(RecentForwardAdapter.ViewHolderItem holder, int position) {
        Contact contact = getItem(position);

        assert contact != null;
        holder.tvName.setText(contact.realmGet$displayName());

        // Both branches set both image views, because a recycled holder keeps the previous row's
        // visibility. Exactly one image ends up visible.
        if (contact.isNonWafer()) {
            holder.iv_chat_act_userImage.setVisibility(View.GONE);
            holder.iv_not_wafer_pic.setVisibility(View.VISIBLE);
        } else {
            holder.iv_chat_act_userImage.setVisibility(View.VISIBLE);
            holder.iv_not_wafer_pic.setVisibility(View.GONE);

            // A profile picture is loaded only for Wafer contacts, through the app-wide file
            // handler.
            MainApplication.getFileHandler().displayProfilePic(contact, holder.iv_chat_act_userImage);
        }
    }

    /**
     * A non-static inner class, so the constructor can read the adapter's mTypeface.
     */
    class ViewHolderItem extends RecyclerView.ViewHolder {

        TextView tvName;
        CircleImageView iv_chat_act_userImage;
        ImageView iv_not_wafer_pic;

        ViewHolderItem(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tv_chat_row_username);
            iv_chat_act_userImage = (CircleImageView) view.findViewById(R.id.iv_chat_row_userimage);
            iv_not_wafer_pic = (ImageView) view.findViewById(R.id.iv_not_wafer_pic);
            // The typeface is applied once when the holder is created rather than on each bind,
            // since the same views are reused.
            tvName.setTypeface(mTypeface, Typeface.NORMAL);
        }
    }
}

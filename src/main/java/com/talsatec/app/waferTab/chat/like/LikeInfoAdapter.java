/*
 * Shows one row per Like in a message's like list, with the liking user's profile picture and
 * display name. The caller supplies the RealmList of likes and an open Realm. getView recycles
 * rows through a ViewHolderItem kept in the view's tag, then looks up the contact for the like's
 * user in that Realm on every bind. When no contact matches, the row is cleared instead of left as
 * it was.
 */
package com.talsatec.app.waferTab.chat.like;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvaTra.FileHandler;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Like;

import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmList;

class LikeInfoAdapter extends RealmBaseAdapter<Like> {

    private final Typeface mTypeFace;
    private final Context context;
    private Realm realm;
    private FileHandler fileHandler;

    /**
     * The live RealmList goes to RealmBaseAdapter, which serves getItem and getCount from it. The
     * typeface and file handler are read once from the application singleton and reused for every
     * row.
     */
    LikeInfoAdapter(final Context context, final Realm realm, final RealmList<Like> messageLikes) {
        super(messageLikes);
        this.context = context;
        this.realm = realm;
        final MainApplication application = MainApplication.getInstance();
        mTypeFace = application.getAppTypeFace();
        fileHandler = MainApplication.getFileHandler();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        ViewHolderItem viewHolderItem;
        View view;
        // A null convertView means there is no recycled row, so a row is inflated and its holder
        // stored in the tag. Reused rows then skip the findViewById lookups.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_like_info, parent, false);
            viewHolderItem = new ViewHolderItem(view);
            view.setTag(viewHolderItem);
        } else {
            view = convertView;
            viewHolderItem = (ViewHolderItem) view.getTag();
        }

        final Like like = getItem(position);
        assert like != null;
        // This runs a Realm query on every bind, so the Realm given to the constructor is in use
        // for as long as rows are drawn.
        final Contact contact = RealmContactDBHelper.getContactByNumberOrWaferId(realm, like.realmGet$user());
        if (contact != null) {
            fileHandler.displayProfilePic(contact, viewHolderItem.userImg);
            viewHolderItem.tv_user_one.setText(contact.realmGet$displayName());
        } else {
            viewHolderItem.userImg.setImageDrawable(null);
            viewHolderItem.tv_user_one.setText("");
        }

        return view;

    }

    private class ViewHolderItem {
        TextView tv_user_one;
        ImageView userImg;

        ViewHolderItem(View view) {
            tv_user_one = (TextView) view.findViewById(R.id.tv_user_one);
            userImg = (ImageView) view.findViewById(R.id.iv_user_one);
            // The typeface is applied once, when the holder is built, since the holder stays with
            // its row through every reuse.
            tv_user_one.setTypeface(mTypeFace);
        }
    }

}

/*
 * Binds the recent-chat list. Each row shows one Realm Contact with its name, time, unread badge,
 * picture and last message, and can be swiped open to reveal a delete button. Typing broadcasts
 * reach setComposing, which records the state in composingMap and sends a Composing payload to the
 * matching row, so only that row's last-message line is redrawn. Swipe state lives in a
 * SwipeItemRecyclerMangerImpl, and every swipe interface method forwards to it. A row tap opens
 * the chat, or first closes an open swipe; a long press offers a pinned home-screen shortcut;
 * delete goes through the server for groups and straight to the local database otherwise.
 */
package com.talsatec.app.waferTab.chat.recent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemMangerImpl;
import com.daimajia.swipe.implments.SwipeItemRecyclerMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.share.ShareMessageParcel;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Composing;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.COLOR;
import com.talsatec.utils.AppOptionsDialog;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.group.request.WSRemoveGroupMember;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class RecentChatAdapter extends RealmRecyclerViewAdapter<Contact, RecentChatAdapter.ViewHolderItem>
        implements SwipeItemMangerInterface, SwipeAdapterInterface {

    private static final String TAG = "RecentChatAdapter";
    private final Context context;
    /**
     * Localized typing suffix, read once in the constructor. It follows a member's name in group
     * rows and is shown alone in one-to-one rows.
     */
    private final String COMPOSING_TEXT;
    private Realm realm;
    private Typeface mTypeface;
    /**
     * Latest Composing state per chatWithId. It is kept so that a row re-bound after scrolling
     * still shows the typing line, and it is emptied when the data is set to null.
     */
    private Map<String, Composing> composingMap = new HashMap<>();
    private SwipeItemMangerImpl mItemManger = new SwipeItemRecyclerMangerImpl(this);
    /**
     * When non-null, openChatWith forwards this share payload to the chat screen and then finishes
     * the current activity.
     */
    private ShareMessageParcel shareParcel;

    RecentChatAdapter(Context context, Realm realm, RealmResults<Contact> contactList) {
        // The two true flags make the base adapter follow Realm change notifications for these
        // results, including edits to rows already listed, so contact changes redraw rows without
        // manual notify calls.
        super(contactList, true, true);
        this.context = context;
        this.realm = realm;
        mTypeface = MainApplication.getInstance().getAppTypeFace();
        COMPOSING_TEXT = context.getString(R.string.is_creating);
        // Single mode has the swipe library keep at most one row open at a time.
        mItemManger.setMode(Attributes.Mode.Single);
    }

    @Override
    public void updateData(@Nullable OrderedRealmCollection<Contact> data) {
        super.updateData(data);
        // Null data is how the fragment detaches the adapter in onStop, so the typing states are
        // dropped along with it.
        if (data == null) {
            composingMap.clear();
        }
    }

    @Override
    public ViewHolderItem onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.row_recent_chat_list, parent, false);
        return new ViewHolderItem(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolderItem holder, int position) {
        Contact contact = getItem(position);
        holder.configure(contact, position);
        holder.configureLastMsg(contact);
    }

    @Override
    public void onBindViewHolder(ViewHolderItem holder, int position, List<Object> payloads) {
        // Payload binds come from the notifyItemChanged call in setComposing. Only the first
        // payload is read, and a payload that isn't a Composing leaves the row untouched; with no
        // payloads the row is fully rebound.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else if (payloads.get(0) instanceof Composing) {
            Composing composing = (Composing) payloads.get(0);
            Contact contact = getItem(position);
            holder.configureLastMsg(contact, composing);
        }
    }

    /**
     * Records or clears the typing state, then finds the row by a linear scan of the current data
     * and notifies it with the Composing as payload. If the sender isn't in the list, or the
     * adapter has no data, the map still changes but nothing is redrawn; the row picks up the
     * state on its next full bind.
     */
    void setComposing(Composing composing) {
        String composer = composing.chatWithId();
        if (!composing.isComposing) {
            composingMap.remove(composer);
        } else {
            composingMap.put(composer, composing);
        }

        OrderedRealmCollection<Contact> contacts = getData();
        if (contacts != null) {
            Contact contactComposing = null;
            for (Contact contact : contacts) {
                if (composer.equals(contact.chatWithId())) {
                    contactComposing = contact;
                    break;
                }
            }
            if (contactComposing != null) {
                // indexOf on the same collection gives the adapter position, because rows map
                // one-to-one onto the data.
                int index = contacts.indexOf(contactComposing);
                notifyItemChanged(index, composing);
            }
        }
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe_view;
    }

    @Override
    public void openItem(int position) {
        mItemManger.openItem(position);
    }

    @Override
    public void closeItem(int position) {
        mItemManger.closeItem(position);
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        mItemManger.closeAllExcept(layout);
    }

    @Override
    public void closeAllItems() {
        mItemManger.closeAllItems();
    }

    @Override
    public List<Integer> getOpenItems() {
        return mItemManger.getOpenItems();
    }

    /**
     * Reports whether any row is swiped open. An empty list, or a one-element list holding
     * INVALID_POSITION, counts as none open: [INVALID_POSITION] gives false, while [2] or
     * [INVALID_POSITION, 2] gives true.
     */
    private boolean isSwipeLayoutOpen() {
        boolean hasOpenItems = false;
        List<Integer> items = getOpenItems();
        if (!items.isEmpty()) {
            if (items.size() <= 1) {
                int NO_OPEN_ITEM = mItemManger.INVALID_POSITION;
                if (items.contains(NO_OPEN_ITEM)) return hasOpenItems;
            }
            hasOpenItems = true;
        }
        return hasOpenItems;
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        return mItemManger.getOpenLayouts();
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        mItemManger.removeShownLayouts(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return mItemManger.isOpen(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return mItemManger.getMode();
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }

    void setShareParcel(ShareMessageParcel shareParcel) {
        this.shareParcel = shareParcel;
    }

    /**
     * Shared by one row's delete icon and row body. It copies the id and group flag at bind time,
     * so it acts on the contact the row showed then.
     */
    private class RecentItemClickListener implements View.OnClickListener {

        private String chatWithId;
        private boolean isGroup;

        RecentItemClickListener(Contact contact) {
            chatWithId = contact.chatWithId();
            isGroup = contact.isGroup();
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_delete_chat:
                    deleteChatByContact(chatWithId, isGroup);
                    break;
                default:
                    AppUtils.hideKeyboard(view);
                    // A tap while any row is swiped open only closes the swipe, so the first tap
                    // after a swipe never opens a chat.
                    if (isSwipeLayoutOpen()) {
                        closeAllItems();
                    } else {
                        openChatWith(chatWithId);
                    }
                    break;
            }
        }
    }

    /**
     * Serves two roles: as the long-click listener it shows the pin dialog, and as the dialog's
     * click listener it receives the option taps.
     */
    private class RecentLongClickListener implements View.OnLongClickListener, View.OnClickListener {
        private Contact contact;

        RecentLongClickListener(Contact contact) {
            this.contact = contact;
        }

        @Override
        public boolean onLongClick(View view) {

            Context context = view.getContext();
            String headerText = String.format(Locale.getDefault(), "Pin %s to home", contact.realmGet$displayName());

            AppOptionsDialog dialog = new AppOptionsDialog(context, this);
            dialog.setHeaderText(headerText);
            dialog.setOptionOne(R.string.yes, R.color.purple_color);
            dialog.setOptionBack(R.string.xml_back);
            dialog.setAutoDismiss();
            dialog.show();

            // Returning true consumes the long press, so the row's normal click doesn't also fire.
            return true;
        }

        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            // Only the view with id tv_one creates the shortcut; other dialog views, such as back,
            // do nothing here.
            if (viewId == R.id.tv_one) {
                String chatWithId = contact.chatWithId();

                // Pins a home screen shortcut that opens this chat
                Intent intent = new Intent(context, ChatActivity.class);
                // Shortcut intents need an action, so ACTION_VIEW is set. CLEAR_TOP closes any
                // activities above an existing chat screen in the task instead of stacking a new
                // one.
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("chatWithId", contact.chatWithId());

                // Using chatWithId as the shortcut id means pinning the same chat again refers to
                // the same shortcut.
                ShortcutInfoCompat pinShortcutInfo = new ShortcutInfoCompat.Builder(context, chatWithId)
                        .setIcon(IconCompat.createWithResource(context, R.drawable.ic_wafer_icon_small))
                        .setShortLabel(contact.realmGet$displayName())
                        .setIntent(intent)
                        .build();

                // With a null callback the code gets no notice of whether the user accepted the
                // pin.
                ShortcutManagerCompat.requestPinShortcut(view.getContext(), pinShortcutInfo, null);
            }
        }
    }

    /**
     * Starts the chat from whichever activity MainApplication reports as current, not from the
     * adapter's context. In share mode the parcel goes along under the ACTION_SEND key and the
     * current activity is finished afterwards, so pressing back from the chat doesn't return to
     * this picker.
     */
    private void openChatWith(String chatWithId) {
        BaseActivity activity = MainApplication.getInstance().getCurrentActivity();

        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("chatWithId", chatWithId);
        intent.putExtra("openEditor", false);
        if (shareParcel != null) {
            intent.putExtra(Intent.ACTION_SEND, shareParcel);
        }
        activity.startActivity(intent);

        if (shareParcel != null) {
            activity.finish();
        }
    }

    /**
     * A group chat is removed only after the server confirms removing the member, and the success
     * handler deletes by the group id taken from the reply packet. With no authenticated
     * connection nothing happens. A one-to-one chat is deleted locally at once.
     */
    private void deleteChatByContact(final String chatWithId, boolean isGroup) {
        if (isGroup) {
            WSManager connection = MainApplication.getAuthenticatedConnection();
            if (connection != null) {
                connection.removeGroupMember(chatWithId, null, new OnWSResponseListener<WSRemoveGroupMember>() {
                    @Override
                    public void onWSResponse(WSRemoveGroupMember packet) {
                        if (packet.isSuccess()) {
                            deleteChatByContact(packet.getGroupId());
                        }
                    }
                });
            }
        } else {
            deleteChatByContact(chatWithId);
        }
    }

    /**
     * Deletes the stored messages for this id through the adapter's Realm.
     */
    private void deleteChatByContact(String chatWithId) {
        RealmMessageDBHelper.deleteChatByUserId(realm, chatWithId);
    }

    /**
     * Holds one row's views. The typeface is applied once per holder, since holders are reused
     * across contacts.
     */
    class ViewHolderItem extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        ImageView iv_delete_chat;
        TextView tvLastMsg;
        TextView tvName;
        TextView tvTime;
        TextView tvBadge;
        View iv_row_chat;
        CircleImageView iv_chat_act_userImage;
        ImageView iv_not_wafer_pic;
        /**
         * Border width as inflated from the layout, captured so that non-admin rows can restore it
         * after an admin row has set it to -1.
         */
        private final int defaultBorderWidth;

        ViewHolderItem(View view) {
            super(view);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_view);
            iv_delete_chat = (ImageView) view.findViewById(R.id.iv_delete_chat);
            tvLastMsg = (TextView) view.findViewById(R.id.tv_chat_row_last_message);
            tvName = (TextView) view.findViewById(R.id.tv_chat_row_username);
            tvBadge = (TextView) view.findViewById(R.id.tv_chat_row_badge);
            tvTime = (TextView) view.findViewById(R.id.tv_chat_row_time);
            iv_row_chat = view.findViewById(R.id.iv_row_chat);
            iv_chat_act_userImage = (CircleImageView) view.findViewById(R.id.iv_chat_row_userimage);
            iv_not_wafer_pic = (ImageView) view.findViewById(R.id.iv_not_wafer_pic);
            defaultBorderWidth = iv_chat_act_userImage.getBorderWidth();
            tvBadge.setTypeface(mTypeface, Typeface.BOLD);
            tvTime.setTypeface(mTypeface, Typeface.NORMAL);
            tvName.setTypeface(mTypeface, Typeface.NORMAL);
            tvLastMsg.setTypeface(mTypeface, Typeface.NORMAL);
        }

        /**
         * Resets every part of the row for the given contact, because holders are recycled. The
         * listeners are recreated on each bind so they carry this contact's id.
         */
        void configure(Contact contact, int position) {

            final RecentItemClickListener clickListener = new RecentItemClickListener(contact);
            RecentLongClickListener longClickListener = new RecentLongClickListener(contact);

            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            iv_delete_chat.setOnClickListener(clickListener);
            iv_row_chat.setOnClickListener(clickListener);
            iv_row_chat.setOnLongClickListener(longClickListener);
            tvTime.setText(contact.getLatestEventFormattedTs());
            tvName.setText(contact.realmGet$displayName());
            // The badge reads "(3)" for three unread messages and stays empty for zero, so a
            // recycled row loses any old count.
            String badgeSt = "";
            long unRead = RealmMessageDBHelper.getUnReadCount(realm, contact);
            if (unRead > 0) {
                badgeSt = "(" + unRead + ")";
            }
            tvBadge.setText(badgeSt);

            if (contact.isNonWafer()) {
                iv_chat_act_userImage.setVisibility(View.GONE);
                iv_not_wafer_pic.setVisibility(View.VISIBLE);
            } else {
                // Clearing the bitmap before the picture is requested keeps a recycled row from
                // showing the previous contact's image.
                iv_chat_act_userImage.setImageBitmap(null);
                iv_not_wafer_pic.setVisibility(View.GONE);
                iv_chat_act_userImage.setVisibility(View.VISIBLE);
                MainApplication.getFileHandler().displayProfilePic(contact, iv_chat_act_userImage);
                if (contact.isAdmin()) {
                    iv_chat_act_userImage.setBorderWidth(-1);
                } else {
                    iv_chat_act_userImage.setBorderWidth(defaultBorderWidth);
                    iv_chat_act_userImage.setBorderColor(COLOR.PURPLE.get());
                }

            }

            // Contacts with no recorded event time (zero or negative) hide the time label.
            int timeVisibility = View.VISIBLE;
            if (contact.realmGet$lastEventTs() <= 0) {
                timeVisibility = View.GONE;
            }
            tvTime.setVisibility(timeVisibility);

            // Lets the swipe manager restore or close the swipe state for this position.
            mItemManger.bindView(itemView, position);
        }

        /**
         * A stored state that is no longer composing is removed from the map but still passed on;
         * a non-composing state falls back to the normal message text.
         */
        void configureLastMsg(Contact contact) {
            String key = contact.chatWithId();
            Composing composing = composingMap.get(key);
            if (composing != null && !composing.isComposing) {
                composingMap.remove(key);
            }

            configureLastMsg(contact, composing);
        }

        void configureLastMsg(Contact contact, Composing composing) {
            String lastMsg;


            // In a group row the composer's name comes first: a member whose display name is A
            // gives "A", a space, then the typing text. One-to-one rows show the typing text
            // alone.
            if (composing != null && composing.isComposing()) {
                if (contact.isGroup()) {
                    String displayName = RealmContactDBHelper.getDisplayName(realm, composing.user);
                    lastMsg = String.format(Locale.getDefault(), "%s %s", displayName, COMPOSING_TEXT);
                } else {
                    lastMsg = COMPOSING_TEXT;
                }
            } else {
                lastMsg = contact.getDisplayMsg();
            }
            this.tvLastMsg.setText(lastMsg);
        }
    }
}

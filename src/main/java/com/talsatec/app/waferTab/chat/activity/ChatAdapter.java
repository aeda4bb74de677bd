/*
 * Binds a live Realm query of Message objects to a RecyclerView, choosing a sent or received row
 * layout for each message and leaving the setup of each row to MessageViewHolder. The holder
 * receives the adapter itself so it can read shared state: the typeface, screen width, current
 * AudioPlayer, the user's own id and the activity. One showTimeStamp flag applies to all rows; it
 * is pushed to the visible holders when it changes and reapplied on bind and on attach. A long
 * press opens ChatLongPressDialog, but only while timestamps are hidden and only after the
 * keyboard has closed.
 */
package com.talsatec.app.waferTab.chat.activity;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.dialog.ChatLongPressDialog;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Message;
import com.talsatec.media.AudioPlayer;
import com.talsatec.media.ScreenResolution;
import com.talsatec.utils.AppUtils;

import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

class ChatAdapter extends RealmRecyclerViewAdapter<Message, MessageViewHolder> implements View.OnLongClickListener {

    private static final String TAG = "ChatAdapter";
    private static final int VIEW_TYPE_SENT = 0;
    private static final int VIEW_TYPE_RECEIVE = 1;

    public ChatActivity chatActivity;
    String myUserId;
    private Typeface mTypeface;
    private AudioPlayer audioPlayer;
    private int screenWidth;
    private boolean showTimeStamp;
    private Contact contactData;

    ChatAdapter(ChatActivity chatActivity, RealmResults<Message> results, Contact contactData) {
        // The two true flags make the adapter refresh itself as the Realm results change.
        super(results, true, true);
        // Stable ids require getItemId to return the same value for the same message every time it
        // is asked.
        setHasStableIds(true);
        myUserId = MainApplication.getMyUserId();
        this.chatActivity = chatActivity;
        this.contactData = contactData;
        screenWidth = new ScreenResolution(chatActivity).getWidth();
        mTypeface = MainApplication.getInstance().getAppTypeFace();
    }

    @Override
    public long getItemId(int position) {
        Message message = getItem(position);
        // The id is the receive timestamp plus the hash of msgId; for example, timestamp 1000 and
        // hash 5 give 1005, and a null item gets 0.
        return message == null ? 0 : message.realmGet$msgReceiveTs() + message.realmGet$msgId().hashCode();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout;
        // Any view type other than sent falls back to the received layout.
        switch (viewType) {
            case VIEW_TYPE_SENT:
                layout = R.layout.row_chat_message_send;
                break;
            case VIEW_TYPE_RECEIVE:
            default:
                layout = R.layout.row_chat_message_recieve;
                break;
        }

        View itemView = LayoutInflater.from(chatActivity).inflate(layout, parent, false);
        return new MessageViewHolder(this, itemView);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Message message = getItem(position);
        holder.configure(contactData, this, message);
        // The current flag is reapplied on every bind, because a recycled holder may still show
        // the state of the row it last displayed.
        holder.configureTimeStamp(showTimeStamp);
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getItem(position);
        // A null message counts as sent, which matches the layout chosen in onCreateViewHolder.
        return message == null || message.isSentMsg() ? VIEW_TYPE_SENT : VIEW_TYPE_RECEIVE;
    }

    void setShowTimeStamp(RecyclerView recyclerView, boolean showTimeStamp) {
        // With no attached children the new value is not stored, so the toggle is dropped rather
        // than deferred.
        if (this.showTimeStamp != showTimeStamp) {
            int childCount = recyclerView.getChildCount();
            if (childCount == 0) {
                return;
            }
            this.showTimeStamp = showTimeStamp;
            // Only attached children are updated here; views held in the recycler's cache pick up
            // the flag when they are attached again.
            for (int count = 0; count < childCount; ++count) {
                View view = recyclerView.getChildAt(count);
                MessageViewHolder messageViewHolder = (MessageViewHolder) recyclerView.getChildViewHolder(view);
                messageViewHolder.configureTimeStamp(this.showTimeStamp);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(MessageViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Views reattached from the cache skip onBindViewHolder, so the flag has to be reapplied
        // here as well.
        holder.configureTimeStamp(showTimeStamp);
    }

    public Typeface getTypeface() {
        return mTypeface;
    }

    @Override
    public boolean onLongClick(final View view) {
        // While timestamps are visible, long presses are ignored and returning false lets the view
        // handle the event normally.
        if (!showTimeStamp) {
            // The row view's tag carries the message id, and a missing or empty tag means no
            // dialog is shown.
            final String msgId = (String) view.getTag();
            if (!AppUtils.isEmpty(msgId)) {
                // The dialog is created inside the callback, so it appears only after the editor
                // has closed.
                chatActivity.closeEditor(new Runnable() { // Close the Keyboard

                    @Override
                    public void run() {
                        new ChatLongPressDialog(view, chatActivity, msgId).show();
                    }
                });
                return true;
            }
        }
        return false;
    }

    int getScreenWidth() {
        return screenWidth;
    }

    AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    /**
     * The player stays null until set from outside, and until then isAudioPlaying returns false.
     */
    void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    boolean isAudioPlaying(String msgId) {
        return audioPlayer != null && audioPlayer.isPlaying(msgId);
    }

    public String getDisplayName(String chatWithId) {
        return chatActivity.getDisplayName(chatWithId);
    }
}

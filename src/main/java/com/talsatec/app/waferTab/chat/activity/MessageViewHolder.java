/*
 * Binds one chat message row in a RecyclerView. The constructor finds every subview once and
 * applies the adapter's typeface and sticker size. configure first hides all optional views, then
 * shows only those that fit the message's status and content: notification, deleted, text,
 * sticker, audio, or image/video. configure must run before configureTimeStamp, because configure
 * clears the status tag that configureTimeStamp checks, and for regular messages configureReceipts
 * sets it again. A message bound in the DELIVERY_SENT state gets a Realm status update posted to
 * the activity's UI handler, plus a read report over the authenticated connection when one exists.
 */
package com.talsatec.app.waferTab.chat.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Message;
import com.talsatec.enums.COLOR;
import com.talsatec.enums.MessageStatus;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;

import io.realm.Realm;

/**
 * One instance is reused for many messages as rows recycle, so every bind must undo any state the
 * previous message left on these views.
 */
class MessageViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "MessageViewHolder";
    private static final int like_drawable_id = R.drawable.ic_like;
    private static final int unlike_drawable_id = R.drawable.ic_like_inactive;
    private static final int like_color_id = COLOR.PURPLE.get();
    private static final int unlike_color_id = COLOR.GRAY.get();

    // Notification related...
    private final TextView tv_group_noti;

    // Message deleted
    private final TextView tv_msg_deleted;

    /**
     * Wraps the content of every regular message, so each text, sticker, audio and media setup
     * turns it on again after configure hid it.
     */
    private final View rl_msg;
    private final ImageView iv_failed;

    private final LinearLayout liner_like_layout;
    private final ImageView im_like;
    private final TextView tv_like_count;

    private final TextView tv_receiver_name;


    // Common for all
    private final View chat_layout;
    private final TextView tv_chat_row_timestamp;
    private final ImageView iv_read_recept;

    // Only for sticker
    private final ImageView iv_sticker;

    // Only for audio
    private final RelativeLayout rl_audio_layout;
    private final CircularProgressView progressBarAudio;
    private final ImageView iv_audio_pause;
    private final SeekBar seek_audio_bar;
    private final TextView tv_audio_size;

    // Only for text
    private final TextView tv_chat_row_message;

    // Only for images & video
    private final RelativeLayout rl_img_layout;
    private final ImageView image_thumb_video;
    private final ImageView imgPhotoSketch;
    private final CircularProgressView progressBarMedia;
    private final TextView tv_video_time;
    private final ImageView iv_audio_layer;

    // Commonly used at the time of configuration
    private CircularProgressView progressBar;

    /**
     * customize reads the text views and sticker view, so it runs only after all lookups are done.
     */
    MessageViewHolder(ChatAdapter adapter, View view) {
        super(view);

        // Notification related...
        tv_group_noti = (TextView) view.findViewById(R.id.tv_group_noti);

        // Message deleted
        tv_msg_deleted = (TextView) view.findViewById(R.id.tv_msg_deleted);

        rl_msg = view.findViewById(R.id.rl_msg_show);

        iv_failed = (ImageView)view.findViewById(R.id.iv_failed);
        liner_like_layout = (LinearLayout) view.findViewById(R.id.lv_like_layout);

        im_like = (ImageView) view.findViewById(R.id.like_unlike);
        tv_like_count = (TextView) view.findViewById(R.id.text_like_unlike_number);

        tv_receiver_name = (TextView) view.findViewById(R.id.tv_receiver_name);

        // Common for all
        chat_layout = view.findViewById(R.id.chat_layout);
        tv_chat_row_timestamp = (TextView) view.findViewById(R.id.tv_chat_row_timestamp);
        iv_read_recept = (ImageView) view.findViewById(R.id.iv_read_receipt);

        // Only for sticker
        iv_sticker = (ImageView) view.findViewById(R.id.iv_sticker);

        // Only for audio
        rl_audio_layout = (RelativeLayout) view.findViewById(R.id.rl_audio_layout);
        progressBarAudio = (CircularProgressView) view.findViewById(R.id.prg_bar_audio_upload);
        iv_audio_pause = (ImageView) view.findViewById(R.id.iv_audio_pause);
        seek_audio_bar = (SeekBar) view.findViewById(R.id.seek_audio_bar);
        tv_audio_size = (TextView) view.findViewById(R.id.tv_audio_size);

        // Only for text
        tv_chat_row_message = (TextView) view.findViewById(R.id.tv_chat_row_message);

        // Only for images & video
        rl_img_layout = (RelativeLayout) view.findViewById(R.id.rl_img_layout);
        image_thumb_video = (ImageView) view.findViewById(R.id.image_thumb_video);
        imgPhotoSketch = (ImageView) view.findViewById(R.id.img_photo_sketch);
        progressBarMedia = (CircularProgressView) view.findViewById(R.id.prg_bar_photo_upload);
        iv_audio_layer = (ImageView) view.findViewById(R.id.iv_audio_layer);
        tv_video_time = (TextView) view.findViewById(R.id.tv_video_time);

        // Customize all common and individual views' attributes
        tv_chat_row_message.setTextColor(COLOR.BLACK.get());
        // Links inside message text use the same purple as a liked count.
        tv_chat_row_message.setLinkTextColor(like_color_id);

        customize(adapter);
    }

    private void customize(ChatAdapter adapter) {
        Typeface typeface = adapter.getTypeface();
        tv_like_count.setTypeface(typeface);
        tv_chat_row_timestamp.setTypeface(typeface);
        tv_chat_row_message.setTypeface(typeface);
        tv_audio_size.setTypeface(typeface);
        tv_video_time.setTypeface(typeface);
        tv_group_noti.setTypeface(typeface);
        tv_msg_deleted.setTypeface(typeface);
        tv_receiver_name.setTypeface(typeface);

        // The sticker is a square whose side is a quarter of the screen width. For example, a 1080
        // px screen gives 25 * 1080 / 100 = 270 px. Multiplying before the integer division keeps
        // the precision.
        int heightWidth = 25 * adapter.getScreenWidth()/100;
        iv_sticker.getLayoutParams().width = heightWidth;
        iv_sticker.getLayoutParams().height = heightWidth;
    }

    /**
     * Called on each bind. Every optional view starts as GONE, then exactly one of three branches
     * shows what the message needs. The sender name is decided last, separately from the branch.
     */
    void configure(Contact contact, ChatAdapter adapter, Message message) {
        // Reset all views' visibility. Show only the required ones in subsequent method calls
        setVisibility(tv_group_noti, false);
        setVisibility(tv_msg_deleted, false);
        setVisibility(rl_msg, false);
        setVisibility(liner_like_layout, false);
        setVisibility(tv_receiver_name, false);

        setVisibility(iv_failed, false);
        setVisibility(rl_audio_layout, false);
        setVisibility(progressBarAudio, false);
        setVisibility(progressBarMedia, false);

        setVisibility(rl_img_layout, false);
        setVisibility(iv_sticker, false);

        setVisibility(tv_chat_row_message, false);
        setVisibility(imgPhotoSketch, false);
        setVisibility(image_thumb_video, false);
        setVisibility(iv_audio_layer, false);
        setVisibility(tv_video_time, false);

        setVisibility(iv_read_recept, false);
        setVisibility(tv_chat_row_timestamp, false);
        // A null tag means the row has no receipt state. Only configureReceipts sets it, so
        // notification and deleted rows keep it null, and configureTimeStamp then leaves their
        // timestamp hidden.
        iv_read_recept.setTag(R.id.msgStatus, null);

        // Setup view types as per the message
        MessageStatus msgStatus = message.getStatus();

        // Notification is tested before deleted, so a status that reports both is shown as a
        // notification.
        if (msgStatus.isNotification()) {
            configureNotification(message);
        } else if (msgStatus.isDeleted()) {
            configureDeleted(message);
        } else {
            configureMessage(contact, adapter, message, msgStatus);
        }
        setDisplayName(contact, adapter, message, msgStatus);
    }

    private void setDisplayName(Contact contact, ChatAdapter adapter, Message message, MessageStatus msgStatus) {
        // The name shows only on received, non-notification messages in group chats, and deleted
        // group messages get it too.
        if (msgStatus.isSentMsg() || msgStatus.isNotification() || !message.isGroup()) {
            return;
        }

        setVisibility(tv_receiver_name, true);
        String displayName = adapter.getDisplayName(message.realmGet$user());
        tv_receiver_name.setText(displayName);
    }

    private void configureNotification(Message message) {
        setVisibility(tv_group_noti, true);
        tv_group_noti.setText(message.realmGet$msgText());
        // The timestamp text is cleared, and the view stays hidden because configureTimeStamp
        // returns early for this row.
        tv_chat_row_timestamp.setText("");
    }

    private void configureDeleted(Message message) {
        setVisibility(tv_msg_deleted, true);
        tv_msg_deleted.setText(message.realmGet$msgText());
        tv_chat_row_timestamp.setText(message.getParsedHours());
    }

    /**
     * The content type is picked in a fixed order: text, then sticker, then audio only when it is
     * the single layer. Everything else goes to the media branch.
     */
    private void configureMessage(Contact contact, ChatAdapter adapter, Message message, MessageStatus msgStatus) {
        // Add text to the time stamp
        tv_chat_row_timestamp.setText(message.getParsedHours());

        // Message specifics
        MessageClickListener clickListener = new MessageClickListener(message);
        configureLikes(contact, message, msgStatus, adapter);
        configureReceipts(msgStatus);

        // An audio message whose layerCount is not 1 reaches configureMultiMedia, where
        // iv_audio_layer marks the audio.
        int layerCount = message.getLayerCount();
        if (message.hasText()) {
            // Text
            setTextView(message, clickListener);
        } else if (message.hasSticker()) {
            // Sticker
            setStickerView(message);
        } else if (layerCount == 1 && message.hasAudio()) {
            // Audio
            progressBar = progressBarAudio;
            setAudioView(adapter, message, clickListener);
            // setProgressBar shows whichever spinner the progressBar field was just set to, so the
            // assignment must come before this call.
            setProgressBar(msgStatus, clickListener);
        } else {
            // Images or Videos
            progressBar = progressBarMedia; // including multi media
            configureMultiMedia(message);
            setProgressBar(msgStatus, clickListener);
        }

        // Perform common configuration for all the messages
        chat_layout.setOnClickListener(clickListener);
        // The message id tags let the adapter, acting as long-click listener, tell which message
        // was pressed.
        chat_layout.setTag(message.realmGet$msgId());

        tv_chat_row_message.setTag(message.realmGet$msgId());

        chat_layout.setOnLongClickListener(adapter);
        tv_chat_row_message.setOnLongClickListener(adapter);

        // Binding a message that is still in DELIVERY_SENT is treated as the user seeing it.
        if (msgStatus == MessageStatus.DELIVERY_SENT) {
            onMessageSeen(adapter.chatActivity, message);
        }
    }

    private void setTextView(Message message, View.OnClickListener listener) {
        setVisibility(rl_msg, true);
        setVisibility(tv_chat_row_message, true);
        tv_chat_row_message.setText(message.realmGet$msgText());
        // Linkify.addLinks returns true when it found at least one link. The message click
        // listener is attached only when no link was found, and removed otherwise.
        if (!Linkify.addLinks(tv_chat_row_message,
                Linkify.WEB_URLS | Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES)) {
            tv_chat_row_message.setOnClickListener(listener);
        } else {
            tv_chat_row_message.setOnClickListener(null);
        }
    }

    private void setStickerView(Message message) {
        setVisibility(rl_msg, true);
        setVisibility(iv_sticker, true);
        MainApplication.getFileHandler().displaySticker(message.realmGet$msgSticker(), iv_sticker, false);
    }

    private void setAudioView(ChatAdapter adapter, Message message, MessageClickListener listener) {
        setVisibility(rl_msg, true);
        setVisibility(rl_audio_layout, true);

        // Audio can be played when this side sent it or its download task has completed. Otherwise
        // the controls are disabled and dimmed to half alpha, with the play icon, zero progress
        // and only the duration shown.
        if (message.isSentMsg() || message.realmGet$audioS3TaskCompleted()) {
            iv_audio_pause.setAlpha(1f);
            seek_audio_bar.setAlpha(1f);
            seek_audio_bar.setEnabled(true);
            iv_audio_pause.setEnabled(true);

            // The icon follows the adapter's playback state for this message id, so a recycled row
            // shows play or pause correctly.
            boolean isPlaying = adapter.isAudioPlaying(message.realmGet$msgId());
            int resId = (isPlaying ? R.drawable.ic_chat_audio_pause
                    : R.drawable.ic_chat_audio_play);
            iv_audio_pause.setBackgroundResource(resId);

            String totalTime = AppUtils.getFormattedTimeCounterFromMillis(message.realmGet$audioDur());
            tv_audio_size.setText(totalTime);

            // The listener gets the seek bar and duration text so it can update them during
            // playback.
            listener.setUpAudioData(seek_audio_bar, tv_audio_size);
            iv_audio_pause.setOnClickListener(listener);
            return;
        }
        iv_audio_pause.setEnabled(false);
        seek_audio_bar.setEnabled(false);
        iv_audio_pause.setAlpha(0.5f);
        seek_audio_bar.setAlpha(0.5f);
        iv_audio_pause.setBackgroundResource(R.drawable.ic_chat_audio_play);
        seek_audio_bar.setProgress(0);
        tv_audio_size.setText(AppUtils.getFormattedTimeCounterFromMillis(message.realmGet$audioDur()));
    }

    private void configureMultiMedia(Message message) {
        setVisibility(rl_msg, true);
        setVisibility(rl_img_layout, true);
        // The overlay marks media messages that also carry audio.
        setVisibility(iv_audio_layer, message.hasAudio());

        if (message.hasPhoto() || message.hasSketch()) {
            // Set image view
            imgPhotoSketch.setImageBitmap(null);
            imgPhotoSketch.setScaleType(ImageView.ScaleType.FIT_CENTER);
            setVisibility(imgPhotoSketch, true);

            // The image is loaded only when this side sent it or its download has completed.
            if (message.isSentMsg() || message.realmGet$imageS3TaskCompleted()) {
                // Now display image
                MainApplication.getFileHandler().displayImage(message.getImageFileKey(),
                        message.getImageDir(), imgPhotoSketch);
            }
        }

        if (message.hasVideo()) {
            // Set image thumbnail
            setVisibility(image_thumb_video, true);
            setVisibility(tv_video_time, true);

            String totalTime = AppUtils.getFormattedTimeCounterFromMillis(message.realmGet$videoDur());
            tv_video_time.setText(totalTime);

            image_thumb_video.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The thumbnail is decoded synchronously from the bytes stored on the message.
            // decodeByteArray returns null for bytes it cannot decode, which leaves the view
            // empty.
            Bitmap bitmap = BitmapFactory.decodeByteArray(message.realmGet$msgThumb(), 0, message.realmGet$msgThumb().length);
            image_thumb_video.setImageBitmap(bitmap);
        }
    }

    /**
     * Statuses other than the four listed leave both the spinner and the failure icon hidden, as
     * configure left them.
     */
    private void setProgressBar(MessageStatus msgStatus, MessageClickListener listener) {
        // For most of the message types that involve files
        switch (msgStatus) {
            case FILE_DOWNLOADING:
            case FILE_UPLOADING:
                setVisibility(progressBar, true);
                break;

            case FILE_DOWNLOAD_FAILED:
            case FILE_UPLOAD_FAILED:
                setVisibility(iv_failed, true);
                // Tapping the failure icon is handled by the message listener.
                iv_failed.setOnClickListener(listener);
                break;
        }
    }

    //---------------------------------
    // Traffic control
    //---------------------------------

    private void onMessageSeen(ChatActivity chatActivity, Message message) {
        // The database write runs in a later task on the UI handler instead of inside the bind,
        // and takes the activity's Realm when that task runs.
        chatActivity.uiThreadHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        MessageViewHolder.this.onMessageSeen(chatActivity.getRealm(), message);
                    }
                });
    }

    /**
     * Messages that match the first condition go straight to READ_SENT with no report. Others
     * become READ_REPORT_TO_SEND, and the report is sent only when an authenticated connection
     * exists; without one, nothing here changes that status.
     */
    private void onMessageSeen(Realm realm, Message message) {
        // Wafer users get a read report, others are only marked as READ_SENT
        if (message.isNonWafer() || "00000000000000000000000000000000".equals(message.realmGet$user())) {
            RealmMessageDBHelper.updateMsgStatus(realm, message.realmGet$msgId(), MessageStatus.READ_SENT);
        } else {
            RealmMessageDBHelper.updateMsgStatus(realm, message.realmGet$msgId(), MessageStatus.READ_REPORT_TO_SEND);
            WSManager connection = MainApplication.getAuthenticatedConnection();
            if (connection != null) {
                connection.sendReadReport(message.realmGet$user(), message.realmGet$msgId(), message.realmGet$groupId());
            }
        }
    }

    /**
     * Setting the tag marks this row as a regular message for configureTimeStamp. Statuses other
     * than SENT, DELIVERED and READ_BY_RECEIVER show no receipt image.
     */
    private void configureReceipts(MessageStatus msgStatus) {
        // Set the message status... on receipts or success
        iv_read_recept.setTag(R.id.msgStatus, msgStatus);

        switch (msgStatus) {
            case SENT:
                iv_read_recept.setImageResource(R.drawable.delivery_one);
                break;
            case DELIVERED:
                iv_read_recept.setImageResource(R.drawable.delivery_two);
                break;
            case READ_BY_RECEIVER:
                iv_read_recept.setImageResource(R.drawable.delivery_three);
                break;
            default:
                iv_read_recept.setImageDrawable(null);
                break;
        }
    }

    /**
     * The like row shows for sent, delivered, read, downloaded or to-download-video statuses of
     * any type. For received-side statuses it shows only on non-media messages. Any other status,
     * or a non-wafer or admin contact, leaves it hidden.
     */
    private void configureLikes(Contact contact, Message message, MessageStatus msgStatus, ChatAdapter adapter) {
        // Don't show like for non wafer or admin contacts
        if (contact.isNonWafer() || contact.isAdmin()) {
            return;
        }

        // Don't show like for message status for which like doesn't make sense
        switch (msgStatus) {
            case SENT:
            case DELIVERED:
            case READ_BY_RECEIVER:
            case FILE_DOWNLOADED:
            case TO_DOWNLOAD_VIDEO:
                break;

            case RECEIVED:
            case DELIVERY_SENT:
            case READ_REPORT_TO_SEND:
            case READ_SENT:
                // Hide them for media messages
                if (message.isMediaMsg()) {
                    return;
                }
                break;

            default:
                return;
        }

        // Show the layout
        setVisibility(liner_like_layout, true);

        // Like or unlike individual message
        boolean isLiked = !message.realmGet$likes().isEmpty();
        // A message counts as liked when its likes list is non-empty. For example, 3 likes gives
        // the active icon and purple "X 3", while none gives the inactive icon and gray "X 0".
        int resImage = (isLiked ? like_drawable_id : unlike_drawable_id);
        int resColor = (isLiked ? like_color_id : unlike_color_id);

        im_like.setBackgroundResource(resImage);

        String text = String.format("X %s", message.realmGet$likes().size());
        tv_like_count.setText(text);
        tv_like_count.setTextColor(resColor);

        // A group chat having left group has no chance of like click
        if (!contact.isGroup() || !contact.hasLeftGroup()) {
            // The touch listener is attached unless the contact is a group the user has left. In
            // that case it is cleared, so a recycled row drops the previous message's listener.
            LikeTouchListener touchListener = new LikeTouchListener(message, adapter);
            im_like.setOnTouchListener(touchListener);
        } else {
            im_like.setOnTouchListener(null);
        }
    }

    //----------------------------------
    // Time stamp configuration
    //----------------------------------

    void configureTimeStamp(boolean showTimeStamp) {
        // For notifications and deleted messages nothing to configure
        if (iv_read_recept.getTag(R.id.msgStatus) == null) {
            return;
        }

        // The timestamp and receipt tick are shown or hidden together, and only on rows that
        // configure tagged as regular messages.
        setVisibility(tv_chat_row_timestamp, showTimeStamp);
        setVisibility(iv_read_recept, showTimeStamp);
    }

    //----------------------------------
    // Other utility functions
    //----------------------------------

    private void setVisibility(View view, boolean isVisible) {
        // Uses GONE rather than INVISIBLE, so hidden views take no layout space.
        view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}

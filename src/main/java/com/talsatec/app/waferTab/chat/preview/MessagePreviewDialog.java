/*
 * Shows one chat message as a full-screen preview dialog, loaded from Realm by the id in its
 * arguments, and renders its text, image or sketch, sticker, audio and video layers. It also
 * offers a likes panel that can be toggled open. onCreate builds the shared helpers and
 * onCreateView loads the message and lays it out. Between onStart and onStop the fragment listens
 * for changes to that message, so download status and likes update the view live. Play and pause
 * drive the audio player and video view together. The longer track handles completion, and a 500
 * ms poll chained through uiHandler keeps the running time current. Build-upon, replay and back
 * hand control to ChatActivity or close the dialog.
 */
package com.talsatec.app.waferTab.chat.preview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvaTra.FileHandler;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.asyncTasks.LoadVideoThumb;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.editor.multitouch.MultiTouchListener;
import com.talsatec.app.waferTab.chat.like.LikeInfoDialog;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Like;
import com.talsatec.database.models.Message;
import com.talsatec.enums.COLOR;
import com.talsatec.enums.Directory;
import com.talsatec.enums.MessageStatus;
import com.talsatec.media.MediaPlayerEx;
import com.talsatec.media.ScreenResolution;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapUtils;
import com.talsatec.utils.Logger;
import com.yqritc.scalablevideoview.ScalableType;
import com.yqritc.scalablevideoview.ScalableVideoView;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObjectChangeListener;

import java.io.File;
import java.util.Locale;

/**
 * One instance is the listener for every button, for both players' completion and start events,
 * and for changes to the displayed Realm message.
 */
public class MessagePreviewDialog extends DialogFragment implements View.OnClickListener,
        MediaPlayer.OnCompletionListener, MediaPlayerEx.OnMediaPlayBackStartedListener,
        RealmObjectChangeListener<Message> {

    public static final String TAG = "MessagePreviewDialog";
    /**
     * Realm-managed and read live by every render and action, so edits made elsewhere are seen on
     * the next read or change callback.
     */
    private Message message;
    private TextView tv_like_imageView;

    private TextView tv_build_upon;
    private TextView tv_message_owner;
    private Typeface mTypeface;
    /**
     * Also serves as the flag for the progress poll: it is non-null while polling, and setting it
     * to null stops the chain at its next tick.
     */
    private Handler uiHandler;
    /**
     * Live Realm list of the message's likes, read again each time the likes panel is rebuilt.
     */
    private RealmList<Like> likeList;

    private RelativeLayout rl_likes_holder;

    private TextView tv_audio_running_time;
    private TextView tv_audio_totalTime;
    private ChatActivity chatActivity;

    private ScalableVideoView scalableVideoView;
    private RelativeLayout rl_video;

    private FileHandler fileHandler;
    private RelativeLayout rl_zoom_view;
    private ImageView iv_multilayer;
    /**
     * Attached to the zoom view for pinch, rotate and drag; its touched state decides whether
     * build-upon sends a snapshot of the preview.
     */
    private MultiTouchListener multiTouch;

    private RelativeLayout rl_preview;
    private LinearLayout ll_play_pause;
    /**
     * Set only after changeTrack succeeds; isAudioInit also checks the audio file again on each
     * call.
     */
    private boolean audioInit;
    private MediaPlayerEx audioMediaPlayerEx;
    private File audioFile;
    private ScreenResolution screenResolution;
    private File videoFile;
    /**
     * Set only after the video view prepared without error; isVideoInit also requires videoFile to
     * be non-null and present.
     */
    private boolean videoInit;
    private CircularProgressView progressbar_video;

    private LinearLayout ll_multi_layer_bottom;
    private ImageView iv_faild;
    /**
     * Cap on like rows shown inline; if there are more likes, the see-more button opens the full
     * list.
     */
    private static final int MAX_VISIBLE_LIKES = 3;
    private LinearLayout ll_top_bar_likes;
    private ImageView iv_see_more;
    private Button btn_pause, btn_play;
    private ImageView iv_video_thumb;
    private android.view.LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is read when the dialog is created, which happens after onCreate, so it must
        // be set here.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);


        // The cast requires the host activity to be a ChatActivity; any other host fails here with
        // a ClassCastException.
        layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        screenResolution = new ScreenResolution(getActivity());
        fileHandler = MainApplication.getFileHandler();
        chatActivity = (ChatActivity) getActivity();
        // All three gestures start enabled; text previews later switch translation off.
        multiTouch = new MultiTouchListener();
        multiTouch.setIsScaleEnabled(true);
        multiTouch.setIsRotateEnabled(true);
        multiTouch.setIsTranslateEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_multilayer_fragment, container, false);
        mTypeface = MainApplication.getInstance().getAppTypeFace();

        // The arguments must carry "messageId"; "saveVisual" is optional and defaults to false.
        Bundle bundle = getArguments();
        String msgId = bundle.getString("messageId");
        boolean saveVisuals = bundle.getBoolean("saveVisual", false);

        // Uses the host activity's Realm, so the message and its likes belong to that Realm
        // instance and its thread.
        message = RealmMessageDBHelper.getMessageById(getRealm(), msgId);
        likeList = message.realmGet$likes();

        // requestFeature must be called before the dialog's content is set, which is why it runs
        // in onCreateView rather than later.
        Window window = this.getActivity().getWindow();
        Window dialogWindow = this.getDialog().getWindow();

        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        if (dialogWindow != null) {
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Views must be bound before initialiseLayout, which fills them.
        initialiseLayoutVariable(view);
        initialiseLayout();

        // INVISIBLE rather than GONE keeps the bar's space, so the rest of the layout does not
        // shift.
        if (!chatActivity.userActionsAllowed()) {
            ll_multi_layer_bottom.setVisibility(View.INVISIBLE);
        }

        // The capture has to wait until rl_preview has been measured and laid out; otherwise the
        // view would be drawn into a bitmap with no size.
        if (saveVisuals) {
            rl_zoom_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed at once so the save runs only once, even though global layout fires
                    // again on every relayout.
                    rl_zoom_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Waits a further 400 ms after the first layout before capturing.
                    rl_zoom_view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            saveVisuals();
                        }
                    }, 400);
                }
            });
        }


        return view;
    }

    /**
     * Binds views, applies the app typeface and wires the static click targets. The likes panel
     * and the play/pause row start hidden and are shown only by later steps.
     */
    private void initialiseLayoutVariable(View view) {
        tv_like_imageView = (TextView) view.findViewById(R.id.tv_like_imageView);
        tv_build_upon = (TextView) view.findViewById(R.id.tv_build_upon);
        TextView tv_is_online = (TextView) view.findViewById(R.id.tv_is_online);
        TextView tv_replay = (TextView) view.findViewById(R.id.tv_replay);
        tv_message_owner = (TextView) view.findViewById(R.id.tv_chat_act_username);

        tv_audio_running_time = (TextView) view.findViewById(R.id.tv_audio_running_time);
        tv_audio_totalTime = (TextView) view.findViewById(R.id.tv_audio_totalTime);
        scalableVideoView = (ScalableVideoView) view.findViewById(R.id.vw_multi_layer);
        progressbar_video = (CircularProgressView) view.findViewById(R.id.progressbar_video);
        btn_play = (Button) view.findViewById(R.id.btn_play);
        btn_pause = (Button) view.findViewById(R.id.btn_pause);
        iv_video_thumb = (ImageView) view.findViewById(R.id.iv_video_thumb);

        ImageView iv_chat_act_back = (ImageView) view.findViewById(R.id.iv_chat_act_back);
        iv_multilayer = (ImageView) view.findViewById(R.id.iv_multilayer);
        iv_see_more = (ImageView) view.findViewById(R.id.iv_see_more);

        rl_zoom_view = (RelativeLayout) view.findViewById(R.id.rl_zoom_view);
        rl_preview = (RelativeLayout) view.findViewById(R.id.rl_preview);
        rl_video = (RelativeLayout) view.findViewById(R.id.video_relative);
        rl_likes_holder = (RelativeLayout) view.findViewById(R.id.rl_likes_holder);
        ll_play_pause = (LinearLayout) view.findViewById(R.id.liner_play_pause);
        ll_multi_layer_bottom = (LinearLayout) view.findViewById(R.id.liner_mutlilayer_bottom);
        iv_faild = (ImageView) view.findViewById(R.id.iv_faild);
        ll_top_bar_likes = (LinearLayout) view.findViewById(R.id.liner_number_of_like_person);

        rl_likes_holder.setVisibility(View.GONE);
        ll_play_pause.setVisibility(View.GONE);

        tv_like_imageView.setTypeface(mTypeface, Typeface.BOLD);
        tv_build_upon.setTypeface(mTypeface);
        tv_is_online.setTypeface(mTypeface);
        tv_replay.setTypeface(mTypeface);
        tv_audio_totalTime.setTypeface(mTypeface);
        tv_audio_running_time.setTypeface(mTypeface);
        btn_play.setTypeface(mTypeface, Typeface.BOLD);
        btn_pause.setTypeface(mTypeface, Typeface.BOLD);
        tv_message_owner.setTypeface(mTypeface, Typeface.BOLD);

        // Only these four are wired here; play and pause are wired once a player is ready, and
        // see-more and the retry icon are wired when they are shown.
        tv_like_imageView.setOnClickListener(this);
        iv_chat_act_back.setOnClickListener(this);
        tv_build_upon.setOnClickListener(this);
        tv_replay.setOnClickListener(this);

        // Starts in the inactive look (black text) to match the hidden panel;
        // showToggleMessageLikes switches both together.
        tv_like_imageView.setBackgroundResource(R.drawable.ic_like_info);
        tv_like_imageView.setTextColor(COLOR.BLACK.get());

        // For these messages the like toggle is removed, so the likes panel can never be opened.
        if (message.isNonWafer() || "00000000000000000000000000000000".equals(message.realmGet$user())) {
            tv_like_imageView.setVisibility(View.GONE);
        }

    }

    /**
     * A text message fills rl_preview with the text layout and skips every other layer. Otherwise
     * the zoom view gets gestures, and an image or sticker can combine with audio and video.
     */
    private void initialiseLayout() {
        String displayName = chatActivity.getDisplayName(message.realmGet$user());
        tv_message_owner.setText(displayName);
        rl_video.setVisibility(View.GONE);
        if (message.hasText()) {
            // Inflating with a root attaches the layout to rl_preview and returns rl_preview, so
            // setTextView looks up the text views inside it.
            View view = layoutInflater.inflate(R.layout.include_multilayer_preview_text, rl_preview);
            setTextView(view);

        } else {
            rl_zoom_view.setOnTouchListener(multiTouch);

            if (message.hasSketch() || message.hasPhoto()) {

                iv_multilayer.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv_multilayer.setVisibility(View.VISIBLE);
                fileHandler.displayImage(message.getImageFileKey(), message.getImageDir(), iv_multilayer);

            } else if (message.hasSticker()) {

                // Square sticker at 25% of screen width; for a 1080 px wide screen, 1080 * 25 /
                // 100 = 270, giving 270 x 270.
                int widthImage = (screenResolution.getWidth() * 25) / 100;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthImage, widthImage);
                iv_multilayer.setLayoutParams(params);
                iv_multilayer.setVisibility(View.VISIBLE);
                fileHandler.displaySticker(message.realmGet$msgSticker(), iv_multilayer, false);
            }

            // Audio and video are checked separately, so a message can set up both players;
            // playback then runs them together.
            if (message.hasAudio()) {
                setAudioView();
            }

            if (message.hasVideo()) {
                setVideoView();
            }
        }
    }

    /**
     * Play and pause respond only once a player is ready. Audio and video setup both call this,
     * and a second call just sets the same listener again.
     */
    private void setMediaPlayEnabled() {
        btn_pause.setOnClickListener(this);
        btn_play.setOnClickListener(this);
    }

    /**
     * Turns translation off so a drag scrolls the text; scale and rotate still reach the gesture
     * listener through the scroll view.
     */
    private void setTextView(View view) {
        multiTouch.setIsTranslateEnabled(false);
        TextView textView = (TextView) view.findViewById(R.id.tv_multilayer_text);
        CustomScrollView scrollView = (CustomScrollView) view.findViewById(R.id.scroll_multilayer_text);
        scrollView.setMultiTouchListener(multiTouch);
        textView.setText(message.realmGet$msgText());
    }

    /**
     * Reuses an existing player if there is one. If changeTrack throws, the player is released and
     * nulled and audioInit stays false, so play is not wired by audio.
     */
    private void setAudioPlayer() {
        if (isValidAudio()) {
            if (audioMediaPlayerEx == null) {
                audioMediaPlayerEx = new MediaPlayerEx();
            }
            try {
                audioMediaPlayerEx.changeTrack(audioFile);
            } catch (Exception e) {
                Logger.debug(TAG, "Audio Error " + e);
                audioMediaPlayerEx.release();
                audioMediaPlayerEx = null;
                return;
            }
            audioInit = true;
            setMediaPlayEnabled();
        }
    }

    /**
     * Because of the &&, loadVideoPlayer runs only when the file is valid. On success a thumbnail
     * is built from the file in a background task; otherwise the thumbnail bytes stored with the
     * message are shown.
     */
    private void initialiseVideoView() {

        if (isValidVideo() && loadVideoPlayer()) {
            LoadVideoThumb loadVideoThumb = new LoadVideoThumb(iv_video_thumb);
            loadVideoThumb.execute(videoFile.getPath());

            videoInit = true;
            setMediaPlayEnabled();
        } else {
            setVideoThumb();
        }
    }

    /**
     * Prepares the video view synchronously. Any exception hides and releases the view and nulls
     * videoFile, which makes isValidVideo false from then on.
     */
    private boolean loadVideoPlayer() {
        boolean success = false;

        try {
            scalableVideoView.setVisibility(View.VISIBLE);
            scalableVideoView.setDataSource(videoFile.getPath());
            scalableVideoView.setScalableType(ScalableType.FIT_CENTER);
            scalableVideoView.invalidate();
            scalableVideoView.prepare();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            scalableVideoView.setVisibility(View.GONE);
            scalableVideoView.release();
            videoFile = null;
        }
        return success;
    }


    /**
     * Total time and controls are shown before the player is set up, so they appear even when
     * setAudioPlayer finds no usable file.
     */
    private void setAudioView() {
        audioFile = message.getAudioFile();
        setTimeForMedia();
        ll_play_pause.setVisibility(View.VISIBLE);

        //audio player
        setAudioPlayer();

    }

    /**
     * Sent messages, and those whose video upload task has finished, have a local file and are
     * prepared at once. Any other message shows its stored thumbnail and applies its current
     * status once; later statuses arrive through onChange.
     */
    private void setVideoView() {
        rl_video.setVisibility(View.VISIBLE);

        ll_play_pause.setVisibility(View.VISIBLE);
        iv_video_thumb.setVisibility(View.VISIBLE);
        iv_video_thumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setTimeForMedia();

        videoFile = message.getVideoFile();
        MessageStatus msgStatus = message.getStatus();
        if (msgStatus.isSentMsg() || message.realmGet$videoS3TaskCompleted()) {
            initialiseVideoView();
        } else {
            //set video thumb and listen for message status changes to initiate video player
            setVideoThumb();
            onMessageStatusUpdated(msgStatus);
        }
    }

    /**
     * decodeByteArray returns null for bytes it cannot decode, and in that case the image view is
     * left unchanged.
     */
    private void setVideoThumb() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(message.realmGet$msgThumb(), 0, message.realmGet$msgThumb().length);
        if (bitmap != null) {
            iv_video_thumb.setImageBitmap(bitmap);
        }
    }

    /**
     * Sets alpha to 128 of 255 (half) and disables play and build-upon while the video is not
     * ready; passing true restores full alpha and enables them.
     */
    private void isVideoAvailable(boolean isAvailable) {

        // Whether button is enabled or not
        btn_play.getBackground().setAlpha(isAvailable ? 255 : 128);
        tv_build_upon.getBackground().setAlpha(isAvailable ? 255 : 128);

        // For transparency, as seen from "btn_play image"
        tv_build_upon.setTextColor(tv_build_upon.getTextColors().withAlpha(isAvailable ? 255 : 128));

        btn_play.setEnabled(isAvailable);
        tv_build_upon.setEnabled(isAvailable);
    }

    private void isVideoDownloading(boolean isDownloading) {
        progressbar_video.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
    }

    /**
     * The total is the longer of the two durations, the same rule that picks which player drives
     * the progress. For example, audio 45000 ms and video 30000 ms give 45000 ms.
     */
    private void setTimeForMedia() {
        long duration = Math.max(message.realmGet$audioDur(), message.realmGet$videoDur());

        String totalTime = AppUtils.getFormattedTimeCounterFromMillis((duration));
        tv_audio_totalTime.setText(String.format(Locale.getDefault(), "/%s", totalTime));
        tv_audio_running_time.setText(String.valueOf("00:00"));
    }

    /**
     * Runs both here and in show, so the host is also told when the fragment is recreated without
     * a call to show.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        chatActivity.onMultiLayerDialogDisplayed();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        chatActivity.onMultiLayerDialogDisplayed();
        return super.show(transaction, tag);
    }

    /**
     * Paired with the removal in onStop, so change callbacks arrive only while the fragment is
     * started.
     */
    @Override
    public void onStart() {
        super.onStart();
        message.addChangeListener(this);
    }

    /**
     * Catches a deletion that happened while stopped, when no change listener was registered.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (message.isDeletedByUser()) {
            dismiss();
        }
    }

    /**
     * Removes any earlier file for this message id so the new capture replaces it. It then draws
     * rl_preview into a bitmap and writes it to the visuals directory.
     */
    private void saveVisuals() {
        File localFile = fileHandler.getLocalFile(Directory.visuals, message.realmGet$msgId());
        if(localFile.exists())
        {
            localFile.delete();
        }
        Bitmap bitmap = BitmapUtils.saveBitMapFromView(null, rl_preview, null, true);
        Canvas canvas = new Canvas(bitmap);
        // DST_ATOP with opaque white keeps the drawn content and fills transparent pixels with
        // white, so the saved image has no transparent areas.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.DST_ATOP);
        BitmapUtils.saveBitmap(getContext(), bitmap, localFile);
        Toast.makeText(getContext(), getString(R.string.saved), Toast.LENGTH_SHORT).show();
    }

    /**
     * A deletion dismisses the dialog, but the method goes on to check the other fields. Status
     * changes are handled only for video messages, and like changes rebuild the panel only while
     * it is open; a closed panel is rebuilt when it is next opened.
     */
    @Override
    public void onChange(@NonNull Message message, ObjectChangeSet changeSet) {
        if (message.isDeletedByUser()) {
            dismiss();
        }

        if (changeSet.isFieldChanged("msgStatus") && message.hasVideo()) {
            onMessageStatusUpdated(message.getStatus());
        }

        if (changeSet.isFieldChanged("likes") && areLikesVisible()) {
            showLikeUser();
        }

    }

    /**
     * Maps a download status to the play and build-upon state, the spinner and the retry icon.
     * Only FILE_DOWNLOADED enables playback and prepares the player; any status not listed leaves
     * the UI as it is.
     */
    private void onMessageStatusUpdated(MessageStatus msgStatus) {
        switch (msgStatus) {
            case TO_DOWNLOAD_VIDEO:
                isVideoAvailable(false);
                isVideoDownloading(false);
                iv_faild.setVisibility(View.GONE);
                iv_faild.setOnClickListener(null);
                // Starts the download; the statuses it produces come back through onChange into
                // this method.
                fileHandler.downloadVideo(message.realmGet$msgId());
                break;

            case FILE_DOWNLOAD_FAILED:
                isVideoAvailable(false);
                isVideoDownloading(false);
                iv_faild.setVisibility(View.VISIBLE);
                // The retry icon is clickable only in the failed state; the other cases clear its
                // listener.
                iv_faild.setOnClickListener(this);

                break;

            case FILE_DOWNLOADING:
                isVideoAvailable(false);
                isVideoDownloading(true);
                iv_faild.setVisibility(View.GONE);
                iv_faild.setOnClickListener(null);
                break;

            case FILE_DOWNLOADED:
                isVideoAvailable(true);
                isVideoDownloading(false);
                iv_faild.setVisibility(View.GONE);
                iv_faild.setOnClickListener(null);
                initialiseVideoView();
                break;
            default:
                break;
        }
    }

    /**
     * Unregistering here stops change callbacks from touching views after the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        message.removeChangeListener(this);
    }

    /**
     * Puts the video area back to its thumbnail state.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        iv_video_thumb.setVisibility(View.VISIBLE);
        scalableVideoView.setVisibility(View.GONE);
    }

    /**
     * Stops audio if it was set up. Nulling uiHandler makes the next progress tick stop the poll.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isAudioInit() && audioMediaPlayerEx != null) {
            audioMediaPlayerEx.stopPlayBack();
        }

        uiHandler = null;
    }

    /**
     * Rebuilds the inline list from scratch, adding one row per like until there are
     * MAX_VISIBLE_LIKES rows. For example, 5 likes give 3 rows plus see-more, 3 likes give 3 rows
     * only, and 0 likes give the placeholder text.
     */
    private void showLikeUser() {
        // Clearing first avoids duplicate rows when a like change rebuilds the open panel.
        ll_top_bar_likes.removeAllViews();
        iv_see_more.setVisibility(View.GONE);
        if (!likeList.isEmpty()) {
            for (Like like : likeList) {
                View view = layoutInflater.inflate(R.layout.include_multilayer_user_likes, null);
                CircleImageView iv_user_one = (CircleImageView) view.findViewById(R.id.iv_user_one);
                TextView tv_user_one = (TextView) view.findViewById(R.id.tv_user_one);
                tv_user_one.setTypeface(mTypeface);

                ll_top_bar_likes.addView(view);

                // The like's user id is resolved as either a phone number or an app id to get the
                // display name and picture.
                Contact contact = RealmContactDBHelper.getContactByNumberOrWaferId(getRealm(), like.realmGet$user());
                tv_user_one.setText(contact.realmGet$displayName());
                fileHandler.displayProfilePic(contact, iv_user_one);

                view.setOnClickListener(new LikeImageClickListener(getActivity(), like.realmGet$user()));

                //Show only top "MAX_VISIBLE_LIKES" likes
                if (ll_top_bar_likes.getChildCount() == MAX_VISIBLE_LIKES) {
                    // Stops after the row that brings the count to the cap; the check runs after
                    // addView, so the cap is reached exactly.
                    break;
                }
            }
            // Compares the full list size, not the shown rows, to decide whether more likes exist.
            if (likeList.size() > MAX_VISIBLE_LIKES) {
                iv_see_more.setVisibility(View.VISIBLE);
                iv_see_more.setOnClickListener(this);
            }
        } else {
            setNoLikes();
        }
    }

    /**
     * Adds a full-width, centred white text saying there are no items.
     */
    private void setNoLikes() {
        TextView tv = new TextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(params);
        tv.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
        tv.setText(getResources().getString(R.string.there_is_no_item));
        tv.setTextColor(COLOR.WHITE.get());
        tv.setGravity(Gravity.CENTER);
        ll_top_bar_likes.addView(tv);
        ll_top_bar_likes.setGravity(Gravity.CENTER_VERTICAL);
    }

    private boolean areLikesVisible() {
        return rl_likes_holder.getVisibility() == View.VISIBLE;
    }

    /**
     * Flips the likes panel. Opening rebuilds the rows before showing them. The toggle's icon and
     * text colour switch with it: the selector icon with white text when open, and the plain icon
     * with black text when closed.
     */
    private void showToggleMessageLikes() {

        boolean isActive = !areLikesVisible();
        int drawable_Id = isActive ? R.drawable.ic_like_selector_info : R.drawable.ic_like_info;
        COLOR color = isActive ? COLOR.WHITE : COLOR.BLACK;

        if (isActive)
            showLikeUser();

        rl_likes_holder.setVisibility(isActive ? View.VISIBLE : View.GONE);
        tv_like_imageView.setBackgroundResource(drawable_Id);
        tv_like_imageView.setTextColor(color.get());
    }

    /**
     * Opens the full like list, passing the message id under the same "messageId" key this dialog
     * reads.
     */
    private void showLikeInfoMore() {
        LikeInfoDialog newFragment = new LikeInfoDialog();
        Bundle bundle = new Bundle();
        bundle.putString("messageId", message.realmGet$msgId());
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), "LikeInfoDialog");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_chat_act_back:
                dismiss();
                break;

            case R.id.tv_like_imageView:
                showToggleMessageLikes();
                break;

            case R.id.iv_see_more:
                showLikeInfoMore();
                break;


            // Requests the video again unless a download is already running.
            case R.id.iv_faild:
                if (message.getStatus() != MessageStatus.FILE_DOWNLOADING) {
                    fileHandler.downloadVideo(message.realmGet$msgId());
                }
                // Cleared so repeated taps do not start more downloads; a new failed status wires
                // the icon again.
                view.setOnClickListener(null);
                break;

            case R.id.btn_play:

                //Listen for completion on the longer of the audio and video tracks
                if (isAudioInit() && (message.realmGet$audioDur() >= message.realmGet$videoDur())) {
                    // When the durations are equal and audio is ready, audio takes the completion
                    // listener.
                    audioMediaPlayerEx.setOnMediaCompletionListener(this);

                } else if (isVideoInit() && (message.realmGet$videoDur() >= message.realmGet$audioDur())) {
                    scalableVideoView.setOnCompletionListener(this);
                }

                // Audio and video start together so the two layers stay in step.
                if (isAudioInit())
                    audioMediaPlayerEx.resumePlayBack();

                if (isVideoInit()) {
                    iv_video_thumb.setVisibility(View.GONE);
                    scalableVideoView.setVisibility(View.VISIBLE);
                    scalableVideoView.start();
                }

                // A new handler is needed after completion or dismiss set it to null; otherwise
                // the poll would exit at once.
                if (uiHandler == null) {
                    uiHandler = new Handler();
                }
                onMediaPlayBackStarted();
                btn_play.setVisibility(View.GONE);
                btn_pause.setVisibility(View.VISIBLE);
                break;

            // Pausing leaves uiHandler set, so the poll keeps ticking but skips the label update
            // because isPlaying is false.
            case R.id.btn_pause:
                if (isVideoInit() && scalableVideoView.isPlaying())
                    scalableVideoView.pause();

                if (isAudioInit() && audioMediaPlayerEx != null)
                    audioMediaPlayerEx.pausePlayBack();

                btn_play.setVisibility(View.VISIBLE);
                btn_pause.setVisibility(View.GONE);
                break;

            // Opens the sketch editor in the host activity and then closes the preview.
            case R.id.tv_replay:
                chatActivity.openSketchEditor();
                dismiss();
                break;

            // Invalid stored data closes the dialog without building. If the user moved or zoomed
            // the view, a snapshot of the preview is sent with the video layer hidden. Text is
            // always sent as a snapshot, and otherwise no bitmap is passed.
            case R.id.tv_build_upon:
                //last check to see if db data is valid.
                if (!message.checkIfDataValid(true)) {
                    dismiss();
                    break;
                }

                if (multiTouch.isViewTouched()) {
                    rl_video.setVisibility(View.GONE);
                    Bitmap bitmap = BitmapUtils.saveBitMapFromView(null, rl_preview, null);
                    chatActivity.buildUponMessage(message, bitmap);
                    dismiss();
                } else if (message.hasText()) {
                    Bitmap bitmap = BitmapUtils.saveBitMapFromView(null, rl_preview, null);
                    chatActivity.buildUponMessage(message, bitmap);
                    dismiss();
                } else {
                    chatActivity.buildUponMessage(message, null);
                    dismiss();
                }
                break;
        }
    }

    /**
     * Fired by whichever player took the completion listener; it resets the label to 00:00, shows
     * play again, stops the poll and brings back the video thumbnail.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        tv_audio_running_time.setText(String.valueOf("00:00"));
        btn_play.setVisibility(View.VISIBLE);
        btn_pause.setVisibility(View.GONE);
        uiHandler = null;
        if (isVideoInit()) {
            iv_video_thumb.setVisibility(View.VISIBLE);
            scalableVideoView.setVisibility(View.GONE);
        }
    }

    /**
     * Progress poll, run once by play and then every 500 ms by its own posted runnable. It reads
     * the same track chosen for completion. It stops when uiHandler is null, when the video view
     * has no window, when no track qualifies, or when the position reaches the duration. For
     * example, with a 3000 ms duration, position 2600 schedules another tick and position 3000
     * stops it.
     */
    @Override
    public void onMediaPlayBackStarted() {
        if (uiHandler == null)  // This is set to null on stopping the player events
            return;

        long currentPosition = 0, duration = 0;
        boolean isPlaying;
        if (isAudioInit() && (message.realmGet$audioDur() >= message.realmGet$videoDur())) {
            currentPosition = audioMediaPlayerEx.getCurrentPosition();
            duration = audioMediaPlayerEx.getDuration();
            isPlaying = audioMediaPlayerEx.isPlaying();
        } else {
            // A null window token means the video view has left the window, so polling it would be
            // pointless.
            if (scalableVideoView.getWindowToken() == null) {
                uiHandler = null;
                return;
            }
            if (isVideoInit() && message.realmGet$videoDur() >= message.realmGet$audioDur()) {
                currentPosition = scalableVideoView.getCurrentPosition();
                duration = scalableVideoView.getDuration();
                isPlaying = scalableVideoView.isPlaying();
            } else {
                uiHandler = null;
                return;
            }
        }

        if (isPlaying) {
            String formattedTime = AppUtils.getFormattedTimeCounterFromMillis(currentPosition);
            tv_audio_running_time.setText(formattedTime);
        }
        if (currentPosition >= duration) {
            uiHandler = null;
        } else {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onMediaPlayBackStarted();
                }
            }, 500);
        }
    }

    /**
     * The host's Realm is used for every lookup here, so queries run on that instance's thread.
     */
    private Realm getRealm() {
        return chatActivity.getRealm();
    }

    /**
     * Checked on every call, so an audio file removed during the session makes isAudioInit false.
     */
    private boolean isValidAudio() {
        return message.realmGet$audioDur() > 0 && audioFile.exists();
    }

    private boolean isAudioInit() {
        return isValidAudio() && audioInit;
    }

    /**
     * The null check is needed because loadVideoPlayer nulls videoFile when preparing fails.
     */
    private boolean isValidVideo() {
        return message.realmGet$videoDur() > 0 && videoFile != null && videoFile.exists();
    }

    private boolean isVideoInit() {
        return isValidVideo() && videoInit;
    }
}

/*
 * Shows a full-screen info page for one message: its content at the top and a list of
 * per-recipient delivery reports below. The message id comes from the "messageId" argument.
 * onActivityCreated loads the message from the activity's Realm, draws it with showMessage into
 * views that already exist in the inflated layout, and hands the message's reports to
 * MessageInfoReportsAdapter. A single-layer audio message gets an AudioPlayer that the play button
 * toggles. Dismissing the dialog stops that player and detaches the report list.
 */
package com.talsatec.app.waferTab.chat.info;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.enums.MessageStatus;
import com.talsatec.media.AudioPlayer;
import com.talsatec.media.ScreenResolution;
import com.talsatec.utils.AppUtils;

import io.realm.Realm;

public class MessageInfoDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "MessageInfoDialog";
    private AudioPlayer audioPlayer;
    private Typeface typeface;
    private MessageInfoReportsAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate because a DialogFragment style only takes effect if it is set before the
        // dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_message_info, container, false);
        listView = (ListView) view.findViewById(R.id.list_member);

        ImageView iv_go_back = (ImageView) view.findViewById(R.id.iv_go_back);
        TextView tv_contact_frag_header = (TextView) view.findViewById(R.id.tv_contact_frag_header);

        typeface = MainApplication.getInstance().getAppTypeFace();
        tv_contact_frag_header.setTypeface(typeface, Typeface.BOLD);
        tv_contact_frag_header.setText(getString(R.string.message_info));

        iv_go_back.setOnClickListener(this);

        // This sizes the host activity's window, not the dialog's, to match its parent in both
        // directions.
        Window window = getActivity().getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            // requestFeature has to come before content is added to the window. Here it runs
            // before DialogFragment installs the returned view as the dialog content.
            dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The message is loaded here rather than in onCreateView because showMessage needs
        // getView(), which is only set once onCreateView has returned.
        String msgId = getArguments().getString("messageId", null);

        Realm realm = getRealm();
        Message message = RealmMessageDBHelper.getMessageById(realm, msgId);

        showMessage(message);

        // The adapter gets the same Realm the message came from and uses it to look up a contact
        // for each report row.
        adapter = new MessageInfoReportsAdapter(getContext(), realm, message.realmGet$reports());
        listView.setAdapter(adapter);
        // The list height is set from all rows once, right after the adapter is attached.
        AppUtils.setListViewHeightBasedOnChildren(listView);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // audioPlayer exists only if setAudioMessage ran, which happens only for single-layer
        // audio messages.
        if (audioPlayer != null) {
            audioPlayer.stopAllTask();
        }

        listView.setAdapter(null);
        adapter.updateData(null);
    }

    @Override
    public void onClick(View v) {
        // One listener serves both targets: the play button wired in setAudioMessage and the back
        // arrow wired in onCreateView.
        switch (v.getId()) {
            case R.id.iv_audio_pause:
                toggleAudio(v);
                break;

            case R.id.iv_go_back:
                dismiss();
                break;
        }
    }

    private void showMessage(Message message) {

        View rootView = getView();

        // The order picks a single display: text first, then sticker, then single-layer audio, and
        // everything else goes to setMultiMedia. For example, a message with both text and audio
        // shows only its text, and multi-layer audio falls through to setMultiMedia.
        if (message.hasText()) {

            setTextMessage(rootView, message);

        } else if (message.hasSticker()) {

            setSticker(rootView, message);

        } else if (message.hasAudio() && message.isSingleLayer()) {

            setAudioMessage(rootView, message);

        } else {
            setMultiMedia(rootView, message);
        }
    }

    /**
     * Each layer is checked on its own, so an audio marker, a video thumbnail and an image can all
     * appear together.
     */
    private void setMultiMedia(View rootView, Message message) {

        if (message.hasAudio()) {
            View iv_audio_layer = rootView.findViewById(R.id.iv_audio_layer);
            iv_audio_layer.setVisibility(View.VISIBLE);
        }

        if (message.hasVideo()) {
            ImageView iv_image_thumb = (ImageView) rootView.findViewById(R.id.iv_image_thumb);
            iv_image_thumb.setVisibility(View.VISIBLE);
            iv_image_thumb.setScaleType(ImageView.ScaleType.FIT_XY);

            // The thumbnail is decoded from bytes stored on the message. If the bytes can't be
            // decoded, decodeByteArray returns null and the image view is left empty.
            Bitmap thumbBitmap = BitmapFactory.decodeByteArray(message.realmGet$msgThumb(), 0, message.realmGet$msgThumb().length);
            iv_image_thumb.setImageBitmap(thumbBitmap);
        }

        if (message.hasSketch() || message.hasPhoto()) {
            ImageView iv_image_sketch = (ImageView) rootView.findViewById(R.id.iv_image);
            iv_image_sketch.setVisibility(View.VISIBLE);
            // Sketches and photos share one image view and take their file key and directory from
            // the message.
            MainApplication.getFileHandler().displayImage(message.getImageFileKey(), message.getImageDir(), iv_image_sketch);
        }


    }

    private void setSticker(View rootView, Message message) {
        ImageView iv_image_sketch = (ImageView) rootView.findViewById(R.id.iv_image);
        iv_image_sketch.setVisibility(View.VISIBLE);

        ScreenResolution resolution = new ScreenResolution(getActivity());
        int width = resolution.getWidth();
        // The sticker is a square a quarter of the screen width wide. On a 1080 px screen, 1080 *
        // 25 / 100 = 270 px; multiplying first keeps integer precision, so 1079 gives 269.
        int widthImage = width * 25 / 100;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthImage, widthImage);
        iv_image_sketch.setLayoutParams(params);

        MainApplication.getFileHandler().displaySticker(message.realmGet$msgSticker(), iv_image_sketch, false);
    }

    private void setTextMessage(View rootView, Message message) {
        TextView tv_message_text = (TextView) rootView.findViewById(R.id.tv_message_text);
        tv_message_text.setText(message.realmGet$msgText());
        tv_message_text.setTypeface(typeface);
        tv_message_text.setVisibility(View.VISIBLE);
    }

    private void setAudioMessage(View rootView, Message message) {

        RelativeLayout rel_audio_layout = (RelativeLayout) rootView.findViewById(R.id.rl_audio_layout);
        rel_audio_layout.setVisibility(View.VISIBLE);
        ProgressBar progress_audio_upload = (ProgressBar) rootView.findViewById(R.id.prg_bar_audio_upload);
        SeekBar seek_audio_bar = (SeekBar) rootView.findViewById(R.id.seek_audio_bar);
        TextView tv_audio_size = (TextView) rootView.findViewById(R.id.tv_audio_size);
        ImageView iv_audio_pause = (ImageView) rootView.findViewById(R.id.iv_audio_pause);
        iv_audio_pause.setImageResource(R.drawable.ic_chat_audio_play);

        // audioDur is formatted into a time counter by AppUtils and shown in the size label.
        setMediaDurationDisplay(message.realmGet$audioDur(), tv_audio_size);

        tv_audio_size.setTypeface(typeface);

        // The upload bar is shown only while the message is uploading and its S3 task is not yet
        // complete. Otherwise the bar keeps the visibility set in the layout.
        if (message.getStatus() == MessageStatus.FILE_UPLOADING && !message.realmGet$audioS3TaskCompleted()) {
            progress_audio_upload.setVisibility(View.VISIBLE);
        }

        String filePath = message.getAudioDataSource();
        // The file path is stored on the button as a tag so toggleAudio can play the file again
        // after playback finishes.
        iv_audio_pause.setTag(R.id.fileKey, filePath);

        audioPlayer = new AudioPlayer(seek_audio_bar, tv_audio_size, iv_audio_pause, message.realmGet$msgId());
        audioPlayer.playAudio(filePath);
        iv_audio_pause.setOnClickListener(this);
    }

    private void toggleAudio(View view) {
        String filePath = (String) view.getTag(R.id.fileKey);

        // Three states: while playing, pause; once playback has completed, play the file again
        // from its path; otherwise resume with startAudio.
        if (audioPlayer.isPlaying()) {
            audioPlayer.pauseAudio();
        } else if (audioPlayer.isPlayBackComplete()) {
            audioPlayer.playAudio(filePath);
        } else {
            audioPlayer.startAudio();
        }
    }

    public void setMediaDurationDisplay(long mediaDur, TextView tv_audio_size) {
        String totalTime = AppUtils.getFormattedTimeCounterFromMillis(mediaDur);
        tv_audio_size.setText(totalTime);
    }

    private Realm getRealm() {
        // The Realm belongs to the host activity, which has to be a BaseActivity; this dialog
        // never closes it.
        return ((BaseActivity) getActivity()).getRealm();
    }

}

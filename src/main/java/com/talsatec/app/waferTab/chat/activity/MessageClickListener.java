/*
 * Handles taps on the parts of a chat message row: the audio button toggles playback, the bubble
 * or its text opens a full preview, and the failed icon retries the file transfer. setUpAudioData
 * supplies the seek bar and size label that a new player is built with, so it has to be called
 * before the audio button is used. Playback goes through the single AudioPlayer held by the
 * current ChatActivity, so starting a different message stops the one that was playing.
 */
package com.talsatec.app.waferTab.chat.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.chat.preview.MessagePreviewDialog;
import com.talsatec.database.models.Message;
import com.talsatec.media.AudioPlayer;
import com.talsatec.utils.AppUtils;

class MessageClickListener implements View.OnClickListener {

    private Message message;
    private TextView tv_audio_size;
    private SeekBar seek_audio_bar;

    MessageClickListener(Message message) {
        this.message = message;
    }

    void setUpAudioData(SeekBar seek_audio_bar, TextView tv_audio_size) {
        this.seek_audio_bar = seek_audio_bar;
        this.tv_audio_size = tv_audio_size;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_audio_pause:
                toggleAudio(view);
                break;
            case R.id.chat_layout:
            case R.id.tv_chat_row_message:
                showMessagePreview();
                break;
            case R.id.iv_failed:
                retryS3Task(view);
                break;
            default:
                break;
        }
    }

    private void retryS3Task(View view) {
        // Without a connection the tap does nothing and the listener stays in place, so the user
        // can try again later.
        if (AppUtils.isConnectingToInternet()) {

            // Only the two failure states start a transfer; any other state returns before the
            // listener is removed.
            switch (message.getStatus()) {
                case FILE_DOWNLOAD_FAILED:
                    MainApplication.getFileHandler().downloadMessage(message.realmGet$msgId());
                    break;
                case FILE_UPLOAD_FAILED:
                    MainApplication.getFileHandler().uploadMessage(message.realmGet$msgId());
                    break;
                default:
                    return;
            }
            // Clearing the listener keeps a second tap from starting the same transfer twice.
            view.setOnClickListener(null);
        }
    }

    private void toggleAudio(View iv_audio_pause) {
        // The activity is taken from the application rather than from the view, so taps while a
        // non-chat activity is current are ignored.
        BaseActivity baseActivity = MainApplication.getInstance().getCurrentActivity();
        if (baseActivity instanceof ChatActivity) {
            final ChatActivity chatActivity = (ChatActivity) baseActivity;
            toggleAudio(chatActivity, iv_audio_pause);
        }
    }

    private void toggleAudio(ChatActivity chatActivity, View iv_audio_pause) {
        AudioPlayer audioPlayer = chatActivity.getAudioPlayer();

        if (audioPlayer != null) {
            // If this message is playing it pauses, if it is paused it resumes, and otherwise
            // every task is stopped and a new player starts this message.
            if (audioPlayer.isPlaying(message.realmGet$msgId())) {
                audioPlayer.pauseAudio();

            } else if (audioPlayer.isPaused(message.realmGet$msgId())) {
                audioPlayer.startAudio();

            } else {
                audioPlayer.stopAllTask();
                playAudio(chatActivity, iv_audio_pause);
            }
        } else {
            playAudio(chatActivity, iv_audio_pause);
        }
    }

    private void playAudio(ChatActivity chatActivity, View iv_audio_pause) {
        // Each play creates a new player bound to this row's seek bar, size label and button.
        AudioPlayer newAudioPlayer = new AudioPlayer(seek_audio_bar, tv_audio_size, iv_audio_pause, message.realmGet$msgId());
        // The player is registered with the activity before playback starts, so the next tap on
        // any row finds it.
        chatActivity.setAudioPlayer(newAudioPlayer);

        newAudioPlayer.playAudio(message.getAudioDataSource());
    }

    private void showMessagePreview() {
        // The preview opens only for messages that pass checkIfDataValid(false).
        if (message.checkIfDataValid(false)) {
            BaseActivity baseActivity = MainApplication.getInstance().getCurrentActivity();
            if (baseActivity instanceof ChatActivity) {
                AudioPlayer audioPlayer = ((ChatActivity) baseActivity).getAudioPlayer();
                if (audioPlayer != null) {
                    audioPlayer.stopAllTask();
                }
            }

            // The preview is shown on whichever activity is current; only a ChatActivity has its
            // audio stopped first.
            FragmentManager fm = baseActivity.getSupportFragmentManager();
            MessagePreviewDialog dialogFragment = new MessagePreviewDialog();
            Bundle bundle = new Bundle();
            // The dialog receives only the message id, under the key "messageId".
            bundle.putString("messageId", message.realmGet$msgId());
            dialogFragment.setArguments(bundle);
            dialogFragment.show(fm, "MessagePreviewDialog");
        }
    }
}

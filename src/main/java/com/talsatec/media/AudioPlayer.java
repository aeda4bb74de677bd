/*
 * Plays one audio file at a time through an Android MediaPlayer and keeps a play/pause view, an
 * optional seek bar and a time label in step with it. playAudio replaces any earlier player,
 * prepares it synchronously, starts a 500 ms progress loop driven by seekHandler and begins
 * playback. onCompletion and stopAllTask end that loop by clearing the handler. A tag on the play
 * view marks finished playback, and audioKey lets callers ask whether this instance holds a given
 * clip.
 */
package com.talsatec.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsatec.R;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;

/**
 * The type Audio player.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener {
    /**
     * Set as the play view's tag on completion or stopAllTask; isPlayBackComplete reads it and
     * startAudio clears it.
     */
    private static final String PLAY_COMPLETED_TAG = "0";
    private MediaPlayer mediaplayer;
    private SeekBar seekBar;
    private View playView;
    private static String TAG = AudioPlayer.class.getSimpleName();
    private TextView tvAudioSize;
    /**
     * Non-null only while the progress loop should run; seekUpdate reposts itself only when this
     * is set.
     */
    private Handler seekHandler;
    /**
     * Fixed at construction; the key-taking checks compare their argument with it.
     */
    private String audioKey;

    /**
     * Update seek and audio size.
     */
    Runnable run = new Runnable() {
        @Override
        public void run() {
            // Each tick is reposted from seekUpdate, so the loop runs until seekHandler is
            // cleared.
            seekUpdate();
        }
    };


    /**
     * Instantiates a new Audio player.
     *
     * @param seekBar     the seek bar
     * @param tvAudioSize the tv audio size
     * @param playView    the play view
     * @param audioKey    the key of the audio handled by this player
     */
    public AudioPlayer(SeekBar seekBar, TextView tvAudioSize, View playView, String audioKey) {
        this.seekBar = seekBar;
        this.tvAudioSize = tvAudioSize;
        this.playView = playView;
        this.audioKey=audioKey;
        updateSeekBar();

    }

    /**
     * Update seek bar change.
     */
    private void updateSeekBar() {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {


                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls made by seekUpdate arrive with fromUser false, so only
                    // user drags move the player and no feedback loop forms.
                    if (fromUser) {
                        if (mediaplayer != null) {
                            mediaplayer.seekTo(progress);
                        }
                        seekBar.setProgress(progress);
                    }
                }
            });
        }
    }

    /**
     * Play audio of given path.
     *
     * @param audioPath the audio path
     */
    public void playAudio(String audioPath) {

        // When the path is empty nothing changes, and any current player keeps playing.
        if (!AppUtils.isEmpty(audioPath)) {
            // Each call creates a new player and overwrites the field. A previous player is
            // released first.
            if (mediaplayer != null) {
                mediaplayer.release();
            }
            mediaplayer = new MediaPlayer();
            try {
                mediaplayer.setDataSource(audioPath);
                // prepare is synchronous, so the calling thread blocks until the source is ready.
                mediaplayer.prepare();


            } catch (Exception e) {
                Logger.debug(TAG, "playAudio"
                        , e);
                mediaplayer.release();
                mediaplayer = null;
                return;
            }
            mediaplayer.setOnCompletionListener(this);
            // A no-argument Handler posts to the calling thread's Looper, so playAudio must run on
            // a thread that has one.
            seekHandler = new Handler();
            seekUpdate();
            if (seekBar != null) {
                // The max is the duration in milliseconds, so seek bar progress and seekTo
                // positions are both in milliseconds.
                seekBar.setMax(mediaplayer.getDuration());
            }
            startAudio();
        }
    }

    /**
     * Pause audio.
     */
    public void pauseAudio() {
        if (playView instanceof ImageView) {
            ((ImageView) playView).setBackgroundResource(R.drawable.ic_chat_audio_play);
        } else if (playView instanceof Button) {
            ((Button) playView).setText(R.string.play);
        }

        if (mediaplayer != null && mediaplayer.isPlaying()) {
            mediaplayer.pause();
        }
    }

    /**
     * Start audio.
     */
    public void startAudio() {
        if (playView instanceof ImageView) {
            playView.setBackgroundResource(R.drawable.ic_chat_audio_pause);
        } else if (playView instanceof Button) {
            ((Button) playView).setText(R.string.pause_audio);
        }
        if (playView != null && PLAY_COMPLETED_TAG.equals(playView.getTag())) {
            playView.setTag(null);
        }
        // After onCompletion the player is still held, so this replays it from the start.
        if (mediaplayer != null && !mediaplayer.isPlaying()) {
            mediaplayer.start();
        }
    }
    /**
     * Is playing audio
     *
     * @return boolean
     */
    public boolean isPlaying() {
        return mediaplayer != null && mediaplayer.isPlaying();
    }

    /**
     * Is playing audio of given key
     *
     * @param audioKey          the audio key
     * @return boolean
     */
    public boolean isPlaying(String audioKey) {
        // The argument must be non-null because equals is called on it.
        return isPlaying() && audioKey.equals(this.audioKey);
    }

    public boolean isPaused(String audioKey) {
        // Also true after onCompletion, since the player is kept but not playing; only stopAllTask
        // makes this false.
        return mediaplayer != null && !mediaplayer.isPlaying() && audioKey.equals(this.audioKey);
    }

    /**
     * Is play back completed
     *
     * @return boolean
     */
    public boolean isPlayBackComplete() {
        // The tag tells a finished clip from a paused one, since both report not playing.
        return !isPlaying() && playView != null && PLAY_COMPLETED_TAG.equals(playView.getTag());
    }


    /**
     * Gets media player.
     *
     * @return the media player
     */
    public MediaPlayer getMediaPlayer() {
        return mediaplayer;
    }

    /**
     * Seek update.
     */
    private void seekUpdate() {
        if (seekHandler != null) {
            // The next tick is posted before the player is read, so mediaplayer must be non-null
            // whenever seekHandler is set; stopAllTask clears both together.
            seekHandler.postDelayed(run, 500);
            if (seekBar != null) {
                seekBar.setProgress(mediaplayer.getCurrentPosition());
            }

            // Holds the elapsed position, not the total; the total goes into audioTime.
            String totalAudioSize = AppUtils.getFormattedTimeCounterFromMillis(mediaplayer.getCurrentPosition());
            String audioTime = AppUtils.getFormattedTimeCounterFromMillis(mediaplayer.getDuration());


            tvAudioSize.setText(playView instanceof Button ? totalAudioSize : totalAudioSize + "/" + audioTime);
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        if (playView instanceof ImageView) {
            playView.setBackgroundResource(R.drawable.ic_chat_audio_play);
        } else if (playView instanceof Button) {
            ((Button) playView).setText(R.string.play);
        }
        // The player is not released here, so startAudio can replay it.
        playView.setTag(PLAY_COMPLETED_TAG);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The tick that is already posted sees null and stops without rescheduling.
        seekHandler = null;
        String audioTime = AppUtils.getFormattedTimeCounterFromMillis(mediaplayer.getDuration());
        tvAudioSize.setText(playView instanceof Button ? "00:00" : audioTime);
    }

    /**
     * Stop all task.
     */
    public void stopAllTask() {

        if (playView instanceof ImageView) {
            playView.setBackgroundResource(R.drawable.ic_chat_audio_play);
        } else if (playView instanceof Button) {
            ((Button) playView).setText(R.string.play);
        }
        playView.setTag(PLAY_COMPLETED_TAG);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        if (mediaplayer != null) {
            String audioTime = AppUtils.getFormattedTimeCounterFromMillis(mediaplayer.getDuration());
            tvAudioSize.setText(playView instanceof Button ? "00:00" : audioTime);
            if (mediaplayer.isPlaying()) {
                mediaplayer.stop();
            }
            mediaplayer.release();
        } else {
            tvAudioSize.setText("00:00");
        }
        // After this only playAudio can play again; startAudio then changes only the view.
        mediaplayer = null;
        seekHandler = null;

    }


}

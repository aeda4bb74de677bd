/*
 * Plays a looping ring sound from the app assets on a chosen audio stream. Each play builds a
 * fresh player, releasing the previous one first, so at most one player is held; stop releases it
 * and is safe to call repeatedly.
 */
package com.talsatec.app.call;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

class CallRinger {

    private Context context;
    private MediaPlayer mediaPlayer;

    CallRinger(Context context) {
        this.context = context;
    }

    public void play(int streamType) {
        MediaPlayer mediaPlayer = getMediaPlayer(streamType);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private MediaPlayer getMediaPlayer(int streamType) {
        // Releasing the old player first keeps repeated play calls from stacking up players.
        stop();
        mediaPlayer = new MediaPlayer();
        AssetFileDescriptor afd = null;
        try {
            String audioName = "sounds/tringtring.mp3";
            afd = context.getAssets().openFd(audioName);
            long start = afd.getStartOffset();
            long end = afd.getLength();
            mediaPlayer.setAudioStreamType(streamType);
            // The asset sits inside the package file, so its start offset and length select just
            // its bytes.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), start, end);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
        } catch (IOException e) {
            // On a load failure the player is released and null is returned, so play does nothing.
            mediaPlayer.release();
            mediaPlayer = null;
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ignored) {
                }
            }
        }
        return mediaPlayer;
    }
}

/*
 * Extends MediaPlayer with its own record of the player state, and each playback call checks that
 * state before it calls a platform method. The object is its own completion, error and prepared
 * listener: it updates the state there and forwards each event to client listeners set through the
 * setOnMedia methods. playFile and changeTrack stop, reset, load a file and prepare it
 * synchronously or asynchronously. pausePlayBack and stopPlayBack save the position.
 * resumePlayBack either restarts the loaded track or reloads the last file at the saved position.
 */
package com.talsatec.media;

import android.media.MediaPlayer;
import android.net.Uri;

import com.talsatec.utils.Logger;

import java.io.File;
import java.io.IOException;

/**
 * The type Media player ex.
 */
public class MediaPlayerEx extends MediaPlayer
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    private static final String TAG = MediaPlayerEx.class.getSimpleName();
    private static final int SEEK_TO_BEGINNING = 0;
    private static final float MAX_VOL = 1.0f;
    private File lastPlayedFile;
    /**
     * Milliseconds to resume from: pause and stop set it from the current position, completion
     * sets it to 0, and resumePlayBack reloads from it.
     */
    private Integer lastPlayedFileDur;
    private MediaPlayerState currentState = MediaPlayerState.IDLE;
    /**
     * Set only through changeTrack(Uri, boolean) and kept for later loads, so playFile also
     * prepares asynchronously once it is true.
     */
    private boolean prepareAsync = false;

    private OnCompletionListener onMediaCompletionListener;
    private OnErrorListener onMediaErrorListener;
    private OnPreparedListener onMediaPreparedListener;
    private OnMediaPlayBackStartedListener onMediaPlayBackStartedListener;


    public void setOnMediaPlayBackStartedListener(OnMediaPlayBackStartedListener onMediaPlayBackStartedListener) {
        this.onMediaPlayBackStartedListener = onMediaPlayBackStartedListener;
    }

    //Initialization
    public MediaPlayerEx() {
        //listeners
        this.setOnCompletionListener(this);
        // These platform listeners must keep pointing at this object, or state tracking stops;
        // clients register through the setOnMedia setters instead.
        this.setOnErrorListener(this);
        this.setOnPreparedListener(this);

        currentState = MediaPlayerState.IDLE;
    }

    //Listener Setters
    public void setOnMediaCompletionListener(OnCompletionListener listener) {
        this.onMediaCompletionListener = listener;
    }

    public void setOnMediaPreparedListener(OnPreparedListener listener) {
        this.onMediaPreparedListener = listener;
    }

    public void setOnMediaErrorListener(OnErrorListener listener) {
        this.onMediaErrorListener = listener;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        // Fires after every start, including those made by playFile and resumePlayBack.
        if (onMediaPlayBackStartedListener != null)
            onMediaPlayBackStartedListener.onMediaPlayBackStarted();
    }

    //MediaPlayer Handling
    @Override
    public void onPrepared(MediaPlayer mp) {
        // A synchronous prepare already sets PREPARED in changeTrack, so only the async path
        // updates the state here; playFile left it at PREPARING, so the client calls
        // resumePlayBack to start.
        if (prepareAsync) {
            currentState = MediaPlayerState.PREPARED;
            if (onMediaPreparedListener != null)
                onMediaPreparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        currentState = MediaPlayerState.COMPLETED;
        lastPlayedFileDur = 0;
        if (onMediaCompletionListener != null)
            onMediaCompletionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Set first so stopPlayBack skips getCurrentPosition and stop and goes straight to reset.
        currentState = MediaPlayerState.ERROR;
        stopPlayBack();
        //propagate the event
        if (onMediaErrorListener != null)
            onMediaErrorListener.onError(mp, what, extra);

        // Returning true marks the error as handled, so the platform does not also call
        // onCompletion.
        return true;
    }

    //Public Playback Handlers
    public void playFile(File mediaFile) throws IOException {
        playFile(mediaFile, 0);
    }

    public void playFile(File mediaFile, int mSecSeekTime) throws IOException {
        // A null or missing file is ignored without an exception.
        if (mediaFile != null && mediaFile.exists()) {
            changeTrack(mediaFile, mSecSeekTime);
            //resume from the given position
            if (mSecSeekTime > 0 && currentState == MediaPlayerState.PREPARED) {
                seekTo(mSecSeekTime);
            }

            if (currentState == MediaPlayerState.PREPARED) {
                start();
                currentState = MediaPlayerState.STARTED;
            }
        }
    }

    /**
     * Change track.
     *
     * @param mediaUri     the media uri
     * @param prepareAsync the prepare async
     * @throws IOException the io exception
     */
    public void changeTrack(Uri mediaUri, boolean prepareAsync) throws IOException {
        File mediaFile = new File(mediaUri.getPath());
        this.prepareAsync = prepareAsync;
        changeTrack(mediaFile);
    }

    public void changeTrack(File mediaFile) throws IOException {
        changeTrack(mediaFile, 0);
    }

    private void changeTrack(File mediaFile, int mSecSeekTime) throws IOException {
        // setDataSource needs an idle player, so this resets first; it also overwrites
        // lastPlayedFileDur, which is set again below.
        stopPlayBack();

        // If the file is missing, the player stays reset and lastPlayedFile keeps the previous
        // file.
        if (mediaFile != null && mediaFile.exists()) {
            setDataSource(mediaFile.getPath());
            setVolume(MAX_VOL, MAX_VOL);
            if (prepareAsync ) {
                prepareAsync();
            } else {
                prepare();
            }
            lastPlayedFile = mediaFile;
            lastPlayedFileDur = mSecSeekTime;
            currentState = prepareAsync? MediaPlayerState.PREPARING : MediaPlayerState.PREPARED;
        }
    }

    public boolean resumePlayBack() {
        // True when start was issued or a reload finished without an IOException, even if that
        // reload skipped a missing file.
        boolean val = false;
        switch (currentState) {
            case PAUSED:
            case PREPARED:
            case COMPLETED:
                if (currentState == MediaPlayerState.COMPLETED) {
                    seekTo(SEEK_TO_BEGINNING);
                }
                start();
                currentState = MediaPlayerState.STARTED;
                val = true;
                break;
            case STARTED:
            // Already playing or still preparing, so this does nothing and returns false.
            case PREPARING:
                break;
            default:
                // Copied first because stopPlayBack can overwrite the field; for example, after a
                // pause at 42000 ms that reset the player to IDLE, the reload seeks to 42000.
                Integer savedDur = lastPlayedFileDur;
                stopPlayBack();
                try {
                    playFile(lastPlayedFile, savedDur);
                    val = true;
                } catch (IOException e) {
                    Logger.debug(TAG,"IOException", e);
                }
        }
        return val;
    }

    public void pausePlayBack() {
        if (this.currentState != MediaPlayerState.ERROR) {
            lastPlayedFileDur = getCurrentPosition();
        }

        switch (currentState) {
            case STARTED:
            case COMPLETED:
            case PAUSED:
                pause();
                currentState = MediaPlayerState.PAUSED;
                break;
            case PREPARING:
                break;
            default:
                // Any other state (IDLE, INITIALIZED, PREPARED, STOPPED, ERROR) is reset, and a
                // later resumePlayBack reloads the file from the saved position.
                reset();
                currentState = MediaPlayerState.IDLE;
        }
    }

    public void stopPlayBack() {
        //Remember the position unless the player is in an error state
        if (this.currentState != MediaPlayerState.ERROR) {
            lastPlayedFileDur = getCurrentPosition();
        }

        // stop runs only in the listed states; PREPARING, IDLE, INITIALIZED and ERROR go straight
        // to reset.
        switch (currentState) {
            case STARTED:
            case COMPLETED:
            case PREPARED:
            case PAUSED:
            case STOPPED:
                stop();
                currentState = MediaPlayerState.STOPPED;
                break;
        }
        //Back to the idle state so the player can be reused
        reset();
        currentState = MediaPlayerState.IDLE;
    }


    /**
     * The interface On media play back started listener.
     */
    public interface OnMediaPlayBackStartedListener {
        /**
         * On media play back started.
         */
        void onMediaPlayBackStarted();
    }

    /**
     * The enum Media player state.
     */
    private enum MediaPlayerState {
        /**
         * Idle media player state.
         */
        IDLE,
        /**
         * Initialized media player state.
         */
        INITIALIZED,
        /**
         * Preparing media player state.
         */
        PREPARING,
        /**
         * Prepared media player state.
         */
        PREPARED,
        /**
         * Started media player state.
         */
        STARTED,
        /**
         * Paused media player state.
         */
        PAUSED,
        /**
         * Stopped media player state.
         */
        STOPPED,
        /**
         * Completed media player state.
         */
        COMPLETED,
        /**
         * Error media player state.
         */
        ERROR
    }
}

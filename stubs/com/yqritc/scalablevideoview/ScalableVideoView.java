// Stand-in for yqritc's ScalableVideoView (library not served): a TextureView playing through MediaPlayer, scaled as its ScalableType says.
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer mediaPlayer;
    private ScalableType scalableType = ScalableType.FIT_CENTER;

    public ScalableVideoView(Context context) {
        this(context, null);
    }

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    private MediaPlayer player() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    scaleVideo(width, height);
                }
            });
            if (isAvailable()) mediaPlayer.setSurface(new Surface(getSurfaceTexture()));
        }
        return mediaPlayer;
    }

    /**
     * Only a path string is taken here, while the library also loads video from raw resources,
     * assets and file descriptors.
     */
    public void setDataSource(String path) throws IOException {
        player().reset();
        mediaPlayer.setDataSource(path);
    }

    public void setScalableType(ScalableType type) {
        scalableType = type;
        if (mediaPlayer != null) scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }

    public void prepare() throws IOException {
        player().prepare();
        scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        player().setOnCompletionListener(listener);
    }

    public void start() {
        player().start();
    }

    public void pause() {
        player().pause();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    public void release() {
        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = null;
    }

    /** A TextureView stretches the video over the whole view; the matrix undoes that as the type says. */
    private void scaleVideo(int videoWidth, int videoHeight) {
        int viewWidth = getWidth(), viewHeight = getHeight();
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return;
        Matrix matrix = new Matrix();
        // Only FIT_CENTER is handled, while the library's ScalableType offers many more ways to
        // fit the video, such as FIT_XY and CENTER_CROP.
        if (scalableType == ScalableType.FIT_CENTER) {
            float scale = Math.min((float) viewWidth / videoWidth, (float) viewHeight / videoHeight);
            matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight, viewWidth / 2f, viewHeight / 2f);
        }
        setTransform(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mediaPlayer != null) scaleVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        if (mediaPlayer != null) mediaPlayer.setSurface(new Surface(surfaceTexture));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) mediaPlayer.setSurface(null);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}

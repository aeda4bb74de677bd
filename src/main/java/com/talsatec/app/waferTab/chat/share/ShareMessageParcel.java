/*
 * Carries a MIME type and a content string between Android components as a Parcelable, then sorts
 * the payload into text, image, video or audio. For video types it probes the file at the content
 * path, so a video container with no video track counts as audio.
 */
package com.talsatec.app.waferTab.chat.share;

import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;

import com.talsatec.utils.AppUtils;

public class ShareMessageParcel implements Parcelable {
    private final String mimeType;
    private final String content;

    public ShareMessageParcel(String mimeType, String content) {
        this.mimeType = mimeType;
        this.content = content;
    }

    /**
     * Fields are read in the same order writeToParcel writes them (MIME type, then content);
     * changing one order without the other swaps the fields.
     */
    protected ShareMessageParcel(Parcel in) {
        mimeType = in.readString();
        content = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mimeType);
        parcel.writeString(content);
    }

    public static final Creator<ShareMessageParcel> CREATOR = new Creator<ShareMessageParcel>() {
        @Override
        public ShareMessageParcel createFromParcel(Parcel in) {
            return new ShareMessageParcel(in);
        }

        @Override
        public ShareMessageParcel[] newArray(int size) {
            return new ShareMessageParcel[size];
        }
    };

    public boolean isText() {
        return mimeType.equals("text/plain");
    }

    public boolean isImage() {
        return mimeType.startsWith("image/");
    }

    /**
     * Each call probes the file through hasVideo, so for video types isVideo and isAudio are
     * opposites, but each check costs a metadata read.
     */
    public boolean isVideo() {
        return mimeType.startsWith("video/") && hasVideo();
    }

    public boolean isAudio() {
        return mimeType.startsWith("audio/") || (mimeType.startsWith("video/") && !hasVideo());
    }

    /**
     * content is used as the retriever's data source path. A video track exists only when the
     * has-video key yields a value AppUtils.isNonEmpty accepts. Release runs in finally, and an
     * IOException from release is ignored.
     */
    private boolean hasVideo() {
        String hasVideo;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(content);
            hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
        } finally {
            try { mediaMetadataRetriever.release(); } catch (java.io.IOException ignored) { }
        }
        return AppUtils.isNonEmpty(hasVideo);
    }

    public String getContent() {
        return content;
    }
}

/*
 * Builds Message records for the chat database: notification entries, outgoing messages and
 * received messages, and it also turns a remote path into an HTTP link chosen by link type. The
 * outgoing create fills every field through the received-message overload. It then replaces the
 * RECEIVED status with a send or upload status and reads audio and video duration and a video
 * thumbnail from the local media. Statuses are stored as MessageStatus ordinals.
 */
package com.talsatec.database.builders;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.annotation.Nullable;

import com.talsatec.database.models.Message;
import com.talsatec.enums.LinkType;
import com.talsatec.enums.MessageStatus;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapUtils;

import java.io.IOException;
import java.util.Locale;

public class MessageBuilder {
    private static final String TAG = MessageBuilder.class.getSimpleName();

    /**
     * A null or empty user is stored as an empty string, while a null group id is kept as is; each
     * call gets a fresh UUID4 message id.
     */
    public static Message createNotification(@Nullable String gid, @Nullable String user, String what, long ts) {
        Message msg = new Message();
        msg.realmSet$user(AppUtils.isEmpty(user) ? "" : user);
        msg.realmSet$groupId(gid);
        msg.realmSet$msgId(AppUtils.getUUID4());
        msg.realmSet$msgText(what);
        msg.realmSet$msgReceiveTs(ts);
        msg.realmSet$msgStatus(MessageStatus.NOTIFICATION.ordinal());
        return msg;
    }

    public static Message create(String user, String text, String sketch, String sticker, String photo, String audio, String video) {
        String mid = AppUtils.getUUID4();
        // This goes through the received-message overload with no thumbnail and the current time,
        // so the status starts as RECEIVED and is always overwritten just below.
        Message msg = create(user, mid, text, sketch, sticker, photo, audio, video, null, System.currentTimeMillis());
        if (msg.isMediaMsg()) {
            // Without a connection a media message is marked FILE_UPLOAD_FAILED at once instead of
            // TO_UPLOAD_FILE.
            if (AppUtils.isConnectingToInternet()) {
                msg.realmSet$msgStatus(MessageStatus.TO_UPLOAD_FILE.ordinal());
            } else {
                msg.realmSet$msgStatus(MessageStatus.FILE_UPLOAD_FAILED.ordinal());
            }
        } else {
            msg.realmSet$msgStatus(MessageStatus.TO_SEND.ordinal());
        }

        if (msg.hasAudio()) {
            String audioSource = msg.getAudioDataSource();
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            String time;
            try {
                // If setDataSource throws, the exception reaches the caller, but the finally block
                // still releases the retriever.
                metaRetriver.setDataSource(audioSource);
                time = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                try {
                    metaRetriver.release();
                } catch (IOException ignored) {
                }
            }
            // Duration metadata is a decimal string of milliseconds, so "4250" becomes 4250; a
            // null result leaves audioDur at the 0 set by the overload, and a non-numeric string
            // would throw NumberFormatException.
            if (time != null) {
                msg.realmSet$audioDur(Long.valueOf(time));
            }
        }

        if (msg.hasVideo()) {
            String videoSource = msg.getVideoDataSource();
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            String videoDuration;
            Bitmap videoThumb;
            try {
                metaRetriver.setDataSource(videoSource);
                videoDuration = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // getFrameAtTime takes microseconds, so this asks for the frame at 0.1 ms, and it
                // may return null.
                videoThumb = metaRetriver.getFrameAtTime(100);
            } finally {
                try {
                    metaRetriver.release();
                } catch (IOException ignored) {
                }
            }
            // With no frame the thumbnail stays null, as passed to the overload above.
            if (videoThumb != null) {
                byte[] thumb = BitmapUtils.createScaledThumb(videoThumb);
                msg.realmSet$msgThumb(thumb);
            }

            if (videoDuration != null) {
                msg.realmSet$videoDur(Long.valueOf(videoDuration));
            }
        }
        return msg;
    }

    public static Message create(String user, String mid, String text, String sketch, String sticker, String photo, String audio, String video, byte[] thumb, long receiveTs) {
        // Both durations default to 0 when the caller has none.
        return create(user, mid, text, sketch, sticker, photo, audio, video, thumb, receiveTs, 0, 0);
    }

    public static Message create(String user, String mid, String text, String sketch, String sticker, String photo, String audio, String video, byte[] thumb, long receiveTs, long audioDur, long videoDur) {
        Message msg = new Message();
        msg.realmSet$user(user);
        msg.realmSet$msgId(mid);
        msg.realmSet$msgText(text);
        msg.realmSet$msgSketch(sketch);
        msg.realmSet$msgSticker(sticker);
        msg.realmSet$msgPhoto(photo);
        msg.realmSet$msgAudio(audio);
        msg.realmSet$msgVideo(video);
        msg.realmSet$msgThumb(thumb);
        msg.realmSet$msgReceiveTs(receiveTs);
        msg.realmSet$audioDur(audioDur);
        msg.realmSet$videoDur(videoDur);
        // Every message built here starts as RECEIVED; the outgoing create replaces this status
        // afterwards.
        msg.realmSet$msgStatus(MessageStatus.RECEIVED.ordinal());
        return msg;
    }

    public static String getHTTPResourceUrl(String remotePath, LinkType type) {
        // An empty path or a null type gives null rather than a bare prefix.
        if (AppUtils.isEmpty(remotePath) || type == null) return null;
        String url = null;
        switch (type) {
            case PRIV:
                url = "https://chat.messenger.example/nwp/";
                break;
            case GROUP:
                url = "https://chat.messenger.example/nwi/";
                break;
            case SHARE:
                url = "https://chat.messenger.example/sm/";
                break;
            case CALL:
                url = "https://chat.messenger.example/nwc/";
                break;
            default:
                return null;
        }
        // The path is appended right after the prefix with no separator added, so PRIV with
        // "a/b.jpg" yields the PRIV prefix, which ends in "/nwp/", followed by "a/b.jpg".
        return String.format(Locale.ENGLISH, "%s%s", url, remotePath);
    }
}

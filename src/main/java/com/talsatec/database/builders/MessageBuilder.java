package com.talsatec.database.builders;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.annotation.Nullable;

import com.talsatec.database.models.Message;
import com.talsatec.enums.LinkType;
import com.talsatec.enums.MessageStatus;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.BitmapUtils;

import java.util.Locale;

public class MessageBuilder {
    private static final String TAG = MessageBuilder.class.getSimpleName();

    public static Message createNotification(@Nullable String gid, @Nullable String user, String what, long ts) {
        Message msg = new Message();
        // A null or empty user is stored as "" so notifications always carry a user; the group id
        // may stay null.
        msg.setUser(AppUtils.isEmpty(user) ? "" : user);
        msg.setGroupId(gid);
        msg.setMsgId(AppUtils.getUUID4());
        msg.setMsgText(what);
        msg.setMsgReceiveTs(ts);
        // Status is stored as the enum ordinal, so reordering MessageStatus changes what stored
        // rows mean.
        msg.setMsgStatus(MessageStatus.NOTIFICATION.ordinal());
        return msg;
    }

    public static Message create(String user, String text, String sketch, String sticker, String photo, String audio, String video) {
        String mid = AppUtils.getUUID4();
        // The full overload marks the message RECEIVED with a zero duration; the branches below
        // replace that status.
        Message msg = create(user, mid, text, sketch, sticker, photo, audio, video, null, System.currentTimeMillis());
        if (msg.isMediaMsg()) {
            // Offline media goes straight to FILE_UPLOAD_FAILED instead of waiting in
            // TO_UPLOAD_FILE.
            if (AppUtils.isConnectingToInternet()) {
                msg.setMsgStatus(MessageStatus.TO_UPLOAD_FILE.ordinal());
            } else {
                msg.setMsgStatus(MessageStatus.FILE_UPLOAD_FAILED.ordinal());
            }
        } else {
            msg.setMsgStatus(MessageStatus.TO_SEND.ordinal());
        }

        if (msg.hasAudio()) {
            String audioSource = msg.getAudioDataSource();
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(audioSource);
            String time = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Release comes before parsing the duration, so the retriever is freed even if parsing
            // throws.
            metaRetriver.release();
            msg.setAudioDur(Long.valueOf(time));
        }

        if (msg.hasVideo()) {
            String videoSource = msg.getVideoDataSource();
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource(videoSource);
            String videoDuration = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // getFrameAtTime takes microseconds, so 100 asks for a frame about 0.1 ms in,
            // effectively the opening frame.
            Bitmap videoThumb = metaRetriver.getFrameAtTime(100);
            metaRetriver.release();
            // With no frame the thumbnail stays null.
            if (videoThumb != null) {
                byte[] thumb = BitmapUtils.createScaledThumb(videoThumb);
                msg.setMsgThumb(thumb);
            }

            msg.setVideoDur(Long.valueOf(videoDuration));
        }
        return msg;
    }

    public static Message create(String user, String mid, String text, String sketch, String sticker, String photo, String audio, String video, byte[] thumb, long receiveTs) {
        return create(user, mid, text, sketch, sticker, photo, audio, video, thumb, receiveTs, 0, 0);
    }

    public static Message create(String user, String mid, String text, String sketch, String sticker, String photo, String audio, String video, byte[] thumb, long receiveTs, long audioDur, long videoDur) {
        Message msg = new Message();
        msg.setUser(user);
        msg.setMsgId(mid);
        msg.setMsgText(text);
        msg.setMsgSketch(sketch);
        msg.setMsgSticker(sticker);
        msg.setMsgPhoto(photo);
        msg.setMsgAudio(audio);
        msg.setMsgVideo(video);
        msg.setMsgThumb(thumb);
        msg.setMsgReceiveTs(receiveTs);
        msg.setAudioDur(audioDur);
        msg.setVideoDur(videoDur);
        msg.setMsgStatus(MessageStatus.RECEIVED.ordinal());
        return msg;
    }

    public static String getHTTPResourceUrl(String remotePath, LinkType type) {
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
            // Any other LinkType gives null, the same as an empty path.
            default:
                return null;
        }
        // Each base ends with a slash, so remotePath is appended as is; a leading slash would
        // double it.
        return String.format(Locale.ENGLISH, "%s%s", url, remotePath);
    }
}

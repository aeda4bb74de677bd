/*
 * Persists one chat message as a Realm object and derives its kind, chat partner and file
 * locations from the stored fields. The text column and each media column (sketch, photo, sticker,
 * audio, video) hold either a value or the string "false", which the constructor writes as the
 * default. Every has* check compares against that string, ignoring case, and the rest of the class
 * builds on those checks. Status is stored as an int ordinal and read back through getStatus.
 * checkIfDataValid combines that status with local-file existence, looked up through the
 * FileHandler from MainApplication, to decide whether the message can be shown from local data.
 */
package com.talsatec.database.models;

import android.text.Spanned;

import com.velvaTra.FileHandler;
import com.talsatec.MainApplication;
import com.talsatec.enums.Directory;
import com.talsatec.enums.MessageStatus;
import com.talsatec.utils.AppUtils;

import io.realm.MessageRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

import java.io.File;

public class Message extends RealmObject implements MessageRealmProxyInterface
{

    public static final String TAG = "Message";

    /**
     * Realm primary key, so a Realm cannot store two messages with the same msgId.
     */
    @PrimaryKey
    public String msgId;

    public String user;

    public String groupId;

    public String msgText;

    public String msgSketch; // image file key

    public String msgSticker;

    public String msgPhoto; // image file key

    public String msgAudio; // audio file key

    public String shareLink;

    public String msgVideo; // video file key

    public byte[] msgThumb;

    public long msgReceiveTs;

    public long audioDur; // audio duration

    public long videoDur; // video duration

    /**
     * Ordinal of a MessageStatus, written by setStatus and decoded by getStatus; a raw write must
     * stay within the enum's range.
     */
    public int msgStatus;

    /**
     * Compared against the limit of 3 in shouldAutoDownload.
     */
    public int autoDownloadTries;

    public int receiptsExpected;

    public RealmList<DeliveryReport> reports;

    public RealmList<Like> likes;

    //s3 upload task completed flags
    public boolean imageS3TaskCompleted;
    
    public boolean audioS3TaskCompleted;
    
    public boolean videoS3TaskCompleted;

    /**
     * Field names as strings for Realm queries and sorts; each must equal the Java field name it
     * refers to or the query fails.
     */
    public static final String USER = "user";

    public static final String MSG_RECEIVE_TS = "msgReceiveTs";

    public static final String MESSAGE_STATUS = "msgStatus";

    public static final String MESSAGE_ID = "msgId";

    public static final String MSG_LIKES = "likes";

    public static final String MSG_SHARE_LINK = "shareLink";

    public static final String GROUP_ID = "groupId";

    /**
     * For a managed proxy the object context must be injected before the realmSet$ calls below, so
     * they go through the proxy's accessors; for a plain new Message() the check is false and the
     * setters write the fields directly. Text and media columns start as "false" rather than null,
     * which the has* methods need, because calling equalsIgnoreCase on null throws
     * NullPointerException.
     */
    public Message()
    {
        if (this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$msgReceiveTs(0);
        realmSet$audioDur(0);
        realmSet$videoDur(0);
        realmSet$msgStatus(0);
        realmSet$autoDownloadTries(0);
        realmSet$receiptsExpected(0);
        realmSet$msgText(Boolean.FALSE.toString());
        realmSet$msgSketch(Boolean.FALSE.toString());
        realmSet$msgSticker(Boolean.FALSE.toString());
        realmSet$msgPhoto(Boolean.FALSE.toString());
        realmSet$msgAudio(Boolean.FALSE.toString());
        realmSet$msgVideo(Boolean.FALSE.toString());
        realmSet$msgThumb(null);
        realmSet$likes(new RealmList<Like>());
        realmSet$reports(new RealmList<DeliveryReport>());
        realmSet$imageS3TaskCompleted(false);
        realmSet$audioS3TaskCompleted(false);
        realmSet$videoS3TaskCompleted(false);
    }

    /////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Message /////////////////////////////////////
    ///////////////////////////////////         /////////////////////////////////////

    public boolean isMediaMsg()
    {
        // Sticker is not counted as media, so checkIfDataValid treats a sticker-only message like
        // text and accepts it without any file check.
        return hasPhoto() || hasSketch() || hasAudio() || hasVideo();
    }

    public boolean hasSticker()
    {
        return !realmGet$msgSticker().equalsIgnoreCase(Boolean.FALSE.toString());
    }

    public boolean hasText()
    {
        // Text is defined by exclusion: msgText itself is not read, so a message with no media
        // counts as text even if msgText is still "false".
        return !hasSketch() && !hasPhoto() && !hasSticker() && !hasAudio() && !hasVideo();
    }

    public boolean hasSketch()
    {
        return !realmGet$msgSketch().equalsIgnoreCase(Boolean.FALSE.toString());
    }

    public boolean hasPhoto()
    {
        return !realmGet$msgPhoto().equalsIgnoreCase(Boolean.FALSE.toString());
    }

    public boolean hasAudio()
    {
        return !realmGet$msgAudio().equalsIgnoreCase(Boolean.FALSE.toString());
    }

    public boolean hasVideo()
    {
        return !realmGet$msgVideo().equalsIgnoreCase(Boolean.FALSE.toString());
    }

    public MessageStatus getStatus()
    {
        // Indexes MessageStatus.values with the stored int; a value outside the array throws
        // ArrayIndexOutOfBoundsException, and reordering the enum would change the meaning of rows
        // already stored.
        return MessageStatus.values[realmGet$msgStatus()];
    }

    public void setStatus(MessageStatus msgStatus)
    {
        realmSet$msgStatus(msgStatus.ordinal());
    }

    public boolean isDeletedByUser()
    {
        return getStatus().isDeleted();
    }

    public boolean isSentMsg()
    {
        return getStatus().isSentMsg();
    }

    public Directory getImageDir()
    {
        // Sketch takes precedence, so when both sketch and photo are set the sketch directory is
        // used, matching getImageFileKey.
        return hasSketch() ? Directory.sketch : Directory.photo;
    }

    public String getImageFileKey()
    {
        return hasSketch() ? realmGet$msgSketch() : realmGet$msgPhoto();
    }

    public boolean shouldAutoDownload()
    {
        // Allows tries 0, 1 and 2; once autoDownloadTries reaches 3 this returns false.
        return realmGet$autoDownloadTries() < 3;
    }

    public boolean isSingleLayer()
    {
        return getLayerCount() == 1;
    }

    /**
     * Photo and sketch together count as one layer, audio and video add one each, and the count
     * never drops below 1. Example: sketch plus audio gives 2; photo, sketch, audio and video
     * gives 3; a text or sticker message gives 0, which is raised to 1.
     */
    public int getLayerCount()
    {
        int layers = 0;

        if (hasPhoto())
        {
            layers++;
        }
        else if (hasSketch())
        {
            layers++;
        }
        if (hasAudio())
        {
            layers++;
        }
        if (hasVideo())
        {
            layers++;
        }

        if (layers == 0)
        {
            layers++;
        }

        return layers;
    }

    public Spanned getParsedHours()
    {
        return AppUtils.dateParseHrs(realmGet$msgReceiveTs());
    }

    ///////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Chat /////////////////////////////////////
    ///////////////////////////////////         /////////////////////////////////////

    public boolean isGroup()
    {
        // A non-empty groupId equal to "sharedMessage" is not treated as a group, so chatWithId
        // falls back to the user for such messages.
        return AppUtils.isNonEmpty(realmGet$groupId()) && !"sharedMessage".equals(realmGet$groupId());
    }

    public String chatWithId()
    {
        return isGroup() ? realmGet$groupId() : realmGet$user();
    }

    public boolean isNonWafer()
    {
        // Group messages always return false; a one-to-one chat returns true when
        // AppUtils.isWaferUser rejects its user.
        return !isGroup() && !AppUtils.isWaferUser(realmGet$user());
    }

    //////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Checks /////////////////////////////////////
    ///////////////////////////////////        /////////////////////////////////////

    public String getAudioDataSource()
    {
        // A value ending in ".mp4" is taken as a full path and returned unchanged; any other value
        // is a key resolved in the audio directory. Example: "rec.mp4" comes back as is, while
        // "a1b2" becomes getLocalPath(Directory.audio, "a1b2").
        return realmGet$msgAudio().endsWith(".mp4")? realmGet$msgAudio() : MainApplication.getFileHandler().getLocalPath(Directory.audio, realmGet$msgAudio());
    }

    public File getAudioFile()
    {
        // Same ".mp4" rule as getAudioDataSource, but it returns a File instead of a path string.
        return realmGet$msgAudio().endsWith(".mp4")? new File(realmGet$msgAudio()) : MainApplication.getFileHandler().getLocalFile(Directory.audio, realmGet$msgAudio());
    }

    public String getVideoDataSource()
    {
        // Same ".mp4" rule as the audio methods; any other value is resolved in the video
        // directory.
        return realmGet$msgVideo().endsWith(".mp4")? realmGet$msgVideo() : MainApplication.getFileHandler().getLocalPath(Directory.video, realmGet$msgVideo());
    }

    public File getVideoFile()
    {
        return realmGet$msgVideo().endsWith(".mp4")? new File(realmGet$msgVideo()) : MainApplication.getFileHandler().getLocalFile(Directory.video, realmGet$msgVideo());
    }

    public boolean isLikedBy(String user)
    {
        // Queries the likes list for an entry whose Like.USER field equals user; one or more
        // matches give true.
        return realmGet$likes().where()
                .equalTo(Like.USER, user)
                .findFirst() != null;
    }

    /**
     * The order of checks matters: a deleted status overrides everything, then non-media messages
     * pass without touching the file system, then statuses that come before local availability
     * fail, and only then are the files checked. Example: a photo message in TO_DOWNLOAD_VIDEO
     * with includeVideo false skips the status rejection and passes if the photo file exists.
     */
    public boolean checkIfDataValid(boolean includeVideo)
    {
        MessageStatus msgStatus = getStatus();

        if(msgStatus.isDeleted())
        { //deleted message is never valid
            return false;
        }

        if(!isMediaMsg())
        { //text msg is valid
            return true;
        }

        switch (msgStatus)
        {
            case RECEIVED:
            case DELIVERY_SENT:
            case READ_REPORT_TO_SEND:
            case READ_SENT:
            case TO_DOWNLOAD_FILE :
            case FILE_DOWNLOADING :
            case FILE_DOWNLOAD_FAILED : //media file not available locally yet
                return false;

            // A video still to download blocks validity only when the caller asks for video;
            // otherwise the image and audio checks below decide.
            case TO_DOWNLOAD_VIDEO :
                if(includeVideo)
                {
                    return false;// video file not available locally yet
                }
                break;

            default:
                break;
        }

        // A status not rejected above can still fail when a referenced file is no longer on disk.
        if (checkIfFileDataInvalidated(includeVideo))
        {
            return false;
        }

        return true;
    }

    private boolean checkIfFileDataInvalidated(boolean includeVideo)
    {
        FileHandler fileHandler = MainApplication.getFileHandler();

        // Short-circuits in the order image, audio, video, so once one file is missing the later
        // ones are not checked; video is skipped entirely when includeVideo is false.
        return checkIfImageDataInvalidated(fileHandler) ||
                checkIfAudioDataInvalided(fileHandler) ||
                (includeVideo && checkIfVideoDataInvalidated());
    }

    /**
     * Image keys are always resolved through the file handler, with no ".mp4" full-path case, and
     * the directory and key follow the sketch-over-photo rule. Returns false when the message has
     * no image.
     */
    public boolean checkIfImageDataInvalidated(FileHandler fileHandler)
    {
        boolean isInvalid = false;
        if (hasSketch() || hasPhoto())
        {
            File file = fileHandler.getLocalFile(getImageDir(), getImageFileKey());

            if (!file.exists())
            {
                isInvalid = true;
            }
        }

        return isInvalid;
    }

    public boolean checkIfAudioDataInvalided(FileHandler fileHandler)
    {
        boolean isInvalid = false;

        if(hasAudio())
        {
            // This goes through getAudioFile, so a value ending in ".mp4" is checked as a full path.
            File file = getAudioFile();

            if (!file.exists())
            {
                isInvalid = true;
            }
        }

        return isInvalid;
    }

    public boolean checkIfVideoDataInvalidated()
    {
        // False when there is no video; otherwise it goes through getVideoFile, so a ".mp4" value
        // is checked as a full path.
        return hasVideo() && !getVideoFile().exists();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Getters />////////////////////////////////////////
    ///////////////////////////////////            Start />////////////////////////////////////////

    @Override
    public long realmGet$audioDur() {
        // The realmGet$ and realmSet$ pairs implement MessageRealmProxyInterface. On an unmanaged
        // instance they read and write the fields directly, and a managed Realm proxy overrides
        // them, which is why the methods above use these accessors and not the fields.
        return audioDur;
    }

    @Override
    public boolean realmGet$audioS3TaskCompleted() {
        return audioS3TaskCompleted;
    }

    @Override
    public int realmGet$autoDownloadTries() {
        return autoDownloadTries;
    }

    @Override
    public String realmGet$groupId() {
        return groupId;
    }

    @Override
    public boolean realmGet$imageS3TaskCompleted() {
        return imageS3TaskCompleted;
    }

    @Override
    public RealmList<Like> realmGet$likes() {
        return likes;
    }

    @Override
    public String realmGet$msgAudio() {
        return msgAudio;
    }

    @Override
    public String realmGet$msgId() {
        return msgId;
    }

    @Override
    public String realmGet$msgPhoto() {
        return msgPhoto;
    }

    @Override
    public long realmGet$msgReceiveTs() {
        return msgReceiveTs;
    }

    @Override
    public String realmGet$msgSketch() {
        return msgSketch;
    }

    @Override
    public int realmGet$msgStatus() {
        return msgStatus;
    }

    @Override
    public String realmGet$msgSticker() {
        return msgSticker;
    }

    @Override
    public String realmGet$msgText() {
        return msgText;
    }

    @Override
    public byte[] realmGet$msgThumb() {
        return msgThumb;
    }

    @Override
    public String realmGet$msgVideo() {
        return msgVideo;
    }

    @Override
    public int realmGet$receiptsExpected() {
        return receiptsExpected;
    }

    @Override
    public RealmList<DeliveryReport> realmGet$reports() {
        return reports;
    }

    @Override
    public String realmGet$shareLink() {
        return shareLink;
    }

    @Override
    public String realmGet$user() {
        return user;
    }

    @Override
    public long realmGet$videoDur() {
        return videoDur;
    }

    @Override
    public boolean realmGet$videoS3TaskCompleted() {
        return videoS3TaskCompleted;
    }
    ///////////////////////////////////        End />////////////////////////////////////////
    ///////////////////////////////////     /Getters />////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////



    //////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// Setters />////////////////////////////////////////
    ///////////////////////////////////            Start />////////////////////////////////////////
    @Override
    public void realmSet$audioDur(long audioDur) {
        this.audioDur = audioDur;
    }

    @Override
    public void realmSet$audioS3TaskCompleted(boolean audioS3TaskCompleted) {
        this.audioS3TaskCompleted = audioS3TaskCompleted;
    }

    @Override
    public void realmSet$autoDownloadTries(int autoDownloadTries) {
        this.autoDownloadTries = autoDownloadTries;
    }

    @Override
    public void realmSet$groupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public void realmSet$imageS3TaskCompleted(boolean imageS3TaskCompleted) {
        this.imageS3TaskCompleted = imageS3TaskCompleted;
    }

    @Override
    public void realmSet$likes(RealmList likes) {
        this.likes = likes;
    }

    @Override
    public void realmSet$msgAudio(String msgAudio) {
        this.msgAudio = msgAudio;
    }

    @Override
    public void realmSet$msgId(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public void realmSet$msgPhoto(String msgPhoto) {
        this.msgPhoto = msgPhoto;
    }

    @Override
    public void realmSet$msgReceiveTs(long msgReceiveTs) {
        this.msgReceiveTs = msgReceiveTs;
    }

    @Override
    public void realmSet$msgSketch(String msgSketch) {
        this.msgSketch = msgSketch;
    }

    @Override
    public void realmSet$msgStatus(int msgStatus) {
        // Takes the raw int; only setStatus guarantees a valid ordinal.
        this.msgStatus = msgStatus;
    }

    @Override
    public void realmSet$msgSticker(String msgSticker) {
        this.msgSticker = msgSticker;
    }

    @Override
    public void realmSet$msgText(String msgText) {
        this.msgText = msgText;
    }

    @Override
    public void realmSet$msgThumb(byte[] msgThumb) {
        this.msgThumb = msgThumb;
    }

    @Override
    public void realmSet$msgVideo(String msgVideo) {
        this.msgVideo = msgVideo;
    }

    @Override
    public void realmSet$receiptsExpected(int receiptsExpected) {
        this.receiptsExpected = receiptsExpected;
    }

    @Override
    public void realmSet$reports(RealmList reports) {
        this.reports = reports;
    }

    @Override
    public void realmSet$shareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    @Override
    public void realmSet$user(String user) {
        this.user = user;
    }

    @Override
    public void realmSet$videoDur(long videoDur) {
        this.videoDur = videoDur;
    }

    @Override
    public void realmSet$videoS3TaskCompleted(boolean videoS3TaskCompleted) {
        this.videoS3TaskCompleted = videoS3TaskCompleted;
    }

    ///////////////////////////////////        End />////////////////////////////////////////
    ///////////////////////////////////     /Setters />////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////
}

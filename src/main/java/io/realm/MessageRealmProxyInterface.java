/*
 * Declares the getter and setter pairs, named realmGet$ or realmSet$ plus the field name, through
 * which each stored Message field is read and written. Each pair uses the field's own type, so the
 * primitive fields always return a value while the String and byte array fields may return null.
 */
package io.realm;

import com.talsatec.database.models.DeliveryReport;
import com.talsatec.database.models.Like;

/**
 * Accessor pairs for each stored Message field. likes and reports are lists of Like and
 * DeliveryReport; the timestamps, counters, status and task flags are primitives.
 */
public interface MessageRealmProxyInterface {
    public String realmGet$msgId();
    public void realmSet$msgId(String value);
    public String realmGet$user();
    public void realmSet$user(String value);
    public String realmGet$groupId();
    public void realmSet$groupId(String value);
    public String realmGet$msgText();
    public void realmSet$msgText(String value);
    public String realmGet$msgSketch();
    public void realmSet$msgSketch(String value);
    public String realmGet$msgSticker();
    public void realmSet$msgSticker(String value);
    public String realmGet$msgPhoto();
    public void realmSet$msgPhoto(String value);
    public String realmGet$msgAudio();
    public void realmSet$msgAudio(String value);
    public String realmGet$shareLink();
    public void realmSet$shareLink(String value);
    public String realmGet$msgVideo();
    public void realmSet$msgVideo(String value);
    /**
     * msgThumb is the only byte array field; every other content field is a String.
     */
    public byte[] realmGet$msgThumb();
    public void realmSet$msgThumb(byte[] value);
    public long realmGet$msgReceiveTs();
    public void realmSet$msgReceiveTs(long value);
    /**
     * Audio and video durations are separate long fields, one per media kind.
     */
    public long realmGet$audioDur();
    public void realmSet$audioDur(long value);
    public long realmGet$videoDur();
    public void realmSet$videoDur(long value);
    public int realmGet$msgStatus();
    public void realmSet$msgStatus(int value);
    public int realmGet$autoDownloadTries();
    public void realmSet$autoDownloadTries(int value);
    public int realmGet$receiptsExpected();
    public void realmSet$receiptsExpected(int value);
    /**
     * Both list fields use RealmList, Realm's type for to-many links, here to DeliveryReport and
     * Like objects.
     */
    public RealmList<DeliveryReport> realmGet$reports();
    public void realmSet$reports(RealmList<DeliveryReport> value);
    public RealmList<Like> realmGet$likes();
    public void realmSet$likes(RealmList<Like> value);
    /**
     * One completion flag per media kind: image, audio and video.
     */
    public boolean realmGet$imageS3TaskCompleted();
    public void realmSet$imageS3TaskCompleted(boolean value);
    public boolean realmGet$audioS3TaskCompleted();
    public void realmSet$audioS3TaskCompleted(boolean value);
    public boolean realmGet$videoS3TaskCompleted();
    public void realmSet$videoS3TaskCompleted(boolean value);
}

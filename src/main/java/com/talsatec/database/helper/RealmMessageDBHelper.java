/*
 * Reads and writes chat messages in a Realm database and keeps their status, likes, delivery
 * reports and attached files in step with the contact that shows the chat. Status is stored as a
 * MessageStatus ordinal, and most update paths compare ordinals so that a status only moves
 * forward. Each public writer first looks the message up with getMessageById outside a
 * transaction, then changes it inside executeTransaction. Inserting a sent message queues a task
 * on the file handler, which either sends it over the authenticated connection or starts its
 * upload. Both deletion paths go through one helper that clears likes, reports and media files and
 * then either blanks the message or removes it.
 */
package com.talsatec.database.helper;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.velvaTra.FileHandler;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.database.models.AppBadge;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.DeliveryReport;
import com.talsatec.database.models.Like;
import com.talsatec.database.models.Message;
import com.talsatec.database.models.RecentChat;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.ContactType;
import com.talsatec.enums.Directory;
import com.talsatec.enums.MessageStatus;
import com.talsatec.notification.NotificationHandler;
import com.talsatec.utils.AppUtils;
import com.norlelor.WSManager;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;

public class RealmMessageDBHelper {

    private static final String TAG = "RealmMessageDBHelper";

    /**
     * Shorthand for a status change with no acknowledging user and no server timestamp. On a sent
     * group message with any status other than SENT, the null timestamp makes the group branch
     * return without writing anything.
     */
    public static void updateMsgStatus(Realm realm, final String msgId, final MessageStatus msgStatus) {
        updateMsgStatus(realm, msgId, msgStatus, null, null);
    }

    /**
     * Applies msgStatus unless the message is missing or its stored ordinal is already higher.
     * Received and sent messages follow separate rules. Example: a stored ordinal of 5 and a
     * request with ordinal 3 leave the message untouched.
     */
    public static void updateMsgStatus(Realm realm, final String msgId, final MessageStatus msgStatus,
                                       final @Nullable String ackedByUser, final @Nullable Long serverTs) {
        final Message message = getMessageById(realm, msgId);
        // Equal ordinals pass this check, so repeated acknowledgements for a sent group message
        // still reach the per-member report code.
        if (message == null || message.realmGet$msgStatus() > msgStatus.ordinal()) {
            return;
        }
        // The message loaded above is changed here because Realm managed objects can only be
        // written while a transaction is open.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                // For a received message, a read receipt on a media message turns into a download
                // step instead of storing READ_SENT.
                if (!message.isSentMsg()) {
                    if (msgStatus == MessageStatus.READ_SENT && message.isMediaMsg()) {
                        // Auto-download needs both the media-save preference and a live
                        // connection. Without them the message is marked failed and its
                        // auto-download tries are set to 3.
                        if (MainApplication.getAppPreferences().isMediaAudioSave() &&
                                AppUtils.isConnectingToInternet()) {
                            // A single-layer video message waits in TO_DOWNLOAD_VIDEO and no task
                            // is started here. Any other media message gets a file download queued
                            // at once by message id.
                            if (message.isSingleLayer() && message.hasVideo()) {
                                message.realmSet$msgStatus(MessageStatus.TO_DOWNLOAD_VIDEO.ordinal());
                            } else {
                                message.realmSet$msgStatus(MessageStatus.TO_DOWNLOAD_FILE.ordinal());
                                MainApplication.getFileHandler().downloadMessage(message.realmGet$msgId());//file download task submitted
                            }
                        } else {
                            message.realmSet$autoDownloadTries(3);
                            message.realmSet$msgStatus(MessageStatus.FILE_DOWNLOAD_FAILED.ordinal());
                        }
                    } else {
                        // Any other status on a received message, including READ_SENT for a
                        // non-media message, is stored as given.
                        message.realmSet$msgStatus(msgStatus.ordinal());
                    }
                } else {
                    // For a sent message, SENT is stored directly and, for a group, seeds one
                    // delivery report per member.
                    if (msgStatus == MessageStatus.SENT) {
                        message.realmSet$msgStatus(msgStatus.ordinal());
                        // The isEmpty check stops a repeated SENT from adding a second set of
                        // reports.
                        if (message.isGroup() && message.realmGet$reports().isEmpty()) {
                            RealmResults<Contact> members = RealmGroupChatHelper.getGroupMembers(realm, message.realmGet$groupId());
                            if (members != null) {
                                String myUserId = MainApplication.getMyUserId();
                                for (Contact member : members) {
                                    // The own user is skipped by a case-insensitive waferId
                                    // compare, so reports cover only the other members.
                                    if (!myUserId.equalsIgnoreCase(member.realmGet$waferId())) {
                                        DeliveryReport report = new DeliveryReport();
                                        report.realmSet$user(member.chatWithId());
                                        // A non-wafer member gets a delivered timestamp of 1 at
                                        // once, so it already counts toward the deliveredTs > 0
                                        // total used for DELIVERED below.
                                        if (member.isNonWafer()) {
                                            report.realmSet$deliveredTs(1L);
                                        }
                                        message.realmGet$reports().add(report);
                                    }
                                }
                            }
                        }
                    } else {
                        // Any other status on a sent group message is recorded per member. The
                        // message status changes only when the count of stamped reports equals
                        // receiptsExpected.
                        if (message.isGroup()) {
                            DeliveryReport report = message.realmGet$reports().where().equalTo("user", ackedByUser).findFirst();
                            // Returning here ends the transaction body with nothing written when
                            // the acknowledging user has no report or no server time was given.
                            if (report == null || serverTs == null) {
                                return;
                            }
                            switch (msgStatus) {
                                case DELIVERED:
                                    report.realmSet$deliveredTs(serverTs);
                                    // Example: with receiptsExpected of 3 and reports whose
                                    // deliveredTs are 1, 0 and 0, the message becomes DELIVERED
                                    // only once both remaining members have acknowledged and the
                                    // count reaches 3.
                                    long deliveryCount = message.realmGet$reports().where().greaterThan("deliveredTs", 0).count();
                                    if (message.realmGet$receiptsExpected() == deliveryCount) {
                                        message.realmSet$msgStatus(msgStatus.ordinal());
                                    }
                                    break;
                                case READ_BY_RECEIVER:
                                    report.realmSet$readTs(serverTs);
                                    long readCount = message.realmGet$reports().where().greaterThan("readTs", 0).count();
                                    if (message.realmGet$receiptsExpected() == readCount) {
                                        message.realmSet$msgStatus(msgStatus.ordinal());
                                    }
                                    break;
                            }
                        } else {
                            message.realmSet$msgStatus(msgStatus.ordinal());
                        }
                        // Runs for every non-SENT status on a sent message that did not return
                        // early, whether group or one-to-one.
                        realm.insertOrUpdate(message);
                    }
                }
            }
        });
    }

    /**
     * Sets the status outright, with no ordinal check, and returns the message, or null if the id
     * is unknown. Each FILE_DOWNLOAD_FAILED adds one to autoDownloadTries, so repeated failures
     * count up from the stored value.
     */
    @Nullable
    public static Message updateS3TaskStatus(Realm realm, final String msgId, MessageStatus msgStatus) {
        final Message message = getMessageById(realm, msgId);
        if (message != null) {
            final Message capturedMessage = message;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (msgStatus == MessageStatus.FILE_DOWNLOAD_FAILED) {
                        capturedMessage.realmSet$autoDownloadTries(capturedMessage.realmGet$autoDownloadTries() + 1);
                    }
                    capturedMessage.realmSet$msgStatus(msgStatus.ordinal());
                }
            });
        }
        return message;
    }

    /**
     * Records that one media transfer for the message has finished, then works out whether every
     * required transfer is done and which status follows. Photo and sketch share the image flag,
     * and any other directory value only triggers the recompute.
     */
    @Nullable
    public static Message updateS3TaskStatus(Realm realm, final String msgId, final Directory directory) {
        final Message message = getMessageById(realm, msgId);
        if (message != null) {
            final Message capturedMessage = message;
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    switch (directory) {
                        case video:
                            capturedMessage.realmSet$videoS3TaskCompleted(true);
                            break;
                        case audio:
                            capturedMessage.realmSet$audioS3TaskCompleted(true);
                            break;
                        case photo:
                        case sketch:
                            capturedMessage.realmSet$imageS3TaskCompleted(true);
                            break;
                    }

                    // photoAudioCompleted starts true, so a message with none of these media
                    // counts as complete; each medium present ANDs in its own flag.
                    boolean photoAudioCompleted = true;
                    MessageStatus msgStatus = null;

                    if (capturedMessage.hasPhoto() || capturedMessage.hasSketch()) {
                        photoAudioCompleted = capturedMessage.realmGet$imageS3TaskCompleted();
                    }

                    if (capturedMessage.hasAudio()) {
                        photoAudioCompleted = capturedMessage.realmGet$audioS3TaskCompleted() && photoAudioCompleted;
                    }

                    // A sent message also needs its video transfer done before it becomes TO_SEND.
                    if (capturedMessage.isSentMsg()) {
                        if (capturedMessage.hasVideo()) {
                            photoAudioCompleted = capturedMessage.realmGet$videoS3TaskCompleted() && photoAudioCompleted;
                        }

                        if (photoAudioCompleted) {
                            msgStatus = MessageStatus.TO_SEND;
                        }
                    } else {
                        // For a received message, video is left out of the check above. Once photo
                        // and audio are done, an unfinished video moves the message to
                        // TO_DOWNLOAD_VIDEO, otherwise it becomes FILE_DOWNLOADED. Example: a
                        // received photo-plus-video message whose image flag has just been set
                        // ends in TO_DOWNLOAD_VIDEO.
                        if (photoAudioCompleted) {
                            if (capturedMessage.hasVideo() && !capturedMessage.realmGet$videoS3TaskCompleted()) {
                                msgStatus = MessageStatus.TO_DOWNLOAD_VIDEO;
                            } else {
                                msgStatus = MessageStatus.FILE_DOWNLOADED;
                            }
                        }
                    }

                    // The new status is applied only if its ordinal is higher than the stored one,
                    // so a late completion never moves a message back.
                    if (msgStatus != null && msgStatus.ordinal() > capturedMessage.realmGet$msgStatus()) {
                        capturedMessage.realmSet$msgStatus(msgStatus.ordinal());
                    }
                }
            });
        }
        return message;
    }

    /**
     * Stores a message only if its id is not already present, so a repeat insert is ignored, send
     * step included. The contact found by chatWithId gets a RecentChat when it has none, takes the
     * message's receive time as lastEventTs, and gets this message as its last message.
     */
    public static void insertMessage(Realm realm, final Message message) {
        Message oldMsg = getMessageById(realm, message.realmGet$msgId());
        if (oldMsg == null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(message);
                    Contact chatContact = RealmContactDBHelper.getContactByNumberOrWaferId(realm, message.chatWithId());
                    if (chatContact.realmGet$recentChat() == null) {
                        chatContact.realmSet$recentChat(realm.createObject(RecentChat.class));
                    }
                    chatContact.realmSet$lastEventTs(message.realmGet$msgReceiveTs());
                    chatContact.realmGet$recentChat().setLastMsg(message);
                }
            });
            // The task receives the object the caller passed in and runs only for sent messages,
            // after the transaction above has committed.
            if (message.isSentMsg()) {
                MainApplication.getFileHandler().submitTask(new Runnable() {
                    @Override
                    public void run() {
                        sendMessage(message);
                    }
                });
            }
        }
    }

    /**
     * Acts on the message's current status. TO_SEND goes to the authenticated connection and is
     * skipped when there is none, TO_UPLOAD_FILE starts an upload by message id, and any other
     * status does nothing.
     */
    private static void sendMessage(Message message) {
        Log.d(TAG, "sendMessage: " + message);
        switch (message.getStatus()) {
            case TO_SEND:
                WSManager authenticatedConnection = MainApplication.getAuthenticatedConnection();
                if (authenticatedConnection != null) {
                    authenticatedConnection.sendMessage(message);
                }
                break;
            case TO_UPLOAD_FILE:
                MainApplication.getFileHandler().uploadMessage(message.realmGet$msgId());
                break;

        }
    }

    /**
     * Plays the like sound only while the chat with this user is the one currently open;
     * forceLiked is passed through to the sound choice.
     */
    private static void notifyLike(String chatWithUserId, boolean forceLiked) {
        if (MainApplication.isCurrentChatWith(chatWithUserId)) {
            NotificationHandler.playLikeSound(forceLiked);
        }
    }

    /**
     * Adds or removes one user's like on a message, and a message that is not found is ignored.
     * Example: a like stamped 200 followed by an unlike stamped 150 leaves the like in place.
     */
    public static void updateLikes(Realm realm, final String user, final String msgId, final long likedAt, final boolean forceLiked, final boolean isLiked) {
        final Message message = getMessageById(realm, msgId);
        if (message != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Like like = message.realmGet$likes().where().equalTo(Like.USER, user).findFirst();
                    if (like != null) {
                        //remove only if the unlike is not older than the like
                        if (!isLiked && like.realmGet$likedAt() <= likedAt) {
                            message.realmGet$likes().remove(like);
                            like.deleteFromRealm();
                        }
                    } else if (isLiked) {
                        Like newLike = realm.createObject(Like.class);
                        newLike.realmSet$user(user);
                        newLike.realmSet$likedAt(likedAt);
                        message.realmGet$likes().add(newLike);
                        notifyLike(message.chatWithId(), forceLiked);
                    }
                }
            });
        }
    }


    /**
     * Returns one chat's messages as a live result sorted by receive time, oldest first. A group
     * matches groupId against the contact's waferId, while a one-to-one chat matches user and
     * requires a null groupId, so that user's group messages are left out. With
     * isGettingLikedOnly, only messages with at least one like are kept.
     */
    public static RealmResults<Message> getMessagesBy(Realm realm, Contact chatWith, boolean isGettingLikedOnly) {
        RealmQuery<Message> query = realm.where(Message.class);
        if (chatWith.isGroup()) {
            query.equalTo("groupId", chatWith.realmGet$waferId());
        } else {
            query.equalTo("user", chatWith.chatWithId()).isNull("groupId");
        }
        if (isGettingLikedOnly) {
            query.isNotEmpty("likes");
        }
        return query.findAllSorted("msgReceiveTs", Sort.ASCENDING);
    }

    /**
     * Returns the first message with this id, or null. The writers in this class use the null to
     * skip unknown ids.
     */
    public static Message getMessageById(Realm realm, final String msgId) {
        return realm.where(Message.class).equalTo("msgId", msgId).findFirst();
    }

    /**
     * Searches likes across all messages, not within one message.
     */
    public static RealmResults<Like> getLikesByUser(Realm realm, String user) {
        return realm.where(Like.class).equalTo(Like.USER, user).findAll();
    }

    public static RealmResults<DeliveryReport> getDeliveryReportsByUser(Realm realm, String user) {
        return realm.where(DeliveryReport.class).equalTo("user", user).findAll();
    }

    /**
     * Matches on the user field alone, so the user's group messages can be included too.
     */
    public static RealmResults<Message> getMessagesByUser(Realm realm, String user) {
        return realm.where(Message.class).equalTo("user", user).findAll();
    }

    /**
     * Messages in TO_SEND, oldest receive time first.
     */
    public static RealmResults<Message> getPendingMessages(Realm realm) {
        return realm.where(Message.class).equalTo("msgStatus", MessageStatus.TO_SEND.ordinal()).findAllSorted("msgReceiveTs", Sort.ASCENDING);
    }


    /**
     * Messages in RECEIVED or READ_REPORT_TO_SEND, oldest receive time first.
     */
    public static RealmResults<Message> getPendingReceipts(Realm realm) {
        return realm.where(Message.class)
                .beginGroup()
                .equalTo("msgStatus", MessageStatus.RECEIVED.ordinal())
                .or()
                .equalTo("msgStatus", MessageStatus.READ_REPORT_TO_SEND.ordinal())
                .endGroup()
                .findAllSorted("msgReceiveTs", Sort.ASCENDING);
    }

    /**
     * Counts messages in RECEIVED or DELIVERY_SENT for the chat. A group is matched by groupId
     * against chatWithId; a single user is matched by the user field only, with no groupId
     * condition.
     */
    public static long getUnReadCount(Realm realm, Contact chatWith) {
        RealmQuery<Message> query = realm.where(Message.class);
        if (chatWith.isGroup()) {
            query.equalTo("groupId", chatWith.chatWithId());
        } else {
            query.equalTo("user", chatWith.chatWithId());
        }
        return query
                .beginGroup()
                .equalTo("msgStatus", MessageStatus.RECEIVED.ordinal())
                .or()
                .equalTo("msgStatus", MessageStatus.DELIVERY_SENT.ordinal())
                .endGroup().count();
    }


    /**
     * Only one-to-one contacts that have a recent chat are returned, whereas getTotalGroupChat
     * returns every group contact.
     */
    public static RealmResults<Contact> getTotalIndividualChat(Realm realm) {
        return realm.where(Contact.class).equalTo("contactType", ContactType.ONE_TO_ONE.ordinal()).isNotNull("recentChat").findAll();
    }

    public static RealmResults<Contact> getTotalGroupChat(Realm realm) {
        return realm.where(Contact.class).equalTo("contactType", ContactType.GROUP.ordinal()).findAll();
    }

    public static RealmResults<Message> getTotalChat(Realm realm) {
        return realm.where(Message.class).findAll();
    }

    /**
     * Soft-deletes one message. Its media, likes and reports are removed, and the row stays as a
     * placeholder holding the given status. The placeholder becomes the contact's last message,
     * and a MESSAGE_DELETED broadcast carries its id.
     */
    public static void deleteMessageById(Realm realm, String msg_id, final MessageStatus msg_status) {
        final Message message = getMessageById(realm, msg_id);
        if (message != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    deleteMessageInTransaction(message, true);
                    message.realmSet$msgStatus(msg_status.ordinal());
                    updateRecentChatLastMessageInTransaction(realm, message);
                    MainApplication.sendBroadCast(AppBroadCastEvent.MESSAGE_DELETED, message.realmGet$msgId());
                }
            });
        }
    }

    /**
     * Same RecentChat update as in insertMessage, except that nothing happens when no contact
     * matches.
     */
    private static void updateRecentChatLastMessageInTransaction(Realm realm, Message message) {
        Contact chatContact = RealmContactDBHelper.getContactByNumberOrWaferId(realm, message.chatWithId());
        if (chatContact != null) {
            if (chatContact.realmGet$recentChat() == null) {
                chatContact.realmSet$recentChat(realm.createObject(RecentChat.class));
            }
            chatContact.realmSet$lastEventTs(message.realmGet$msgReceiveTs());
            chatContact.realmGet$recentChat().setLastMsg(message);
        }
    }

    /**
     * Hard-deletes every message of the chat, liked or not, through deleteMessageInTransaction
     * with reInsert false.
     */
    private static void deleteMessagesInTransaction(Realm realm, Contact chatWith) {
        RealmResults<Message> messages = getMessagesBy(realm, chatWith, false);
        for (Message message : messages) {
            deleteMessageInTransaction(message, false);
        }
    }

    /**
     * Must run inside an open transaction, since Realm deletes and setters need one. Likes and
     * reports are deleted first, then the media files. With reInsert the row is kept as a
     * placeholder: its text becomes the removed-message string, each media field becomes the
     * string "false" and the thumbnail becomes null. Without reInsert the row is deleted.
     */
    public static void deleteMessageInTransaction(Message message, boolean reInsert) {
        message.realmGet$likes().deleteAllFromRealm();
        message.realmGet$reports().deleteAllFromRealm();
        FileHandler fileHandler = MainApplication.getFileHandler();
        if (message.hasPhoto()) {
            fileHandler.deleteFile(Directory.photo, message.realmGet$msgPhoto());
        }
        if (message.hasSketch()) {
            fileHandler.deleteFile(Directory.sketch, message.realmGet$msgSketch());
        }
        // Audio and video files are deleted straight from disk when they exist, while photo and
        // sketch are deleted through the file handler by directory.
        if (message.hasAudio()) {
            File audioFile = message.getAudioFile();
            if (audioFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                audioFile.delete();
            }
        }
        if (message.hasVideo()) {
            File videoFile = message.getVideoFile();
            if (videoFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                videoFile.delete();
            }
        }
        if (reInsert) {
            message.realmSet$msgText(MainApplication.getInstance().getString(R.string.this_msg_has_been_removed));
            message.realmSet$msgPhoto("false");
            message.realmSet$msgSketch("false");
            message.realmSet$msgSticker("false");
            message.realmSet$msgAudio("false");
            message.realmSet$msgVideo("false");
            message.realmSet$msgThumb(null);
        } else {
            message.deleteFromRealm();
        }
    }

    /**
     * Deletes every AppBadge row, then sets the launcher badge count to 0 once the transaction has
     * committed.
     */
    public static void clearBadge(Realm realm, final Context context) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                realm.where(AppBadge.class).findAll().deleteAllFromRealm();
            }
        });
        AppUtils.setBadge(context, 0L);
    }


    /**
     * Clears a whole chat: the RecentChat row is deleted and unlinked, lastEventTs is reset to 0,
     * and all messages are hard-deleted. A group contact is removed as well; a one-to-one contact
     * stays. An unknown user is ignored.
     */
    public static void deleteChatByUserId(Realm realm, String chatUser) {
        final Contact contact = RealmContactDBHelper.getContactByNumberOrWaferId(realm, chatUser);
        if (contact != null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (contact.realmGet$recentChat() != null) {
                        contact.realmGet$recentChat().deleteFromRealm();
                    }
                    contact.realmSet$recentChat(null);
                    contact.realmSet$lastEventTs(0L);
                    // Messages are found through the contact, so they must be deleted before a
                    // group contact is removed.
                    deleteMessagesInTransaction(realm, contact);

                    //delete contact if group
                    if (contact.isGroup()) {
                        contact.deleteFromRealm();
                    }
                }
            });
        }
    }


    //marks messages left in a downloading or uploading state as failed
    public static void fixBrokenMessages() {
        // Uses its own Realm from RealmDBHelper and changes every match between a single manual
        // begin and commit, so all of them are written together.
        Realm realm = RealmDBHelper.getRealm();
        RealmResults<Message> messages = realm.where(Message.class)
                .beginGroup()
                .equalTo("msgStatus", MessageStatus.FILE_DOWNLOADING.ordinal())
                .or()
                .equalTo("msgStatus", MessageStatus.FILE_UPLOADING.ordinal())
                .endGroup().findAll();
        realm.beginTransaction();
        for (Message message : messages) {
            MessageStatus msgStatus = message.getStatus();
            // The query already limits statuses to these two cases, so the switch needs no
            // default.
            switch (msgStatus) {
                case FILE_DOWNLOADING:
                    message.setStatus(MessageStatus.FILE_DOWNLOAD_FAILED);
                    break;
                case FILE_UPLOADING:
                    message.setStatus(MessageStatus.FILE_UPLOAD_FAILED);
                    break;
            }
        }
        realm.commitTransaction();
    }
}

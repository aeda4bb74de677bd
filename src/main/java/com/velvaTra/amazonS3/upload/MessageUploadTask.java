/*
 * Uploads a message's attachments to S3 one at a time and then sends the message over the
 * authenticated connection. run marks the message FILE_UPLOADING and calls handleUpload, which
 * picks the first pending attachment (image or sketch, then audio, then video) and submits an
 * S3Task with this object as its delegate. Each completion records the finished directory and
 * calls handleUpload again, so the chain advances until nothing is pending and the message is
 * sent. A failure marks the message FILE_UPLOAD_FAILED and ends the chain without sending. Each
 * step opens its own Realm and closes it before returning.
 */
package com.velvaTra.amazonS3.upload;

import com.velvaTra.FileHandler;
import com.velvaTra.amazonS3.AmazonS3;
import com.velvaTra.amazonS3.S3Task;
import com.velvaTra.amazonS3.S3TaskDelegate;
import com.talsatec.MainApplication;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.enums.Directory;
import com.talsatec.enums.MessageStatus;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;

import io.realm.Realm;

public class MessageUploadTask implements S3TaskDelegate, Runnable {

    private static final String TAG = "MessageUploadTask";
    private String msgId;

    public MessageUploadTask(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public void run() {
        Realm realm  = RealmDBHelper.getRealm();
        // A null result skips the whole upload chain for this id.
        Message message = RealmMessageDBHelper.updateS3TaskStatus(realm, msgId, MessageStatus.FILE_UPLOADING);
        if (message != null)
            handleUpload(message);
        realm.close();
    }

    private void handleUpload(Message message) {
        // A photo and a sketch share one image upload and one completion flag.
        boolean hasPhotoSketch = message.hasPhoto() || message.hasSketch();

        // Only the first pending kind is started, so at most one upload runs per message; each
        // completion re-enters this method to start the next one.
        if (hasPhotoSketch && ! message.realmGet$imageS3TaskCompleted()) {
            uploadImage(message);
        } else if (message.hasAudio() && ! message.realmGet$audioS3TaskCompleted()) {
            uploadAudio(message);
        }
        else if (message.hasVideo() && ! message.realmGet$videoS3TaskCompleted()) {
            uploadVideo(message);
        }
        else {
            // Reached once every attached kind is complete, or at once for a message with no
            // attachments, and the message is then sent.
            onTaskCompletionResult(message, true);
        }
    }

    @Override
    public void onProgressUpdate(S3Task task) {
        Logger.debug(TAG, "onProgressUpdate: " + task);
    }

    @Override
    public void onTaskCompletion(S3Task task) {
        task.delegate = null;
        Realm realm  = RealmDBHelper.getRealm();
        // Passing the task's directory tells the helper which attachment finished, so the returned
        // message has that kind's flag set and handleUpload moves on to the next kind.
        Message message = RealmMessageDBHelper.updateS3TaskStatus(realm, task.msgId, task.s3Dir);
        if (message != null)
            handleUpload(message);
        realm.close();
    }

    @Override
    public void onTaskFailed(S3Task task) {
        task.delegate = null;
        Realm realm = RealmDBHelper.getRealm();
        Message message = RealmMessageDBHelper.updateS3TaskStatus(realm, task.msgId, MessageStatus.FILE_UPLOAD_FAILED);
        // With false, onTaskCompletionResult only logs, so a failed upload is neither sent nor
        // retried here.
        if (message != null)
            onTaskCompletionResult(message, false);
        realm.close();
    }

    private void onTaskCompletionResult(Message message, boolean uploaded) {
        Logger.debug(TAG, "onTaskCompletionResult: uploaded: " + uploaded);
        if (uploaded) {
            WSManager ws = MainApplication.getAuthenticatedConnection();
            // Without an authenticated connection the message is not sent, and nothing here queues
            // it for later.
            if (ws != null) {
                // A user value of "sharedMessage" routes the message through shareMessage instead
                // of sendMessage.
                if ("sharedMessage".equals(message.realmGet$user()))
                    ws.shareMessage(message, null);
                else
                    ws.sendMessage(message);
            }
        }
    }

    private void uploadImage(Message message) {
        final String myWaferId = MainApplication.getMyUserId();
        final S3Task task = new S3Task();
        // The image task takes its key and directory from the message and, unlike the audio and
        // video tasks, sets no localFilePath.
        task.fileKey = message.getImageFileKey();
        task.s3Dir = message.getImageDir();
        task.msgId = message.realmGet$msgId();
        task.delegate = this;
        // The S3 path is built from the current user id, the directory and the file key.
        task.s3FileKey = FileHandler.getS3Path(myWaferId, task.s3Dir, task.fileKey);
        // The upload runs through the file handler's submitTask, not on the thread that called
        // handleUpload.
        MainApplication.getFileHandler().submitTask(new Runnable() {
            @Override
            public void run() {
                AmazonS3.uploadFile(task);
            }
        });
    }

    private void uploadAudio(Message message) {
        final String myWaferId = MainApplication.getMyUserId();
        final S3Task task = new S3Task();
        task.localFilePath = message.getAudioDataSource();
        // Audio and video use the message id as the file key, so each message has one audio and
        // one video object per user.
        task.fileKey = message.realmGet$msgId();
        task.s3Dir = Directory.audio;
        task.msgId = message.realmGet$msgId();
        task.delegate = this;
        task.s3FileKey = FileHandler.getS3Path(myWaferId, task.s3Dir, task.fileKey);
        MainApplication.getFileHandler().submitTask(new Runnable() {
            @Override
            public void run() {
                AmazonS3.uploadFile(task);
            }
        });
    }

    private void uploadVideo(Message message) {
        final String myWaferId = MainApplication.getMyUserId();
        final S3Task task = new S3Task();
        task.localFilePath = message.getVideoDataSource();
        task.fileKey = message.realmGet$msgId();
        task.s3Dir = Directory.video;
        task.msgId = message.realmGet$msgId();
        task.delegate = this;
        task.s3FileKey = FileHandler.getS3Path(myWaferId, task.s3Dir, task.fileKey);
        MainApplication.getFileHandler().submitTask(new Runnable() {
            @Override
            public void run() {
                AmazonS3.uploadFile(task);
            }
        });
    }
}

/*
 * Downloads a message's attachments one at a time, image before audio, with each step started by
 * the previous step's completion callback. run() marks the message FILE_DOWNLOADING in Realm and
 * calls handleDownload(), which picks the first attachment whose S3 step is not completed. It then
 * submits an AmazonS3 download to the file handler with this object as delegate. Each completion
 * passes the finished directory to updateS3TaskStatus and calls handleDownload() again, until
 * nothing remains and the Message overload of onTaskCompletion logs the end. A failure marks the
 * message failed and retries only when auto-download applies.
 */
package com.velvaTra.amazonS3.download;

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

import io.realm.Realm;

public class MessageDownloadTask implements Runnable, S3TaskDelegate {

    final String TAG = getClass().getSimpleName();

    protected final String msgId;

    public MessageDownloadTask(String msgId) {
        this.msgId = msgId;

    }

    @Override
    public void run() {
        // A Realm is opened for each call and closed before returning, and the Message read from
        // it is used only while it is open.
        Realm realm = RealmDBHelper.getRealm();
        Message msg = RealmMessageDBHelper.updateS3TaskStatus(realm, msgId, MessageStatus.FILE_DOWNLOADING);
        if (msg != null) {
            handleDownload(msg);
        }
        realm.close();
    }

    protected void handleDownload(Message msg) {

        // Sketch and photo share one image slot and one completion flag, so a message with either
        // is fetched once through getImageDir() and getImageFileKey().
        boolean downloadImg = (msg.hasSketch() || msg.hasPhoto()) && !msg.realmGet$imageS3TaskCompleted();

        if (downloadImg) {
            downloadImage(msg);
        } else if (msg.hasAudio() && !msg.realmGet$audioS3TaskCompleted()) {
            downloadAudio(msg);
        } else {
            onTaskCompletion(msg);
        }
    }

    void downloadImage(Message msg) {
        final S3Task task = new S3Task();
        task.s3Dir = msg.getImageDir();
        task.fileKey = msg.getImageFileKey();
        task.msgId = msg.realmGet$msgId();
        task.delegate = this;
        task.s3FileKey = getS3Path(msg, task);
        MainApplication.getFileHandler().submitTask(new Runnable() {
            @Override
            public void run() {
                AmazonS3.downloadFile(task);
            }
        });
    }

    void downloadAudio(Message msg) {
        final S3Task task = new S3Task();
        task.s3Dir = Directory.audio;
        // Audio is stored under the message id, whereas images use the message's own image file
        // key.
        task.fileKey = msg.realmGet$msgId();
        task.msgId = msg.realmGet$msgId();
        task.delegate = this;
        task.s3FileKey = getS3Path(msg, task);
        MainApplication.getFileHandler().submitTask(new Runnable() {
            @Override
            public void run() {
                AmazonS3.downloadFile(task);
            }
        });
    }

    protected final String getS3Path(Message msg, S3Task task) {
        // Files sit under the sender's S3 folder: the current user's id for sent messages,
        // otherwise the message's user.
        String userId = msg.isSentMsg() ? MainApplication.getMyUserId() : msg.realmGet$user();
        return FileHandler.getS3Path(userId, task.s3Dir, task.fileKey);
    }

    @Override
    public void onProgressUpdate(S3Task task) {
        Logger.debug(TAG, "onProgressUpdate: " + task);
    }

    @Override
    public void onTaskCompletion(S3Task task) {
        task.delegate = null;
        Realm realm = RealmDBHelper.getRealm();
        Message msg = RealmMessageDBHelper.updateS3TaskStatus(realm, task.msgId, task.s3Dir);
        if (msg != null) {
            handleDownload(msg);
        }
        realm.close();
    }

    /**
     * Overload reached at the end of the chain, when no attachment is left; it is distinct from
     * the S3Task callback above.
     */
    void onTaskCompletion(Message msg) {
        Logger.debug(TAG, "message downloaded: id: " + msg.realmGet$msgId());
    }

    @Override
    public void onTaskFailed(S3Task task) {
        Realm realm = RealmDBHelper.getRealm();
        Message msg = RealmMessageDBHelper.updateS3TaskStatus(realm, task.msgId, MessageStatus.FILE_DOWNLOAD_FAILED);
        // A retry happens only if the message still exists and should auto-download.
        boolean failed = msg == null || !msg.shouldAutoDownload();
        realm.close();
        if (failed) {
            task.delegate = null;
        } else if (task.awsUrl != null) {
            AmazonS3.downloadFile(task);
        } else {
            // try file downloading again from beginning.
            task.delegate = null;
            MainApplication.getFileHandler().downloadMessage(task.msgId);
        }
    }
}

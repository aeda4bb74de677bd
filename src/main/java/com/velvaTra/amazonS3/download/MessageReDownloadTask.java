/*
 * Downloads again whichever attachments of a stored message are found invalid, checking image,
 * then audio, then video, and fetching the first invalid one. Unlike its parents, it never writes
 * message status. run() and each completion reload the message from Realm and check it again, so
 * the chain goes on until every check passes or the pass counter stops it. A failed download is
 * only logged, which ends the chain.
 */
package com.velvaTra.amazonS3.download;

import com.velvaTra.FileHandler;
import com.velvaTra.amazonS3.S3Task;
import com.talsatec.MainApplication;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.utils.Logger;

import io.realm.Realm;

public class MessageReDownloadTask extends MessageVideoDownloadTask {


    public MessageReDownloadTask(String msgId) {
        super(msgId);
    }

    @Override
    public void run() {
        download(msgId);
    }

    private void download(String msgId) {
        Realm realm = RealmDBHelper.getRealm();
        Message msg = RealmMessageDBHelper.getMessageById(realm, msgId);
        if(msg != null) {
            handleDownload(msg);
        }
        realm.close();
    }

    /**
     * Counts passes on this instance and is never reset, so one instance serves one redownload
     * chain.
     */
    private int runCount = 0;

    @Override
    protected void handleDownload(Message msg) {
        // Caps the passes at four (runCount 0 to 3): one for each attachment and one to finish, so
        // a file that is still invalid after its download is not fetched again and again.
        if(runCount > 3) {
            return;
        }
        runCount++;
        FileHandler handler = MainApplication.getFileHandler();
        if (msg.checkIfImageDataInvalidated(handler)) {
            downloadImage(msg);
        } else if (msg.checkIfAudioDataInvalided(handler)) {
            downloadAudio(msg);
        } else if (msg.checkIfVideoDataInvalidated()) {
            downloadVideo(msg);
        } else {
            onTaskCompletion(msg);
        }
    }

    @Override
    public void onProgressUpdate(S3Task task) {
        Logger.debug(TAG, "onProgressUpdate: " + task);
    }

    /**
     * Replaces the parent's Realm status update: a completion only reloads the message and checks
     * it again.
     */
    @Override
    public void onTaskCompletion(S3Task task) {
        task.delegate = null;
        download(task.msgId);
    }

    @Override
    public void onTaskFailed(S3Task task) {
        // A failure ends the chain without touching Realm or retrying.
        Logger.debug(TAG, "onTaskFailed: " + task);
    }
}

/*
 * Uploads a user or group profile image to S3, tells the server, and then files the local image
 * under the profile directory. The constructor builds the S3Task from the file key alone, and run
 * starts the upload. On completion this object asks the authenticated connection to update the
 * group or user profile and listens for the reply. The reply, or any earlier failure, ends in
 * onSyncedToServer, which copies or moves the local file and broadcasts PROFILE_SET on success or
 * PROFILE_UPLOADED otherwise. An upload failure broadcasts PROFILE_UPLOAD_FAILED and deletes the
 * local file if it sits in a temp directory.
 */
package com.velvaTra.amazonS3.upload;

import com.velvaTra.FileHandler;
import com.velvaTra.amazonS3.AmazonS3;
import com.velvaTra.amazonS3.S3Task;
import com.velvaTra.amazonS3.S3TaskDelegate;
import com.talsatec.MainApplication;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmGroupChatHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.Directory;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;

import io.realm.Realm;

import java.io.File;

public class ProfileImageUploadTask implements Runnable, S3TaskDelegate, OnWSResponseListener {

    private static final String TAG = "ProfileImageUploadTask";

    private final S3Task task;

    public ProfileImageUploadTask(String localFile, String fileKey, boolean isGroup) {
        task = new S3Task();
        task.localFilePath = localFile;
        task.fileKey = fileKey;
        task.s3Dir = Directory.profile;
        task.delegate = this;
        task.isGroup = isGroup;
        // The file key stands in the user-id position and no file name part is passed, so the path
        // depends only on the key and the profile directory.
        task.s3FileKey = FileHandler.getS3Path(fileKey, task.s3Dir, null);
    }

    @Override
    public void run() {
        AmazonS3.uploadFile(task);
    }


    @Override
    public void onProgressUpdate(S3Task task) {

    }

    @Override
    public void onTaskCompletion(S3Task task) {
        task.delegate = null;
        Logger.debug(TAG, "onTaskCompletion: " + task);

        WSManager ws = MainApplication.getAuthenticatedConnection();
        // Without a connection the image is already on S3, so the sync counts as failed: the local
        // file is still filed and PROFILE_UPLOADED is broadcast.
        if (ws == null)
            onSyncedToServer(false);
        else if (task.isGroup) {
            updateGroupProfile(ws, task);
        }
        else {
            updateUserProfile(ws);
        }
    }

    private void updateGroupProfile(WSManager ws, S3Task task) {
        Realm realm = RealmDBHelper.getRealm();
        // For a group the file key is the group id used to look up its contact.
        Contact contact = RealmContactDBHelper.getContactByWaferId(realm, task.fileKey);
        String groupName = null;

        // The name is only read when the current user is a member; otherwise it stays null and the
        // sync fails below.
        if (RealmGroupChatHelper.isSelfGroupMember(contact))
            groupName = contact.realmGet$waferName();

        // The name is copied into a String, so closing the Realm here does not affect the network
        // call below.
        realm.close();

        if (AppUtils.isEmpty(groupName))
            onSyncedToServer(false);
        else if (!ws.updateGroupProfile(true, task.fileKey, groupName, this)) {
            onSyncedToServer(false);
        }

    }

    private void updateUserProfile(WSManager ws) {
        // An empty display name skips setProfile and counts as a failed sync.
        String userName = MainApplication.getAppPreferences().getDisplayName();
        if (AppUtils.isEmpty(userName))
            onSyncedToServer(false);
        else if (!ws.setProfile(userName, true, this))
            onSyncedToServer(false);
    }

    @Override
    public void onTaskFailed(S3Task task) {
        task.delegate = null;
        Logger.debug(TAG, "onTaskFailed: " + task);
        MainApplication.sendBroadCast(AppBroadCastEvent.PROFILE_UPLOAD_FAILED, task.fileKey);
        // With no local path there is no file to clean up; the failure broadcast has already gone
        // out.
        if (task.localFilePath == null)
            return;
        File file = new File(task.localFilePath);
        File parentDir = file.getParentFile();
        String dir = parentDir.getName();
        // Only a file whose direct parent directory is named temp is deleted; files elsewhere are
        // kept.
        if (dir.equals(Directory.temp.name()) && file.exists()) {
            file.delete();
        }
    }


    @Override
    public void onWSResponse(WSPacket packet) {
        onSyncedToServer(packet.isSuccess());
    }

    private void onSyncedToServer(boolean isSuccess) {
        Logger.debug(TAG, "onSyncedToServer: " + isSuccess + " localFile: " + task.localFilePath);
        // Without a local path this returns before the file step, so neither PROFILE_SET nor
        // PROFILE_UPLOADED is broadcast.
        if (task.localFilePath == null)
            return;
        FileHandler fileHandler = MainApplication.getFileHandler();
        // As in onTaskFailed, only a file whose direct parent directory is named temp counts as
        // temp. A temp file is moved and any other file is copied.
        File parentDir = new File(task.localFilePath).getParentFile();
        boolean keepOriginal = parentDir == null || !parentDir.getName().equals(Directory.temp.name());
        Logger.debug(TAG, "onSyncedToServer: " + keepOriginal + " file: " + task.localFilePath);
        // The image is filed in the profile directory under the file key, so a later upload for
        // the same key targets the same entry.
        fileHandler.copyFile(task.localFilePath, Directory.profile,
                task.fileKey, keepOriginal);
        Logger.debug(TAG, "onSyncedToServer: copied: ");
        // PROFILE_SET means the server confirmed the new image; PROFILE_UPLOADED means only the S3
        // upload succeeded.
        if (isSuccess)
            MainApplication.sendBroadCast(AppBroadCastEvent.PROFILE_SET, task.fileKey);
        else
            MainApplication.sendBroadCast(AppBroadCastEvent.PROFILE_UPLOADED, task.fileKey);
    }
}

/*
 * Shows a contact's or group's profile picture, keyed by chat id, from the cache or a local file
 * through DisplayTask. When the file is missing, it downloads it from the profile folder of S3.
 * While loading, or after a failed download, it shows a built-in group or user placeholder,
 * depending on the constructor used. The download runs on the file handler thread that DisplayTask
 * submitted it to, with this task as delegate, so a completion reruns the display.
 */
package com.velvaTra.amazonS3.download;

import android.widget.ImageView;

import com.velvaTra.FileHandler;
import com.velvaTra.amazonS3.AmazonS3;
import com.velvaTra.amazonS3.S3Task;
import com.velvaTra.amazonS3.S3TaskDelegate;
import com.talsatec.R;
import com.talsatec.database.models.Contact;
import com.talsatec.enums.Directory;

public class ProfileDisplayTask extends DisplayTask implements Runnable, S3TaskDelegate {

    private final boolean isGroup;

    /**
     * Built from an id alone, the task shows the single-user placeholder.
     */
    public ProfileDisplayTask(String chatWithId, ImageView imageView) {
        super(chatWithId, imageView);
        this.isGroup = false;
    }

    public ProfileDisplayTask(Contact contact, ImageView imageView) {
        super(contact.chatWithId(), imageView);
        this.isGroup = contact.isGroup();
    }

    @Override
    protected Directory getDirectory() {
        return Directory.profile;
    }

    @Override
    protected void decodeAndLoadFile() {
        super.loadFile();
    }

    @Override
    protected void downloadFile() {
        final S3Task task = new S3Task();
        task.fileKey = fileKey;
        task.s3Dir = Directory.profile;
        task.delegate = this;
        // The chat id fills the user part of the S3 path and no file key is passed, unlike
        // stickers.
        task.s3FileKey = FileHandler.getS3Path(fileKey, task.s3Dir, null);
        AmazonS3.downloadFile(task);
    }

    @Override
    public void onTaskFailed(S3Task task) {
        super.onTaskFailed(task);
        setDefaultImage();
    }

    @Override
    protected void setDefaultImage() {

        // Checked both before posting and on the main thread, because the view may be rebound in
        // between.
        if (!isImageViewValid()) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (isImageViewValid()) {
                    int id = isGroup ? R.drawable.ic_group_default_pic : R.drawable.ic_user_default_profile_pic;
                    imageView.setImageResource(id);
                }
            }
        };

        runUITask(task);
    }
}

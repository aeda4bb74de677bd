/*
 * Downloads a message's video and then makes sure the device can play it. handleDownload() submits
 * a single S3 download of the video, stored under the message id, when the video step is not
 * complete. On completion the file is probed with MediaPlayer. If setDataSource or prepare()
 * throws an IOException, the video is re-encoded to H.264 in an MP4 container with JavaCV's FFmpeg
 * classes and copied over the original. Only after that is the video step written to Realm, and a
 * failed download puts the message back to TO_DOWNLOAD_VIDEO instead of FILE_DOWNLOAD_FAILED.
 */
package com.velvaTra.amazonS3.download;

import android.media.MediaPlayer;

import com.velvaTra.FileHandler;
import com.velvaTra.amazonS3.AmazonS3;
import com.velvaTra.amazonS3.S3Task;
import com.talsatec.MainApplication;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.enums.Directory;
import com.talsatec.enums.MessageStatus;
import com.talsatec.utils.Logger;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;

public class MessageVideoDownloadTask extends MessageDownloadTask {

    public MessageVideoDownloadTask(String msgId) {
        super(msgId);
    }

    @Override
    protected void handleDownload(Message msg) {
        // Image and audio are not considered here, and one download finishes the chain, because
        // onTaskCompletion below records status without calling handleDownload() again.
        if (msg.hasVideo() && !msg.realmGet$videoS3TaskCompleted()) {
            downloadVideo(msg);
        } else {
            onTaskCompletion(msg);
        }
    }

    void downloadVideo(Message msg) {
        final S3Task task = new S3Task();
        task.s3Dir = Directory.video;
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

    @Override
    public void onProgressUpdate(S3Task task) {
        Logger.debug(TAG, "onProgressUpdate: " + task);
    }

    @Override
    public void onTaskCompletion(S3Task task) {
        task.delegate = null;
        File videoFile = task.getLocalFile();
        // The codec check runs first, so the status update comes only after any re-encode has
        // finished or failed.
        checkVideoCodec(videoFile);
        Realm realm = RealmDBHelper.getRealm();
        RealmMessageDBHelper.updateS3TaskStatus(realm, task.msgId, task.s3Dir);
        realm.close();
    }

    @Override
    public void onTaskFailed(S3Task task) {
        task.delegate = null;
        Realm realm = RealmDBHelper.getRealm();
        RealmMessageDBHelper.updateS3TaskStatus(realm, task.msgId, MessageStatus.TO_DOWNLOAD_VIDEO);
        realm.close();
    }

    private static void checkVideoCodec(File video) {
        // Only an IOException is taken to mean an unplayable file; if the conversion then throws,
        // the error is printed and the status update still proceeds.
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(video.getPath());
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                videoCodecConvert(video);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        mp.release();
    }

    private static void videoCodecConvert(File video) throws FrameGrabber.Exception, FrameRecorder.Exception {
        // Copies every grabbed frame, both video and audio, into the file from getDuplicateFile,
        // keeping the source's frame size and audio channel count.
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(video);
        FFmpegFrameRecorder recorder = null;
        File outputFile;
        try {
            grabber.start();
            outputFile = FileHandler.getDuplicateFile(video, ".mp4");

            recorder = new FFmpegFrameRecorder(outputFile, grabber.getImageWidth(),
                    grabber.getImageHeight(), grabber.getAudioChannels());
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setFormat("mp4");
            recorder.start();

            Frame frame;
            while ((frame = grabber.grab()) != null) {
                recorder.record(frame);
            }
        } finally {
            // The nested finally closes the recorder even if closing the grabber throws, and any
            // exception skips the copy below.
            try {
                grabber.close();
            } finally {
                if (recorder != null) {
                    recorder.close();
                }
            }
        }
        // Reached only when grabbing and recording both finished; the output is copied onto the
        // original path, so callers keep using the same file.
        FileHandler.copyFile(outputFile, video, false);
    }
}

/*
 * Drives a whole video send under Robolectric. The chat's video editor starts the square camera
 * for a result, and the test feeds preview frames to the capture fragment while it records. The
 * finished mp4 is handed back to the chat and sent to Bob. The test supplies the camera hardware,
 * the preview surface, the activity result and the media framework's reading of the file through
 * Robolectric shadows and reflection. Bob's packet is then checked for duration and thumbnail, and
 * the uploaded file is fetched back from S3 and compared byte for byte with the recording.
 */
package com.talsatec.app.waferTab.chat.editor;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.view.TextureView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.squareCamera.CameraActivity;
import com.talsatec.squareCamera.video.VideoCaptureFragment;
import com.talsatec.squareCamera.video.recorder.AudioRecordThread;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import static com.norlelor.constants.WSApi.AMAZON_S3_GET_DOWNLOAD;
import static com.norlelor.constants.WSKey.*;
import static com.talsatec.app.waferTab.chat.editor.MediaJobTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoJobTest {

    /** Camera frames are recorded into an mp4, sent through S3, and Bob gets the video with its thumbnail. */
    @Test
    public void recordedVideoIsSentWithThumbnail() throws Exception {
        // With the choreographer paused, UI frames advance only when the test drives them.
        ShadowChoreographer.setPaused(true);
        TestServer.registerApp("4915100000221");
        Peer bob = new Peer("4915100000222", "Bob");
        ChatActivity chat = openChat(bob);
        frames(chat, 5);
        // Both permissions are granted before the video button is pressed, because the capture
        // path records both picture and sound.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Registers one front-facing camera as camera 0, with a sensor orientation of 270 degrees,
        // so the capture fragment has a device to open.
        ShadowCamera.addCameraInfo(0, front);
        chat.findViewById(R.id.rl_inn_video).performClick();
        frames(chat, 50);
        chat.findViewById(R.id.btn_take_new_video).performClick();
        // The camera screen is started for a result. Its filePath extra names the file the
        // recording is written to, which the test reads back later.
        Intent shoot = shadowOf(chat).getNextStartedActivityForResult().intent;
        String path = shoot.getStringExtra("filePath");
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shoot).setup().get();
        VideoCaptureFragment fragment = (VideoCaptureFragment) camera.getSupportFragmentManager().findFragmentByTag(CameraActivity.TAG);
        // The test calls the texture listener itself with a 480 by 480 size, which lets the
        // fragment open its camera; the opened device is then read from the mCamera field by
        // reflection.
        fragment.onSurfaceTextureAvailable(((TextureView) camera.findViewById(R.id.camera_preview_view)).getSurfaceTexture(), 480, 480);
        Field field = VideoCaptureFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera device = (Camera) field.get(fragment);
        // The preview size fixes the length of each fake frame below.
        Camera.Size size = device.getParameters().getPreviewSize();
        camera.findViewById(R.id.iv_press_capture).performClick();
        Field audio = VideoCaptureFragment.class.getDeclaredField("mAudioRecordThread");
        audio.setAccessible(true);
        // Recording counts as started only once both the video flag and the audio thread report
        // it.
        await(chat, () -> fragment.mRecording && ((AudioRecordThread) audio.get(fragment)).isRecording());
        // the camera delivers frames for two seconds of recording
        for (int i = 0; i < 60; i++) {
            // One frame holds width times height times 3/2 bytes, the 12 bits per pixel of YUV
            // 4:2:0; a 640 by 480 preview gives 460800 bytes.
            shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            frames(chat, 2);
        }
        camera.findViewById(R.id.iv_press_capture).performClick();
        // The second press stops recording. The file is read only after the frame recorder is
        // released and the flag is cleared, so the test reads a finished file.
        await(chat, () -> fragment.mFrameRecorder == null && !fragment.mRecording);
        byte[] video = Files.readAllBytes(Paths.get(path));
        assertTrue(video.length > 1000);

        // the device's media framework reads the mp4's length and first frame
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame at time 100 is a 480 by 480 bitmap, and the pushed thumbnail is expected
        // scaled down to 200 pixels wide.
        ShadowMediaMetadataRetriever.addFrame(path, 100, Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
        camera.findViewById(R.id.btn_save).performClick();
        // The test hands the chat the result code and intent that CameraActivity set, so the chat
        // handles the recording as a returned activity result.
        shadowOf(chat).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // One data view in the editor means the video is attached and ready to send.
        await(chat, () -> chat.getViewsContainingData().size() == 1);
        send(chat);
        // Bob waits for a packet that has no PARAM_CODE and whose PARAM_VIDEO_MSG is a String id.
        Map<Byte, Object> push = bob.await(p -> p.get(PARAM_CODE) == null && p.get(PARAM_VIDEO_MSG) instanceof String);
        assertEquals(2, ((Number) push.get(PARAM_VIDEO_DURATION)).intValue());
        byte[] thumb = (byte[]) push.get(PARAM_THUMB_MSG);
        Bitmap shown = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertNotNull(shown);
        assertEquals(200, shown.getWidth());
        // The upload key is the sender's user id, then video, then the pushed id with .mp4
        // appended.
        String key = MainApplication.getMyUserId() + "/video/" + push.get(PARAM_VIDEO_MSG) + ".mp4";
        // Bob asks the server for a download URL for that key, and the bytes found there must
        // equal the recorded file.
        try (InputStream in = new URL((String) bob.request(AMAZON_S3_GET_DOWNLOAD, PARAM_S3_KEY, key).get(PARAM_S3_URL)).openStream()) {
            assertArrayEquals(video, in.readAllBytes());
        }
    }
}

/*
 * Checks that a voice note whose upload fails for lack of network can be sent again from its
 * failed row. The recording is made by holding the record button. Its file is then replaced with
 * known bytes, and a duration is registered for it in the media-retriever shadow. Blocking tasks
 * on the application's file handler hold the upload back while the test removes the active
 * network. Once the failure shows both in Realm and in the list, the network is restored and the
 * retry is checked through Bob's push, the S3 download and the stored status.
 */
package com.talsatec.app.waferTab.chat.editor;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.enums.MessageStatus;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.AMAZON_S3_GET_DOWNLOAD;
import static com.norlelor.constants.WSKey.*;
import static com.talsatec.app.waferTab.chat.editor.MediaJobTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceNoteJobTest {

    /** The upload of a voice note fails offline; the retry on the failed row sends it with its file and duration. */
    @Test
    public void failedVoiceNoteUploadIsRetried() throws Exception {
        ShadowChoreographer.setPaused(true);
        TestServer.registerApp("4915100000211");
        Peer bob = new Peer("4915100000212", "Bob");
        ChatActivity chat = openChat(bob);
        frames(chat, 5);
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.rl_inn_voice).performClick();
        frames(chat, 50);
        View record = chat.findViewById(R.id.btn_audio_record);
        // Holding the button down for 60 frames between the down and up touches makes the
        // recording.
        touch(record, MotionEvent.ACTION_DOWN, 1, 1);
        frames(chat, 60);
        touch(record, MotionEvent.ACTION_UP, 1, 1);
        // the microphone's recording
        String path = chat.getViewsContainingData().get(0).getData();
        byte[] voice = "voice note".getBytes();
        // Known bytes replace the recording so the later download can be compared exactly.
        Files.write(Paths.get(path), voice);
        // 2500 ms is expected back as 2 in the pushed audio duration.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");

        // the connection drops while the upload waits for the file handler
        CountDownLatch busy = new CountDownLatch(1);
        // Five tasks that wait on the latch are queued before send, so the upload sits behind them
        // until the network has been removed.
        for (int i = 0; i < 5; i++)
            MainApplication.getFileHandler().submitTask(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
        send(chat);
        ConnectivityManager connectivity = chat.getSystemService(ConnectivityManager.class);
        // The current network is kept so the same one can be restored for the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        busy.countDown();
        Realm realm = RealmDBHelper.getRealm();
        RecyclerView list = chat.findViewById(R.id.lv_chat_activity);
        await(chat, () -> {
            Message sent = realm.where(Message.class).findFirst();
            View row = list.getChildAt(0);
            // Both the stored status and the row's failed icon must show the failure before the
            // retry click can find the icon.
            return sent != null && sent.getStatus() == MessageStatus.FILE_UPLOAD_FAILED && row != null
                    && row.findViewById(R.id.iv_failed).getVisibility() == View.VISIBLE;
        });

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Clicking the failed icon of the first row starts the retry.
        list.getChildAt(0).findViewById(R.id.iv_failed).performClick();
        Map<Byte, Object> push = bob.await(p -> p.get(PARAM_CODE) == null && p.get(PARAM_AUDIO_MSG) instanceof String);
        assertEquals(2, ((Number) push.get(PARAM_AUDIO_DURATION)).intValue());
        // The key is the user id, then audio, then the pushed id with .mp4 appended.
        String key = MainApplication.getMyUserId() + "/audio/" + push.get(PARAM_AUDIO_MSG) + ".mp4";
        try (InputStream in = new URL((String) bob.request(AMAZON_S3_GET_DOWNLOAD, PARAM_S3_KEY, key).get(PARAM_S3_URL)).openStream()) {
            assertArrayEquals(voice, in.readAllBytes());
        }
        // The retried message, found by the packet id Bob received, must end in the SENT status.
        await(chat, () -> RealmMessageDBHelper.getMessageById(realm, (String) push.get(PARAM_PACKET_ID)).getStatus() == MessageStatus.SENT);
    }
}

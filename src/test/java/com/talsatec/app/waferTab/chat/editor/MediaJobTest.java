/*
 * A Robolectric test that sends a sketch, a sticker and a camera photo from the chat. It checks
 * that each one makes a round trip: the message reaches the peer Bob, Bob copies its files to
 * storage under his own id and sends the message back, and the app downloads and shows his copy.
 * With the Choreographer paused, frames advances the sliding panel and the main looper in 20 ms
 * steps. await runs one frame before each poll of the server. Each image is committed through the
 * draw seek bar.
 */
package com.talsatec.app.waferTab.chat.editor;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.chat.stickers.StickerActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.squareCamera.CameraActivity;
import com.talsatec.squareCamera.photo.CameraFragment;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.*;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaJobTest {

    /**
     * Syncs the peer's number, waits until its contact is stored, then builds a ChatActivity for
     * its user id. It is static and package-visible, so other tests can reuse it.
     */
    static ChatActivity openChat(Peer peer) throws Exception {
        MainApplication.getConnection().updateContactList(Collections.singletonList(peer.number), null);
        Realm realm = RealmDBHelper.getRealm();
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(realm, peer.userId) != null);
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatWithId", peer.userId)).setup().get();
    }

    /** The display: frames run as time passes, and the editor panel slides (Robolectric draws nothing). */
    static void frames(ChatActivity chat, int count) {
        // Each step scrolls the sliding panel once and runs main-looper work due within 20 ms. For
        // example, frames(chat, 50) covers one second.
        for (int i = 0; i < count; i++) {
            chat.findViewById(R.id.sliding_layout).computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void await(ChatActivity chat, Callable<Boolean> condition) throws Exception {
        // Without the frame, the paused Choreographer would leave the UI unchanged while the
        // server is polled.
        TestServer.await(() -> {
            frames(chat, 1);
            return condition.call();
        });
    }

    static void send(ChatActivity chat) {
        SeekBar bar = chat.findViewById(R.id.sb_chat_draw);
        // Robolectric delivers no drag, so the listener's start and stop hooks are called around
        // setProgress(90), in the order a real drag produces them.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(90);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Sends one event with down time and event time both set to now. A gesture needs DOWN, MOVE
     * and UP calls in order.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Bob fetches a file the app put up and puts a copy up under his own id. */
    private static String relayFile(Peer bob, String dir, String key) throws Exception {
        // The copy's key is the original key plus "b". Reading uses the app's path, <app
        // id>/<dir>/<key>.png, and writing uses the same path under Bob's id.
        String app = MainApplication.getMyUserId(), copy = key + "b";
        String url = (String) bob.request(AMAZON_S3_GET_DOWNLOAD, PARAM_S3_KEY, app + "/" + dir + "/" + key + ".png").get(PARAM_S3_URL);
        byte[] data;
        try (InputStream in = new URL(url).openStream()) {
            data = in.readAllBytes();
        }
        Map<Byte, Object> creds = bob.request(AMAZON_S3_GET_UPLOAD);
        // The boundary includes nanoTime, so it does not repeat between uploads.
        String b = "b" + System.nanoTime();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        Object[] fields = {"key", bob.userId + "/" + dir + "/" + copy + ".png", "AWSAccessKeyId", creds.get(PARAM_S3_KEY), "acl", "private",
                "policy", creds.get(PARAM_S3_POLICY), "signature", creds.get(PARAM_S3_SIGNATURE)};
        for (int i = 0; i < fields.length; i += 2)
            form.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes());
        // The file part is written after every other field, as S3 form uploads require.
        form.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n").getBytes());
        form.write(data);
        form.write(("\r\n--" + b + "--\r\n").getBytes());
        HttpURLConnection post = (HttpURLConnection) new URL("https://" + System.getProperty("wafer.s3.host") + "/").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        post.getOutputStream().write(form.toByteArray());
        // A 204 status confirms the upload was stored.
        assertEquals(204, post.getResponseCode());
        return copy;
    }

    /** Bob sends the app's message back with his own copies of its files. */
    private static String echo(Peer bob, Map<Byte, Object> push) throws Exception {
        // Values are compared as strings, so a byte 0 and the text "0" both mean that no file is
        // attached. Only attached files are copied, and their keys replaced by Bob's.
        if (!"0".equals(String.valueOf(push.get(PARAM_SKETCH_MSG))))
            push.put(PARAM_SKETCH_MSG, relayFile(bob, "sketch", (String) push.get(PARAM_SKETCH_MSG)));
        if (!"0".equals(String.valueOf(push.get(PARAM_PHOTO_MSG))))
            push.put(PARAM_PHOTO_MSG, relayFile(bob, "photo", (String) push.get(PARAM_PHOTO_MSG)));
        // The packet is addressed to the app's user id. The ten content fields, including the
        // relayed keys, are copied over from the push.
        List<Object> fields = new ArrayList<>(Arrays.asList(PARAM_USER, MainApplication.getMyUserId()));
        for (byte key : new byte[]{PARAM_MESSAGE_SUB_TYPE, PARAM_TEXT_MSG, PARAM_STICKER_MSG, PARAM_SKETCH_MSG, PARAM_PHOTO_MSG,
                PARAM_AUDIO_MSG, PARAM_VIDEO_MSG, PARAM_THUMB_MSG, PARAM_AUDIO_DURATION, PARAM_VIDEO_DURATION})
            Collections.addAll(fields, key, push.get(key));
        return (String) bob.request(MSG_PRIV_DATA, fields.toArray()).get(PARAM_PACKET_ID);
    }

    /** The sent message reaches Bob, comes back from him as his own, and the app downloads and shows it. */
    private static void roundTrip(ChatActivity chat, Peer bob, int imageId) throws Exception {
        // Matches the app's data push: any packet without a code that carries a sketch field.
        Map<Byte, Object> push = bob.await(p -> p.get(PARAM_CODE) == null && p.get(PARAM_SKETCH_MSG) != null);
        chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        String id = echo(bob, push);
        Realm realm = RealmDBHelper.getRealm();
        RecyclerView list = chat.findViewById(R.id.lv_chat_activity);
        // Passes once the echoed message is stored, its sticker or image download is complete, and
        // the image view in the last laid-out row holds a bitmap.
        await(chat, () -> {
            Message message = RealmMessageDBHelper.getMessageById(realm, id);
            View row = list.getChildAt(list.getChildCount() - 1);
            ImageView image = row == null ? null : row.findViewById(imageId);
            return message != null && (message.hasSticker() || message.realmGet$imageS3TaskCompleted())
                    && image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null;
        });
    }

    @Test
    public void sketchStickerPhotoGoUpAndComeDown() throws Exception {
        // frames run only as the test lets time pass: the chat's upload spinners animate forever
        ShadowChoreographer.setPaused(true);
        TestServer.registerApp("4915100000201");
        Peer bob = new Peer("4915100000202", "Bob");
        ChatActivity chat = openChat(bob);
        frames(chat, 5);
        chat.findViewById(R.id.rl_inn_sketch).performClick();
        // Fifty frames give the sketch panel a second to slide in before strokes are drawn on it.
        frames(chat, 50);
        View draw = chat.findViewById(R.id.rl_draw_view);
        touch(draw, MotionEvent.ACTION_DOWN, 20, 20);
        touch(draw, MotionEvent.ACTION_MOVE, 60, 80);
        touch(draw, MotionEvent.ACTION_UP, 100, 90);
        send(chat);
        roundTrip(chat, bob, R.id.img_photo_sketch);

        chat.findViewById(R.id.rl_inn_sticker).performClick();
        frames(chat, 50);
        chat.findViewById(R.id.btn_sticker).performClick();
        // The sticker button starts StickerActivity for a result. The test builds that activity
        // from the intent, taps its first sticker, and feeds the result back with receiveResult.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        StickerActivity picker = Robolectric.buildActivity(StickerActivity.class, pick).setup().get();
        frames(chat, 5);
        GridView grid = picker.findViewById(R.id.grid_sticker);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        send(chat);
        roundTrip(chat, bob, R.id.iv_sticker);

        // Camera access is granted, and one back camera with orientation 90 is registered under id
        // 0.
        shadowOf(chat.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        chat.findViewById(R.id.rl_inn_photo).performClick();
        frames(chat, 50);
        chat.findViewById(R.id.btn_take_new_photo).performClick();
        Intent shoot = shadowOf(chat).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shoot).setup().get();
        SurfaceView preview = camera.findViewById(R.id.camera_preview_view);
        // Robolectric creates no surfaces, so each callback on the fake holder is told the surface
        // now exists, which lets the camera preview start.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        frames(chat, 30);
        // the device delivers one preview frame to the camera the fragment opened
        Field field = CameraFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera device = (Camera) field.get(camera.getSupportFragmentManager().findFragmentByTag(CameraActivity.TAG));
        Camera.Size size = device.getParameters().getPreviewSize();
        // One frame in the default preview format takes 12 bits per pixel. A 640 by 480 preview,
        // for example, takes 460800 bytes.
        shadowOf(device).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        camera.findViewById(R.id.iv_press_capture).performClick();
        ImageView shot = camera.findViewById(R.id.photo);
        // Saving is tapped only after the captured photo shows as a bitmap.
        await(chat, () -> shot.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shot.getDrawable()).getBitmap() != null);
        camera.findViewById(R.id.btn_save).performClick();
        shadowOf(chat).receiveResult(shoot, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Sending waits until the chat reports exactly one view containing data.
        await(chat, () -> chat.getViewsContainingData().size() == 1);
        send(chat);
        roundTrip(chat, bob, R.id.img_photo_sketch);
    }
}

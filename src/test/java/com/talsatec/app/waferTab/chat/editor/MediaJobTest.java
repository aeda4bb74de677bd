package com.talsatec.app.waferTab.chat.editor;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Map;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.*;
import static org.junit.Assert.assertEquals;
import static com.norlelor.constants.WSKey.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaJobTest {

    private static ChatActivity openChat(Peer peer) throws Exception {
        MainApplication.getConnection().updateContactList(Collections.singletonList(peer.number), null);
        Realm realm = RealmDBHelper.getRealm();
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(realm, peer.userId) != null);
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatWithId", peer.userId)).setup().get();
    }

    /** The display: frames run as time passes, and the editor panel slides (Robolectric draws nothing). */
    private static void frames(ChatActivity chat, int count) {
        for (int i = 0; i < count; i++) {
            chat.findViewById(R.id.sliding_layout).computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    private static void await(ChatActivity chat, Callable<Boolean> condition) throws Exception {
        try { TestServer.await(() -> {
            frames(chat, 1);
            return condition.call();
        }); } catch (AssertionError e) {
        for (Message m : RealmDBHelper.getRealm().where(Message.class).findAll()) System.out.println("MSG " + m.realmGet$msgId() + " " + m.getStatus() + " img " + m.realmGet$imageS3TaskCompleted() + " user " + m.realmGet$user() + " file " + MainApplication.getFileHandler().getLocalFile(m.getImageDir(), m.getImageFileKey()).length());
        throw e; }
    }

    private static void send(ChatActivity chat) {
        SeekBar bar = chat.findViewById(R.id.sb_chat_draw);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(90);
        listener.onStopTrackingTouch(bar);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Bob fetches a file the app put up, checks it and puts it up again under his own id. */
    private static void relayFile(Peer bob, String dir, String name) throws Exception {
        String app = MainApplication.getMyUserId();
        String url = (String) bob.request(AMAZON_S3_GET_DOWNLOAD, PARAM_S3_KEY, app + "/" + dir + "/" + name).get(PARAM_S3_URL);
        byte[] data;
        try (InputStream in = new URL(url).openStream()) {
            data = in.readAllBytes();
        }
        Map<Byte, Object> creds = bob.request(AMAZON_S3_GET_UPLOAD);
        String b = "b" + System.nanoTime();
        ByteArrayOutputStream form = new ByteArrayOutputStream();
        Object[] fields = {"key", bob.userId + "/" + dir + "/" + name, "AWSAccessKeyId", creds.get(PARAM_S3_KEY), "acl", "private",
                "policy", creds.get(PARAM_S3_POLICY), "signature", creds.get(PARAM_S3_SIGNATURE)};
        for (int i = 0; i < fields.length; i += 2)
            form.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes());
        form.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f\"\r\n\r\n").getBytes());
        form.write(data);
        form.write(("\r\n--" + b + "--\r\n").getBytes());
        HttpURLConnection post = (HttpURLConnection) new URL("https://" + System.getProperty("wafer.s3.host") + "/").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        post.getOutputStream().write(form.toByteArray());
        assertEquals(204, post.getResponseCode());
    }

    /** Bob sends the app's message back with his own copies of its files. */
    private static String echo(Peer bob, Map<Byte, Object> push) throws Exception {
        if (!"0".equals(String.valueOf(push.get(PARAM_SKETCH_MSG))))
            relayFile(bob, "sketch", push.get(PARAM_SKETCH_MSG) + ".png");
        if (!"0".equals(String.valueOf(push.get(PARAM_PHOTO_MSG))))
            relayFile(bob, "photo", push.get(PARAM_PHOTO_MSG) + ".png");
        List<Object> fields = new ArrayList<>(Arrays.asList(PARAM_USER, MainApplication.getMyUserId()));
        for (byte key : new byte[]{PARAM_MESSAGE_SUB_TYPE, PARAM_TEXT_MSG, PARAM_STICKER_MSG, PARAM_SKETCH_MSG, PARAM_PHOTO_MSG,
                PARAM_AUDIO_MSG, PARAM_VIDEO_MSG, PARAM_THUMB_MSG, PARAM_AUDIO_DURATION, PARAM_VIDEO_DURATION})
            Collections.addAll(fields, key, push.get(key));
        return (String) bob.request(MSG_PRIV_DATA, fields.toArray()).get(PARAM_PACKET_ID);
    }

    @Test
    public void sketchStickerPhotoGoUpAndComeDown() throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        TestServer.registerApp("4915100000201");
        Peer bob = new Peer("4915100000202", "Bob");
        ChatActivity chat = openChat(bob);
        frames(chat, 5);
        chat.findViewById(R.id.rl_inn_sketch).performClick();
        frames(chat, 50);
        View draw = chat.findViewById(R.id.rl_draw_view);
        System.out.println("draw size " + draw.getWidth() + "x" + draw.getHeight());
        touch(draw, MotionEvent.ACTION_DOWN, 20, 20);
        touch(draw, MotionEvent.ACTION_MOVE, 60, 80);
        touch(draw, MotionEvent.ACTION_UP, 100, 90);
        com.sothree.slidinguppanel.SlidingUpPanelLayout l = chat.findViewById(R.id.sliding_layout);
        System.out.println("panel " + l.getPanelState() + " selected " + ((SeekBar) chat.findViewById(R.id.sb_chat_draw)).isSelected()+ " children " + ((android.view.ViewGroup) draw).getChildCount() + " vis " + draw.getVisibility());
        for (int i = 0; i < ((android.view.ViewGroup) draw).getChildCount(); i++) { View c = ((android.view.ViewGroup) draw).getChildAt(i); System.out.println("child " + c.getClass() + " " + c.getWidth() + "x" + c.getHeight() + " vis " + c.getVisibility()); }
        send(chat);
        frames(chat, 5);
        System.out.println("messages " + RealmDBHelper.getRealm().where(com.talsatec.database.models.Message.class).findAll());
        Map<Byte, Object> push = bob.awaitPush(MSG_PRIV_DATA);
        System.out.println("PUSH " + push);
        Thread.sleep(3000);
        java.lang.reflect.Field f = com.talsatec.server.S3Server.class.getDeclaredField("objects"); f.setAccessible(true);
        System.out.println("OBJECTS " + ((Map<?, ?>) f.get(TestServer.s3)).keySet());
        Realm r0 = RealmDBHelper.getRealm();
        for (Message m : r0.where(Message.class).findAll()) System.out.println("MSG " + m.realmGet$msgId() + " " + m.getStatus() + " img " + m.realmGet$imageS3TaskCompleted() + " file " + MainApplication.getFileHandler().getLocalFile(m.getImageDir(), m.getImageFileKey()) + " " + MainApplication.getFileHandler().getLocalFile(m.getImageDir(), m.getImageFileKey()).length());
        String id = echo(bob, push);
        Realm realm = RealmDBHelper.getRealm();
        await(chat, () -> { Message m = RealmMessageDBHelper.getMessageById(realm, id); return m != null && m.realmGet$imageS3TaskCompleted(); });
        RecyclerView list = chat.findViewById(R.id.lv_chat_activity);
        await(chat, () -> { ImageView image = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.img_photo_sketch);
            return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null; });
    }
}

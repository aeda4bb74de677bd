/*
 * Follows a photo that Bob sends through download, preview and like. Bob uploads a PNG from the
 * app's drawables under his photo key and sends a message naming it. Opening the chat downloads
 * the photo, tapping the row opens MessagePreviewDialog, and tapping the row's like sends a
 * TOGGLE_LIKE back to Bob. The preview's likes layer then lists the app's own user by the profile
 * name set at the start, and opens that user's profile. The choreographer stays paused throughout,
 * so the waits after the chat opens go through the local helper that moves the main looper's
 * clock.
 */
package com.talsatec.app.waferTab.chat.preview;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.app.waferTab.contact.profile.ProfileActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.enums.MessageStatus;
import com.talsatec.enums.WSMessageType;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.MSG_PRIV_DATA;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewJobTest {

    /** Frames run only as the clock moves (the preview's progress view animates for ever). */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Each poll first runs the main looper for 20 ms of clock time, so delayed posts and
        // frames due in that span run before the condition is checked.
        TestServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.call();
        });
    }

    @Test
    public void receivedPhotoOpensInPreviewAndItsLikeReachesTheSender() throws Exception {
        ShadowChoreographer.setPaused(true);
        TestServer.registerApp("4915100001001");
        AtomicBoolean profileSet = new AtomicBoolean();
        // The profile name Me is what the likes layer shows later.
        MainApplication.getConnection().setProfile("Me", false, response -> profileSet.set(true));
        TestServer.await(profileSet::get);
        Peer bob = new Peer("4915100001002", "Bob");
        MainApplication.getConnection().updateContactList(Collections.singletonList(bob.number), null);
        Realm realm = RealmDBHelper.getRealm();
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(realm, bob.userId) != null);
        // Bob's file is stored under his id and photo, and the message names it only as pic1.
        bob.upload(bob.userId + "/photo/pic1.png", Files.readAllBytes(Paths.get("src/main/res/drawable/ic_forward_chat_unselecred.png")));
        String id = (String) bob.request(MSG_PRIV_DATA, PARAM_MESSAGE_SUB_TYPE, WSMessageType.DATA.ordinal(), PARAM_USER,
                MainApplication.getMyUserId(), PARAM_THUMB_MSG, (byte) 0, PARAM_TEXT_MSG, (byte) 0, PARAM_STICKER_MSG, (byte) 0,
                PARAM_SKETCH_MSG, (byte) 0, PARAM_PHOTO_MSG, "pic1", PARAM_AUDIO_MSG, (byte) 0, PARAM_VIDEO_MSG, (byte) 0,
                PARAM_AUDIO_DURATION, 0, PARAM_VIDEO_DURATION, 0).get(PARAM_PACKET_ID);
        TestServer.await(() -> RealmMessageDBHelper.getMessageById(realm, id) != null);

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatWithId", bob.userId)).setup().get();
        // Opening the chat starts the download, and FILE_DOWNLOADED in Realm marks its end.
        await(() -> RealmMessageDBHelper.getMessageById(realm, id).getStatus() == MessageStatus.FILE_DOWNLOADED);
        RecyclerView list = chat.findViewById(R.id.lv_chat_activity);
        View[] row = new View[1];
        // the downloaded row is bound to a new view while the old one animates out; only the new one shows the like
        await(() -> (row[0] = list.findViewWithTag(id)) != null && ((View) row[0].getParent()).findViewById(R.id.like_unlike).isShown());
        // Clicking the row that carries the message id opens the preview dialog under the tag
        // MessagePreviewDialog.
        row[0].performClick();
        await(() -> chat.getSupportFragmentManager().findFragmentByTag("MessagePreviewDialog") != null);
        MessagePreviewDialog preview = (MessagePreviewDialog) chat.getSupportFragmentManager().findFragmentByTag("MessagePreviewDialog");
        ImageView photo = preview.getView().findViewById(R.id.iv_multilayer);
        await(() -> photo.getDrawable() != null);

        // The like control is looked up beside the tagged view, in its parent.
        View like = ((View) row[0].getParent()).findViewById(R.id.like_unlike);
        long now = SystemClock.uptimeMillis();
        // A tap is sent as a down and an up 50 ms apart at (1, 1).
        like.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        like.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // A second of looper time lets work posted by the tap run before the test waits on Bob.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Bob's packet must acknowledge this message id with the TOGGLE_LIKE subtype and carry
        // PARAM_LIKED as 1.
        Map<Byte, Object> push = bob.await(p -> id.equals(p.get(PARAM_ACK_ID)) && ((Number) p.get(PARAM_MESSAGE_SUB_TYPE)).intValue() == WSMessageType.TOGGLE_LIKE.ordinal());
        assertEquals(1, ((Number) push.get(PARAM_LIKED)).intValue());
        // the preview's likes layer lists the liker and opens the liker's profile
        await(() -> RealmMessageDBHelper.getMessageById(realm, id).isLikedBy(MainApplication.getMyUserId()));
        preview.getView().findViewById(R.id.tv_like_imageView).performClick();
        ViewGroup likers = preview.getView().findViewById(R.id.liner_number_of_like_person);
        // The first liker row shows Me, the name set at the start.
        assertEquals("Me", ((TextView) likers.getChildAt(0).findViewById(R.id.tv_user_one)).getText().toString());
        likers.getChildAt(0).performClick();
        Intent profile = shadowOf(chat).getNextStartedActivity();
        // Clicking the liker starts ProfileActivity for the own user id.
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(MainApplication.getMyUserId(), profile.getStringExtra("chatWithId"));
    }
}

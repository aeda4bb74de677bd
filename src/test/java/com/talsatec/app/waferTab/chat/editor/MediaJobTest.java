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

import java.util.Collections;
import java.util.Map;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.MSG_PRIV_DATA;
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

    @Test
    public void sketchStickerPhotoGoUpAndComeDown() throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        TestServer.registerApp("4915100000201");
        Peer bob = new Peer("4915100000202", "Bob");
        ChatActivity chat = openChat(bob);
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
    }
}

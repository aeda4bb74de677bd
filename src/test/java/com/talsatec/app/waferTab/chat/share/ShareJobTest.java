/*
 * Covers sharing in both directions. The first test drags the chat's send bar to open
 * ShareMessageDialog for a typed text, and checks that copying puts a link from the server on the
 * clipboard. The second hands a plain-text ACTION_SEND to the tabs, picks the only chat there, and
 * waits until that chat's editor holds the shared text.
 */
package com.talsatec.app.waferTab.chat.share;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.enums.WSMessageType;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.MSG_PRIV_DATA;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

    @Test
    public void sharedMessageGetsItsLinkFromTheServerOnTheClipboard() throws Exception {
        TestServer.registerApp("4915100003001");
        Peer bob = new Peer("4915100003002", "Bob");
        MainApplication.getConnection().updateContactList(Collections.singletonList(bob.number), null);
        Realm realm = RealmDBHelper.getRealm();
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(realm, bob.userId) != null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatWithId", bob.userId)).setup().get();
        // The text tab is opened and filled before the drag, so the dialog has a message to share.
        chat.findViewById(R.id.rl_inn_text).performClick();
        ((EditText) chat.findViewById(R.id.tv_chat_sending_data)).setText("Worth sharing");
        // a drag of the send bar to the left shares outside the app
        SeekBar bar = chat.findViewById(R.id.sb_chat_draw);
        // The drag is played by calling the bar's listener in the order a touch would, start then
        // stop, around setProgress(10).
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(10);
        drag.onStopTrackingTouch(bar);
        TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof ShareMessageDialog);
        // the dialog sizes its own window, not the chat's
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, chat.getWindow().getAttributes().height);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_copy_to_clipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is polled until it has a clip, since the link arrives from the server.
        TestServer.await(clipboard::hasPrimaryClip);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The link must be the fixed prefix followed by 32 lowercase hex digits; the link itself
        // serves as the failure message.
        assertTrue(link, link.matches("https://chat\\.messenger\\.example/sm/[0-9a-f]{32}"));
    }

    @Test
    public void textSharedFromAnotherAppOpensInTheChosenChatsEditor() throws Exception {
        TestServer.registerApp("4915100003011");
        Peer bob = new Peer("4915100003012", "Bob");
        MainApplication.getConnection().updateContactList(Collections.singletonList(bob.number), null);
        Realm realm = RealmDBHelper.getRealm();
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(realm, bob.userId) != null);
        // A message from Bob gives the tabs one chat row to choose.
        bob.request(MSG_PRIV_DATA, PARAM_MESSAGE_SUB_TYPE, WSMessageType.DATA.ordinal(), PARAM_USER, MainApplication.getMyUserId(),
                PARAM_THUMB_MSG, (byte) 0, PARAM_TEXT_MSG, "Hi", PARAM_STICKER_MSG, (byte) 0, PARAM_SKETCH_MSG, (byte) 0,
                PARAM_PHOTO_MSG, (byte) 0, PARAM_AUDIO_MSG, (byte) 0, PARAM_VIDEO_MSG, (byte) 0, PARAM_AUDIO_DURATION, 0, PARAM_VIDEO_DURATION, 0);
        // the system hands the text to the activity that the manifest names for it
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "From elsewhere");
        Context app = RuntimeEnvironment.getApplication();
        // Resolving the intent finds the activity the manifest declares for text/plain sends, and
        // the intent is made explicit for that activity.
        send.setClassName(app, app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // The tabs are built with the share intent as their launch intent.
        Activity tabs = Robolectric.buildActivity(TabActivity.class, send).setup().get();
        RecyclerView chats = tabs.findViewById(R.id.rv_chat_list);
        // One child means only Bob's chat is listed.
        TestServer.await(() -> chats.getChildCount() == 1);
        chats.getChildAt(0).findViewById(R.id.iv_row_chat).performClick();
        // The chat is built from the intent the tabs started.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        EditText text = chat.findViewById(R.id.tv_chat_sending_data);
        // Each poll runs the main looper for 100 ms, so text that is posted to the editor later
        // still arrives.
        TestServer.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "From elsewhere".contentEquals(text.getText());
        });
    }
}

/*
 * Runs the app's notification path end to end under Robolectric against the local test server,
 * with Peer accounts sending real chat packets and the shadow NotificationManager showing what was
 * posted. The first test opens a chat with one contact and checks three things: a message from
 * another contact posts a notification, a message in the open chat is only marked read, and a
 * third sender's message takes over the notification and its tap target. The second test covers
 * the offline path. It checks the manifest routing of the token and push intents, closes the app's
 * socket, lets a peer send, then starts the push service. It expects the message to be polled and
 * stored, the push text shown, and a badge row and broadcast. The fields are built once per test
 * instance, and the helpers all block through TestServer.await.
 */
package com.talsatec.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.norlelor.WSManager;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.AppBadge;
import com.talsatec.enums.WSMessageType;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;
import com.talsatec.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.MSG_PRIV_DATA;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner supplies the Android framework and the main looper that TestServer.await
 * idles between polls.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One Realm opened on the test thread at construction; the await lambdas below query it from
     * that same thread.
     */
    private final Realm realm = RealmDBHelper.getRealm();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void addContacts(Peer... peers) throws Exception {
        // Syncs the peers' numbers as the address book; the server answers asynchronously, so each
        // contact row is awaited by user id before a test relies on it.
        MainApplication.getConnection().updateContactList(Arrays.stream(peers).map(p -> p.number).collect(Collectors.toList()), null);
        for (Peer peer : peers)
            TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(realm, peer.userId) != null);
    }

    /** The peer sends the app a text as WSPrivMessage builds it; returns its id. */
    private static String sendText(Peer peer, String text) throws Exception {
        // Every media flag and duration is zero, so only the text is set. The returned value is
        // the random id Peer.request stamped on the packet, because the awaited answer is matched
        // on that id.
        return (String) peer.request(MSG_PRIV_DATA, PARAM_MESSAGE_SUB_TYPE, WSMessageType.DATA.ordinal(), PARAM_USER,
                MainApplication.getMyUserId(), PARAM_PROFILE_NAME, "Bob", PARAM_THUMB_MSG, (byte) 0, PARAM_TEXT_MSG, text,
                PARAM_STICKER_MSG, (byte) 0, PARAM_SKETCH_MSG, (byte) 0, PARAM_PHOTO_MSG, (byte) 0, PARAM_AUDIO_MSG, (byte) 0,
                PARAM_VIDEO_MSG, (byte) 0, PARAM_AUDIO_DURATION, 0, PARAM_VIDEO_DURATION, 0).get(PARAM_PACKET_ID);
    }

    private String shown(int id) {
        // Takes index 0 of the shadow's list, which throws when nothing is posted, so callers
        // await a notification first.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // Inflates the notification's custom RemoteViews into a throwaway FrameLayout and reads
        // one TextView. A notification without a contentView, or without that view id, fails here.
        return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    @Test
    public void messageWhileAnotherChatIsOpenPostsOneNotificationNamingSender() throws Exception {
        // the host's clock starts in 1970; a message notifies only when stamped today
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        TestServer.registerApp("4915100001401");
        Peer bob = new Peer("4915100001402", "Bob"), carol = new Peer("4915100001403", "Carol"), dave = new Peer("4915100001404", "Dave");
        addContacts(bob, carol, dave);
        // setup() drives the activity through create, start and resume, so Carol's chat is the one
        // open when messages arrive.
        Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatWithId", carol.userId)).setup();
        sendText(bob, "Hello");
        TestServer.await(() -> shadowOf(notifications).size() == 1);
        // The expected name is Bob's number in grouped international form, not the profile name
        // "Bob" carried in the packet.
        assertEquals("+49 1510 0001402", shown(R.id.tv_name));
        String id = sendText(carol, "In the open chat");
        // The READ receipt for Carol's message is the app's sign that it handled the message as
        // seen in the open chat. Waiting for it ensures the count check below runs after that
        // handling, not before.
        carol.await(p -> id.equals(p.get(PARAM_ACK_ID)) && ((Number) p.get(PARAM_MESSAGE_SUB_TYPE)).intValue() == WSMessageType.READ.ordinal());
        assertEquals(1, shadowOf(notifications).size());
        // The notification still carries Bob's text, so the open-chat message did not change it.
        assertEquals("Hello", shown(R.id.tv_message));
        // the next sender's notification opens that sender's chat
        sendText(dave, "Hi");
        // Waits on the shown text rather than on the count, since the test only requires that
        // Dave's message is what the first notification now displays.
        TestServer.await(() -> "Hi".equals(shown(R.id.tv_message)));
        Notification latest = shadowOf(notifications).getAllNotifications().get(0);
        // The content intent's saved Intent must carry Dave's id under the same chatWithId extra
        // that ChatActivity is started with above.
        assertEquals(dave.userId, shadowOf(latest.contentIntent).getSavedIntent().getStringExtra("chatWithId"));
    }

    @Test
    public void pushWakesConnectionPollsOfflineMessageAndSetsBadge() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        TestServer.start();
        // This action is routed through the manifest, so the assertion below proves the service is
        // declared to receive it.
        Intent tokenEvent = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        assertEquals(MyInstanceIDListenerService.class.getName(), app.getPackageManager().resolveService(tokenEvent, 0).serviceInfo.name);
        // Resolving only checks the manifest; the service is then built and given the intent
        // directly.
        Robolectric.buildService(MyInstanceIDListenerService.class, tokenEvent).create().startCommand(0, 1);
        TestServer.registerApp("4915100001411");
        AppPreferences preferences = MainApplication.getAppPreferences();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), preferences.getPushSubscriptionToken());
        // Waits until the app no longer flags the push-token sync as pending, before the
        // connection is closed below.
        TestServer.await(() -> !preferences.isNotificationSyncPending());

        Peer bob = new Peer("4915100001412", "Bob");
        addContacts(bob);
        WSManager connection = MainApplication.getConnection();
        // The socket is closed and awaited as invalid, so the server has to keep Bob's message for
        // later polling instead of delivering it live.
        MainApplication.getInstance().closeConnection();
        TestServer.await(() -> !connection.isSocketValid());
        String id = sendText(bob, "While away");
        // Confirms that sending did not reopen the connection, so only the push below can bring
        // the message in.
        assertFalse(connection.isSocketValid());

        // The extras user, alert and push_type stand for the data payload of a message push.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("user", bob.userId).putExtra("alert", "New message").putExtra("push_type", "message");
        assertEquals(MyFcmListenerService.class.getName(), app.getPackageManager().resolveService(push, 0).serviceInfo.name);
        Robolectric.buildService(MyFcmListenerService.class, push).create().startCommand(0, 1);
        // Both must hold: the polled message is stored, and polling has finished, so the badge and
        // notification checks see the final state.
        TestServer.await(() -> RealmMessageDBHelper.getMessageById(realm, id) != null && !connection.isOfflineMessagePolling());
        assertEquals("While away", RealmMessageDBHelper.getMessageById(realm, id).realmGet$msgText());
        // the push posted the notification; the polled message adds none
        assertEquals("New message", shown(R.id.tv_message));
        // Exactly one AppBadge row for Bob, even though the push and the polled message both
        // concern the same message.
        assertEquals(1, realm.where(AppBadge.class).equalTo("user", bob.userId).count());
        Intent badge = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction()))
                badge = intent;
        assertEquals(1, badge.getIntExtra("badge_count", -1));
    }
}

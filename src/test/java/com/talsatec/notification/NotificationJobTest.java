package com.talsatec.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

import java.util.List;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.MSG_PRIV_DATA;
import static com.norlelor.constants.WSKey.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Realm realm = RealmDBHelper.getRealm();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void addContacts(Peer... peers) throws Exception {
        List<String> numbers = new java.util.ArrayList<>();
        for (Peer peer : peers)
            numbers.add(peer.number);
        MainApplication.getConnection().updateContactList(numbers, null);
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(realm, peers[peers.length - 1].userId) != null);
    }

    /** The peer sends the app a text as WSPrivMessage builds it; returns its id. */
    private static String sendText(Peer peer, String text) throws Exception {
        return (String) peer.request(MSG_PRIV_DATA, PARAM_MESSAGE_SUB_TYPE, WSMessageType.DATA.ordinal(), PARAM_USER,
                MainApplication.getMyUserId(), PARAM_PROFILE_NAME, "Bob", PARAM_THUMB_MSG, (byte) 0, PARAM_TEXT_MSG, text,
                PARAM_STICKER_MSG, (byte) 0, PARAM_SKETCH_MSG, (byte) 0, PARAM_PHOTO_MSG, (byte) 0, PARAM_AUDIO_MSG, (byte) 0,
                PARAM_VIDEO_MSG, (byte) 0, PARAM_AUDIO_DURATION, 0, PARAM_VIDEO_DURATION, 0).get(PARAM_PACKET_ID);
    }

    private String shown(int id) {
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(id)).getText().toString();
    }

    @Test
    public void messageWhileAnotherChatIsOpenPostsOneNotificationNamingSender() throws Exception {
        TestServer.registerApp("4915100001401");
        Peer bob = new Peer("4915100001402", "Bob"), carol = new Peer("4915100001403", "Carol");
        addContacts(bob, carol);
        Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("chatWithId", carol.userId)).setup();
        String id = sendText(carol, "In the open chat");
        TestServer.await(() -> RealmMessageDBHelper.getMessageById(realm, id) != null);
        java.lang.reflect.Field f = WSManager.class.getDeclaredField("mWSSocket"); f.setAccessible(true);
        ((com.neovisionaries.ws.client.WebSocket) f.get(MainApplication.getConnection())).addListener(new com.neovisionaries.ws.client.WebSocketAdapter() {
            @Override public void handleCallbackError(com.neovisionaries.ws.client.WebSocket w, Throwable c) { System.err.println("DEBUG cb"); c.printStackTrace(); }});
        String id2 = sendText(bob, "Hello");
        try { TestServer.await(() -> shadowOf(notifications).size() == 1); } catch (Throwable t) {
            System.err.println("DEBUG polling=" + MainApplication.getConnection().isOfflineMessagePolling() + " msg=" + RealmMessageDBHelper.getMessageById(realm, id2) + " cur=" + MainApplication.isCurrentChatWith(bob.userId));
            NotificationHandler.sendNotification(RealmContactDBHelper.getContactByWaferId(realm, bob.userId), "x", NotificationType.PRIV_CHAT);
            System.err.println("DEBUG direct " + shadowOf(notifications).size() + " ts=" + RealmMessageDBHelper.getMessageById(realm, id2).realmGet$msgReceiveTs() + " now=" + System.currentTimeMillis() + " today=" + android.text.format.DateUtils.isToday(RealmMessageDBHelper.getMessageById(realm, id2).realmGet$msgReceiveTs())); throw t; }
        assertEquals("Bob", shown(R.id.tv_name));
        assertEquals("Hello", shown(R.id.tv_message));
    }

    @Test
    public void pushWakesConnectionPollsOfflineMessageAndSetsBadge() throws Exception {
        TestServer.start();
        Intent tokenEvent = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        assertEquals(MyInstanceIDListenerService.class.getName(), app.getPackageManager().resolveService(tokenEvent, 0).serviceInfo.name);
        Robolectric.buildService(MyInstanceIDListenerService.class, tokenEvent).create().startCommand(0, 1);
        TestServer.registerApp("4915100001411");
        AppPreferences preferences = MainApplication.getAppPreferences();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), preferences.getPushSubscriptionToken());
        TestServer.await(() -> !preferences.isNotificationSyncPending());

        Peer bob = new Peer("4915100001412", "Bob");
        addContacts(bob);
        WSManager connection = MainApplication.getConnection();
        MainApplication.getInstance().closeConnection();
        TestServer.await(() -> !connection.isSocketValid());
        String id = sendText(bob, "While away");

        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("user", bob.userId).putExtra("alert", "New message").putExtra("push_type", "message");
        assertEquals(MyFcmListenerService.class.getName(), app.getPackageManager().resolveService(push, 0).serviceInfo.name);
        Robolectric.buildService(MyFcmListenerService.class, push).create().startCommand(0, 1);
        TestServer.await(() -> RealmMessageDBHelper.getMessageById(realm, id) != null && !connection.isOfflineMessagePolling());
        assertEquals("While away", RealmMessageDBHelper.getMessageById(realm, id).realmGet$msgText());
        // the push posted the notification; the polled message adds none
        assertEquals("New message", shown(R.id.tv_message));
        assertEquals(1, realm.where(AppBadge.class).equalTo("user", bob.userId).count());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent badge = null;
        for (Intent intent : broadcasts)
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction()))
                badge = intent;
        assertEquals(1, badge.getIntExtra("badge_count", -1));
    }
}

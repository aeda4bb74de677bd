/*
 * End-to-end call tests with the app registered on TestServer and Bob as a second socket client.
 * Bob's side runs the app's own call manager, and its signalling travels as MSG_PRIV_NOTI
 * notifications of type CALL_DATA over Bob's socket. The tests press buttons in CallActivity or
 * ChatActivity and wait for the matching notifications to reach Bob. register must run first,
 * because it fills the static me and bob that send, push and PeerCall all use. Each test uses its
 * own pair of numbers.
 */
package com.talsatec.app.call;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.MainActivity;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.app.waferTab.chat.activity.ChatActivity;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Message;
import com.talsatec.enums.WSNotificationType;
import com.talsatec.testing.Peer;
import com.talsatec.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import io.realm.Realm;

import static com.norlelor.constants.WSApi.MSG_PRIV_NOTI;
import static com.norlelor.constants.WSKey.*;
import static com.talsatec.enums.WSNotificationType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallJobTest {
    /**
     * The app's own user id, read from preferences after registration.
     */
    private static String me;
    private static Peer bob;

    /** Bob's side of a call: the app's own call manager, its signalling carried by Bob's socket. */
    private static class PeerCall implements WaferRTCCallManager.WaferRTCCallManagerDelegate {
        /**
         * Bob's call manager; PeerCall itself becomes its delegate when call(bobCall) is made.
         */
        final WaferRTCCallManager rtc = new WaferRTCCallManager(null);
        /**
         * Set by the delegate callbacks and asserted after receive() has handed over the app's
         * payload.
         */
        boolean connected, disconnected;

        PeerCall(boolean isCaller) {
            // Bob's manager is started with the app's id; isCaller is true when Bob rings the app
            // and false when the app rings Bob.
            rtc.start(me, isCaller);
        }

        public void onCallConnected() { connected = true; }

        public void onCallDisconnected() { disconnected = true; }

        public void sendPayload(String user, String payload) {
            try {
                // The user argument is not used, because every payload goes to the app; the
                // checked exception is wrapped since the delegate method cannot throw it.
                send(CALL_DATA, payload);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** Hands the app's next CALL_DATA payload to the call manager. */
        void receive() throws Exception {
            // Blocks until Bob's socket receives the app's next CALL_DATA notification, then
            // passes its payload to Bob's manager.
            rtc.onRemoteDataReceived((String) push(CALL_DATA).get(PARAM_CALL_PAYLOAD));
        }
    }

    /** Registers the app and Bob under numbers of their own (app state is shared by the methods of a class) and starts the app. */
    private static void register(String app, String peer) throws Exception {
        // Grants audio recording so that the call screens can use the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Gives every data source an empty MediaInfo, which ShadowMediaPlayer requires before it
        // can prepare a ringtone.
        ShadowMediaPlayer.setMediaInfoProvider(ringtone -> new ShadowMediaPlayer.MediaInfo());
        // Numbers are the prefix plus two digits, for example "01" gives 4915100001201 and "02"
        // gives Bob 4915100001202.
        TestServer.registerApp("49151000012" + app);
        me = MainApplication.getAppPreferences().getUserId();
        bob = new Peer("49151000012" + peer, "Bob");
        Robolectric.buildActivity(MainActivity.class).setup();
        // TabActivity is built from the intent that MainActivity started, so it opens the way the
        // app would open it.
        Robolectric.buildActivity(TabActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Calls are tested only after voice calls have been switched on in preferences.
        TestServer.await(MainApplication.getAppPreferences()::isVoiceCallEnabled);
    }

    /** Bob sends the app a call notification, with the call manager's payload when there is one. */
    private static void send(WSNotificationType type, String payload) throws Exception {
        // The subtype is sent as the enum's ordinal, so it depends on the order of
        // WSNotificationType's constants.
        if (payload == null)
            bob.request(MSG_PRIV_NOTI, PARAM_USER, me, PARAM_NOTI_SUB_TYPE, type.ordinal());
        else
            bob.request(MSG_PRIV_NOTI, PARAM_USER, me, PARAM_NOTI_SUB_TYPE, type.ordinal(), PARAM_CALL_PAYLOAD, payload);
    }

    /** Waits for the app's call notification of the given type to Bob. */
    private static Map<Byte, Object> push(WSNotificationType type) throws Exception {
        // Accepts only MSG_PRIV_NOTI packets without PARAM_CODE whose subtype matches, so other
        // traffic on Bob's socket is skipped.
        return bob.await(p -> ((Number) p.get(PARAM_TYPE)).byteValue() == MSG_PRIV_NOTI && p.get(PARAM_CODE) == null
                && ((Number) p.get(PARAM_NOTI_SUB_TYPE)).intValue() == type.ordinal());
    }

    private static String knownContact(Peer peer) throws Exception {
        // Asks the server for Bob's profile, then waits until Bob is stored as a contact under his
        // user id.
        MainApplication.getConnection().getProfile(peer.userId, null);
        TestServer.await(() -> RealmContactDBHelper.getContactByWaferId(RealmDBHelper.getRealm(), peer.userId) != null);
        return peer.userId;
    }

    private static CallActivity startedCall() throws Exception {
        // Waits until some activity has been started, takes it, requires that it is CallActivity,
        // and builds it from that intent.
        TestServer.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /** The duration counter runs only once the call manager reports the call connected. */
    private static void awaitConnected(CallActivity call) throws Exception {
        // Polls the status view's callTimer tag, which is set once the counter runs.
        TextView status = call.findViewById(R.id.tv_call_status);
        TestServer.await(() -> status.getTag(R.id.callTimer) != null);
    }

    @Test
    public void incomingCallRingsIsAnsweredMutedAndHungUp() throws Exception {
        register("01", "02");
        // Bob's manager is created as caller before the app hears of the call.
        PeerCall bobCall = new PeerCall(true);
        // A CALL_INITIATE without a payload makes the app open the incoming call screen.
        send(CALL_INITIATE, null);
        CallActivity call = startedCall();
        assertEquals(call.getString(R.string.incoming_call), ((TextView) call.findViewById(R.id.tv_call_status)).getText().toString());
        assertEquals(View.VISIBLE, call.findViewById(R.id.iv_accept).getVisibility());

        // Accepting sends CALL_ACCEPTED to Bob; only then does Bob's manager call, and receive()
        // takes the app's reply payload.
        call.findViewById(R.id.iv_accept).performClick();
        push(CALL_ACCEPTED);
        bobCall.rtc.call(bobCall);
        bobCall.receive();
        assertTrue(bobCall.connected);
        awaitConnected(call);

        call.findViewById(R.id.iv_microphone).performClick();
        // The microphone button mutes through the system AudioManager.
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());

        // Hanging up sends CALL_ENDED, followed by a CALL_DATA payload that brings Bob's manager
        // to the disconnected state.
        call.findViewById(R.id.iv_call_end).performClick();
        push(CALL_ENDED);
        bobCall.receive();
        assertTrue(bobCall.disconnected);
    }

    @Test
    public void outgoingCallFromChatConnectsAndRemoteHangUpLeavesCallMessage() throws Exception {
        register("11", "12");
        // Bob must be a known contact first, so the chat opens with him as a member.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chatWithId", knownContact(bob));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        chat.findViewById(R.id.iv_knocking_call).performClick();
        // The call icon opens a dialog, and tv_two in that dialog starts the call.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_two).performClick();
        CallActivity call = startedCall();

        // The app announces the call to Bob before Bob's manager exists, so Bob is created as the
        // callee.
        push(CALL_INITIATE);
        PeerCall bobCall = new PeerCall(false);
        send(CALL_ACCEPTED, null);
        bobCall.rtc.call(bobCall);
        bobCall.receive();
        assertTrue(bobCall.connected);
        awaitConnected(call);

        // Bob hangs up locally, then tells the app with CALL_ENDED.
        bobCall.rtc.hangup();
        send(CALL_ENDED, null);
        TestServer.await(() -> "Call Ended".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, call.findViewById(R.id.iv_call_end).getVisibility());
        call.findViewById(R.id.iv_go_back).performClick();
        Realm realm = RealmDBHelper.getRealm();
        Message record = RealmMessageDBHelper.getMessagesByUser(realm, bob.userId).last();
        // The last message in Bob's chat must read like "Call 00:07"; its text is also used as the
        // failure message.
        assertTrue(record.realmGet$msgText(), record.realmGet$msgText().matches("Call \\d\\d:\\d\\d"));
    }

    @Test
    public void callToOfflineContactEndsUnanswered() throws Exception {
        register("21", "22");
        String bobId = knownContact(bob);
        // With Bob's socket closed, nobody answers the app's call.
        bob.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("callWithId", bobId);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        assertEquals(call.getString(R.string.connecting), ((TextView) call.findViewById(R.id.tv_call_status)).getText().toString());

        // Passing CALL_PICK_WAIT_DELTA stands for the whole wait having passed, so the test does
        // not sleep.
        call.onTimerTick(CallActivity.CALL_PICK_WAIT_DELTA);
        TestServer.await(call::isFinishing);
        assertEquals("Call Not Picked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nonMemberGetsACallLink() throws Exception {
        register("31", "32");
        // A contact saved as a non-member makes the call option offer a link instead of ringing.
        RealmContactDBHelper.saveNonWaferContact(RealmDBHelper.getRealm(), "4915100001239");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chatWithId", "4915100001239");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        chat.findViewById(R.id.iv_knocking_call).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_two).performClick();
        // The dialog with the copy-link view appears only after the server answers, so the test
        // waits for it.
        TestServer.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_copy_link) != null);

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().matches("https://chat.messenger.example/nwc/\\w+"));
        // Starting the call also sets initCallOnResumeTs to a positive value.
        assertTrue(chat.initCallOnResumeTs > 0);
    }
}

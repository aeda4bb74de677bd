package com.talsatec.app.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvaTra.FileHandler;
import com.talsatec.MainApplication;
import com.talsatec.R;
import com.talsatec.app.activity.BaseActivity;
import com.talsatec.app.waferTab.TabActivity;
import com.talsatec.database.builders.MessageBuilder;
import com.talsatec.database.helper.RealmContactDBHelper;
import com.talsatec.database.helper.RealmMessageDBHelper;
import com.talsatec.database.models.Contact;
import com.talsatec.database.models.Message;
import com.talsatec.enums.AppBroadCastEvent;
import com.talsatec.enums.WSNotificationType;
import com.talsatec.permisson.PermissionCallBack;
import com.talsatec.permisson.PermissionManager;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;
import com.norlelor.packets.notification.WSPrivNotification;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for one call with the contact named by the "callWithId" extra. Signalling goes as WS call
 * notifications, and media runs through WaferRTCCallManager.
 */
public class CallActivity extends BaseActivity implements View.OnClickListener, OnWSResponseListener,
        PermissionCallBack, WaferRTCCallManager.WaferRTCCallManagerDelegate {

    private static final String TAG = "CallActivity";
    private static final long ONE_SECOND = 1000;

    private ImageView iv_profile_pic, iv_call_end, iv_accept, iv_microphone, iv_speaker;
    private TextView tv_contact_name, tv_call_status, tv_contact_frag_header;
    private LinearLayout ll_call_management;

    private boolean incomingCall;
    private String callWithId;
    private Contact contactData;

    private FileHandler fileHandler;
    private boolean callStarted;
    private CallRinger ringer;
    private Timer timer;
    private CallTimerTask timerTask;
    /**
     * Starts as missed, so leaving before any accept, decline or connect records a missed call.
     */
    private CallStatus callStatus = CallStatus.missed;

    private AudioManager audioManager;
    /**
     * MIN_VALUE means no audio mode is saved. clearCallState restores the mode only when one was
     * saved, then resets this, so calling it again does not reapply an old mode.
     */
    private int savedAudioMode = Integer.MIN_VALUE;
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger.debug(TAG, "onAudioFocusChange: " + focusChange);
        }
    };

    /**
     * 2 * 60 * 1000 = 120000 ms. This is checked in onTimerTick only while callStarted is false.
     */
    public static final long CALL_PICK_WAIT_DELTA = 2 * 60 * 1000; // 2 minutes of wait time

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_wafer_call);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        ringer = new CallRinger(this);

        bindViewParams();

        // Must run before the lines below that read contactData.
        getIntentData();

        //Set All broadcast to receive
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppBroadCastEvent.PRESENCE_UPDATE.name());
        // Unregistered in onDestroy; keep the two calls paired.
        registerReceiver(mBroadCastReceiver, intentFilter);

        tv_contact_frag_header.setText(R.string.free_wafer_call);
        tv_contact_name.setText(contactData.realmGet$displayName());

        setVisibility(iv_microphone, false);
        setVisibility(iv_speaker, false);
        setVisibility(ll_call_management, false);

        fileHandler = MainApplication.getFileHandler();
        callManager = new WaferRTCCallManager(getApplicationContext());
        // Passes true only for outgoing calls.
        callManager.start(contactData.chatWithId(), !incomingCall);
    }

    private void bindViewParams() {
        tv_contact_frag_header = (TextView) findViewById(R.id.tv_contact_frag_header);
        View iv_go_back = findViewById(R.id.iv_go_back);

        tv_contact_name = (TextView) findViewById(R.id.tv_contact_name);
        tv_call_status = (TextView) findViewById(R.id.tv_call_status);

        iv_profile_pic = (ImageView) findViewById(R.id.iv_profile_pic);
        iv_accept = (ImageView) findViewById(R.id.iv_accept);

        ll_call_management = (LinearLayout) findViewById(R.id.ll_call_management);
        iv_microphone = (ImageView) findViewById(R.id.iv_microphone);
        iv_speaker = (ImageView) findViewById(R.id.iv_speaker);
        iv_call_end = (ImageView) findViewById(R.id.iv_call_end);

        Typeface typeface = MainApplication.getInstance().getAppTypeFace();
        tv_contact_name.setTypeface(typeface, Typeface.BOLD);
        tv_call_status.setTypeface(typeface);

        iv_go_back.setOnClickListener(this);

        iv_accept.setOnClickListener(this);
        iv_microphone.setOnClickListener(this);
        iv_speaker.setOnClickListener(this);
        iv_call_end.setOnClickListener(this);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        callWithId = intent.getStringExtra("callWithId");
        contactData = RealmContactDBHelper.getContactByNumberOrWaferId(getRealm(), callWithId);
        incomingCall = intent.getBooleanExtra("incomingCall", false);
    }

    private void onPresenceUpdate(String userId, String presence) {
        // The Realm object can be invalidated while this screen is open, so isValid is checked
        // before reading it.
        if (contactData != null && contactData.isValid() && userId.equals(contactData.chatWithId())) {
            Logger.debug(TAG, "onPresenceUpdate: " + contactData.realmGet$displayName() + " presence: " + presence);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MainApplication.getFileHandler().displayProfilePic(contactData, iv_profile_pic);
        // The call UI starts only from onAccessPermission. A denied permission finishes the
        // screen.
        PermissionManager.audioPermission(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadCastReceiver);

        clearCallState();
    }

    @Override
    public void onBackPressed() {
        clearCallState();
        storeCallStatus();
        if (isTaskRoot()) {
            Intent intent = new Intent(this, TabActivity.class);
            intent.putExtra("whichtab", TabActivity.TAB.RECENT_CHAT);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Receives presence update broadcasts
     */
    private final BroadcastReceiver mBroadCastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // valueOf throws for an action that is not an AppBroadCastEvent name. The filter
            // registers only PRESENCE_UPDATE.
            AppBroadCastEvent event = AppBroadCastEvent.valueOf(intent.getAction());
            ArrayList<String> params = intent.getStringArrayListExtra(event.name());
            // Expects exactly [userId, presence]. Lists of any other size are ignored.
            if (params.size() == 2) {
                onPresenceUpdate(params.get(0), params.get(1));
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_go_back:
                onBackPressed();
                break;

            case R.id.iv_accept:
                acceptCall();
                break;

            case R.id.iv_microphone:
                toggleMicrophone();
                break;

            case R.id.iv_speaker:
                toggleSpeaker();
                break;

            case R.id.iv_call_end:
                // An incoming call that is not yet connected is declined. Every other case sends
                // CALL_ENDED.
                if (incomingCall && !callStatus.isCallConnected()) {
                    declineCall();
                } else {
                    endCall();
                }
                break;
        }
    }

    private void toggleMicrophone() {
        // Mute is toggled at system level. The call manager work is posted to fileHandler so it
        // stays off the UI thread.
        final boolean mute = !audioManager.isMicrophoneMute();
        audioManager.setMicrophoneMute(mute);
        @DrawableRes int microphoneIconRes = mute ? R.drawable.call_muted : R.drawable.call_unmuted;
        iv_microphone.setImageResource(microphoneIconRes);
        fileHandler.submitTask(new Runnable() {
            @Override
            public void run() {
                callManager.setAudioEnabled(!mute);
            }
        });
    }

    private void toggleSpeaker() {
        boolean speaker = !audioManager.isSpeakerphoneOn();
        audioManager.setSpeakerphoneOn(speaker);
        @DrawableRes int speakerIconRes = speaker ? R.drawable.call_voice_speaker : R.drawable.call_voice_phone;
        iv_speaker.setImageResource(speakerIconRes);
    }

    /**
     * Callee side. Passing this as listener routes the server response through onWSResponse, which
     * sends CALL_ACCEPTED on to onCallAccepted.
     */
    public void acceptCall() {
        callStatus = CallStatus.ongoing;
        ringer.stop();
        stopTimer();
        tv_call_status.setText("00:00");
        setVisibility(iv_accept, false);
        sendCallRequest(WSNotificationType.CALL_ACCEPTED, null, this);
    }

    /**
     * Reached on both sides: by the caller when the remote CALL_ACCEPTED arrives, and by the
     * callee through the accept response.
     */
    public void onCallAccepted() {
        callStatus = CallStatus.ongoing;
        stopTimer();
        fileHandler.submitTask(new Runnable() {
            @Override
            public void run() {
                callManager.call(CallActivity.this);
            }
        });
        // Saved before setMode so clearCallState can restore the mode the device had.
        savedAudioMode = audioManager.getMode();
        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (incomingCall) {
            setVisibility(ll_call_management, true);
            setVisibility(iv_microphone, true);
            setVisibility(iv_speaker, true);
        }
        tv_call_status.setText("00:00");
        // From here on, timer ticks show elapsed time instead of checking the pick timeout.
        callStarted = true;
    }

    @Override
    public void onCallConnected() {
        Logger.debug(TAG, "onCallConnected");
        callStatus = CallStatus.ongoing;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ringer.stop();
                setVisibility(iv_accept, false);
                setVisibility(ll_call_management, true);
                setVisibility(iv_microphone, true);
                setVisibility(iv_speaker, true);
                startTimer();
            }
        });
    }

    @Override
    public void onCallDisconnected() {
        // Only an ongoing call becomes completed. Declined, rejected and missed are kept.
        if (callStatus != null && callStatus == CallStatus.ongoing) {
            callStatus = CallStatus.completed;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearCallState();
            }
        });
    }

    public void declineCall() {
        callStatus = CallStatus.declined;
        sendCallRequest(WSNotificationType.CALL_DECLINED, null, null);
        clearCallState();
        onBackPressed();
    }

    public void onCallDeclined() {
        callStatus = CallStatus.rejected;
        showToast("Call Declined");
        clearCallState();
        onBackPressed();
    }

    public void endCall() {
        if (callStatus != null && callStatus == CallStatus.ongoing) {
            callStatus = CallStatus.completed;
        }
        sendCallRequest(WSNotificationType.CALL_ENDED, null, null);

        // The local side follows the same path as a remote CALL_ENDED.
        onCallEnded();
    }

    public void onCallEnded() {
        if (callStatus != null && callStatus == CallStatus.ongoing) {
            callStatus = CallStatus.completed;
        }
        showToast("Call Ended");
        clearCallState();
        // A call that never started leaves the screen. A started one stays, with its controls
        // hidden.
        if (!callStarted) {
            onBackPressed();
        }
    }

    /**
     * Runs several times per call (end, back, destroy). Each step tolerates already being cleared,
     * and hangup is posted off the UI thread.
     */
    private void clearCallState() {
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        if (savedAudioMode != Integer.MIN_VALUE) {
            audioManager.setMode(savedAudioMode);
        }
        savedAudioMode = Integer.MIN_VALUE;
        fileHandler.submitTask(new Runnable() {
            @Override
            public void run() {
                callManager.hangup();
            }
        });
        ringer.stop();
        stopTimer();
        setVisibility(iv_call_end, false);
        setVisibility(iv_accept, false);
        setVisibility(ll_call_management, false);
    }

    private void startTimer() {
        // Cancels any earlier timer so only one runs. The first tick comes after 500 ms, then one
        // every second.
        stopTimer();
        timerTask = new CallTimerTask();
        timer = new Timer();
        timer.schedule(timerTask, 500, ONE_SECOND);
    }


    private void stopTimer() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            // Purge drops cancelled tasks before the timer thread is stopped.
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    private void setVisibility(View view, boolean visibility) {
        int tempVisibility = visibility ? View.VISIBLE : View.GONE;
        view.setVisibility(tempVisibility);
    }

    @Override
    public void sendPayload(String user, String payload) {
        sendCallRequest(user, WSNotificationType.CALL_DATA, payload, null);
    }

    public void sendCallRequest(WSNotificationType notificationType, String payload, OnWSResponseListener listener) {
        sendCallRequest(contactData.chatWithId(), notificationType, payload, listener);
    }

    public void sendCallRequest(String user, WSNotificationType notificationType, String payload, OnWSResponseListener listener) {
        WSManager connection = MainApplication.getAuthenticatedConnection();
        // With no authenticated connection the request is dropped without notice.
        if (connection != null) {
            connection.sendCallRequest(user, notificationType, payload, listener);
        }
    }

    @Override
    public void onCallEvent(WSNotificationType notificationType, String paylad, String userId) {
        super.onCallEvent(notificationType, paylad, userId);
        // Events from other users still reach super but do not touch this call.
        if (userId.equals(contactData.chatWithId())) {
            onCallEvent(notificationType, paylad);
        }
    }

    private void onCallEvent(WSNotificationType notificationType, String payload) {
        switch (notificationType) {
            case CALL_ACCEPTED:
                onCallAccepted();
                break;

            case CALL_ENDED:
                onCallEnded();
                break;

            case CALL_DECLINED:
                onCallDeclined();
                break;

            case CALL_DATA:
                callManager.onRemoteDataReceived(payload);
                break;
        }
    }

    @Override
    public void onWSResponse(WSPacket packet) {
        // Assumes every response to a call request is a WSPrivNotification. No payload is passed
        // on.
        WSPrivNotification notification = (WSPrivNotification) packet;
        WSNotificationType notificationType = notification.getNotificationType();
        onCallEvent(notificationType, null);
    }

    /**
     * Permission Section
     **/

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.onRequestPermissionResult(requestCode, grantResults, this);
    }

    @Override
    public void onAccessPermission(boolean permissionGranted, int permission) {
        if (permissionGranted) {
            initialiseView();
        } else {
            finish();
        }
    }

    private void initialiseView() {
        // On both sides this timer measures ring time for the pick timeout. onCallConnected
        // replaces it with a new one for call duration.
        startTimer();
        if (incomingCall) {
            //Listen for incoming call
            setVisibility(iv_accept, true);
            setVisibility(ll_call_management, false);
            tv_call_status.setText(R.string.incoming_call);
            ringer.play(AudioManager.STREAM_RING);
        } else {

            ringer.play(AudioManager.STREAM_VOICE_CALL);
            tv_call_status.setText(R.string.connecting);
            setVisibility(iv_accept, false);
            setVisibility(ll_call_management, false);

            //Intimate the receiver for call
            if (contactData.realmGet$isWafer()) {//Inform the other side only if it's a wafer contact
                sendCallRequest(WSNotificationType.CALL_INITIATE, null, null);
            }
        }
    }

    public void onTimerTick(final long delta) {
        // Runs on the Timer thread. Ticks are skipped while the view is detached, and UI changes
        // are posted to the view.
        if (tv_call_status.getWindowToken() != null) {
            tv_call_status.post(new Runnable() {
                @Override
                public void run() {
                    if (callStarted) {
                        String formattedTime = AppUtils.getFormattedTimeCounterFromMillis(delta);
                        tv_call_status.setText(formattedTime);
                        // The last shown duration is kept here so storeCallStatus can record it.
                        tv_call_status.setTag(R.id.callTimer, formattedTime);
                    } else if (delta >= CALL_PICK_WAIT_DELTA) {
                        showToast("Call Not Picked");
                        callStatus = CallStatus.missed;
                        clearCallState();
                        finish();
                    }
                }
            });
        }
    }

    public void storeCallStatus() {
        if (callStatus == null) {
            callStatus = incomingCall ? CallStatus.declined : CallStatus.rejected;
        }
        String status = null;
        switch (callStatus) {
            case rejected:
                status = getString(R.string.rejected);
                break;
            case declined:
                status = getString(R.string.declined);
                break;
            case missed:
                status = getString(R.string.missed);
                break;
            case ongoing:
            case completed:
                // The duration text becomes the status. If no tick ever showed one, the status
                // falls back to completed.
                status = (String) tv_call_status.getTag(R.id.callTimer);
                if (AppUtils.isEmpty(status)) {
                    status = getString(R.string.completed);
                }
                break;
        }
        if (!AppUtils.isEmpty(status)) {
            // Stored text is the "call" string, a space, then the status.
            String textData = String.format(Locale.getDefault(), "%s %s", getString(R.string.call), status);
            Message message = MessageBuilder.createNotification(null, contactData.chatWithId(), textData, System.currentTimeMillis());
            RealmMessageDBHelper.insertMessage(getRealm(), message);
        }
    }

    public String callWithId() {
        return callWithId;
    }

    private enum CallStatus {
        rejected, declined, missed, ongoing, completed;

        boolean isCallConnected() {
            return this == ongoing;
        }
    }


    private class CallTimerTask extends TimerTask {
        /**
         * Set when the task is created, so delta counts from the latest startTimer.
         */
        private long createdAt = System.currentTimeMillis();

        @Override
        public void run() {
            long delta = System.currentTimeMillis() - createdAt;
            onTimerTick(delta);
        }
    }

    private WaferRTCCallManager callManager;

    static {
        // A load failure is only logged, so the class still loads without these libraries.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("boringssl.cr");
            System.loadLibrary("protobuf_lite.cr");
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "Failed to load native dependencies: ", e);
        }
    }

    private void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}

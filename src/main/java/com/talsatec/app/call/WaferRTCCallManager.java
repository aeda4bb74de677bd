package com.talsatec.app.call;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Sets up one call's session with the other side and runs its audio. The two sides exchange
 * JSON payloads through the delegate's sendPayload (sent as CALL_DATA notifications) and
 * onRemoteDataReceived: the caller offers a session, the callee answers it, and both are then
 * connected; "bye" from either side disconnects the other. The audio device is a plain stand-in
 * here, as no media library is available; it only keeps its running and muted state.
 */
public class WaferRTCCallManager {

    public interface WaferRTCCallManagerDelegate {
        void onCallConnected();

        void onCallDisconnected();

        void sendPayload(String user, String payload);
    }

    private static final String TYPE = "type";
    private static final String SESSION = "session";
    private static final String OFFER = "offer";
    private static final String ANSWER = "answer";
    private static final String BYE = "bye";

    private enum State {idle, ready, offered, connected, closed}

    private State state = State.idle;
    private String remoteUser;
    private boolean isCaller;
    private String sessionId;
    /**
     * An offer that arrived before call() gave the callee its delegate.
     */
    private String pendingOffer;
    private WaferRTCCallManagerDelegate delegate;

    // The stand-in audio device.
    private boolean audioRunning;
    private boolean audioEnabled = true;

    public WaferRTCCallManager(Context context) {
    }

    public synchronized void start(String remoteUser, boolean isCaller) {
        this.remoteUser = remoteUser;
        this.isCaller = isCaller;
        sessionId = isCaller ? UUID.randomUUID().toString() : null;
        pendingOffer = null;
        state = State.ready;
    }

    /**
     * Runs on both sides once the call is accepted. The caller sends its offer; the callee answers
     * an offer that is already there, or the one still to come.
     */
    public synchronized void call(WaferRTCCallManagerDelegate delegate) {
        if (state != State.ready) {
            return;
        }
        this.delegate = delegate;
        if (isCaller) {
            state = State.offered;
            send(OFFER);
        } else if (pendingOffer != null) {
            answer(pendingOffer);
        }
    }

    public synchronized void onRemoteDataReceived(String payload) {
        String type;
        String session;
        try {
            JSONObject json = new JSONObject(payload);
            type = json.getString(TYPE);
            session = json.getString(SESSION);
        } catch (JSONException | NullPointerException e) {
            // Not a payload of this protocol.
            return;
        }
        if (OFFER.equals(type) && !isCaller && state == State.ready) {
            if (delegate == null) {
                pendingOffer = session;
            } else {
                answer(session);
            }
        } else if (ANSWER.equals(type) && state == State.offered && session.equals(sessionId)) {
            connect();
        } else if (BYE.equals(type) && state != State.closed
                && (session.equals(sessionId) || session.equals(pendingOffer))) {
            close();
            if (delegate != null) {
                delegate.onCallDisconnected();
            }
        }
    }

    /**
     * Enables or mutes the microphone of a running call.
     */
    public synchronized void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    /**
     * Ends the session and stops the audio. The other side is told when a session was set up.
     * Further calls do nothing.
     */
    public synchronized void hangup() {
        if (state == State.closed) {
            return;
        }
        if (delegate != null && sessionId != null && state != State.ready) {
            send(BYE);
        }
        close();
    }

    private void answer(String session) {
        sessionId = session;
        pendingOffer = null;
        send(ANSWER);
        connect();
    }

    private void connect() {
        state = State.connected;
        audioRunning = true;
        delegate.onCallConnected();
    }

    private void close() {
        state = State.closed;
        audioRunning = false;
    }

    private void send(String type) {
        try {
            JSONObject json = new JSONObject();
            json.put(TYPE, type);
            json.put(SESSION, sessionId);
            delegate.sendPayload(remoteUser, json.toString());
        } catch (JSONException ignored) {
            // Both values are strings, so this cannot happen.
        }
    }
}

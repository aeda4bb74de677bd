/*
 * Base for every message exchanged over the socket. A subclass fixes the message type and an
 * optional listener; getRequest then builds a key-to-value map from the type, the id and the
 * subclass parameters. On reply, setResponse stores the map, and processResponse extracts the
 * code, id and type, runs the subclass hook onResponse, and notifies the listener. The order
 * matters: processResponse reads only what setResponse stored, and treats a null map as a lost
 * connection.
 */
package com.norlelor.packets;

import android.os.Handler;
import android.os.Looper;

import com.talsatec.utils.AppUtils;
import com.norlelor.constants.WSApi;
import com.norlelor.constants.WSApiValues;
import com.norlelor.constants.WSKey;
import com.norlelor.constants.WSResultCode;
import com.norlelor.listeners.OnWSResponseListener;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class WSPacket {

    public final String TAG = getClass().getSimpleName();

    public Byte packetType;

    /******** PACKET SENT PARAMS *********/
    private String packetId;

    /******** PACKET RECEIVED ********/
    private Byte responseCode;

    private OnWSResponseListener onWSResponseListener;

    /**
     * Reply map set by setResponse; it is null until then, which processResponse reports as
     * ERROR_NO_CONNECTION.
     */
    protected Map<Byte, Object> received;
    /**
     * Created lazily by addRequestParam. LinkedHashMap keeps insertion order, so on the first
     * getRequest, PARAM_TYPE and PARAM_PACKET_ID precede the subclass parameters.
     */
    protected LinkedHashMap<Byte, Object> request;

    /**
     * Takes the packet id from AppUtils.getUUID4 and delegates to the full constructor.
     */
    public WSPacket(Byte packetType, OnWSResponseListener onWSResponseListener) {
        this(packetType, AppUtils.getUUID4(), onWSResponseListener);
    }

    public WSPacket(Byte packetType, String packetId, OnWSResponseListener onWSResponseListener) {
        this.packetType = packetType;
        this.packetId = packetId;
        this.onWSResponseListener = onWSResponseListener;

    }

    public WSPacket(Byte packetType, String packetId) {
        this(packetType, packetId, null);
    }

    /**
     * A null key is ignored and a null value removes the key. For example,
     * addRequestParam(PARAM_PASS, null) drops any password entry instead of storing null. The map
     * is created even when the key is null.
     */
    protected void addRequestParam(Byte key, Object value) {
        if (request == null) {
            request = new LinkedHashMap<>();
        }

        if (key != null) {
            if (value == null) {
                request.remove(key);
            } else {
                request.put(key, value);
            }
        }
    }

    /**
     * Final, so type and id are always written before the subclass hook runs. Calling it again
     * rewrites the same keys and reruns addSubParams, updating entries in place. It returns the
     * live map rather than a copy.
     */
    public final LinkedHashMap<Byte, Object> getRequest() {
        this.addRequestParam(WSKey.PARAM_TYPE, packetType);
        this.addRequestParam(WSKey.PARAM_PACKET_ID, packetId);
        addSubParams();
        return request;
    }

    public void addSubParams() {
    }

    public String getId() {
        return packetId;
    }

    public void setResponse(Map<Byte, Object> response) {
        this.received = response;
    }

    /**
     * With no reply, the code becomes ERROR_NO_CONNECTION and onResponse is skipped, so subclasses
     * never see a null map. Otherwise, when the reply lacks a field or holds it as another class,
     * the code defaults to SERVER_PUSH, the id keeps its old value and the type becomes
     * WSApi.ERROR.
     */
    public final void processResponse() {
        if (received == null) {
            responseCode = WSResultCode.ERROR_NO_CONNECTION;
            onResponseProcessed();
        } else {
            this.responseCode = getResponseField(Byte.class, WSKey.PARAM_CODE, WSResultCode.SERVER_PUSH);
            this.packetId = getResponseField(String.class, WSKey.PARAM_PACKET_ID, packetId);
            this.packetType = getResponseField(Byte.class, WSKey.PARAM_TYPE, WSApi.ERROR);

            onResponse();

            onResponseProcessed();
        }
    }

    public void onResponse() {
    }

    /**
     * When a main looper exists, a new Handler on it puts the callback on the UI thread. Without
     * one, the listener runs synchronously on the thread that called processResponse.
     */
    private void onResponseProcessed() {
        if (onWSResponseListener != null) {
            Handler handler = getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onWSResponseListener.onWSResponse(WSPacket.this);
                    }
                });
            } else {
                onWSResponseListener.onWSResponse(this);
            }
        }
    }

    public Handler getHandler() {
        Looper looper = Looper.getMainLooper();
        return looper == null ? null : new Handler(looper);
    }

    /**
     * Only processResponse stores a code, so before it runs this returns SERVER_PUSH.
     */
    public byte getResponseCode() {
        return responseCode == null ? WSResultCode.SERVER_PUSH : responseCode;
    }

    /**
     * Unlike getResponseCode, this returns false before processResponse runs rather than matching
     * the SERVER_PUSH default.
     */
    public boolean isResponseType(byte responseType) {
        return responseCode != null && responseCode.byteValue() == responseType;
    }

    public boolean isServerPush() {
        return WSResultCode.SERVER_PUSH == getResponseCode();
    }

    /**
     * Any Number under PARAM_ACK counts, so an Integer 1 and a Byte 1 both mean true; an absent or
     * different value means false.
     */
    public boolean shouldAck() {
        Number shouldAck = getResponseField(Number.class, WSKey.PARAM_ACK);
        return shouldAck != null && shouldAck.byteValue() == WSApiValues.TRUE;
    }

    public boolean isSuccess() {
        return getResponseCode() == WSResultCode.SUCCESS;
    }

    public boolean isConnectionError() {
        return WSResultCode.ERROR_NO_CONNECTION == getResponseCode();
    }

    public boolean isAlreadyTaken() {
        return WSResultCode.ERROR_ALREADY_TAKEN == getResponseCode();
    }

    public boolean isNotExist() {
        return WSResultCode.ERROR_USER_NOT_EXIST == getResponseCode();
    }

    public Object getResponseField(byte key) {
        return getResponseField(key, null);
    }

    /**
     * defVal applies only when no reply is stored; with a reply, a missing key yields null.
     */
    public Object getResponseField(byte key, Object defVal) {
        return received != null ? received.get(key) : defVal;
    }

    public <T> T getResponseField(Class<T> type, byte key) {
        return getResponseField(type, key, null);
    }

    public <T> T getResponseField(Class<T> type, byte key, T defVal) {
        return getResponseField(type, received, key, defVal);
    }

    /**
     * Returns defVal when the map is null, the key is absent, or the value is not an instance of
     * type. No conversion is done, so an Integer stored where Byte is requested yields defVal. The
     * byte key is boxed to Byte for the lookup, so maps keyed by another number type will not
     * match.
     */
    public static <T> T getResponseField(Class<T> type, Map response, byte key, T defVal) {
        if (response != null) {
            Object field = response.get(key);
            if (field != null && type.isInstance(field)) {
                return type.cast(field);
            }
        }
        return defVal;
    }
}

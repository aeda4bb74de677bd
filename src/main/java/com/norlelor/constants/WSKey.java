/*
 * Maps each request or response parameter to a one-byte key in the maps that WSPacket builds and
 * reads. A packet's addSubParams puts values under these keys, getRequest adds PARAM_TYPE and
 * PARAM_PACKET_ID, and the response accessors look fields up by the same byte. Keys are grouped by
 * feature but not numbered in order, so check a new key against the whole table. A duplicate byte
 * would make two parameters overwrite each other in the request map.
 */
package com.norlelor.constants;

public final class WSKey {

    // KEY FOR DATA
    public static final byte PARAM_TYPE = 8;

    /******** USER ********/
    public static final byte PARAM_USERS = 7;
    public static final byte PARAM_CONTACTS = 21;
    public static final byte PARAM_COUNT = 20;
    public static final byte PARAM_FORCE_LIKED = 29;
    public static final byte PARAM_LIKED = 28;
    public static final byte PARAM_NEW_CONTACTS = 4;
    public static final byte PARAM_NUM = 10;
    /**
     * Links a reply to its request: getRequest sends the packet id here, and processResponse keeps
     * the id found in the reply, or the previous id if the reply has none.
     */
    public static final byte PARAM_PACKET_ID = 19;
    public static final byte PARAM_PASS = 12;
    public static final byte PARAM_PRESENCE = 25;
    public static final byte PARAM_TIMESTAMP = 24;
    public static final byte PARAM_USER = 11;
    public static final byte PARAM_SUBSCRIBE = 22;
    public static final byte PARAM_UNSUBSCRIBE = 23;

    /******** ONE TO ONE **********/

    public static final byte PARAM_TEXT_MSG = 33;
    public static final byte PARAM_PHOTO_MSG = 32;
    public static final byte PARAM_SKETCH_MSG = 31;
    public static final byte PARAM_AUDIO_MSG = 34;
    public static final byte PARAM_VIDEO_MSG = 35;
    public static final byte PARAM_THUMB_MSG = 36;
    public static final byte PARAM_STICKER_MSG = 37;

    /**
     * Holds the WSResultCode byte of a reply; when it is absent, processResponse stores
     * SERVER_PUSH instead.
     */
    public static final byte PARAM_CODE = 9;
    public static final byte PARAM_NOTI_SUB_TYPE = 38;
    public static final byte PARAM_MESSAGE_SUB_TYPE = 30;
    public static final byte PARAM_ROOM = 6;
    public static final byte PARAM_ROOM_NAME = 5;
    public static final byte PARAM_ROOMS = 3;
    public static final byte PARAM_AVATAR_UPDATE = 16;
    public static final byte PARAM_PROFILE_STATUS = 18;
    public static final byte PARAM_PROFILE_NAME = 15;
    /**
     * WSAccountAuthenticate and WSAccountVerify both send the int 20 under this key.
     */
    public static final byte PARAM_DEVICE_VERSION = 110;

    /******** S3 ********/

    public static final byte PARAM_S3_POLICY = 40;
    public static final byte PARAM_S3_SIGNATURE = 41;
    public static final byte PARAM_S3_BUCKET = 42;
    public static final byte PARAM_S3_KEY = 43;
    public static final byte PARAM_S3_URL = 44;
    public static final byte PARAM_HTTP_RESOURCE_URL = 45;
    public static final byte PARAM_S3_HOST = 46;

    /********* PUSH ********/

    public static final byte PARAM_PUSH_TOKEN = 50;
    public static final byte PARAM_PUSH_TOKEN_TYPE = 51;
    public static final byte PARAM_PUSH_SOUND= 52;
    public static final byte PARAM_PUSH_SOUND_TYPE = 53;

    /********* RESPONSE ********/

    public static final byte PARAM_ERROR_REASON = 90;
    /**
     * WSPacket.shouldAck reads this key as any Number and compares its byte value with
     * WSApiValues.TRUE.
     */
    public static final byte PARAM_ACK = (byte) 60;
    public static final byte PARAM_ACK_ID = (byte) 61;
    public static final byte PARAM_CALL_PAYLOAD = (byte) 62;

    public static final byte PARAM_OFFLINE_MSG = (byte) 80;

    /********* AUDIO VIDEO MSG ********/

    public static final byte PARAM_AUDIO_DURATION = 100;
    public static final byte PARAM_VIDEO_DURATION = 101;

    /********* NEXMO KEYS ********/

    public static final byte PARAM_NEXMO_ID = 70;
    public static final byte PARAM_NEXMO_CODE = 71;
    public static final byte PARAM_NEXMO_TRIES = 72;


}

/*
 * Defines the one-byte message-type codes that select each request or push on the wire. A WSPacket
 * subclass passes one of these to the base constructor, getRequest sends it under
 * WSKey.PARAM_TYPE, and processResponse reads the type back from the reply. Codes are grouped by
 * feature, and each value must stay distinct because one byte alone picks the operation.
 */
package com.norlelor.constants;

/**
 * Collection of wire protocol APIs
 */

public final class WSApi {

    /**
     * Fallback packet type used by WSPacket.processResponse when a reply carries no Byte under
     * PARAM_TYPE.
     */
    public static final byte ERROR = -1;

    /******** ACCOUNT ********/
    //messageType
    public static final byte ACCOUNT_CHECK = 18;
    public static final byte ACCOUNT_DELETE = 19;
    public static final byte ACCOUNT_REGISTER = 20;
    public static final byte ACCOUNT_VERIFY = 21;
    public static final byte ACCOUNT_AUTHENTICATE = 22;
    public static final byte ACCOUNT_PROFILE_SET = 30;
    public static final byte ACCOUNT_PROFILE_GET = 31;

    /******** S3 ********/
    public static final byte AMAZON_S3_GET_UPLOAD = 40;
    public static final byte AMAZON_S3_GET_DOWNLOAD = 41;

    /******** CONTACT ********/
    //messageType
    public static final byte CONTACTS_ADD = 50;
    public static final byte CONTACT_PRESENCE = 51;

    /******** PUSH ********/
    public static final byte PUSH_CONTACT_PROFILE = 52;
    public static final byte PUSH_CONTACT_PRESENCE = 53;
    public static final byte PUSH_ROOM_ADD = 54;
    public static final byte PUSH_ROOM_LEAVE = 55;
    public static final byte PUSH_ROOM_UPDATE = 56;

    /******** NOTIFICATION ********/
    //messageType
    public static final byte NOTIFICATION_REGISTER = 70;

    /******** MESSAGE ********/
    //messageType
    public static final byte MSG_PRIV_DATA = 60;
    public static final byte MSG_PRIV_NOTI = 61;
    public static final byte MSG_POLL_OFFLINE = 62;
    public static final byte MSG_ROOM_DATA = 63;
    public static final byte MSG_ROOM_NOTI = 64;
    public static final byte MSG_SHARE = 65;
    public static final byte MSG_NON_WAFER = 66;

    /******** CALL ********/
    //messageType
    public static final byte CALL_NON_WAFER = 67;

    /******** GROUP ********/
    public static final byte GROUP_CREATE = (byte) 80;
    public static final byte GROUP_ADD_MEMBERS = (byte) 81;
    public static final byte GROUP_REMOVE_MEMBER = (byte) 82;
    public static final byte GROUP_UPDATE = (byte) 83;
    public static final byte GROUP_MUTE = (byte) 84;
    public static final byte GROUP_FETCH = (byte) 85;
    public static final byte GROUP_FETCH_ALL = (byte) 86;

    /******** STREAM ********/
    public static final byte STREAM_ACK = (byte) 90;
}

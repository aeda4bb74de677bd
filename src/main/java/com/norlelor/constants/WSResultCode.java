/*
 * Lists the byte codes a reply carries under WSKey.PARAM_CODE. WSPacket.processResponse stores
 * that code, and helpers such as isSuccess, isAlreadyTaken and isNotExist compare it against these
 * values.
 */
package com.norlelor.constants;

public final class WSResultCode {

    /*********** THESE CODES REPRESENT KEY PARAM_CODE *********/

    public static final byte SUCCESS = 0;


    public static final byte FRIEND_ADDED = 1;


    public static final byte HAS_MORE_OFFLINE_MSGS = 2;

    /* OFFLINE CODES */
    public static final byte OFFLINE = 3;
    public static final byte OFFLINE_DELIVERED_LATER = 4;
    public static final byte OFFLINE_NOT_DELIVERED_LATER = 5;
    public static final byte OFFLINE_QUEUE_FULL_MSG_DROPPED = 6;


    /**
     * Set locally by processResponse when no response map was supplied, so isConnectionError can
     * tell a missing reply from a server error.
     */
    public static final byte ERROR_NO_CONNECTION = (byte) 99;

    /* GENERAL ERROR */
    public static final byte UNKNOWN_ERROR = (byte) 100;

    /*PHONE NUMBER VERIFICATION ERROR */

    public static final byte ERROR_ALREADY_TAKEN = (byte) 50;
    public static final byte ERROR_NEXMO = (byte) 51;
    public static final byte ERROR_INVALID_SYNTAX = (byte) 52;
    public static final byte ERROR_TOKEN_NOT_MATCH = (byte) 53;
    public static final byte ERROR_USER_PASS_INVALID = (byte) 54;
    public static final byte ERROR_WEAK_PASSWORD = (byte) 55;
    public static final byte ERROR_INVALID_NUMBER = (byte) 56;
    public static final byte ERROR_USER_NOT_EXIST = (byte) 57;
    public static final byte ERROR_BAD_REQUEST = (byte) 58;
    public static final byte LIMIT_EXCEEDED = (byte) 59;
    public static final byte ERROR_ACCOUNT_DELETED = (byte) 60;


    // INTERNAL USE ONLY
    public static final byte SERVER_PUSH = (byte) 101;
}

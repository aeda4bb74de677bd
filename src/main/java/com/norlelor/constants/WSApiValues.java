package com.norlelor.constants;

/**
 * APIs might return true/false/error for queries. They are represented as simple bytes
 * The class is the enum for those values
 */

public class WSApiValues {
    public static final byte FALSE = 0;
    public static final byte TRUE = 1;
    /**
     * This differs from WSApi.ERROR (-1).
     */
    public static final byte ERROR = -2;

    /**
     * Sent as PARAM_PUSH_TOKEN_TYPE by the authenticate and verify packets.
     */
    public static final byte GOOGLE_TOKEN = 2;
}

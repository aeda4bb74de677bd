package com.talrato.bert;

/**
 * Version byte and tags of the Erlang external term format, shared by BertEncoder and BertDecoder.
 */
public final class DistributionHeader {

    /**
     * OLD is minor version 0 (floats as FLOAT_EXT text, latin-1 atoms); NEW writes NEW_FLOAT_EXT
     * and UTF-8 atoms. The decoder reads both.
     */
    public enum VERSION {
        OLD, NEW
    }

    static final int MAGIC = 131;
    static final int NEW_FLOAT = 70;
    static final int SMALL_INTEGER = 97;
    static final int INTEGER = 98;
    static final int FLOAT = 99;
    static final int ATOM = 100;
    static final int SMALL_TUPLE = 104;
    static final int LARGE_TUPLE = 105;
    static final int NIL = 106;
    static final int STRING = 107;
    static final int LIST = 108;
    static final int BINARY = 109;
    static final int SMALL_BIG = 110;
    static final int LARGE_BIG = 111;
    static final int SMALL_ATOM = 115;
    static final int MAP = 116;
    static final int ATOM_UTF8 = 118;
    static final int SMALL_ATOM_UTF8 = 119;

    private DistributionHeader() {
    }
}

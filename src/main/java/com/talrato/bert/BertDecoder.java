/*
 * Parses one term by recursive descent. decodeAny checks the version byte and that nothing follows
 * the term, decode reads one tag and dispatches on it, and the list, tuple and map readers call
 * decode again for each element. A binaryAsString flag travels down the recursion, and once it is
 * set for the value under a selected key it holds for everything nested inside. Four-byte counts
 * pass through length(), and short reads raise BufferUnderflowException, which decodeAny reports
 * as IllegalArgumentException.
 */
package com.talrato.bert;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.talrato.bert.DistributionHeader.*;

/**
 * Reads Erlang external terms. Integers become the smallest of Byte, Integer, Long and BigInteger
 * that holds them, floats Double, true/false Boolean, other atoms String or Atom, binaries byte[]
 * (String under the keys given to addBinaryValuesAsStringForKey), strings String, lists ArrayList,
 * tuples BertTuple and maps LinkedHashMap. Malformed input throws IllegalArgumentException.
 */
public class BertDecoder extends Bert {

    /**
     * An atom read while decodeAtomAsString is off. BertEncoder writes it back as an atom.
     */
    public static final class Atom {
        private final String name;

        public Atom(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Atom && ((Atom) o).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            // Returns the bare name, which BertEncoder writes as the atom's text and mapKey uses
            // as a string key.
            return name;
        }
    }

    public Object decodeAny(byte[] data) {
        // An empty array fails at the first get with BufferUnderflowException and so is reported
        // as a truncated term.
        ByteBuffer in = ByteBuffer.wrap(data);
        try {
            if ((in.get() & 0xff) != MAGIC) {
                throw new IllegalArgumentException("Missing version byte 131");
            }
            Object term = decode(in, false);
            if (in.hasRemaining()) {
                throw new IllegalArgumentException(in.remaining() + " bytes after the term");
            }
            return term;
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("Truncated term", e);
        }
    }

    /**
     * binaryAsString holds inside the value of a key given to addBinaryValuesAsStringForKey.
     */
    private Object decode(ByteBuffer in, boolean binaryAsString) {
        int tag = in.get() & 0xff;
        switch (tag) {
            case SMALL_INTEGER:
                // The small form carries an unsigned byte, so 200 comes back as Integer and 5 as
                // Byte.
                return number(in.get() & 0xff);
            case INTEGER:
                return number(in.getInt());
            case SMALL_BIG:
                return big(in, in.get() & 0xff);
            case LARGE_BIG:
                return big(in, length(in));
            case NEW_FLOAT:
                return in.getDouble();
            case FLOAT:
                // The 31-byte text is padded with zero bytes, and trim removes them because it
                // strips every char at or below space.
                return Double.valueOf(new String(bytes(in, 31), StandardCharsets.ISO_8859_1).trim());
            case ATOM:
            case SMALL_ATOM:
            case ATOM_UTF8:
            case SMALL_ATOM_UTF8:
                // ATOM and ATOM_UTF8 have a two-byte unsigned length and the SMALL forms a
                // one-byte length.
                int size = tag == ATOM || tag == ATOM_UTF8 ? in.getShort() & 0xffff : in.get() & 0xff;
                Charset charset = tag == ATOM || tag == SMALL_ATOM ? StandardCharsets.ISO_8859_1 : utf8Charset;
                return atom(new String(bytes(in, size), charset));
            case BINARY:
                byte[] binary = bytes(in, length(in));
                return binaryAsString ? new String(binary, utf8Charset) : binary;
            case STRING:
                return new String(bytes(in, in.getShort() & 0xffff), StandardCharsets.ISO_8859_1);
            case NIL:
                return new ArrayList<>();
            case LIST:
                return list(in, length(in), binaryAsString);
            case SMALL_TUPLE:
                return tuple(in, in.get() & 0xff, binaryAsString);
            case LARGE_TUPLE:
                return tuple(in, length(in), binaryAsString);
            case MAP:
                int arity = length(in);
                Map<Object, Object> map = newMap(arity);
                for (int i = 0; i < arity; i++) {
                    // The key is read with the inherited flag and passed through mapKey before it
                    // decides how the value is read. A repeated key overwrites the value but keeps
                    // its first position.
                    Object key = mapKey(decode(in, binaryAsString));
                    map.put(key, decode(in, binaryAsString || shouldDecodeBinaryAsStringForKey(key)));
                }
                return map;
            default:
                throw new IllegalArgumentException("Unknown tag " + tag);
        }
    }

    private Object number(long value) {
        // Picks the narrowest box: -128..127 gives Byte, the rest of the int range Integer, and
        // anything else Long.
        if (value == (byte) value) {
            return (byte) value;
        }
        if (value == (int) value) {
            return (int) value;
        }
        return value;
    }

    private Object big(ByteBuffer in, int n) {
        boolean negative = in.get() != 0;
        byte[] magnitude = new byte[n];
        // Wire digits come least significant first, so writing them from the end builds the
        // big-endian magnitude that BigInteger expects.
        for (int i = n - 1; i >= 0; i--) {
            magnitude[i] = in.get();
        }
        BigInteger value = new BigInteger(1, magnitude);
        value = negative ? value.negate() : value;
        // Values of at most 63 bits shrink through number, so a one-digit bignum for -5 comes back
        // as Byte -5.
        return value.bitLength() < 64 ? number(value.longValue()) : value;
    }

    private Object atom(String name) {
        if ("true".equals(name) || "false".equals(name)) {
            return Boolean.valueOf(name);
        }
        return decodeAtomAsString ? name : new Atom(name);
    }

    private Object list(ByteBuffer in, int n, boolean binaryAsString) {
        List<Object> list = new ArrayList<>(n);
        boolean propList = true;
        for (int i = 0; i < n; i++) {
            Object element = decode(in, binaryAsString);
            // Stays true only while every element is a tuple that isKV accepts. A LIST of zero
            // elements keeps it true and so becomes an empty map.
            propList &= element instanceof BertTuple && ((BertTuple) element).isKV();
            list.add(element);
        }
        if ((in.get() & 0xff) != NIL) {
            throw new IllegalArgumentException("Improper list");
        }
        if (!decodePropListsAsMap || !propList) {
            return list;
        }
        Map<Object, Object> map = newMap(n);
        for (Object element : list) {
            BertTuple pair = (BertTuple) element;
            // The first element of each pair, passed through mapKey, is the key, and a later pair
            // with the same key wins.
            map.put(mapKey(pair.get(0)), pair.get(1));
        }
        return map;
    }

    /**
     * In a two-element tuple the second element is the value of the first, as in a proplist.
     */
    private BertTuple tuple(ByteBuffer in, int n, boolean binaryAsString) {
        BertTuple tuple = new BertTuple();
        for (int i = 0; i < n; i++) {
            // i == 1 is tested before tuple.get(0), so the already decoded first element is read
            // only once it exists.
            boolean asString = binaryAsString || (n == 2 && i == 1 && shouldDecodeBinaryAsStringForKey(mapKey(tuple.get(0))));
            tuple.add(decode(in, asString));
        }
        return tuple;
    }

    private Map<Object, Object> newMap(int size) {
        if (size > maxMapElements) {
            throw new IllegalArgumentException("Map of " + size + " elements exceeds " + maxMapElements);
        }
        return new LinkedHashMap<>();
    }

    private Object mapKey(Object key) {
        // With decodeMapKeysAsString, binaries become UTF-8 text and other keys their
        // String.valueOf, so 7 becomes "7" and an atom its name.
        if (!decodeMapKeysAsString || key instanceof String) {
            return key;
        }
        return key instanceof byte[] ? new String((byte[]) key, utf8Charset) : String.valueOf(key);
    }

    private int length(ByteBuffer in) {
        int n = in.getInt();
        // The count is read signed, so a count of 2^31 or more comes out negative, and the message
        // masks it back to unsigned. Each counted element or byte takes at least one byte, so a
        // count above the bytes left cannot fit.
        if (n < 0 || n > in.remaining()) {
            throw new IllegalArgumentException("Bad length " + (n & 0xffffffffL));
        }
        return n;
    }

    private byte[] bytes(ByteBuffer in, int n) {
        byte[] bytes = new byte[n];
        in.get(bytes);
        return bytes;
    }
}

/*
 * Serialises into one growable byte array. encodeAny resets position and writes the version byte,
 * encode dispatches on the value's type, and the tuple, list and map writers call encode again for
 * each element. Every byte goes through put or putBytes, which grow the buffer via ensure, and
 * multi-byte numbers are written big-endian. minorVersion and the encode options from Bert choose
 * between alternative forms.
 */
package com.talrato.bert;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.talrato.bert.DistributionHeader.*;

/**
 * Writes Java values as Erlang external terms: whole numbers as integers or bignums, floats,
 * Boolean as an atom, String as a binary or a string, byte[] as a binary, BertTuple as a tuple,
 * List as a list and Map as a map or proplist.
 */
public class BertEncoder extends Bert {

    /**
     * Grown by ensure and never shrunk, so one large term keeps the buffer large for later calls.
     */
    private byte[] buffer = new byte[1024];
    private int position;

    @Override
    protected void setBufferSize(int bufferSize) {
        buffer = new byte[bufferSize];
    }

    /**
     * The buffer is reused by every call and grows when a term does not fit; a copy is returned.
     */
    public synchronized byte[] encodeAny(Object term) {
        // Rewinding position is the whole reset, and synchronized keeps two threads from
        // interleaving writes into the shared buffer.
        position = 0;
        put(MAGIC);
        encode(term);
        return Arrays.copyOf(buffer, position);
    }

    private void encode(Object term) {
        // Order matters here: BertTuple is tested before List, since encodeTuple takes it as a
        // List, so tuples are not written as lists.
        if (term instanceof Byte || term instanceof Short || term instanceof Integer || term instanceof Long) {
            encodeLong(((Number) term).longValue());
        } else if (term instanceof BigInteger) {
            encodeBig((BigInteger) term);
        } else if (term instanceof Float || term instanceof Double) {
            encodeDouble(((Number) term).doubleValue());
        } else if (term instanceof Boolean || term instanceof BertDecoder.Atom) {
            encodeAtom(term.toString());
        } else if (term instanceof String) {
            encodeString((String) term);
        } else if (term instanceof byte[]) {
            encodeBinary((byte[]) term);
        } else if (term instanceof BertTuple) {
            encodeTuple((BertTuple) term);
        } else if (term instanceof List) {
            encodeList((List<?>) term);
        } else if (term instanceof Map) {
            encodeMap((Map<?, ?>) term);
        } else {
            throw new IllegalArgumentException("Cannot encode " + (term == null ? "null" : term.getClass().getName()));
        }
    }

    private void encodeLong(long value) {
        // Only 0..255 fits the unsigned one-byte form, so -1 goes out as a four-byte INTEGER and
        // values outside int as a bignum.
        if (value >= 0 && value <= 255) {
            put(SMALL_INTEGER);
            put((int) value);
        } else if (value == (int) value) {
            put(INTEGER);
            putInt((int) value);
        } else {
            encodeBig(BigInteger.valueOf(value));
        }
    }

    private void encodeBig(BigInteger value) {
        // Below 32 bits the value fits an int, so even a BigInteger uses the integer forms. -2^31
        // has bit length 31 and becomes INTEGER.
        if (value.bitLength() < 32) {
            encodeLong(value.longValue());
            return;
        }
        byte[] magnitude = value.abs().toByteArray();
        // toByteArray is two's complement, so a magnitude with its top bit set gets a leading zero
        // byte, which is skipped: 2^31 gives 00 80 00 00 00, start 1, n 4.
        int start = magnitude[0] == 0 ? 1 : 0;
        int n = magnitude.length - start;
        if (n <= 255) {
            put(SMALL_BIG);
            put(n);
        } else {
            put(LARGE_BIG);
            putInt(n);
        }
        put(value.signum() < 0 ? 1 : 0);
        // digits are little-endian
        for (int i = magnitude.length - 1; i >= start; i--) {
            put(magnitude[i]);
        }
    }

    private void encodeDouble(double value) {
        if (minorVersion == VERSION.OLD) {
            put(FLOAT);
            // Locale.ROOT keeps the decimal point a dot, and copyOf pads the text with zero bytes
            // to the 31 bytes the decoder reads and trims.
            putBytes(Arrays.copyOf(String.format(Locale.ROOT, "%.20e", value).getBytes(StandardCharsets.ISO_8859_1), 31));
        } else {
            put(NEW_FLOAT);
            long bits = Double.doubleToLongBits(value);
            putInt((int) (bits >>> 32));
            putInt((int) bits);
        }
    }

    private void encodeAtom(String name) {
        boolean utf8 = minorVersion != VERSION.OLD;
        byte[] bytes = name.getBytes(utf8 ? utf8Charset : StandardCharsets.ISO_8859_1);
        // Under NEW, names of up to 255 bytes take the one-byte-length form, while OLD always uses
        // ATOM with a two-byte length.
        if (utf8 && bytes.length <= 255) {
            put(SMALL_ATOM_UTF8);
            put(bytes.length);
        } else {
            put(utf8 ? ATOM_UTF8 : ATOM);
            putShort(bytes.length);
        }
        putBytes(bytes);
    }

    /**
     * Without encodeStringAsBinary a string goes out as STRING_EXT when it is latin-1 and at most
     * 65535 chars long, else as a list of code points, as Erlang writes a charlist.
     */
    private void encodeString(String value) {
        if (encodeStringAsBinary) {
            encodeBinary(value.getBytes(utf8Charset));
        } else if (value.length() <= 65535 && value.chars().allMatch(c -> c <= 255)) {
            put(STRING);
            // All chars are at most 255, so the char count equals the latin-1 byte count.
            putShort(value.length());
            putBytes(value.getBytes(StandardCharsets.ISO_8859_1));
        } else {
            put(LIST);
            // Counts code points, matching the elements written: "é€" gives 2, with 233 as
            // SMALL_INTEGER and 8364 as INTEGER.
            putInt(value.codePointCount(0, value.length()));
            value.codePoints().forEach(this::encodeLong);
            put(NIL);
        }
    }

    private void encodeBinary(byte[] value) {
        put(BINARY);
        putInt(value.length);
        putBytes(value);
    }

    private void encodeTuple(List<?> elements) {
        if (elements.size() <= 255) {
            put(SMALL_TUPLE);
            put(elements.size());
        } else {
            put(LARGE_TUPLE);
            putInt(elements.size());
        }
        for (Object element : elements) {
            encode(element);
        }
    }

    private void encodeList(List<?> elements) {
        // An empty list is NIL alone, which the decoder reads back as an empty ArrayList.
        if (!elements.isEmpty()) {
            put(LIST);
            putInt(elements.size());
            for (Object element : elements) {
                encode(element);
            }
        }
        put(NIL);
    }

    private void encodeMap(Map<?, ?> map) {
        if (encodeMapAsPropList) {
            if (!map.isEmpty()) {
                put(LIST);
                putInt(map.size());
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    // Each entry becomes a two-element tuple of key and value, and an empty map
                    // becomes NIL.
                    put(SMALL_TUPLE);
                    put(2);
                    encodeKey(entry.getKey());
                    encode(entry.getValue());
                }
            }
            put(NIL);
        } else {
            put(MAP);
            putInt(map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                encodeKey(entry.getKey());
                encode(entry.getValue());
            }
        }
    }

    private void encodeKey(Object key) {
        // Keys are first turned into text when asked, so 7 becomes "7" and null "null". Strings
        // then go out as atoms, or by encodeString's rules.
        Object k = encodeMapKeysAsString ? String.valueOf(key) : key;
        if (encodeMapKeysAsAtom && k instanceof String) {
            encodeAtom((String) k);
        } else {
            encode(k);
        }
    }

    private void ensure(int n) {
        if (position + n > buffer.length) {
            // Grows to at least double: a 1024-byte buffer at position 1000 that needs 5000 more
            // becomes 6000 bytes.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, position + n));
        }
    }

    private void put(int b) {
        ensure(1);
        // The cast keeps the low eight bits, so putShort and putInt can pass shifted values
        // without masking.
        buffer[position++] = (byte) b;
    }

    private void putShort(int value) {
        put(value >>> 8);
        put(value);
    }

    private void putInt(int value) {
        putShort(value >>> 16);
        putShort(value);
    }

    private void putBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }
}

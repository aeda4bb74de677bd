/*
 * Round-trips a byte-keyed packet through a BERT encoder and decoder configured like the app's
 * own, and checks the type each value comes back as. A second test shows that a term cut short by
 * one byte is rejected.
 */
package com.talrato.bert;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class BertTest {

    // set up as WSManager sets them up
    private final BertEncoder encoder = Bert.setupEncoder().withBufferSize(16).withEncodeStringAsBinary(true)
            .withEncodeMapAsPropList(false).withEncodeMapKeysAsAtom(false).withEncodeMapKeysAsString(false);
    /**
     * Only binaries under keys 19, 11, 7 and 15 come back as strings; strings stored under any
     * other key come back as byte arrays.
     */
    private final BertDecoder decoder = Bert.setupDecoder().withDecodeAtomAsString(true).withDecodePropListsAsMap(true)
            .withDecodeMapKeysAsString(false).withMaxMapElements(100)
            .addBinaryValuesAsStringForKey((byte) 19).addBinaryValuesAsStringForKey((byte) 11)
            .addBinaryValuesAsStringForKey((byte) 7).addBinaryValuesAsStringForKey((byte) 15);

    @Test
    public void packetSurvivesRoundTrip() {
        Map<Byte, Object> profile = new LinkedHashMap<>();
        // Key 15 is in the decoder's list, so the nested value "Zoë" returns as a String and the
        // whole profile map compares equal.
        profile.put((byte) 15, "Zoë");
        profile.put((byte) 16, (byte) -2);
        Map<Byte, Object> packet = new LinkedHashMap<>();
        packet.put((byte) 8, (byte) 60);
        packet.put((byte) 19, "4f1c2a");
        // The int 1 comes back as a Byte, as the assertion on key 30 shows, while 300 does not fit
        // in a byte and stays an Integer.
        packet.put((byte) 30, 1);
        packet.put((byte) 11, "0a1b2c");
        packet.put((byte) 24, 1700000000123L);
        packet.put((byte) 100, 300);
        // The list sits under key 7, so its elements return as strings and the list compares equal
        // to the original.
        packet.put((byte) 7, Arrays.asList("u1", "u2"));
        packet.put((byte) 3, profile);
        packet.put((byte) 33, "héllo ✓");

        // The cast holds because the top-level term is the encoded map, which the decoder turns
        // back into a map.
        Map<?, ?> decoded = (Map<?, ?>) decoder.decodeAny(encoder.encodeAny(packet));

        assertEquals((byte) 60, decoded.get((byte) 8));
        assertEquals("4f1c2a", decoded.get((byte) 19));
        assertEquals((byte) 1, decoded.get((byte) 30));
        assertEquals("0a1b2c", decoded.get((byte) 11));
        assertEquals(1700000000123L, decoded.get((byte) 24));
        assertEquals(300, decoded.get((byte) 100));
        assertEquals(Arrays.asList("u1", "u2"), decoded.get((byte) 7));
        assertEquals(profile, decoded.get((byte) 3));
        // binaries under keys not given to the decoder stay bytes
        assertArrayEquals("héllo ✓".getBytes(StandardCharsets.UTF_8), (byte[]) decoded.get((byte) 33));
    }

    @Test(expected = IllegalArgumentException.class)
    public void truncatedTermIsRejected() {
        byte[] encoded = encoder.encodeAny(Arrays.asList("a", 1));
        // Dropping the final byte leaves the term incomplete, so decoding must throw
        // IllegalArgumentException.
        decoder.decodeAny(Arrays.copyOf(encoded, encoded.length - 1));
    }
}

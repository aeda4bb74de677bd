/*
 * Holds the shared option flags for a BERT encoder and a decoder, with static factories for each
 * subclass. Each fluent setter writes a protected field and then returns this cast to BertEncoder
 * or BertDecoder, so encoder setters only chain on a BertEncoder and decoder setters only on a
 * BertDecoder. The subclasses read these fields while encoding or decoding, so options must be set
 * before that work starts.
 */
package com.talrato.bert;

import java.nio.charset.Charset;
import java.util.ArrayList;

public abstract class Bert {

    /**
     * Created on the first call to addBinaryValuesAsStringForKey; null means no key has been
     * registered.
     */
    private ArrayList<Object> keys;

    protected Bert() {
    }

    public static BertEncoder setupEncoder() {
        return new BertEncoder();
    }

    public static BertDecoder setupDecoder() {
        return new BertDecoder();
    }

    /**
     * Routes through the setBufferSize hook, which does nothing in this class, so the value only
     * has an effect if a subclass overrides the hook.
     */
    public BertEncoder withBufferSize(int bufferSize) {
        setBufferSize(bufferSize);
        return (BertEncoder) this;
    }

    public BertEncoder withEncodeStringAsBinary(boolean encodeStringAsBinary) {
        this.encodeStringAsBinary = encodeStringAsBinary;
        return (BertEncoder) this;
    }

    public void setErlangMinorVersion(DistributionHeader.VERSION version) {
        this.minorVersion = version;
    }

    public BertEncoder withEncodeMapAsPropList(boolean encodeMapAsPropList) {
        this.encodeMapAsPropList = encodeMapAsPropList;
        return (BertEncoder) this;
    }

    public BertEncoder withEncodeMapKeysAsAtom(boolean encodeMapKeysAsAtom) {
        this.encodeMapKeysAsAtom = encodeMapKeysAsAtom;
        return (BertEncoder) this;
    }

    public BertEncoder withEncodeMapKeysAsString(boolean encodeMapKeysAsString) {
        this.encodeMapKeysAsString = encodeMapKeysAsString;
        return (BertEncoder) this;
    }

    public BertDecoder withDecodeAtomAsString(boolean decodeAtomAsString) {
        this.decodeAtomAsString = decodeAtomAsString;
        return (BertDecoder) this;
    }

    public BertDecoder withDecodePropListsAsMap(boolean decodePropListsAsMap) {
        this.decodePropListsAsMap = decodePropListsAsMap;
        return (BertDecoder) this;
    }

    public BertDecoder withDecodeMapKeysAsString(boolean decodeMapKeysAsString) {
        this.decodeMapKeysAsString = decodeMapKeysAsString;
        return (BertDecoder) this;
    }

    public BertDecoder withMaxMapElements(int maxMapElements) {
        this.maxMapElements = maxMapElements;
        return (BertDecoder) this;
    }

    /**
     * Keys are appended without checking for duplicates; a key added twice stays matched until the
     * list is discarded.
     */
    public BertDecoder addBinaryValuesAsStringForKey(Object key) {
        if(keys == null) {
            keys = new ArrayList<>();
        }
        keys.add(key);
        return (BertDecoder) this;
    }

    /**
     * Returns false until a key is added; matching uses the key's equals through
     * ArrayList.contains.
     */
    protected boolean shouldDecodeBinaryAsStringForKey(Object key) {
        if(keys == null) {
            return false;
        }
        return keys.contains(key);
    }

    protected DistributionHeader.VERSION minorVersion = DistributionHeader.VERSION.NEW;
    protected Charset utf8Charset = Charset.forName("UTF-8");

    protected boolean encodeStringAsBinary = false;
    protected boolean encodeMapKeysAsAtom = false;
    protected boolean encodeMapKeysAsString = false;
    protected boolean encodeMapAsPropList = false;
    protected boolean decodeAtomAsString = false;
    protected boolean decodePropListsAsMap = false;
    /**
     * Has no initializer, so it starts as false like the other flags.
     */
    protected boolean decodeMapKeysAsString;
    /**
     * Default limit of 1000 entries, changed through withMaxMapElements.
     */
    protected int maxMapElements = 1000;

    /**
     * Overridable hook; the base class ignores the size.
     */
    protected void setBufferSize(int bufferSize) {
        //NOP
    }
}

package com.talsatec.squareCamera.video.models;

import org.bytedeco.javacv.Frame;

/**
 * A camera frame waiting to be recorded, with its time in the recording in microseconds.
 */
public class RecordedFrame {

    private long timestamp;
    private final Frame frame;

    public RecordedFrame(long timestamp, Frame frame) {
        this.timestamp = timestamp;
        this.frame = frame;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Frame getFrame() {
        return frame;
    }
}

package com.talsatec.squareCamera.video.models;

/**
 * One uninterrupted stretch of a recording, in wall-clock milliseconds.
 */
public class RecordFragment {

    private long startTimestamp;
    private long endTimestamp;

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    /**
     * Zero while the stretch has not ended.
     */
    public long getDuration() {
        return endTimestamp > startTimestamp ? endTimestamp - startTimestamp : 0;
    }
}

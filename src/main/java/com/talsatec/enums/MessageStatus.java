/*
 * Tracks a message from upload and send through delivery, reading and download. The checks below
 * compare ordinals, so inserting or reordering a constant moves their boundaries.
 */
package com.talsatec.enums;

public enum MessageStatus {
    //recording
    TO_UPLOAD_FILE, FILE_UPLOADING, FILE_UPLOAD_FAILED, //send
    TO_SEND, SENT, DELIVERED, READ_BY_RECEIVER, SENDER_DELETED, //outbound
    NOTIFICATION, //new group, msg expire etc
    RECEIVED, DELIVERY_SENT, READ_REPORT_TO_SEND, READ_SENT, //inbound chat
    TO_DOWNLOAD_FILE, FILE_DOWNLOADING, TO_DOWNLOAD_VIDEO, FILE_DOWNLOADED, FILE_DOWNLOAD_FAILED, //download
    RECEIVER_DELETED; //inbound chat done

    public static final MessageStatus[] values = MessageStatus.values();

    public boolean isDeleted() {
        return this == SENDER_DELETED || this == RECEIVER_DELETED;
    }

    public boolean isToSendMsg() {
        // True only for the four states before SENT: the three upload states and TO_SEND.
        return ordinal() < SENT.ordinal();
    }

    public boolean isSentMsg() {
        // True for every state before RECEIVED, which includes NOTIFICATION and SENDER_DELETED.
        return ordinal() < RECEIVED.ordinal();
    }

    public boolean isNotification() {
        return this == NOTIFICATION;
    }

}

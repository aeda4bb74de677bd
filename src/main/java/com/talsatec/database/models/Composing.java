/*
 * Parcelable snapshot of one user's composing state in a chat, stamped with the wall-clock time at
 * creation. isComposing() combines the stored flag with that stamp, so the state lapses 30 seconds
 * after creation. The parcel constructor and writeToParcel must keep the same field order, and the
 * stamp travels with the object.
 */
package com.talsatec.database.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatec.utils.AppUtils;

public class Composing implements Parcelable {

    /**
     * Expiry window in milliseconds (30 000).
     */
    private static final long DELTA = 30 * 1000L;

    public final String groupId;
    public final String user;
    public final boolean isComposing;

    private final long composingTs;

    public Composing(String groupId, String user, boolean isComposing) {
        this.groupId = groupId;
        this.user = user;
        this.isComposing = isComposing;
        // The stamp is taken here and never refreshed, so expiry counts from construction.
        this.composingTs = currentTs();
    }

    private Composing(Parcel in) {
        groupId = in.readString();
        user = in.readString();
        isComposing = in.readByte() != 0;
        // The stamp is read back rather than retaken, so a parcelled copy expires at the same
        // moment as the original.
        composingTs = in.readLong();
    }

    public static final Creator<Composing> CREATOR = new Creator<Composing>() {
        @Override
        public Composing createFromParcel(Parcel in) {
            return new Composing(in);
        }

        @Override
        public Composing[] newArray(int size) {
            return new Composing[size];
        }
    };

    public String chatWithId() {
        // Group chats are keyed by groupId and one-to-one chats by user; when AppUtils.isEmpty
        // reports groupId empty, user is returned.
        return AppUtils.isEmpty(groupId) ? user : groupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isComposing() {
        // The elapsed-time check is strict: created at t=1000 ms and checked at t=31000 ms gives
        // 30000, which is not below DELTA, so the result is false.
        return isComposing && (currentTs() - composingTs) < DELTA;
    }

    private long currentTs() {
        return System.currentTimeMillis();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(groupId);
        parcel.writeString(user);
        parcel.writeByte((byte) (isComposing ? 1 : 0));
        parcel.writeLong(composingTs);
    }
}

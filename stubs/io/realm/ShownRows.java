// Part of the Realm stand-in: the rows an adapter last handed its view, shared by both adapters.
package io.realm;

import java.util.ArrayList;
import java.util.List;

/** A commit on another thread shows only once the adapter is notified; one on the reading thread shows at once, as in Realm. */
final class ShownRows<T> {
    private List<T> items;
    private long takenAt;

    ShownRows(List<T> live) {
        take(live);
    }

    List<T> read(List<T> live) {
        if (RealmStore.committedHere.get() > takenAt) {
            take(live);
        }
        return items;
    }

    void take(List<T> live) {
        takenAt = RealmStore.changes.get();
        items = live == null ? new ArrayList<>() : new ArrayList<>(live);
    }
}

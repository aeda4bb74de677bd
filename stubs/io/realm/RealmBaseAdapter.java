// Stands in for Realm's RealmBaseAdapter: a list adapter over a live collection, redrawn after each commit that changes it.
package io.realm;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class RealmBaseAdapter<T extends RealmModel> extends BaseAdapter {
    protected OrderedRealmCollection<T> adapterData;
    private final Runnable listener = this::notifyDataSetChanged;
    /** What the list was last told of: a commit from another thread shows only once the adapter is notified. */
    private List<T> shownItems;
    private long shownAt;

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        adapterData = data;
        takeShown();
        if (data != null) {
            RealmStore.watch(data, listener, true);
        }
    }

    @Override
    public int getCount() {
        return shown().size();
    }

    @Override
    public T getItem(int position) {
        return shown().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        if (adapterData != null) {
            RealmStore.unwatch(adapterData, listener);
        }
        adapterData = data;
        if (data != null) {
            RealmStore.watch(data, listener, true);
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        takeShown();
        super.notifyDataSetChanged();
    }

    /** A commit on the reading thread shows at once, as in Realm; one from another thread waits for the notification. */
    private List<T> shown() {
        if (RealmStore.committedHere.get() > shownAt) {
            takeShown();
        }
        return shownItems;
    }

    private void takeShown() {
        shownAt = RealmStore.changes.get();
        shownItems = copy(adapterData);
    }

    static <T> List<T> copy(List<T> data) {
        return data == null ? new ArrayList<>() : new ArrayList<>(data);
    }
}

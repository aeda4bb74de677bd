// Stands in for Realm's RealmRecyclerViewAdapter: a RecyclerView adapter over a live collection.
package io.realm;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean autoUpdate;
    private final boolean updateOnModification;
    private final Runnable listener = this::onChange;
    private OrderedRealmCollection<T> adapterData;
    /** What the view was last told of: a commit from another thread shows only once onChange reports it. */
    private List<T> shownItems;
    private long shownAt;
    private int reportedCount;

    /** Rows added since the count last reported are reported as inserted (as Realm's change sets do), the rest as changed. */
    private void onChange() {
        takeShown();
        int count = getItemCount(), shown = Math.min(reportedCount, count);
        notifyItemRangeChanged(0, shown);
        if (count > shown) {
            notifyItemRangeInserted(shown, count - shown);
        } else if (reportedCount > count) {
            notifyItemRangeRemoved(count, reportedCount - count);
        }
        reportedCount = count;
    }

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate, boolean updateOnModification) {
        this.autoUpdate = autoUpdate;
        this.updateOnModification = updateOnModification;
        adapterData = data;
        takeShown();
        reportedCount = shownItems.size();
        if (autoUpdate && data != null) {
            RealmStore.watch(data, listener, updateOnModification);
        }
    }

    @Override
    public int getItemCount() {
        return shown().size();
    }

    public T getItem(int index) {
        return shown().get(index);
    }

    /** A commit on the reading thread shows at once, as in Realm; one from another thread waits for onChange. */
    private List<T> shown() {
        if (RealmStore.committedHere.get() > shownAt) {
            takeShown();
        }
        return shownItems;
    }

    private void takeShown() {
        shownAt = RealmStore.changes.get();
        shownItems = RealmBaseAdapter.copy(adapterData);
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        if (autoUpdate && adapterData != null) {
            RealmStore.unwatch(adapterData, listener);
        }
        adapterData = data;
        takeShown();
        reportedCount = shownItems.size();
        if (autoUpdate && data != null) {
            RealmStore.watch(data, listener, updateOnModification);
        }
        notifyDataSetChanged();
    }
}

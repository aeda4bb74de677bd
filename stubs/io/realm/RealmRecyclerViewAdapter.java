// Stands in for Realm's RealmRecyclerViewAdapter: a RecyclerView adapter over a live collection.
package io.realm;

import android.support.v7.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean autoUpdate;
    private final boolean updateOnModification;
    private final Runnable listener = this::onChange;
    private OrderedRealmCollection<T> adapterData;
    private final ShownRows<T> shown;
    private int reportedCount;

    /** Rows added since the count last reported are reported as inserted (as Realm's change sets do), the rest as changed. */
    private void onChange() {
        shown.take(adapterData);
        int count = getItemCount(), kept = Math.min(reportedCount, count);
        notifyItemRangeChanged(0, kept);
        if (count > kept) {
            notifyItemRangeInserted(kept, count - kept);
        } else if (reportedCount > count) {
            notifyItemRangeRemoved(count, reportedCount - count);
        }
        reportedCount = count;
    }

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate, boolean updateOnModification) {
        this.autoUpdate = autoUpdate;
        this.updateOnModification = updateOnModification;
        adapterData = data;
        shown = new ShownRows<>(data);
        reportedCount = getItemCount();
        if (autoUpdate && data != null) {
            // Realm's adapter adds its listener when attached to a RecyclerView and removes it
            // when detached; here it is added at once and kept until updateData.
            RealmStore.watch(data, listener, updateOnModification);
        }
    }

    @Override
    public int getItemCount() {
        return shown.read(adapterData).size();
    }

    public T getItem(int index) {
        return shown.read(adapterData).get(index);
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        if (autoUpdate && adapterData != null) {
            RealmStore.unwatch(adapterData, listener);
        }
        adapterData = data;
        shown.take(data);
        reportedCount = getItemCount();
        if (autoUpdate && data != null) {
            RealmStore.watch(data, listener, updateOnModification);
        }
        notifyDataSetChanged();
    }
}

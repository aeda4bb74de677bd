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

    /** Rows added since the last change are reported as inserted (as Realm's change sets do), the rest as changed. */
    private void onChange() {
        int shownCount = shownItems.size();
        shownItems = RealmBaseAdapter.copy(adapterData);
        int count = getItemCount(), shown = Math.min(shownCount, count);
        notifyItemRangeChanged(0, shown);
        if (count > shown) {
            notifyItemRangeInserted(shown, count - shown);
        } else if (shownCount > count) {
            notifyItemRangeRemoved(count, shownCount - count);
        }
    }

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate, boolean updateOnModification) {
        this.autoUpdate = autoUpdate;
        this.updateOnModification = updateOnModification;
        adapterData = data;
        shownItems = RealmBaseAdapter.copy(data);
        if (autoUpdate && data != null) {
            RealmStore.watch(data, listener, updateOnModification);
        }
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    public T getItem(int index) {
        return shownItems.get(index);
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        if (autoUpdate && adapterData != null) {
            RealmStore.unwatch(adapterData, listener);
        }
        adapterData = data;
        shownItems = RealmBaseAdapter.copy(data);
        if (autoUpdate && data != null) {
            RealmStore.watch(data, listener, updateOnModification);
        }
        notifyDataSetChanged();
    }
}

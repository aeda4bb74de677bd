// Stands in for Realm's RealmRecyclerViewAdapter: a RecyclerView adapter over a live collection.
package io.realm;

import android.support.v7.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<S> {
    private final boolean autoUpdate;
    private final boolean updateOnModification;
    private final Runnable listener = this::notifyDataSetChanged;
    private OrderedRealmCollection<T> adapterData;

    public RealmRecyclerViewAdapter(OrderedRealmCollection<T> data, boolean autoUpdate, boolean updateOnModification) {
        this.autoUpdate = autoUpdate;
        this.updateOnModification = updateOnModification;
        adapterData = data;
        if (autoUpdate && data != null) {
            RealmStore.watch(data, listener, updateOnModification);
        }
    }

    @Override
    public int getItemCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    public T getItem(int index) {
        return adapterData == null ? null : adapterData.get(index);
    }

    public OrderedRealmCollection<T> getData() {
        return adapterData;
    }

    public void updateData(OrderedRealmCollection<T> data) {
        if (autoUpdate && adapterData != null) {
            RealmStore.unwatch(adapterData, listener);
        }
        adapterData = data;
        if (autoUpdate && data != null) {
            RealmStore.watch(data, listener, updateOnModification);
        }
        notifyDataSetChanged();
    }
}

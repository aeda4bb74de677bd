// Stands in for Realm's RealmBaseAdapter: a list adapter over a live collection, redrawn after each commit that changes it.
package io.realm;

import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmModel> extends BaseAdapter {
    protected OrderedRealmCollection<T> adapterData;
    private final Runnable listener = this::notifyDataSetChanged;

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        adapterData = data;
        if (data != null) {
            RealmStore.watch(data, listener, true);
        }
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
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
}

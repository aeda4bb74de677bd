// Stands in for Realm's RealmBaseAdapter: a list adapter over a live collection, redrawn after each commit that changes it.
package io.realm;

import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmModel> extends BaseAdapter {
    protected OrderedRealmCollection<T> adapterData;
    private final Runnable listener = this::notifyDataSetChanged;
    private final ShownRows<T> shown;

    public RealmBaseAdapter(OrderedRealmCollection<T> data) {
        adapterData = data;
        shown = new ShownRows<>(data);
        if (data != null) {
            RealmStore.watch(data, listener, true);
        }
    }

    @Override
    public int getCount() {
        // Count and items come from a copy taken at the last notify, or after a commit on this
        // thread, unlike Realm, which reads the live collection.
        return shown.read(adapterData).size();
    }

    @Override
    public T getItem(int position) {
        return shown.read(adapterData).get(position);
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
        shown.take(adapterData);
        super.notifyDataSetChanged();
    }
}

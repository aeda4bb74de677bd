// Stand-in for daimajia's SwipeItemRecyclerMangerImpl (library not served): the swipe manager of a RecyclerView adapter.
package com.daimajia.swipe.implments;

import android.support.v7.widget.RecyclerView;

import com.daimajia.swipe.interfaces.SwipeAdapterInterface;

public class SwipeItemRecyclerMangerImpl extends SwipeItemMangerImpl {
    private final RecyclerView.Adapter adapter;

    /** The adapter must also be a SwipeAdapterInterface. */
    public SwipeItemRecyclerMangerImpl(RecyclerView.Adapter adapter) {
        super((SwipeAdapterInterface) adapter);
        this.adapter = adapter;
    }

    @Override
    protected void refreshItem(int position) {
        adapter.notifyItemChanged(position);
    }
}

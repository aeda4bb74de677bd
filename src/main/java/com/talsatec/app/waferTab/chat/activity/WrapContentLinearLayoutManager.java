package com.talsatec.app.waferTab.chat.activity;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * Vertical layout manager for the chat list. The Realm results behind the adapter can change
 * between a change notification and the next layout pass; the layout of that pass is then skipped
 * instead of crashing with RecyclerView's inconsistency error, and the pending notification lays
 * the list out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "WrapContentLLM";

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "onLayoutChildren: adapter changed during layout", e);
        }
    }
}

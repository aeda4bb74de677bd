// Stand-in for daimajia's SwipeItemMangerImpl (library not served): keeps which row is open and applies it to bound rows.
package com.daimajia.swipe.implments;

import android.view.View;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class SwipeItemMangerImpl implements SwipeItemMangerInterface {
    public static final int INVALID_POSITION = -1;
    private final SwipeAdapterInterface swipeAdapter;
    private final Set<SwipeLayout> shownLayouts = new LinkedHashSet<>();
    /**
     * This stub has only Single, and no code here branches on the mode, so at most one position is
     * ever kept open; the library also has a Multiple mode that keeps a set of open positions.
     */
    private Attributes.Mode mode = Attributes.Mode.Single;
    private int openPosition = INVALID_POSITION;
    private boolean binding;

    protected SwipeItemMangerImpl(SwipeAdapterInterface swipeAdapter) {
        this.swipeAdapter = swipeAdapter;
    }

    /** Has the row at position bound again. */
    protected abstract void refreshItem(int position);

    /** Gives the row's SwipeLayout the open state kept for position, and tracks it from then on. */
    public void bindView(View target, int position) {
        int id = swipeAdapter.getSwipeLayoutResourceId(position);
        SwipeLayout layout = (SwipeLayout) target.findViewById(id);
        if (layout == null) return;
        RowListener listener = (RowListener) layout.getTag(id);
        if (listener == null) {
            listener = new RowListener();
            layout.addSwipeListener(listener);
            layout.setTag(id, listener);
        }
        listener.position = position;
        shownLayouts.add(layout);
        binding = true;
        if (isOpen(position)) layout.open(false);
        else layout.close(false);
        binding = false;
    }

    @Override
    public void openItem(int position) {
        closeAllItems();
        openPosition = position;
        // This stub rebinds only this row (notifyItemChanged in the RecyclerView subclass) after
        // closing the shown rows with animation, where the library notifies the whole data set.
        refreshItem(position);
    }

    @Override
    public void closeItem(int position) {
        if (openPosition == position) openPosition = INVALID_POSITION;
        refreshItem(position);
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        for (SwipeLayout shown : shownLayouts) {
            if (shown != layout) shown.close(true);
        }
    }

    @Override
    public void closeAllItems() {
        openPosition = INVALID_POSITION;
        closeAllExcept(null);
    }

    @Override
    public List<Integer> getOpenItems() {
        return new ArrayList<>(Collections.singletonList(openPosition));
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        List<SwipeLayout> open = new ArrayList<>();
        for (SwipeLayout shown : shownLayouts) {
            if (shown.isOpen()) open.add(shown);
        }
        return open;
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        shownLayouts.remove(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return openPosition == position;
    }

    @Override
    public Attributes.Mode getMode() {
        return mode;
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        this.mode = mode;
        openPosition = INVALID_POSITION;
    }

    /** Follows one row's layout: a row being opened closes the others, and its position is kept as the open one. */
    private class RowListener implements SwipeLayout.SwipeListener {
        int position;

        @Override
        public void onStartOpen(SwipeLayout layout) {
            if (!binding) closeAllExcept(layout);
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            if (!binding) openPosition = position;
        }

        @Override
        public void onClose(SwipeLayout layout) {
            if (!binding && openPosition == position) openPosition = INVALID_POSITION;
        }
    }
}

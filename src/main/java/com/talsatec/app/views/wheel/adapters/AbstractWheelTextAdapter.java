/*
 * Turns indexes of a subclass's text list into wheel rows. getItem checks the index against
 * getItemsCount, reuses or inflates a row, then fills its text view from getItemText.
 */
package com.talsatec.app.views.wheel.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose rows are inflated from itemResource and show getItemText in the text view
 * itemTextResource, or in the row itself when that id is 0. It has no empty rows of its own.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    private final LayoutInflater inflater;
    private final int itemResource;
    private int itemTextResource;
    /**
     * Holds the observers that the register and unregister methods below add and remove.
     */
    private final DataSetObservable observable = new DataSetObservable();

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.inflater = LayoutInflater.from(context);
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Indexes outside 0 to getItemsCount() - 1 give no view, so getItemText only sees valid
        // indexes; with 5 items, index 5 returns null.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // A recycled row is used as it is, so it must come from the same itemResource layout.
        View view = convertView != null ? convertView : inflater.inflate(itemResource, parent, false);
        // With id 0 the row's root must itself be a TextView; otherwise the id must name one
        // inside the row, or the cast fails.
        TextView textView = (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
        textView.setText(getItemText(index));
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}

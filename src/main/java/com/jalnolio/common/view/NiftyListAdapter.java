/*
 * Keeps the adapter's items in its own ArrayList and holds the Activity and a LayoutInflater made
 * from it; subclasses supply getView. setList, add and remove change the list and then call
 * notifyDataSetChanged, so the attached list view redraws.
 */
package com.jalnolio.common.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over an ArrayList, built on the Activity that shows it.
 */
public abstract class NiftyListAdapter<T> extends BaseAdapter {

    private final Activity context;
    private final LayoutInflater inflater;
    /**
     * Owned by the adapter: setList copies the items in, so later changes to the caller's list are
     * not seen.
     */
    private final ArrayList<T> list = new ArrayList<T>();

    public NiftyListAdapter(Activity context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public Activity getContext() {
        return context;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * The live list: changes made through it need a notifyDataSetChanged call from the caller.
     */
    public ArrayList<T> getList() {
        return list;
    }

    /** Replaces the items; null empties the list. */
    public void setList(List<T> items) {
        list.clear();
        if (items != null) list.addAll(items);
        notifyDataSetChanged();
    }

    public void add(int index, T item) {
        list.add(index, item);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        // Removes only the first equal item. If no item is equal the list stays the same, but the
        // view is still told to refresh.
        list.remove(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }
}

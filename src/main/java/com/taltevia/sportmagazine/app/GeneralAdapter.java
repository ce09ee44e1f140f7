/*
 * Adapts a list of Item objects for a grid: count, id and view type come from the list, and each
 * row view is built, or rebuilt from a recycled one, by the Item at that position through one
 * shared inflater. The list is held by reference, so the caller's later changes show once the view
 * refreshes.
 */
package com.taltevia.sportmagazine.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Adapter for the grids: each row is built by its own Item.
 */
public class GeneralAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<Item> items;

    public GeneralAdapter(Context context, ArrayList<Item> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView may be a row recycled from another position; the Item decides whether to
        // reuse it.
        return items.get(position).getView(inflater, convertView);
    }
}

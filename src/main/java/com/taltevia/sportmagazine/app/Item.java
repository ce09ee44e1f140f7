/*
 * Contract for grid entries: each reports a view type and builds its row view.
 */
package com.taltevia.sportmagazine.app;

import android.view.LayoutInflater;
import android.view.View;

public interface Item {
    public int getViewType();
    public View getView(LayoutInflater inflater, View convertView);
}

/*
 * Holds an icon and a title, fixed at construction, for one grid cell.
 */
package com.taltevia.sportmagazine.app;

import android.graphics.drawable.Drawable;

public class GridViewItem {

    public final Drawable icon;
    public final String title;

    public GridViewItem(Drawable icon, String text) {
        this.icon = icon;
        this.title = text;
    }
}

/*
 * Creates and fills views chosen by an int type. GroupViewFactory adds the creation of group views
 * from a CollectionView.ItemInfo.
 */
package com.obnotec.controller.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface ViewFactory {
    View createView(Context context, int type, ViewGroup parent);

    View createEmptyView(Context context, int type, ViewGroup parent);

    void bindView(Context context, View convertView, int type, int position, int length, Object item);

    void bindValues(Context context, View convertView, int type, String title, Object item, boolean hasDetail);

    interface GroupViewFactory extends ViewFactory {
        ViewGroup createGroupView(Context context, int type, CollectionView.ItemInfo itemGroup, ViewGroup parent);
    }
}

/*
 * Gives a ListView a fixed height equal to its measured rows, for lists that are not meant to
 * scroll themselves.
 */
package com.belnotro.android.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class Utility {

    /**
     * Sizes a ListView inside a ScrollView to show all its rows, laid out numColumns to a row.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, int numColumns) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int rows = 0;
        int height = 0;
        // Only the first item of each row of numColumns items is measured. For example, 7 items at
        // 3 columns measures items 0, 3 and 6, giving 3 rows.
        for (int i = 0; i < adapter.getCount(); i += numColumns, rows++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit only between rows, so rows - 1 of them count. The max keeps an empty
        // adapter at height 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, rows - 1);
        listView.setLayoutParams(params);
    }
}

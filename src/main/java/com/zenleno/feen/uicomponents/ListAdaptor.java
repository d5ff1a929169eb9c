package com.zenleno.feen.uicomponents;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter with one row per item: each row is inflated from rowLayout (or a recycled row is
 * reused) and filled by the listener.
 */
public class ListAdaptor extends BaseAdapter {

    public interface ListAdaptorListener {
        /**
         * Fills row (inflated from the row layout) with item number pos.
         */
        void fillData(int pos, Object item, View row);

        /**
         * An action on row pos answered by the list's owner.
         */
        void response(int pos);
    }

    private final Activity activity;
    private final Object[] items;
    private final int rowLayout;
    private final ListAdaptorListener listener;

    public ListAdaptor(Activity activity, Object[] items, int rowLayout, ListAdaptorListener listener) {
        this.activity = activity;
        this.items = items == null ? new Object[0] : items;
        this.rowLayout = rowLayout;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
            row = activity.getLayoutInflater().inflate(rowLayout, parent, false);
        if (listener != null)
            listener.fillData(position, items[position], row);
        return row;
    }
}

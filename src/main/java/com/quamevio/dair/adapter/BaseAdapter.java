/*
 * Implements the view-recycling part of a ListView adapter once. getView inflates a row only when
 * no recycled row is given, builds its ViewHolder and lets the subclass register views, then fills
 * the row for every position. Subclasses supply only the two abstract steps.
 */
package com.quamevio.dair.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter over one item layout. A subclass registers the views it needs in initView, once
 * per inflated row, and fills them in setViewValue. The list is held by reference, so a caller
 * may change it and call notifyDataSetChanged; a null list shows no rows.
 */
public abstract class BaseAdapter<T> extends android.widget.BaseAdapter {

    protected Context context;
    protected List<T> data;
    private int layoutId;

    public BaseAdapter(Context context, List<T> data, int layoutId) {
        this.context = context;
        this.data = data;
        this.layoutId = layoutId;
    }

    /**
     * Replaces the shown list and redraws.
     */
    public void setList(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // getItem has no null check, but with a null list the count is 0, so the list view asks
        // for no item.
        return data == null ? 0 : data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a slot rather than an item and changes
        // when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // attachToRoot false uses the parent only for layout parameters; the list view adds
            // the row itself.
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
            initView(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // This runs for new and recycled rows alike, so setViewValue must set every registered
        // view, or a recycled row shows an old item's values.
        setViewValue(holder, position);
        return convertView;
    }

    /**
     * Registers the row's views with holder.addView.
     */
    public abstract void initView(ViewHolder holder);

    /**
     * Fills the registered views with the item at position.
     */
    public abstract void setViewValue(ViewHolder holder, int position);

    /**
     * The views of one row, found once by id and kept.
     */
    public static class ViewHolder {
        private View itemView;
        private SparseArray<View> views = new SparseArray<View>();

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public void addView(int id) {
            // findViewById runs only once here; later lookups come from the SparseArray.
            views.put(id, itemView.findViewById(id));
        }

        public View getView(int id) {
            // An id that was never added returns null, and the typed getters throw
            // ClassCastException if the view is of another type.
            return views.get(id);
        }

        public TextView getTextView(int id) {
            return (TextView) views.get(id);
        }

        public ImageView getImageView(int id) {
            return (ImageView) views.get(id);
        }
    }
}

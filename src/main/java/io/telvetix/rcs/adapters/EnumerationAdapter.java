/*
 * getCount, getItem and getItemId all read the list held here, and each item's id is its position.
 * Every getView and getDropDownView call builds a new TextView from the item's label and ignores
 * convertView.
 */
package io.telvetix.rcs.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.telvetix.rcs.elements.GenericFragment;
import io.telvetix.rcs.misc.EnumeratedItem;

import java.util.List;

/**
 * Shows enumerated items as plain black text rows, both in the closed view and in the
 * drop-down list.
 */
public class EnumerationAdapter extends ArrayAdapter<EnumeratedItem> {
    private GenericFragment.TextViewConfiguration cfg;
    private Context context;
    private List<EnumeratedItem> values;

    public EnumerationAdapter(Context context, int textViewResourceId,
                              List<EnumeratedItem> values, GenericFragment.TextViewConfiguration cfg) {
        super(context, textViewResourceId, values);
        this.context = context;
        this.values = values;
        this.cfg = cfg;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public EnumeratedItem getItem(int position) {
        return values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label;

        // A new TextView on every call; convertView is never reused, so nothing from a previous
        // item carries over.
        label = new TextView(context);
        label.setTextColor(Color.BLACK);
        // Sizes in sp follow the user's font-size setting.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setText(values.get(position).label);

        return label;
    }

    // Rows of the open drop-down list get extra padding.
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label;

        label = new TextView(context);
        label.setTextColor(Color.BLACK);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        label.setText(values.get(position).label);
        // setPadding takes pixels, so these values are not scaled for screen density.
        label.setPadding(16, 8, 16, 8);

        return label;
    }

}

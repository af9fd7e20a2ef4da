/*
 * Shows each Detail as a label and value in a details_row row. A boolean detail's integer value
 * appears as an off or on string; any other detail appears as its decimal number. Rows are
 * recycled through a ViewHolder stored as the row's tag.
 */
package io.telvetix.rcs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.telvetix.rcs.R;
import io.telvetix.rcs.misc.Detail;

import java.util.List;

public class DetailsAdapter extends ArrayAdapter<Detail> {

    private List<Detail> items;

    public DetailsAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public DetailsAdapter(Context context, int textViewResourceId, List<Detail> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            convertView = vi.inflate(R.layout.details_row, null);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        Detail o = getItem(position);

        if (o != null) {
            holder.listLabelView.setText(o.label);
            if (o.isBoolean) {
                // For boolean details, only 0 means off; every other value, negatives included,
                // shows as on.
                if (o.value == 0) {
                    holder.listValueView.setText(R.string.details_off);
                } else {
                    holder.listValueView.setText(R.string.details_on);
                }
            } else {
                // For example, a value of 42 shows "42", and a negative value keeps its minus
                // sign.
                holder.listValueView.setText(Integer.toString(o.value));
            }
        }

        return convertView;
    }

    class ViewHolder {
        TextView listLabelView;
        TextView listValueView;

        public ViewHolder(View view) {
            listLabelView = (TextView)view.findViewById(R.id.list_label);
            listValueView = (TextView)view.findViewById(R.id.list_value);
            // The tag is what getView reads back when it reuses a row.
            view.setTag(this);
        }
    }
}

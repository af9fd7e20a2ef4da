/*
 * Turns RunnableItem records into fragment_pending_list rows showing a title, an optional body and
 * the response time. Rows are recycled through a ViewHolder kept in the row tag. getCount, getItem
 * and getItemId use the list given to the three-argument constructor.
 */
package io.telvetix.rcs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;

import io.telvetix.rcs.R;
import io.telvetix.rcs.misc.RunnableItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PendingAdapter extends ArrayAdapter<RunnableItem> {

    private SimpleDateFormat sdf;

    public PendingAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * The same list handed to the superclass; the overrides below index it directly.
     */
    private List<RunnableItem> items;

    public PendingAdapter(Context context, int resource, List<RunnableItem> items) {
        super(context, resource, items);
        this.sdf = new SimpleDateFormat(context.getString(R.string.receiptTimestamp));
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RunnableItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        RunnableItem pi = items.get(position);
        // The row id is the item's receipt timestamp, although the row displays the response
        // timestamp.
        return pi.receiptTimestamp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder holder;
        // No recycled row: inflate one; the ViewHolder constructor stores itself in the row's tag.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.fragment_pending_list, null);
            holder = new ViewHolder(v);
        } else {
            holder = (ViewHolder) v.getTag();
            if (v.getParent() != null) {
                SwipeMenuLayout parentView = (SwipeMenuLayout) v.getParent();
            }
        }
        RunnableItem p = getItem(position);

        if (p != null) {
            String title = p.title;
            String body = p.body;

            holder.listTitleView.setText(title);
            // A null or empty body is hidden with GONE; VISIBLE restores it when a recycled row
            // gets a body again.
            if ((body != null) && (body.length() > 0)) {
                holder.listBodyView.setText(body);
                holder.listBodyView.setVisibility(View.VISIBLE);
            } else {
                holder.listBodyView.setVisibility(View.GONE);
            }

            // The text is a space followed by the formatted response time, read as milliseconds
            // since the epoch. For example, a responseTimestamp of 0 formats as the epoch instant
            // in the device's time zone.
            Date date = new Date(p.responseTimestamp);
            holder.listTSView.setText(" " + sdf.format(date));
        }
        return v;
    }

    /**
     * Caches the three text views so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView listTitleView;
        TextView listBodyView;
        TextView listTSView;

        public ViewHolder(View view) {
            listTitleView = (TextView) view.findViewById(R.id.list_title);
            listBodyView = (TextView) view.findViewById(R.id.list_body);
            listTSView = (TextView) view.findViewById(R.id.list_ts);
            view.setTag(this);
        }
    }

}

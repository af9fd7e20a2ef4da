/*
 * Turns a list of HistoryEvent records into rows of a list view, one fragment_history_list row per
 * event. getView reuses a recycled row through the ViewHolder kept in its tag. It then fills the
 * title, an optional body, an optional error line, and a line holding a status word and a time.
 * getCount, getItem and getItemId read the list given to the three-argument constructor directly,
 * so changes made to that list show on the next redraw.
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
import io.telvetix.rcs.misc.HistoryEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HistoryAdapter extends ArrayAdapter<HistoryEvent> {

    /**
     * Pattern comes from the receiptTimestamp string resource and is built once, in the
     * three-argument constructor.
     */
    private SimpleDateFormat sdf;

    public HistoryAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * The same list handed to the superclass; the overrides below index it directly.
     */
    private List<HistoryEvent> items;

    public HistoryAdapter(Context context, int resource, List<HistoryEvent> items) {
        super(context, resource, items);
        this.sdf = new SimpleDateFormat(context.getString(R.string.receiptTimestamp));
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HistoryEvent getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the event's receipt timestamp, so two events with the same timestamp share
        // an id.
        HistoryEvent pi = items.get(position);
        return pi.receiptTimestamp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder holder;
        // A null convertView means no recycled row is available. The ViewHolder constructor stores
        // itself in the new row's tag, which is what the else branch reads back.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.fragment_history_list, null);
            holder = new ViewHolder(v);
        } else {
            holder = (ViewHolder) v.getTag();
            if (v.getParent() != null) {
                SwipeMenuLayout parentView = (SwipeMenuLayout) v.getParent();
            }
        }
        HistoryEvent e = getItem(position);

        if (e != null) {
            String title = e.title;
            String body = e.body;

            // The error line shows only when both code and message are set, e.g. code "E1" and
            // message "timeout" give "E1: timeout". Otherwise it is hidden, so a recycled row does
            // not keep an earlier event's error.
            if ((e.code != null) && (e.errorMessage != null)) {
                holder.listErrorView.setText(e.code + ": " + e.errorMessage);
                holder.listErrorView.setVisibility(View.VISIBLE);
            } else {
                holder.listErrorView.setVisibility(View.GONE);
            }

            holder.listTitleView.setText(title);
            // A null or empty body collapses the view with GONE instead of leaving a blank line;
            // the explicit VISIBLE undoes that on recycled rows.
            if ((body != null) && (body.length() > 0)) {
                holder.listBodyView.setText(body);
                holder.listBodyView.setVisibility(View.VISIBLE);
            } else {
                holder.listBodyView.setVisibility(View.GONE);
            }

            // The shown time is the response timestamp, not the receipt timestamp used as the row
            // id.
            Date date = new Date(e.responseTimestamp);

            String operation;
            // Checked in order: a failure outranks deleted, and deleted outranks retracted, so an
            // event that is both deleted and failed reads as failed.
            if (e.errorMessage != null) {
                operation = parent.getResources().getString(R.string.item_failed);
            } else if (e.wasDeleted) {
                operation = parent.getResources().getString(R.string.item_deleted);
            } else if (e.wasRetracted) {
                operation = parent.getResources().getString(R.string.item_retracted);
            } else {
                operation = parent.getResources().getString(R.string.item_submitted);
            }

            holder.listTSView.setText(operation + " " + sdf.format(date));
        }
        return v;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView listTitleView;
        TextView listBodyView;
        TextView listTSView;
        TextView listErrorView;

        public ViewHolder(View view) {
            listTitleView = (TextView) view.findViewById(R.id.list_title);
            listBodyView = (TextView) view.findViewById(R.id.list_body);
            listTSView = (TextView) view.findViewById(R.id.list_ts);
            listErrorView = (TextView) view.findViewById(R.id.list_error);
            view.setTag(this);
        }
    }

}

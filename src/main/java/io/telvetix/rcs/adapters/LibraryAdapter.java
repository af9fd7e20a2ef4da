/*
 * Turns LibraryItem records into fragment_launch_list rows, each with a title, an optional body
 * and a colored count badge. getView recycles rows through the ViewHolder kept in the row tag. It
 * takes title and body from the item's payload when present there, otherwise from the item's own
 * fields. It then picks the badge color and number by whether the item is a client value.
 * getCount, getItem and getItemId read the list given to the three-argument constructor.
 */
package io.telvetix.rcs.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.misc.LibraryItem;
import io.telvetix.rcs.views.BadgeView;

import java.text.SimpleDateFormat;
import java.util.List;

public class LibraryAdapter extends ArrayAdapter<LibraryItem> {

    private SimpleDateFormat sdf;

    public LibraryAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * The same list handed to the superclass; the overrides below index it directly.
     */
    private List<LibraryItem> items;

    public LibraryAdapter(Context context, int resource, List<LibraryItem> items) {
        super(context, resource, items);
        this.sdf = new SimpleDateFormat(context.getString(R.string.receiptTimestamp));
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LibraryItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the item's receipt timestamp, so equal timestamps give equal ids.
        LibraryItem li = items.get(position);
        return li.receiptTimestamp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder holder;
        // No recycled row: inflate one and let the ViewHolder tag it with itself.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.fragment_launch_list, null);
            holder = new ViewHolder(v);
        } else {
            holder = (ViewHolder) v.getTag();
            if (v.getParent() != null) {
                SwipeMenuLayout parentView = (SwipeMenuLayout) v.getParent();
            }
        }
        LibraryItem li = getItem(position);

        if (li != null) {
            String title = null;
            String body = null;
            // Update the view...
            if (li.payload != null) {
                // Both lookups default to null, so title and body fall back separately: a payload
                // with only "title" still takes its body from li.body.
                title = TelvetixApplication.getString(li.payload, "title", null);
                body = TelvetixApplication.getString(li.payload, "body", null);
            }
            if (title == null) {
                title = li.title;
            }
            if (body == null) {
                body = li.body;
            }
            holder.listTitleView.setText(title);
            // A null or empty body is hidden with GONE; VISIBLE restores it on recycled rows.
            if ((body != null) && (body.length() > 0)) {
                holder.listBodyView.setText(body);
                holder.listBodyView.setVisibility(View.VISIBLE);
            } else {
                holder.listBodyView.setVisibility(View.GONE);
            }

            // Color and number both switch on isClient. Client items show badgeCount in the
            // clientCountBadge color; others show widgetCount in the countBadge color.
            if (li.isClient) {
                // If it is a client value, use the client badge color...
                holder.listBadgeView.setColor(ContextCompat.getColor(getContext(), R.color.clientCountBadge));
            } else {
                holder.listBadgeView.setColor(ContextCompat.getColor(getContext(), R.color.countBadge));
            }

            if (li.isClient) {
                holder.listBadgeView.setNumber(li.badgeCount);
            } else {
                holder.listBadgeView.setNumber(li.widgetCount);
            }
        }
        return v;
    }

    /**
     * Caches the title, body and badge views; the constructor stores itself in the row's tag for
     * reuse.
     */
    class ViewHolder {
        TextView listTitleView;
        TextView listBodyView;
        BadgeView listBadgeView;

        public ViewHolder(View view) {
            listTitleView = (TextView) view.findViewById(R.id.list_title);
            listBodyView = (TextView) view.findViewById(R.id.list_body);
            listBadgeView = (BadgeView) view.findViewById(R.id.list_badge);
            view.setTag(this);
        }
    }

}

/*
 * Turns Notification records into fragment_notification_list rows with a title, an optional body,
 * a colored count badge and a timestamp. Other code queues warnings by adding to warningTitle and
 * warningBody at matching indexes. Each getView call takes the first pair off the queue and shows
 * it in a non-cancelable alert dialog, so queued warnings come out one per row drawn. Rows are
 * recycled through a tagged ViewHolder, and title and body prefer payload values over the item's
 * own fields.
 */
package io.telvetix.rcs.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;

import io.telvetix.rcs.R;
import io.telvetix.rcs.TelvetixApplication;
import io.telvetix.rcs.misc.Notification;
import io.telvetix.rcs.views.BadgeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    private SimpleDateFormat sdf;
    
    /**
     * Parallel queues: entry i of warningTitle pairs with entry i of warningBody, and getView
     * consumes index 0 of both together.
     */
    public List<String> warningTitle;
    public List<String> warningBody;

    public NotificationAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * The same list handed to the superclass; getCount, getItem and getItemId index it directly.
     */
    private List<Notification> items;

    public NotificationAdapter(Context context, int resource, List<Notification> items) {
        super(context, resource, items);
        this.sdf = new SimpleDateFormat(context.getString(R.string.receiptTimestamp));
        this.items = items;
        this.warningTitle = new ArrayList<>();
        this.warningBody = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Notification getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        Notification pi = items.get(position);
        // The row id is the notification's receipt timestamp.
        return pi.receiptTimestamp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Post a dialog if there are any...
        if (this.warningBody.size() > 0) {
            String body = this.warningBody.get(0);
            String title = this.warningTitle.get(0);
            // Removing the pair before showing it means each warning appears once. If several
            // getView calls run in one layout pass, each shows the next queued warning.
            this.warningBody.remove(0);
            this.warningTitle.remove(0);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            // The dialog ignores back presses and outside taps; only OK closes it, and its null
            // listener just dismisses.
            builder.setCancelable(false);
            builder.setMessage(body).setTitle(title).setPositiveButton(R.string.button_ok, null).show();
        }

        ViewHolder holder;
        // No recycled row: inflate one, and the ViewHolder tags it with itself for later reuse.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.fragment_notification_list, null);
            holder = new ViewHolder(v);
        } else {
            holder = (ViewHolder) v.getTag();
            if (v.getParent() != null) {
                SwipeMenuLayout parentView = (SwipeMenuLayout) v.getParent();
            }
        }
        Notification n = getItem(position);

        if (n != null) {
            String title = null;
            String body = null;
            // Update the view...
            if (n.payload != null) {
                // Lookups default to null, so title and body each fall back on their own to the
                // notification's fields.
                title = TelvetixApplication.getString(n.payload, "title", null);
                body = TelvetixApplication.getString(n.payload, "body", null);
            }
            if (title == null) {
                title = n.title;
            }
            if (body == null) {
                body = n.body;
            }
            holder.listTitleView.setText(title);
            // A null or empty body is hidden; VISIBLE restores it on recycled rows.
            if ((body != null) && (body.length() > 0)) {
                holder.listBodyView.setText(body);
                holder.listBodyView.setVisibility(View.VISIBLE);
            } else {
                holder.listBodyView.setVisibility(View.GONE);
            }

            // Color priority is unseen, then client, then default. The number depends only on
            // isClient, so an unseen client item shows badgeCount in the tabBadge color.
            if (n.isUnseen) {
                // If it is unseen, use the unseen badge color...
                holder.listBadgeView.setColor(ContextCompat.getColor(getContext(), R.color.tabBadge));
            } else if (n.isClient) {
                holder.listBadgeView.setColor(ContextCompat.getColor(getContext(), R.color.clientCountBadge));
            } else {
                holder.listBadgeView.setColor(ContextCompat.getColor(getContext(), R.color.countBadge));
            }

            if (n.isClient) {
                holder.listBadgeView.setNumber(n.badgeCount);
            } else {
                holder.listBadgeView.setNumber(n.widgetCount);
            }

            // Now update the Date/Time
            Date date;
            // Creation time is used when positive; zero or a negative value falls back to the
            // receipt time, e.g. a creationTimestamp of 0 shows the receipt time.
            if (n.creationTimestamp > 0) {
                date = new Date(n.creationTimestamp);
                holder.listTSView.setText(sdf.format(date));
            } else {
                date = new Date(n.receiptTimestamp);
                holder.listTSView.setText(sdf.format(date));
            }
        }
        return v;
    }

    class ViewHolder {
        TextView listTitleView;
        TextView listBodyView;
        TextView listTSView;
        BadgeView listBadgeView;

        public ViewHolder(View view) {
            listTitleView = (TextView) view.findViewById(R.id.list_title);
            listBodyView = (TextView) view.findViewById(R.id.list_body);
            listTSView = (TextView) view.findViewById(R.id.list_ts);
            listBadgeView = (BadgeView) view.findViewById(R.id.list_badge);
            view.setTag(this);
        }
    }

}

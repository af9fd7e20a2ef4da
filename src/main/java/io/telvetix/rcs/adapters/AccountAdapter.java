/*
 * Binds a list of Account objects to rows inflated from account_row, one row per account. Each row
 * shows the account's HRusername, a formatted server and namespace line, and two optional labels:
 * the location-tracking level and the number of chatrooms. Rows are recycled: getView inflates a
 * row only when it is given none to reuse. The inner ViewHolder stores itself as the row's tag, so
 * later calls reach the four TextViews without searching the view tree again.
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
import io.telvetix.rcs.misc.Account;

import java.util.List;

public class AccountAdapter extends ArrayAdapter<Account> {

    /**
     * Same list passed to the superclass; getCount reads its size directly rather than asking the
     * superclass.
     */
    private List<Account> items;

    public AccountAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public AccountAdapter(Context context, int textViewResourceId, List<Account> items) {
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
        // A row is inflated and wrapped only when there is none to recycle; a recycled row already
        // carries its ViewHolder as its tag.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            convertView = vi.inflate(R.layout.account_row, null);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder)convertView.getTag();
            if (convertView.getParent() != null) {
                SwipeMenuLayout parentLayout = (SwipeMenuLayout)convertView.getParent();
            }
        }

        Account o = getItem(position);

        if (o != null) {

            holder.listTitleView.setText(o.HRusername);
            // The acct_server_ns format receives server and then currentNamespace as its two
            // arguments, in that order.
            String body = String.format(parent.getResources().getString(R.string.acct_server_ns),
                o.server, o.currentNamespace);
            holder.listBodyView.setText(body);
            // Tracking level 10 is coarse, 20 is fine
            if (o.locationTrackingLevel == Account.LOCATION_TRACKING_COARSE) {
                holder.listLocTrackingView.setVisibility(View.VISIBLE);
                holder.listLocTrackingView.setText(R.string.acct_loc_track_coarse);
            } else if (o.locationTrackingLevel == Account.LOCATION_TRACKING_FINE) {
                holder.listLocTrackingView.setVisibility(View.VISIBLE);
                holder.listLocTrackingView.setText(R.string.acct_loc_track_fine);
            } else {
                // Any other level hides the label. Every branch sets the visibility, so a recycled
                // row never keeps a label from the account it showed before.
                holder.listLocTrackingView.setVisibility(View.GONE);
            }
            
            // A null chatroom list and an empty one both hide the count line.
            if (o.chatrooms != null && o.chatrooms.size() > 0) {
                holder.listChatroomsView.setVisibility(View.VISIBLE);
                int chatroomCount = o.chatrooms.size();
                // getQuantityString picks the plural wording from chatroomCount and also passes it
                // as the format argument, so 1 and 3 can get different wording, each filled in
                // with its number.
                holder.listChatroomsView.setText(parent.getResources().getQuantityString(
                    R.plurals.acct_chatrooms, chatroomCount, chatroomCount));
            } else {
                holder.listChatroomsView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Holds the row's four TextViews, looked up once for each inflated row.
     */
    class ViewHolder {
        TextView listTitleView;
        TextView listBodyView;
        TextView listLocTrackingView;
        TextView listChatroomsView;

        public ViewHolder(View view) {
            listTitleView = (TextView)view.findViewById(R.id.list_title);
            listBodyView = (TextView)view.findViewById(R.id.list_body);
            listLocTrackingView = (TextView)view.findViewById(R.id.list_loc_tracking);
            listChatroomsView = (TextView)view.findViewById(R.id.list_chatrooms);
            // Tagging the row with its holder lets the recycling branch of getView cast getTag
            // back to a ViewHolder.
            view.setTag(this);
        }
    }
}

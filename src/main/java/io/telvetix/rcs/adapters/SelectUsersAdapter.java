/*
 * Shows known users as rows of a name and a check box, and writes each box's state back into that
 * user's inChatRoom flag. getView tags each check box with its row position and each name view
 * with its check box. The adapter listens to both, so tapping the name toggles the box, and any
 * change of state updates the list entry at the tagged position. Entries in the list from the
 * three-argument constructor are changed in place.
 */
package io.telvetix.rcs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import io.telvetix.rcs.R;
import io.telvetix.rcs.misc.KnownUser;

import java.util.List;

// Selection list of known users, each with a check box for chat room membership
public class SelectUsersAdapter extends ArrayAdapter<KnownUser> implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * The list whose KnownUser entries have their inChatRoom flag set in place by
     * onCheckedChanged.
     */
    private List<KnownUser> items;

    public SelectUsersAdapter(Context context, int resource) {
        super(context, resource);
    }

    public SelectUsersAdapter(Context context, int resource, List<KnownUser> items) {
        super(context, resource, items);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        // The name view's tag is its row's check box, set in getView. setChecked already notifies
        // the listener when the state changes, so the direct call repeats the same write.
        CheckBox c = (CheckBox) v.getTag();
        if (c != null) {
            c.setChecked(!c.isChecked());
            onCheckedChanged(c, c.isChecked());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The item that was checked...
        Integer i = (Integer) buttonView.getTag();
        // The tag is the row position set in getView; it is null only before the box has been
        // bound to a row.
        if (i != null) {
            items.get(i).inChatRoom = isChecked;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder holder;
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.known_user_row, null);
            holder = new ViewHolder(v);
            // Listeners are attached once per inflated row; recycled rows keep them, and only the
            // tags are refreshed on each bind.
            holder.inChatroomView.setOnCheckedChangeListener(this);
            holder.preferredUsernameView.setOnClickListener(this);
        } else {
            holder = (ViewHolder) v.getTag();
            if (v.getParent() != null) {
                ListView parentView = (ListView) v.getParent();
            }
        }

        KnownUser nc = getItem(position);
        if (nc != null) {
            holder.preferredUsernameView.setText(nc.preferredUsername);
            // Set the tag of this to the closest view
            holder.preferredUsernameView.setTag(holder.inChatroomView);
            // The position tag must be set before setChecked, because setChecked on a recycled box
            // fires onCheckedChanged, which reads this tag. Example: a box moving from checked row
            // 2 to unchecked row 7 gets tag 7 first, then setChecked(false) writes false to item 7
            // and leaves item 2 untouched.
            holder.inChatroomView.setTag(new Integer(position));
            holder.inChatroomView.setChecked(nc.inChatRoom);
        }
        return v;
    }

    /**
     * Caches the check box and name view; the constructor stores itself in the row's tag for
     * reuse.
     */
    class ViewHolder {
        CheckBox inChatroomView;
        TextView preferredUsernameView;

        public ViewHolder(View view) {
            inChatroomView = (CheckBox) view.findViewById(R.id.inChatRoom);
            preferredUsernameView = (TextView) view.findViewById(R.id.preferredUsername);
            view.setTag(this);
        }
    }

}

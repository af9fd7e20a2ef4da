/*
 * Shows chats as rows with the topic as title, the member list as an optional subtitle, and a
 * badge with the unseen-message count that is hidden at zero. getItem reads the adapter's own list
 * and returns null for out-of-range positions, and getView skips binding when it gets null. Rows
 * are inflated from fragment_chatroom_list and recycled through a ViewHolder stored as the row's
 * tag.
 */
package io.telvetix.rcs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.telvetix.rcs.R;
import io.telvetix.rcs.misc.Chat;
import io.telvetix.rcs.views.BadgeView;

import java.util.List;

public class ChatroomListAdapter extends ArrayAdapter<Chat> {

    private List<Chat> items;

    public ChatroomListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public ChatroomListAdapter(Context context, int textViewResourceId, List<Chat> items) {
        super(context, textViewResourceId, items);
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Chat getItem(int position) {
        int size = this.items.size();

        // Out-of-range positions such as -1 or size return null instead of throwing.
        if (position >= 0 && position < size) {
            return this.items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        Chat item = this.items.get(position);
        // The id is the position, so ids shift when chats are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            convertView = vi.inflate(R.layout.fragment_chatroom_list, null);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder)convertView.getTag();
            convertView.getParent();
        }

        Chat o = getItem(position);

        if (o != null) {
            String title = o.topic;
            String subtitle = o.getUserlistAsString();

            holder.listTitleView.setText(title);
            // A null or empty member list hides the subtitle line instead of leaving it blank.
            if (subtitle != null && subtitle.length() > 0) {
                holder.listSubtitleView.setText(subtitle);
                holder.listSubtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.listSubtitleView.setVisibility(View.GONE);
            }
            // The number is set even when the badge is then hidden; for example, 0 is set and the
            // badge is hidden.
            holder.listBadgeView.setNumber(o.unseenMessages);
            if (o.unseenMessages > 0) {
                holder.listBadgeView.setVisibility(View.VISIBLE);
            } else {
                holder.listBadgeView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    class ViewHolder {
        TextView listTitleView;
        TextView listSubtitleView;
        BadgeView listBadgeView;

        public ViewHolder(View view) {
            listTitleView = (TextView)view.findViewById(R.id.list_title);
            listSubtitleView = (TextView)view.findViewById(R.id.list_subtitle);
            listBadgeView = (BadgeView)view.findViewById(R.id.list_badge);
            view.setTag(this);
        }
    }
}

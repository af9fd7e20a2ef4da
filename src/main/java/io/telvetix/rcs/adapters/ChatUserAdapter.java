/*
 * Shows known users as rows with a name and a checkbox, and writes each checkbox tap straight back
 * into that user's inChatRoom flag. The click listener is attached once for each inflated row.
 * Each getView call re-tags the checkbox with the user the row now shows, so a tap on a recycled
 * row updates the user it currently displays.
 */
package io.telvetix.rcs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import io.telvetix.rcs.R;
import io.telvetix.rcs.misc.KnownUser;

import java.util.List;

public class ChatUserAdapter extends ArrayAdapter<KnownUser> {

    private List<KnownUser> items;

    public ChatUserAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public ChatUserAdapter(Context context, int textViewResourceId, List<KnownUser> items) {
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
            convertView = vi.inflate(R.layout.chatuser_row, null);
            holder = new ViewHolder(convertView);
            // Registered only when the row is created. It finds its user through the checkbox tag
            // set later in getView rather than through a captured variable, because the row may
            // later show a different user.
            holder.listCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkbox = (CheckBox) v;
                    KnownUser ku = (KnownUser)checkbox.getTag();
                    ku.inChatRoom = checkbox.isChecked();
                }
            });
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        KnownUser nuItem = getItem(position);
        holder.listTitleView.setText(nuItem.preferredUsername);
        // setChecked does not trigger the OnClickListener, which reacts only to clicks. The bind
        // therefore restores the stored state without writing it back.
        holder.listCheckbox.setChecked(nuItem.inChatRoom);
        holder.listCheckbox.setTag(nuItem);

        return convertView;
    }

    class ViewHolder {
        TextView listTitleView;
        CheckBox listCheckbox;

        public ViewHolder(View view) {
            listTitleView = (TextView)view.findViewById(R.id.list_username);
            listCheckbox = (CheckBox)view.findViewById(R.id.list_checkbox);
            view.setTag(this);
        }
    }
}

/*
 * Shows the current account's chatrooms in a swipeable list and lets the user open, delete or
 * create a chatroom. The list adapter wraps telvetixApp.currentAccount.chatrooms and is registered
 * on the application singleton while this fragment lives. Its observer switches between the list
 * and a warning whenever the data changes. Creating a chatroom runs across three callbacks in a
 * fixed order: the button starts a candidate fetch, onGetUsersCompleted asks for a topic and opens
 * SelectUsersActivity, and onActivityResult sends the ADDCHATROOM request. The topic typed in the
 * second step is held in topicToBeAdded until the third step reads it.
 */
package io.telvetix.rcs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.adapters.ChatroomListAdapter;
import io.telvetix.rcs.misc.Chat;
import io.telvetix.rcs.misc.KnownUser;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.ChatMessageTask;
import io.telvetix.rcs.tasks.GetChatUserCandidatesTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Tab listing the chatrooms of telvetixApp.currentAccount. Tapping a row opens ChatroomActivity, and
 * a left swipe offers deletion. The "New Chat" button runs three steps: fetch user candidates, ask
 * for a topic, then pick users in SelectUsersActivity.
 */
public class TabChatFragment extends Fragment implements GetChatUserCandidatesTask.GetChatUserCandidatesTaskListener {
    private static final String TAG = "Chatrooms";
    /**
     * Extra key that carries the tapped row's position to ChatroomActivity, where it indexes the
     * same chatroom list.
     */
    public static final String CHATROOM_INDEX = "chatroomIndex";
    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on SELECT_USERS.
     */
    private static final int ENTER_CHATROOM = 1;
    private static final int SELECT_USERS = 2;

    /**
     * Root view inflated in onCreateView; onDataSetChanged looks up the list and warning views
     * through it, so it must be set before the observer can fire.
     */
    private View v;
    private ChatroomListAdapter crlAdapter;
    /**
     * Set by the topic dialog's Create button and read later in onActivityResult, since the topic
     * has to outlive the trip through SelectUsersActivity.
     */
    private String topicToBeAdded;
    /**
     * Holds the most recent ADDCHATROOM task started by onActivityResult.
     */
    private ChatMessageTask cmt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.tab_chatroom_fragment, container, false);
        VLog.e(TAG, "onCreateView");
        SwipeMenuListView listView = (SwipeMenuListView) v.findViewById(R.id.listView);
        final TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        // Initialize the Adapter with the current chatroom list
        crlAdapter = new ChatroomListAdapter(getActivity(), android.R.layout.simple_list_item_1, telvetixApp.currentAccount.chatrooms);
        // Both callbacks recompute which of the list and the warning is visible, whether the
        // adapter reports a change or an invalidation.
        crlAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                onDataSetChanged();
            }
            @Override
            public void onInvalidated() {
                super.onInvalidated();
                onDataSetChanged();
            }
        });
        listView.setAdapter(crlAdapter);
        // Publishes the adapter on the application singleton; onDestroy removes it again, but only
        // if it is still this instance.
        telvetixApp.setChatroomListAdapter(crlAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent enterChatroomIntent = new Intent(getActivity(), ChatroomActivity.class);
                Bundle bnd = new Bundle();
                // The position indexes currentAccount.chatrooms directly, the list the adapter was
                // built on.
                bnd.putInt(CHATROOM_INDEX, position);
                enterChatroomIntent.putExtras(bnd);
                startActivityForResult(enterChatroomIntent, ENTER_CHATROOM);
            }
        });

        // Initialize the swipe on the listview and define what actions to take as the user performs
        // gestures on the listview
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // The creator adds a single item, so the delete action is always menu index 0.
                SwipeMenuItem item = new SwipeMenuItem(getActivity().getApplicationContext());

                // Set item background
                item.setBackground(new ColorDrawable(Color.parseColor("#cccccc")));

                // Set item width
                item.setWidth(dp2px(60));

                // set item icon
                item.setIcon(android.R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(item);
            }
        };
        listView.setMenuCreator(creator);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // Index 0 is the delete item added by the creator; any other index does nothing.
                switch (index) {
                    case 0:
                        // Ask for confirmation after a short delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Confirm that the user intends to delete the chatroom
                                VLog.e(TAG, "Delete chatroom " + position);
                                // The chatroom is looked up when the delayed runnable runs, using
                                // the position captured at swipe time.
                                final Chat cr = telvetixApp.currentAccount.chatrooms.get(position);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                // The chatroom topic is substituted into the
                                // confirm_delete_chatroom format string.
                                builder.setMessage(String.format(getString(R.string.confirm_delete_chatroom), cr.topic));
                                // Not cancelable, so the dialog closes only through Yes or No.
                                builder.setCancelable(false);
                                builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int i) {
                                        // Perform the deletion operation
                                        new ChatMessageTask(new ChatMessageTask.ChatMessageTaskCompleted() {
                                            @Override
                                            public void onCompletion(ChatMessageTask task, ChatMessageTask.OpType opType, int statusCode, String reason,
                                                    List<TelvetixError> errors, Throwable exCause) {
                                                ChatMessageTask.reportError(getActivity(), statusCode, reason, errors, exCause);
                                            }
                                        }, TelvetixApplication.INSTANCE.getTelvetixSDK(), ChatMessageTask.OpType.DELETECHATROOM, cr.chatId).execute();
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface di, int which) {
                                        // Do nothing
                                    }
                                });
                                builder.show();
                            }
                        }, 200);
                        break;
                }
                // false: the menu is closed; the chatroom is only deleted once the user confirms.
                return false;
            }
        });

        // This will check to see if we need to display the "No Chatrooms are available" message.
        onDataSetChanged();
        // Initialize the "New Chat" button
        Button addChat = (Button) v.findViewById(R.id.addChatButton);
        addChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment passes itself as the listener, so the candidate list comes back
                // through onGetUsersCompleted. The current namespace and auth type scope the
                // fetch.
                new GetChatUserCandidatesTask(TabChatFragment.this, telvetixApp.getTelvetixSDK(), telvetixApp.currentAccount.currentNamespace, telvetixApp.currentAccount.authType)
                        .execute((Void) null);
            }
        });

        return v;
    }

    @Override
    public void onGetUsersCompleted(JsonObject jo, int statusCode, String reason, List<TelvetixError> errors, Throwable exception) {
        final TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        ArrayList<KnownUser> results = new ArrayList<KnownUser>();
        if(jo != null) {
            for(Map.Entry<String, JsonElement> entry : jo.entrySet()) {
                String username = entry.getKey();
                // The signed-in user is skipped because usernames are matched exactly;
                // onActivityResult adds that user back to the member list on its own.
                if(!username.equals(telvetixApp.currentAccount.username)) {
                    KnownUser ku = new KnownUser();
                    ku.username = username;
                    // The value is read with getAsString, so each candidate's value must be a JSON
                    // primitive.
                    ku.preferredUsername = entry.getValue().getAsString();
                    // Every candidate starts unselected; SelectUsersActivity sets inChatRoom on
                    // the users picked.
                    ku.inChatRoom = false;
                    results.add(ku);
                }
            }
        }
        // The list is empty when jo is null, empty, or holds only the current user.
        if(results.size() == 0) {
            // Inform the user that there are no other users defined so we can't enter the chatroom yet
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.no_users);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    // Just dismiss the dialog.
                }
            });
            builder.show();
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_add_chatroom, null);
            builder.setView(dialogLayout);
            final EditText crTopic = (EditText) dialogLayout.findViewById(R.id.crTopic);
            builder.setCancelable(false);
            builder.setTitle(R.string.create_chatroom);
            builder.setPositiveButton(R.string.create_btn, null);   // This is set to null so we can review the topic before dismissal
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int i) {
                    // Just dismiss the dialog.
                }
            });
            // The dialog is shown before its positive button is fetched, because the button is
            // taken from the shown dialog. Replacing that button's click listener means a tap no
            // longer dismisses the dialog automatically.
            final android.app.AlertDialog chatroomDialog = builder.create();
            chatroomDialog.show();
            // A final copy lets the anonymous click listener reach the list.
            final ArrayList<KnownUser> knownUsers = results;
            Button createButton = chatroomDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The text is trimmed, so a topic of only spaces counts as empty.
                    topicToBeAdded = crTopic.getText().toString().trim();
                    // With an empty topic, the topic dialog stays open behind the warning so the
                    // user can type again.
                    if (topicToBeAdded.length() == 0) {
                        // Inform the user that they must specify a topic
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                        builder.setMessage(R.string.missing_topic);
                        builder.setCancelable(false);
                        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int i) {
                                // Just dismiss the dialog.
                            }
                        });
                        builder.show();
                    } else {
                        chatroomDialog.dismiss();
                        Intent selectUsersIntent = new Intent(getActivity(), SelectUsersActivity.class);
                        // The full candidate list goes to SelectUsersActivity; the copy that comes
                        // back is read in onActivityResult for its inChatRoom flags.
                        selectUsersIntent.putParcelableArrayListExtra(SelectUsersActivity.KNOWNUSERS, knownUsers);
                        startActivityForResult(selectUsersIntent, SELECT_USERS);
                    }
                }
            });
        }
    }

    /*
     * This is the onDataSetChanged for when the warning and the ListView are being toggled.
     */
    private void onDataSetChanged() {
        // Visibility follows currentAccount.chatrooms.size() rather than the adapter's count.
        SwipeMenuListView listView = (SwipeMenuListView) v.findViewById(R.id.listView);
        TextView warning = (TextView) v.findViewById(R.id.warning);
        TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        if (telvetixApp.currentAccount.chatrooms.size() == 0) {
            listView.setVisibility(SwipeMenuListView.GONE);
            warning.setVisibility(TextView.VISIBLE);
        } else {
            listView.setVisibility(SwipeMenuListView.VISIBLE);
            warning.setVisibility(TextView.GONE);
        }
        VLog.e(TAG, "onDataSetChanged: New Chat count = " + telvetixApp.currentAccount.chatrooms.size());
    }

    @Override
    public void onActivityResult(int fromWhere, int result, Intent resultData) {
        super.onActivityResult(fromWhere, result, resultData);
        switch (fromWhere) {
            case SELECT_USERS:
                // Any result other than RESULT_OK, such as a cancel, creates nothing.
                if (result == Activity.RESULT_OK) {
                    // Create the new "Add Chat room" request with the things that were selected
                    ArrayList<KnownUser> knownUsers = resultData.getParcelableArrayListExtra(SelectUsersActivity.KNOWNUSERS);
                    ArrayList<KnownUser> selectedUsers = new ArrayList<KnownUser>();
                    List<String> usernames = new ArrayList<String>();
                    // The current user always comes first in the member list.
                    usernames.add(TelvetixApplication.INSTANCE.currentAccount.username);

                    // Collect the users selected for the chatroom
                    for (int i = 0; i < knownUsers.size(); i++) {
                        KnownUser selected = knownUsers.get(i);
                        if (selected.inChatRoom) {
                            selectedUsers.add(selected);
                            usernames.add(selected.username);
                        }
                    }

                    // The request goes out only if at least one other user was chosen. For
                    // example, [ann selected, bob not] gives usernames [me, ann], while none
                    // selected sends nothing.
                    if(selectedUsers.size() != 0) {
                        // Go ahead and do the activation for the selected list of users
                        cmt = new ChatMessageTask(new ChatMessageTask.ChatMessageTaskCompleted() {
                            @Override
                            public void onCompletion(ChatMessageTask task, ChatMessageTask.OpType opType, int statusCode, String reason,
                                                     List<TelvetixError> errors, Throwable exCause) {
                                ChatMessageTask.reportError(getActivity(), statusCode, reason, errors, exCause);
                            }
                        }, TelvetixApplication.INSTANCE.getTelvetixSDK(), ChatMessageTask.OpType.ADDCHATROOM, "", topicToBeAdded, usernames);
                        cmt.execute();
                    }
                }
                break;
        }
    }

    private int dp2px(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 60 dp at density 1.5 gives
        // 90.5, which becomes 90.
        return (int) (dp * density + 0.5f);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear the chatroom adapter if onDestroy is called, but only if the currently defined
        // adapter is the same one that's getting destroyed along with this fragment.
        TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        // A newer fragment instance may already have registered its own adapter in onCreateView,
        // and comparing by reference keeps this instance from clearing that one.
        if(crlAdapter == telvetixApp.getChatroomListAdapter()) {
            VLog.e(TAG, "*** ON DESTROY *** Clearing ChatroomListAdapter");
            telvetixApp.setChatroomListAdapter(null);
        } else {
            VLog.e(TAG, "*** ON DESTROY *** Ignoring ChatroomListAdapter");
        }
    }

}

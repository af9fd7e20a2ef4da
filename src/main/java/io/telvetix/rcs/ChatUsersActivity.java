/*
 * Lets the user choose which known users belong to an existing chat, and sends the difference to
 * the server when they leave the screen. onCreate finds the chat from the "chatId" extra, attaches
 * an empty adapter and starts a GetChatUserCandidatesTask. When that task finishes,
 * onGetUsersCompleted rebuilds knownUsers from the returned object, which maps each username to a
 * display name, flags current members and refills the adapter. Back or Up calls
 * applyChangesToUserList, which compares each user's inChatRoom flag with
 * chatroom.getKnownUsers(), rewrites and saves the chat's lists, then runs an UPDATEUSERS
 * ChatMessageTask before finishing with RESULT_OK.
 */
package io.telvetix.rcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.telvetix.client.TelvetixError;
import io.telvetix.rcs.adapters.ChatUserAdapter;
import io.telvetix.rcs.misc.Chat;
import io.telvetix.rcs.misc.KnownUser;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.ChatMessageTask;
import io.telvetix.rcs.tasks.GetChatUserCandidatesTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ChatUsersActivity extends CommonAppCompatActivity
														implements GetChatUserCandidatesTask.GetChatUserCandidatesTaskListener {
	private static final String			TAG			= "ChatUsersActivity";
	private ChatUserAdapter				cua;
	private Chat						chatroom;
	private List<KnownUser>				knownUsers;
	private ChatMessageTask				cmt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chatusers);

		Bundle extras = getIntent().getExtras();
		String chatId = extras.getString("chatId", null);
		// The chat is taken from the current account's chatHash by the id passed in the intent,
		// and every later step reads and writes this same object.
		chatroom = TelvetixApplication.INSTANCE.currentAccount.chatHash.get(chatId);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		ListView listView = (ListView) findViewById(R.id.listView);

		final TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;

		if (knownUsers == null) {
			knownUsers = new ArrayList();
		}

		// The adapter starts over an empty list, so the screen shows no users until the candidate
		// task calls back.
		cua = new ChatUserAdapter(this, android.R.layout.simple_list_item_1, knownUsers);

		// Any change to the adapter's contents re-runs onDataSetChanged, which decides whether the
		// list or the warning is visible.
		DataSetObserver observer = new DataSetObserver() {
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
		};

		cua.registerDataSetObserver(observer);
		listView.setAdapter(cua);
		// Called once directly so the visibility is correct before any data arrives.
		onDataSetChanged();

		// The task fetches candidates for the account's current namespace and auth type, and
		// reports back through onGetUsersCompleted because this activity is its listener.
		GetChatUserCandidatesTask task = new GetChatUserCandidatesTask(this, telvetixApp.getTelvetixSDK(),
			telvetixApp.currentAccount.currentNamespace, telvetixApp.currentAccount.authType);

		task.execute((Void) null);
	}

	@Override
	public void onGetUsersCompleted(JsonObject result, int statusCode, String fullStatus, List<TelvetixError> errors,
																	Throwable thrown) {
		TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;

		// The list is rebuilt on every call, so a failed fetch (null result) leaves it empty and
		// clears the adapter below.
		knownUsers = new ArrayList();

		if (result != null) {
			// add the current user to the candidates
			result.addProperty(telvetixApp.currentAccount.username, telvetixApp.currentAccount.HRusername);

			for (Map.Entry<String, JsonElement> entry : result.entrySet()) {
				String username = entry.getKey();
				String preferredUsername = entry.getValue().getAsString();
				KnownUser user = new KnownUser();

				user.username = username;
				user.preferredUsername = preferredUsername;
				user.inChatRoom = false;

				// Membership is read from the chat's stored usernames at load time, so users
				// already in the chat start out selected.
				if (chatroom.usernames.contains(username)) {
					user.inChatRoom = true;
				}

				knownUsers.add(user);
			}
		}

		// Sort by preferredUsername, not username:
		//
		Collections.sort(knownUsers, new Comparator<KnownUser>() {
			@Override
			public int compare(KnownUser lhs, KnownUser rhs) {
				return lhs.preferredUsername.compareToIgnoreCase(rhs.preferredUsername);
			}
		});
		// clear and addAll notify the registered observer, so visibility is refreshed after
		// loading.
		cua.clear();
		cua.addAll(knownUsers);
	}

	/**
	 * Builds three sets from the selection: users to keep (all selected), users to add (selected
	 * but not yet in the chat) and users to delete (unselected but still in the chat).
	 */
	private void applyChangesToUserList() {
		VLog.e(TAG, "APPLY CHANGES");

		List<KnownUser> knownUsersInChatRoom = chatroom.getKnownUsers();
		List<KnownUser> usersToKeep = new ArrayList<>();
		List<String> usersToAdd = new ArrayList<>();
		List<String> usersToDelete = new ArrayList<>();
		boolean userListChanged = false;

		// Take User List and compare with Chatroom List:
		for (int i = 0; i < knownUsers.size(); i++) {
			KnownUser user = knownUsers.get(i);

			if (user.inChatRoom) {

				boolean isInChatroom = false;

				for (int j = 0; j < knownUsersInChatRoom.size(); j++) {
					if (knownUsersInChatRoom.get(j).equals(user)) {
						isInChatroom = true;
						break;
					}
				}

				if (!isInChatroom) {
					usersToAdd.add(user.username);
					userListChanged = true;
				}

				usersToKeep.add(user);
			} else {
				// If the user is not selected but is still in the chatroom, we are going to delete them:
				//
				boolean isInChatroom = false;

				for (int j = 0; j < knownUsersInChatRoom.size(); j++) {
					if (knownUsersInChatRoom.get(j).equals(user)) {
						isInChatroom = true;
						break;
					}
				}

				if (isInChatroom) {
					usersToDelete.add(user.username);
					userListChanged = true;
				}
			}
		}

		if (userListChanged) {
			// With no user left selected, only a dialog is shown and the method returns without
			// saving or finishing, so the user stays on this screen.
			if (usersToKeep.size() == 0) {
				AlertDialog.Builder ad = new AlertDialog.Builder(ChatUsersActivity.this);

				ad.setMessage(R.string.delete_not_allowed);
				ad.setCancelable(false);
				ad.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				ad.show();
				return;
			}
			// The local lists are replaced in display order and saved before the server call, so
			// local state follows the selection whatever the server answers.
			chatroom.usernames = new ArrayList<>();
			chatroom.preferredUsernames = new ArrayList<>();

			for (int i = 0; i < usersToKeep.size(); i++) {
				KnownUser user = usersToKeep.get(i);

				chatroom.usernames.add(user.username);
				chatroom.preferredUsernames.add(user.preferredUsername);
			}

			TelvetixApplication.INSTANCE.currentAccount.saveChatroom(chatroom.chatId);

			VLog.e(TAG, "Add these users:" + usersToAdd.toString());
			VLog.e(TAG, "Remove these users:" + usersToDelete.toString());

			// Now we perform the update on the server:
			cmt = new ChatMessageTask(
				new ChatMessageTask.ChatMessageTaskCompleted() {
					public void onCompletion(ChatMessageTask task, final ChatMessageTask.OpType op, int statusCode,
																			String fullStatus, List<TelvetixError> errors, Throwable thrown) {
						ChatMessageTask.reportError(ChatUsersActivity.this, statusCode, fullStatus, errors, thrown);

						Intent resultIntent = new Intent();

						ChatUsersActivity.this.setResult(Activity.RESULT_OK, resultIntent);
						ChatUsersActivity.this.finish();
					}
				}, TelvetixApplication.INSTANCE.getTelvetixSDK(), ChatMessageTask.OpType.UPDATEUSERS,
				chatroom.chatId, usersToAdd, usersToDelete
			);

			cmt.execute();
		} else {
			VLog.e(TAG, "No changes, just return");
			Intent resultIntent = new Intent();
			ChatUsersActivity.this.setResult(Activity.RESULT_OK, resultIntent);
			ChatUsersActivity.this.finish();
		}
	}

	@Override
	public void onBackPressed() {
		applyChangesToUserList();
	}

	/**
	 * Only logs the back key and otherwise keeps the default key handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			VLog.e(TAG, "EXITING VIA KEYCODE BACK");
		}
		return (super.onKeyDown(keyCode, event));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				applyChangesToUserList();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Visibility depends on whether any accounts exist, not on how many users the list holds.
	 */
	private void onDataSetChanged() {
		ListView lv = (ListView) findViewById(R.id.listView);
		TextView tv = (TextView) findViewById(R.id.warning);

		if (TelvetixApplication.INSTANCE.accounts.size() == 0) {
			lv.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
		}
	}

	/**
	 * Rounds to the nearest pixel: at density 1.5, 3dp gives 4.5 + 0.5 = 5.0, which becomes 5.
	 */
	private int dp2px(float dp) {
		return (int) ((dp * getResources().getDisplayMetrics().density) + 0.5f);
	}
}

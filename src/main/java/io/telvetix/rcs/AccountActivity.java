/*
 * Lets the user pick, add or delete stored accounts, and reports the choice to the caller through
 * the result code before finishing. The list shows app.accounts through an AccountAdapter, which
 * is also registered with the application while the screen lives. A data set observer swaps
 * between the list and an empty-state warning. Tapping the current account returns RESULT_OK;
 * tapping another switches to it and returns ACCOUNT_SWITCHED; the add button clears the current
 * account and returns CREATE_ACCOUNT. A left swipe reveals a delete action that removes the
 * account and its push target.
 */
package io.telvetix.rcs;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import io.telvetix.rcs.adapters.AccountAdapter;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.DeleteArsPushTargetTask;

public class AccountActivity extends CommonAppCompatActivity {
	private static final String TAG = "AccountActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		SwipeMenuListView listView = findViewById(R.id.listView);
		Button addAccount = findViewById(R.id.addAccount);

		final TelvetixApplication app = TelvetixApplication.INSTANCE;
		AccountAdapter accountItemsAdapter = new AccountAdapter(this, android.R.layout.simple_list_item_1, app.accounts);
		// Both change and invalidation rerun onDataSetChanged, so the warning replaces the list as
		// soon as the last account is gone.
		accountItemsAdapter.registerDataSetObserver(new DataSetObserver() {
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
		addAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VLog.e(TAG, "Force login to create new account");
				// The current account is cleared before the result is set, so no account stays
				// selected while a new one is created.
				app.currentAccount = null;
				// finish and relogin
				Intent intentResult = new Intent();
				AccountActivity.this.setResult(MainPageActivity.CREATE_ACCOUNT, intentResult);
				finish();
			}
		});

		listView.setAdapter(accountItemsAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Account entry = app.accounts.get(i);
				// The comparison is by reference: only the very object held as currentAccount
				// counts as current, and picking it returns RESULT_OK without switching.
				if (entry == app.currentAccount) {
					VLog.e(TAG, "Continue with current account: " + entry.username + " " + entry.server);
					Intent intentResult = new Intent();
					AccountActivity.this.setResult(Activity.RESULT_OK, intentResult);
					finish();
				} else {
					VLog.e(TAG, "Switch to account: " + entry.username + " " + entry.server);
					app.switchToAccount(entry);
					// finish and relogin
					Intent intentResult = new Intent();
					AccountActivity.this.setResult(MainPageActivity.ACCOUNT_SWITCHED, intentResult);
					finish();
				}
			}
		});

		listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu swipeMenu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.parseColor("#cccccc")));
				deleteItem.setWidth(dp2px(60));
				deleteItem.setIcon(android.R.drawable.ic_delete);
				swipeMenu.addMenuItem(deleteItem);
			}
		};
		listView.setMenuCreator(creator);
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
				if (index == 0) {
					// The deletion runs 200 ms later on the main thread. position is the index at
					// the time of the swipe and is looked up again in app.accounts when the
					// runnable runs.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// remove item
							VLog.e(TAG, "Delete item " + position);

							TelvetixApplication app = (TelvetixApplication) AccountActivity.this.getApplication();
							Account entry = app.accounts.get(position);
							// The push target deletion runs as an async task keyed by the
							// lowercased username, the fixed package name and the device id. The
							// account is then deleted from the application by index.
							DeleteArsPushTargetTask task = new DeleteArsPushTargetTask(
									app.getTelvetixSDK(), entry.username.toLowerCase(), "io.telvetix.china", TelvetixApplication.deviceId
							);
							task.execute((Void) null);
							app.deleteAccountByIndex(position,true);

							// When the deletion leaves no current account, the screen returns
							// RESULT_OK and finishes; otherwise it stays open on the shortened
							// list.
							if (app.currentAccount == null) {
								// finish and relogin
								Intent intentResult = new Intent();
								AccountActivity.this.setResult(Activity.RESULT_OK, intentResult);
								finish();
							}
						}
					}, 200);
				}
				// Returning false lets the swipe list close the menu after the click.
				return false;
			}
		});

		// The adapter is handed to the application here and taken back in onDestroy, so the
		// application holds it no longer than this screen lives.
		app.setAccountAdapter(accountItemsAdapter);

		onDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intentResult = new Intent();
			AccountActivity.this.setResult(Activity.RESULT_OK, intentResult);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	private void onDataSetChanged() {
		SwipeMenuListView listView = findViewById(R.id.listView);
		TextView warning = findViewById(R.id.warning);

		TelvetixApplication app = TelvetixApplication.INSTANCE;
		if (app.accounts.size() == 0) {
			listView.setVisibility(View.GONE);
			warning.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			warning.setVisibility(View.GONE);
		}
	}
	/**
	 * Rounds dp to the nearest pixel instead of truncating: 60 dp at density 1.33 is 79.8, plus
	 * 0.5 gives 80.3, cast to 80 rather than 79.
	 */
	private int dp2px(float value) {
		return (int) (value * (getResources().getDisplayMetrics()).density + 0.5F);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		TelvetixApplication app = TelvetixApplication.INSTANCE;
		app.setAccountAdapter(null); // avoid memory leak
	}
}

/*
 * Shows the application's list of details, with buttons to reset that list and to send the logs.
 * The adapter wraps the application's details list and is handed to the application while this
 * screen exists. onDestroy hands it back as null so the application stops pointing at a destroyed
 * screen. Up finishes with RESULT_OK.
 */
package io.telvetix.rcs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import io.telvetix.rcs.adapters.DetailsAdapter;
import io.telvetix.rcs.misc.VLog;

public class DetailsActivity extends CommonAppCompatActivity {
	private static final String			TAG			= "DetailsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_details);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		ListView listView = (ListView) findViewById(R.id.listView);
		Button detailsButton = (Button) findViewById(R.id.resetDetails);
		Button sendLogsButton = (Button) findViewById(R.id.sendLogs);

		final TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;

		// The adapter shares telvetixApp.details rather than a copy.
		DetailsAdapter detailsAdapter = new DetailsAdapter(this, android.R.layout.simple_list_item_1, telvetixApp.details);

		listView.setAdapter(detailsAdapter);
		// Registering the adapter lets the application reach it while the list is on screen.
		telvetixApp.setDetailsAdapter(detailsAdapter);

		detailsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The reset is done by the application, which owns the details list.
				telvetixApp.resetDetails();
			}
		});
		sendLogsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				VLog.INSTANCE.send();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent resultIntent = new Intent();

				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared after super.onDestroy so the application no longer holds this activity's
		// adapter.
		TelvetixApplication.INSTANCE.setDetailsAdapter(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items inflated shows an empty options menu; Up is still handled
		// in onOptionsItemSelected.
		return true;
	}
}

/*
 * Shows the KnownUser list passed in under KNOWNUSERS through a SelectUsersAdapter, and returns it
 * with RESULT_OK under the same key when OK or the action bar Up button is tapped. The list the
 * adapter was built on is the one sent back.
 */
package io.telvetix.rcs;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import io.telvetix.rcs.adapters.SelectUsersAdapter;
import io.telvetix.rcs.misc.KnownUser;

import java.util.ArrayList;

public class SelectUsersActivity extends CommonAppCompatActivity {
    private static final String TAG = "SelectUsersActivity";
    public static final String KNOWNUSERS = "knownUsers";

    private ArrayList<KnownUser> knownUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_users);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The caller must supply extras holding KNOWNUSERS, because a missing extras bundle fails
        // here.
        knownUsers = extras.getParcelableArrayList(KNOWNUSERS);

        ListView listView = (ListView)findViewById(R.id.listView);
        Button okButton = (Button)findViewById(R.id.selectOk);

        SelectUsersAdapter adapter =
                new SelectUsersAdapter(this, android.R.layout.simple_list_item_1, knownUsers);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Sends back the same list reference the adapter was given.
                intent.putParcelableArrayListExtra(KNOWNUSERS, knownUsers);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button returns the same RESULT_OK result as the OK button, so leaving this
            // way is never treated as a cancel.
            case android.R.id.home:
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra(KNOWNUSERS, knownUsers);
                setResult(RESULT_OK, intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, and returning true reports the empty menu as ready to show.
        return true;
    }

}

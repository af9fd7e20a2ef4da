/*
 * Lets the user pick one namespace from a sorted list in a spinner and returns it to the caller
 * under the NAMESPACE extra with RESULT_OK. The caller's current namespace is preselected when it
 * is in the list.
 */
package io.telvetix.rcs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.Collections;
import java.util.List;

public class SelectNamespaceActivity extends CommonAppCompatActivity {

    private static final String TAG = "SelectNamespaceActivity";

    public static String NAMESPACES = "namespaces";
    public static String NAMESPACE = "namespace";
    public static String CURRENTNAMESPACE = "currentNamespace";
    public static String USERNAME = "username";

    private Spinner spinnerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_namespace);

        final Bundle extras = getIntent().getExtras();
        final String currentNamespace = extras.getString(CURRENTNAMESPACE, null);
        List<String> namespaces = extras.getStringArrayList(NAMESPACES);
        // The list is sorted in place in natural String order before the adapter wraps it, so the
        // preselected index is looked up in sorted order.
        Collections.sort(namespaces);
        int idx = namespaces.indexOf(currentNamespace);
        // A current namespace that is absent or null falls back to the first entry. Example:
        // [prod, dev] with current qa sorts to [dev, prod] and preselects dev.
        if (idx < 0) {
            idx = 0;
        }
        final int defaultIndex = idx;
        spinnerView = findViewById(R.id.sn_spinner);

        // Get a reference to the select button
        final Button updateNSbtn = (Button) findViewById(R.id.sn_button);
        // Set up the button to return the selected namespace
        updateNSbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The spinner's shown string is returned as is; leaving by the back button keeps
                // the default RESULT_CANCELED.
                String selectedNamespace = spinnerView.getSelectedItem().toString();
                final Intent res = new Intent();
                res.putExtra(NAMESPACE, selectedNamespace);
                setResult(RESULT_OK, res);
                finish();
            }
        });

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, namespaces);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerView.setAdapter(adapter);
        spinnerView.setSelection(defaultIndex);
    }
}

/*
 * Shows the library items in a list and launches the tapped one. Client items are started by the
 * host MainPageActivity, and the rest open MultiFormActivity for a result. The chosen item is
 * passed through telvetixApp.pendingRunnableItem rather than through the Intent. A stored Google
 * API connection failure is shown in a dialog and then cleared. When MultiFormActivity returns
 * RESULT_FORCE_LOGIN, the app goes back to the splash screen.
 */
package io.telvetix.rcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;

import io.telvetix.rcs.adapters.LibraryAdapter;
import io.telvetix.rcs.misc.LibraryItem;
import io.telvetix.rcs.misc.VLog;

/**
 * Tab listing telvetixApp.libraryItems. Client items are launched through the host activity, and
 * other items open MultiFormActivity. Any pending Google API connection error is shown once.
 */
public class TabLaunchFragment extends Fragment {
    private static final String TAG = "Launch";
    private View v;
    private LibraryAdapter la;
    /**
     * Request code for MultiFormActivity, checked in onActivityResult.
     */
    private static final int SHOW_FORM = 55;
    private static final int RUN_CLIENT = 56;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_launch_fragment, container, false);
        VLog.e(TAG, "onCreateView");
        ListView listView = (ListView) v.findViewById(R.id.listView);
        final TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        la = new LibraryAdapter(getActivity(), android.R.layout.simple_list_item_1, telvetixApp.libraryItems);
        // Either notification recomputes whether the list or the warning is shown.
        la.registerDataSetObserver(new DataSetObserver() {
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
        listView.setAdapter(la);

        // Make each item in the listView a clickable element
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VLog.e(TAG, "Click");
                // The position indexes telvetixApp.libraryItems directly, the same list the adapter
                // was built on.
                LibraryItem pendingItem = telvetixApp.libraryItems.get(position);
                if(pendingItem.isClient) {
                    // Both branches hand the item over through telvetixApp.pendingRunnableItem, not
                    // through an Intent extra.
                    telvetixApp.pendingRunnableItem = pendingItem;
                    // The cast requires the host activity to be MainPageActivity.
                    MainPageActivity mainPage = (MainPageActivity) getActivity();
                    mainPage.launchClient();
                } else {
                    telvetixApp.pendingRunnableItem = pendingItem;
                    Intent multiForm = new Intent(getActivity(), MultiFormActivity.class);
                    startActivityForResult(multiForm, SHOW_FORM);
                }
            }
        });
        // Registered on the application singleton; onDestroy clears it again only if it is still
        // this instance.
        telvetixApp.setLibraryAdapter(la);
        onDataSetChanged();

        /*
         * If connecting to the Google API library failed, tell the user about it in a dialog.
         */
        if(telvetixApp.googleApiConnectionFailed != null) {
            String error = null;
            // The error code chooses the message: an outdated-services message for
            // SERVICE_VERSION_UPDATE_REQUIRED, and otherwise the code and error message formatted
            // into google_api_fail.
            int errorCode = telvetixApp.googleApiConnectionFailed.getErrorCode();

            if(errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                error = getString(R.string.google_api_outdated);
            } else {
                error = String.format(getString(R.string.google_api_fail), errorCode, telvetixApp.googleApiConnectionFailed.getErrorMessage());
            }
            // The failure is cleared before the dialog is built, so a later onCreateView does not
            // show it again.
            telvetixApp.googleApiConnectionFailed = null;

            (new AlertDialog.Builder(getActivity()))
                    .setMessage(error)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                    .show();
            return v;
        } else {
            return v;
        }
    }

    private void onDataSetChanged() {
        ListView listView = (ListView) v.findViewById(R.id.listView);
        TextView warning = (TextView) v.findViewById(R.id.warning);
        TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        // Visibility follows telvetixApp.getLibraryCount() rather than the adapter's count.
        if (telvetixApp.getLibraryCount() == 0) {
            listView.setVisibility(ListView.GONE);
            warning.setVisibility(TextView.VISIBLE);
        } else {
            listView.setVisibility(ListView.VISIBLE);
            warning.setVisibility(TextView.GONE);
        }
    }

    @Override
    public void onActivityResult(int fromWhere, int result, Intent resultData) {
        super.onActivityResult(fromWhere, result, resultData);
        switch (fromWhere) {
            case SHOW_FORM:
                // Only RESULT_FORCE_LOGIN leads to the splash screen; any other result leaves this
                // page as it is.
                if(result != Activity.RESULT_OK && result == MultiFormActivity.RESULT_FORCE_LOGIN) {
                    // The Login didn't succeed.  From here, return to the splash page.
                    VLog.e(TAG, "Login Failed");
                    Intent splash = new Intent(getActivity(), SplashActivity.class);
                    startActivity(splash);
                    // Finishing the host activity removes the main page, so the splash screen
                    // stands alone.
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clear the library adapter if onDestroy is called, but only if the currently defined
        // adapter is the same one that's getting destroyed along with this fragment.
        TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        // Comparing by reference keeps this fragment from clearing an adapter that a newer
        // instance has already registered.
        if(la == telvetixApp.getLibraryAdapter()) {
            VLog.e(TAG, "*** ON DESTROY *** Clearing LibraryAdapter");
            telvetixApp.setLibraryAdapter(null);
        } else {
            VLog.e(TAG, "*** ON DESTROY *** Ignoring LibraryAdapter");
        }
    }

}

/*
 * Shows the application's pending runnable items in a list, or a warning text when there are none.
 * onCreateView builds an adapter over the shared list, registers it with the application so other
 * code can notify it, and re-checks visibility on each change; onDestroy unregisters the adapter
 * only while the application still holds this fragment's one.
 */
package io.telvetix.rcs;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import io.telvetix.rcs.adapters.PendingAdapter;
import io.telvetix.rcs.misc.VLog;

public class TabPendingFragment extends Fragment {
    private static final String TAG = "Pending";

    private PendingAdapter pa;
    private View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.tab_pending_fragment, container, false);
        VLog.e(TAG, "onCreateView");


        ListView listView = (ListView)v.findViewById(R.id.listView);
        final TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        // The adapter wraps telvetixApp.pendingRunnableItems directly, so changes to that list
        // appear here once the adapter is notified.
        pa = new PendingAdapter(getActivity(), android.R.layout.simple_list_item_1, telvetixApp.pendingRunnableItems);
        // Both change and invalidation re-run the visibility check, so the empty-state message
        // follows the list.
        pa.registerDataSetObserver(new DataSetObserver() {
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
        listView.setAdapter(pa);
        telvetixApp.setPendingAdapter(pa);


        // Run once up front, because the observer fires only on later notifications.
        onDataSetChanged();
        return(v);
    }

    /**
     * Show or hide the list & message depending on how many items are in it
     */
    private void onDataSetChanged() {
        // Views are looked up from v on each call, so this must not run before onCreateView has
        // set v.
        ListView listView = (ListView)v.findViewById(R.id.listView);
        TextView tv = (TextView)v.findViewById(R.id.warning);
        final TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        // The count comes from the application, not the adapter; with zero items the list is
        // hidden and the warning shown.
        if (telvetixApp.getPendingCount() == 0) {
            listView.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);

        } else {
            listView.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        TelvetixApplication app = TelvetixApplication.INSTANCE;
        // A newer fragment may already have registered its own adapter; clearing only our own
        // leaves that one in place.
        if (pa == app.getPendingAdapter()) {
            VLog.e(TAG, "*** ON DESTROY *** Clearing PendingAdapter");
            app.setPendingAdapter(null);
        } else {
            VLog.e(TAG, "*** ON DESTROY *** Ignoring PendingAdapter");
        }
    }
}

package io.telvetix.rcs;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import io.telvetix.rcs.adapters.HistoryAdapter;
import io.telvetix.rcs.misc.VLog;

/**
 * Tab listing telvetixApp.historyItems. When there is no history, the warning is shown instead of
 * the list.
 */
public class TabHistoryFragment extends Fragment {
    private static final String TAG = "History";
    private View v;
    private HistoryAdapter ha;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_history_fragment, container, false);
        VLog.e(TAG, "onCreateView");
        ListView listView = (ListView) v.findViewById(R.id.listView);
        final TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        ha = new HistoryAdapter(getActivity(), android.R.layout.simple_list_item_1, telvetixApp.historyItems);
        // Either notification re-runs onDataSetChanged, so the empty-state swap stays current.
        ha.registerDataSetObserver(new DataSetObserver() {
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
        listView.setAdapter(ha);
        telvetixApp.setHistoryAdapter(ha);
        // The observer only fires on later changes, so the initial state is set here.
        onDataSetChanged();
        return v;
    }

    /*
     * NOTE: The warning is a GONE item that is substituted for the listView when the listView
     * has no items in it, and the listView is a GONE item that is substituted for the warning
     * when the listView has items in it.
     */
    private void onDataSetChanged() {
        ListView listView = (ListView) v.findViewById(R.id.listView);
        TextView warning = (TextView) v.findViewById(R.id.warning);
        TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        // The count comes from telvetixApp.getHistoryCount, not from the adapter.
        if (telvetixApp.getHistoryCount() == 0) {
            listView.setVisibility(ListView.GONE);
            warning.setVisibility(TextView.VISIBLE);
        } else {
            listView.setVisibility(ListView.VISIBLE);
            warning.setVisibility(TextView.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clear the history adapter if onDestroy is called, but only if the currently defined
        // adapter is the same one that's getting destroyed along with this fragment.
        TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        // Another instance may already have registered its own adapter, so only this fragment's
        // adapter is cleared.
        if(ha == telvetixApp.getHistoryAdapter()) {
            VLog.e(TAG, "*** ON DESTROY *** Clearing HistoryAdapter");
            telvetixApp.setHistoryAdapter(null);
        } else {
            VLog.e(TAG, "*** ON DESTROY *** Ignoring HistoryAdapter");
        }
    }

}

package io.telvetix.rcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.google.android.gms.common.ConnectionResult;

import io.telvetix.rcs.adapters.NotificationAdapter;
import io.telvetix.rcs.misc.Notification;
import io.telvetix.rcs.misc.VLog;

public class TabNotificationsFragment extends Fragment {
    private static final String TAG = "Notifications";

    private static final int SHOW_FORM = 1;
    private static final int RUN_CLIENT = 2;

    private NotificationAdapter na;
    private View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        v = inflater.inflate(R.layout.tab_notifications_fragment, container, false);
        VLog.e(TAG, "onCreateView");

        final SwipeMenuListView listView = (SwipeMenuListView)v.findViewById(R.id.listView);
        final TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        // The adapter wraps telvetixApp.notifications itself, so click positions index straight into
        // that list and changes made through the application show up here.
        na = new NotificationAdapter(getActivity(), android.R.layout.simple_list_item_1, telvetixApp.notifications);
        // Both callbacks re-run the empty-list check, so the warning text replaces the list
        // whenever the adapter reports a change or is invalidated.
        na.registerDataSetObserver(new DataSetObserver() {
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

        listView.setAdapter(na);
        telvetixApp.setNotificationAdapter(na);

        // When a Notification is selected, show its form or launch the client
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VLog.e(TAG, "Click");

                // The position comes from the adapter, which wraps this same list, so it maps
                // one-to-one onto telvetixApp.notifications.
                Notification n = telvetixApp.notifications.get(position);

                // Mark item as seen
                if (n.isUnseen) {
                    // The item is marked seen, the unseen count is recomputed and the list is
                    // saved before any dialog or activity opens.
                    n.isUnseen = false;
                    telvetixApp.updateUnseenNotificationsCount();
                    telvetixApp.saveNotifications();
                }

                // A client item is launched whatever its widgetCount; only a non-client form with
                // zero widgets gets the dialog.
                if (!n.isClient && n.widgetCount == 0) {
                    // The Form has no widgets. Show a dialog telling the user that
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.no_payload);
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();

                } else if (n.isClient) {
                    // Launch the client
                    telvetixApp.pendingRunnableItem = n;
                    ((MainPageActivity)getActivity()).launchClient();

                } else {
                    // Show the form
                    telvetixApp.pendingRunnableItem = n;
                    Intent intent = new Intent(getActivity(), MultiFormActivity.class);
                    // Started for a result so that onActivityResult can react to the form's result
                    // code 100.
                    startActivityForResult(intent, SHOW_FORM);
                }
            }
        });


        // Swipe to delete support
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity().getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#cccccc")));
                // set item width
                deleteItem.setWidth(dp2px(60));
                // set a icon
                deleteItem.setIcon(android.R.drawable.ic_delete);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                if (index == 0) {
                    // The row index is fixed at swipe time but only used when the delayed runnable
                    // runs.
                    final int pos = position;
                    // Delete after 200ms
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VLog.e(TAG, "Delete item " + pos);
                            telvetixApp.deleteNotificationByIndex(pos, true);
                        }
                    }, 200);
                }
                // The value returned controls whether the swipe menu stays open; false closes it.
                return false;   // false : close the menu; true : not close the menu
            }
        });

        // The observer fires only on later changes, so the initial list/warning visibility is set
        // here.
        onDataSetChanged();

        // If a connection failure from Google's API hasn't been handled, do so now
        if (telvetixApp.googleApiConnectionFailed != null) {
            // Format the error message
            int errorCode = telvetixApp.googleApiConnectionFailed.getErrorCode();
            String errorMsg;
            if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                errorMsg = getString(R.string.google_api_outdated);
            } else {
                errorMsg = String.format(getString(R.string.google_api_fail), errorCode, telvetixApp.googleApiConnectionFailed.getErrorMessage());
            }
            // Cleared before the dialog is shown, so a stored failure is reported only once, by
            // the first fragment view created after it.
            telvetixApp.googleApiConnectionFailed = null;

            // Show the error message
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(errorMsg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    })
                    .show();
        }

        return(v);
    }

    /**
     * Show or hide the list & message depending on how many items are in it
     */
    private void onDataSetChanged() {
        // Views are looked up from v, so this must not run before onCreateView has assigned it.
        SwipeMenuListView listView = (SwipeMenuListView)v.findViewById(R.id.listView);
        TextView tv = (TextView)v.findViewById(R.id.warning);
        final TelvetixApplication telvetixApp = TelvetixApplication.INSTANCE;
        if (telvetixApp.getNotificationCount() == 0) {
            listView.setVisibility(View.GONE);
            tv.setVisibility(View.VISIBLE);

        } else {
            listView.setVisibility(View.VISIBLE);
            tv.setVisibility(View.GONE);
        }

        VLog.e(TAG, "onDataSetChanged: Notification count = " + telvetixApp.notifications.size());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SHOW_FORM:
                if (resultCode == Activity.RESULT_OK) {
                    // Nothing to do

                } else if (resultCode == MultiFormActivity.RESULT_FORCE_LOGIN) {
                    // The form reported a failed login
                    VLog.e(TAG, "Login Failed");

                    // Return to the Splash Page
                    Intent loginActivityIntent = new Intent(getActivity(), SplashActivity.class);
                    // The splash page is started and the host activity finished, so Back does not
                    // return to this tab.
                    startActivity(loginActivityIntent);
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    private int dp2px(float dp) {
        float density = getResources().getDisplayMetrics().density;

        // Adding 0.5 rounds to the nearest pixel: 60 dp at density 2.625 is 157.5, stored as 158.
        return (int) (dp * density + 0.5f);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        TelvetixApplication app = TelvetixApplication.INSTANCE;
        // A newer fragment may already have registered its own adapter; only this fragment's
        // adapter is cleared so that a newer registration survives.
        if (na == app.getNotificationAdapter()) {
            VLog.e(TAG, "*** ON DESTROY *** Clearing NotificationAdapter");
            app.setNotificationAdapter(null);
        } else {
            VLog.e(TAG, "*** ON DESTROY *** Ignoring NotificationAdapter");
        }
    }
}

/*
 * Hosts the tabbed main screen: five tabs with badge views over a ViewPager, an options menu, and
 * a full-screen WebView that replaces the tabs while a client runs. onCreate registers this
 * activity, its PendingIntent and the badge views on the shared TelvetixApplication singleton, and
 * code outside this class uses them to update badges and to call back into clientStopped,
 * accessTokenRefreshed and launchClient. A userCategory of 4 gives a restricted UI with no menu,
 * which auto-launches the first client library item and relaunches it after it stops. A
 * userCategory of 5 gets a non-cancelable dialog that leads to logout. Logout, new login and each
 * account switch start SplashActivity and finish this activity.
 */
package io.telvetix.rcs;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.telvetix.client.Telvetix;
import io.telvetix.rcs.adapters.MainPageAdapter;
import io.telvetix.rcs.helper.WebViewHelper;
import io.telvetix.rcs.misc.Account;
import io.telvetix.rcs.misc.LibraryItem;
import io.telvetix.rcs.misc.Notification;
import io.telvetix.rcs.misc.RunnableItem;
import io.telvetix.rcs.misc.VLog;
import io.telvetix.rcs.tasks.RevokeTask;
import io.telvetix.rcs.views.BadgedTabView;

import java.util.Locale;

/**
 *
 * The main activity associated with the viewing of tabs.
 * Typically this activity will be used unless the UI is
 * showing some other activity (i.e. an activity to display
 * details of a database record).
 *
 */

public class MainPageActivity extends CommonAppCompatActivity {
    /**
     * Result codes compared against resultCode for the ACCOUNTS request in onActivityResult; both
     * lead to a restart through SplashActivity.
     */
    public static final int ACCOUNT_SWITCHED = 100;
    public static final int CREATE_ACCOUNT = 101;
    private static final String TAG = "MainPage";
    /**
     * Account menu items get id index + 1000, so the account at index 2 gets id 1002; the id is
     * stored in Account.menuOrderNumber and searched for in the default case of
     * onOptionsItemSelected.
     */
    private static final int BASE_MENU_ID = 1000;
    /**
     * First order value for the account group: the header takes 200 and accounts take 201 onward.
     */
    private static final int BASE_ORDER = 200;
    /**
     * Request codes: ACCOUNTS and DETAILS go with startActivityForResult, and
     * SWITCH_ACCOUNT_DIALOG comes from the PendingIntent made in onCreate. onActivityResult hands
     * any other request code to WebViewHelper.
     */
    private static final int ACCOUNTS = 1;
    private static final int SWITCH_ACCOUNT_DIALOG = 2;
    private static final int DETAILS = 3;

    /**
     * Runs the client payload in the webView and receives the pause, resume, permission and
     * activity results that this activity forwards.
     */
    private WebViewHelper wvh;
    /**
     * Set in onCreateOptionsMenu and read by onPrepareOptionsMenu, so the create call must have
     * run first.
     */
    private Menu theMenu;
    /**
     * One badge view per tab, matched by icon: inbox, chat, pending, history and play.
     */
    private BadgedTabView nBTV;
    private BadgedTabView cBTV;
    private BadgedTabView pBTV;
    private BadgedTabView hBTV;
    private BadgedTabView lBTV;
    /**
     * Tab last selected; clientStopped reads its tag to restore the title after a client closes.
     */
    private TabLayout.Tab currentTab;

    /**
     * Delivers results to onActivityResult with request code SWITCH_ACCOUNT_DIALOG; it is
     * published as va.pi and cleared in onDestroy only if it is still this instance's.
     */
    private PendingIntent pi;
    /**
     * Restricted-mode state: the client item to relaunch and its name for the restart dialog.
     */
    private LibraryItem restrictedClientLibraryItem;
    private String restrictedClientName;
    /**
     * Set to true by launchClient and to false by clientStopped.
     */
    private boolean clientInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final TelvetixApplication va = TelvetixApplication.INSTANCE;

        // Reset here because the restricted-mode loop below may or may not assign it.
        restrictedClientLibraryItem = null;

        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent with this intent's extras; when it
        // fires, onActivityResult reads va.pendingSwitchToAccount.
        pi = createPendingResult(SWITCH_ACCOUNT_DIALOG,new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        va.pi = pi;
        wvh = new WebViewHelper(this,null,null);

        // Back-reference on the singleton so outside code can reach this activity; onDestroy sets
        // it back to null.
        va.mpa = this;

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        TabLayout.Tab notificationTab = tabLayout.newTab();
        TabLayout.Tab launchTab = tabLayout.newTab();
        TabLayout.Tab pendingTab = tabLayout.newTab();
        TabLayout.Tab historyTab = tabLayout.newTab();
        TabLayout.Tab chatTab = tabLayout.newTab();

        // The initial title matches the notifications tab, which is added first and selected at
        // start.
        setTitle(R.string.tab_notifications);
        // Each tag holds the tab's display title; onTabSelected and clientStopped cast it back to
        // String for setTitle.
        notificationTab.setTag(getString(R.string.tab_notifications));
        launchTab.setTag(getString(R.string.tab_launch));
        pendingTab.setTag(getString(R.string.tab_pending));
        historyTab.setTag(getString(R.string.tab_history));
        chatTab.setTag(getString(R.string.tab_chat));

        // Each tab uses its own custom badge view; onTabSelected checks which tab is active by
        // comparing getCustomView against va.notificationsTab by identity.
        nBTV = new BadgedTabView(this, R.drawable.ic_tab_inbox);
        nBTV.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        lBTV = new BadgedTabView(this,R.drawable.ic_tab_play);
        lBTV.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        pBTV = new BadgedTabView(this,R.drawable.ic_tab_pending);
        pBTV.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        hBTV = new BadgedTabView(this,R.drawable.ic_tab_history);
        hBTV.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        cBTV = new BadgedTabView(this,R.drawable.ic_tab_chat);
        cBTV.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        notificationTab.setCustomView(nBTV);
        launchTab.setCustomView(lBTV);
        pendingTab.setCustomView(pBTV);
        historyTab.setCustomView(hBTV);
        chatTab.setCustomView(cBTV);

        // Registers the badge views on the singleton so counts can be pushed from outside;
        // currentTab starts at notifications to match the first tab.
        va.notificationsTab = nBTV;
        va.unseenNotificationsCount = 0;
        va.currentTab = va.notificationsTab;
        currentTab = notificationTab;
        va.chatTab = cBTV;
        va.initDetails();

        va.pendingTab = pBTV;
        va.updatePendingBadge();

        // the notification tab is the current tab
        va.unseenNotificationsCount = 0;
        // Both unseen counts are zeroed and then pushed to the badges, so a new activity starts
        // with cleared chat and notification badges.
        va.unseenChatMessagesCount = 0;
        va.updateUnseenNotificationsCount();
        va.updateUnseenChatMessageCount();

        // The order of addTab fixes the positions: notifications 0, launch 1, pending 2, history
        // 3, chat 4. The menu code compares against 0 and 3 directly.
        tabLayout.addTab(notificationTab);
        tabLayout.addTab(launchTab);
        tabLayout.addTab(pendingTab);
        tabLayout.addTab(historyTab);
        tabLayout.addTab(chatTab);

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is sized by the tab count (5), so pages and tabs line up by position.
        final MainPageAdapter adapter = new MainPageAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Syncs in both directions: a swipe moves the tab through this listener, and a tab tap
        // moves the pager in onTabSelected.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Coming back to the notifications tab updates its unseen count again.
                va.currentTab = (BadgedTabView) tab.getCustomView();
                if (va.currentTab == va.notificationsTab) {
                    va.updateUnseenNotificationsCount();
                }
                String title = (String)tab.getTag();
                setTitle(title);
                currentTab = tab;
                final int pos = tab.getPosition();
                viewPager.setCurrentItem(pos);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Category 4 is the restricted UI, category 5 is refused, and any other value gets the
        // normal tabs.
        if (va.userCategory == 4) {
            // Restricted UI

            // As soon as we're logged in we auto-launch the client
            for (int i=0;i<va.libraryItems.size();i++) {
                LibraryItem li = va.libraryItems.get(i);
                if (li.isClient) {
                    restrictedClientLibraryItem = li;
                    // launchClient reads va.pendingRunnableItem, so it has to be set before the
                    // call.
                    va.pendingRunnableItem = li;
                    launchClient();
                    break;
                }
            }
        } else if (va.userCategory == 5) {
            // Non-cancelable dialog with a single button, so the only way out is forceLogout.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.abort_notauth);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    forceLogout();
                }
            });

            builder.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final TelvetixApplication va = TelvetixApplication.INSTANCE;
        // In restricted mode returning false shows no options menu and leaves theMenu unset.
        if (va.userCategory == 4) {
            return false;
        }
        theMenu = menu;
        getMenuInflater().inflate(R.menu.main_page_menu, menu);

        // Test, crash and both delete-all items start hidden; onPrepareOptionsMenu shows the
        // delete items again when they apply.
        MenuItem testItem = menu.findItem(R.id.action_test1);
        testItem.setVisible(false);

        MenuItem crashItem = menu.findItem(R.id.action_crash);
        crashItem.setVisible(false);
        MenuItem deleteAllHistoryItem = menu.findItem(R.id.action_delete_all_history);
        deleteAllHistoryItem.setVisible(false);
        MenuItem deleteAllNotificationsItem = menu.findItem(R.id.action_delete_all_notifications);
        deleteAllNotificationsItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The pager's current page is used as the tab index.
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        final int selectedTab = viewPager.getCurrentItem();
        VLog.e(TAG,"onPrepareOptionsMenu selectedTab=" + selectedTab);
        final TelvetixApplication va = TelvetixApplication.INSTANCE;

        MenuItem deleteAllHistoryItem = theMenu.findItem(R.id.action_delete_all_history);
        // Delete-all-history is shown only on the history page (3) with at least one history item.
        if (selectedTab == 3 && va.historyItems.size() > 0) {
            deleteAllHistoryItem.setVisible(true);
        } else {
            deleteAllHistoryItem.setVisible(false);
        }
        MenuItem deleteAllNotificationsItem = theMenu.findItem(R.id.action_delete_all_notifications);
        // Delete-all-notifications is shown only on the notifications page (0) with at least one
        // notification.
        if (selectedTab == 0 && va.notifications.size() > 0) {
            deleteAllNotificationsItem.setVisible(true);
        } else {
            deleteAllNotificationsItem.setVisible(false);
        }

        // The account group is removed and rebuilt on each preparation, so entries never pile up
        // and the check mark follows the current account.
        menu.removeGroup(R.id.userGroup);
        // With one account or none, no switch section is added.
        if (va.accounts.size() > 1) {
            int order = BASE_ORDER;
            // Orders count up from 200, so the header comes first and accounts follow in list
            // order.
            // The header has no id of its own, so onOptionsItemSelected matches no account to it.
            menu.add(R.id.userGroup, Menu.NONE, order++, R.string.menu_switch);

            for (int i = 0; i < va.accounts.size(); i++) {
                Account acc = va.accounts.get(i);
                acc.dump();
                // The id is assigned again each time, so ids follow the current list order, and
                // the default case of onOptionsItemSelected matches against these values.
                acc.menuOrderNumber = i + BASE_MENU_ID;
                // The label has the form username/namespace (server) and uses the human-readable
                // username.
                String item = acc.HRusername + "/" + acc.currentNamespace + " (" + acc.server + ")";
                MenuItem mi = menu.add(R.id.userGroup, i + BASE_MENU_ID, order++, item);
                mi.setCheckable(true);
                // Only the current account, compared by reference, gets the check mark.
                if (acc == va.currentAccount) {
                    mi.setChecked(true);
                } else {
                    mi.setChecked(false);
                }
            }
        }

        return true;
    }

    /* The logout event does a logout on the current access token (but only if we have one because
     * it's possible that we're logged out already) and then flushes the current access token.
     */
    private void forceLogout() {
        final TelvetixApplication va = TelvetixApplication.INSTANCE;

        // The app-level token is cleared first, even when there is no current account.
        va.setAccessToken(null);
        if (va.currentAccount != null) {
            Account acc = va.currentAccount;
            // The username and server are kept as va defaults before currentAccount is cleared.
            va.defaultUsername = acc.username;
            va.defaultServer = acc.server;
            if (acc.accessToken != null) {
                // Revocation runs as a task with a client built for the account's server; the
                // local token is cleared and the accounts saved without waiting for that task.
                Telvetix telvetix = new Telvetix(acc.server);
                telvetix.setAccessToken(acc.accessToken);
                new RevokeTask(telvetix, acc.accessToken).execute();
                acc.accessToken = null;
                va.saveAccounts();
            }
            va.currentAccount = null;
        }

        // Goes back to SplashActivity and finishes this activity.
        Intent i = new Intent(this, SplashActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        ViewPager viewPager;

        Intent detailsIntent;

        final TelvetixApplication va = TelvetixApplication.INSTANCE;

        // Cases that leave the menu or the screen return false; the others break and return true.
        switch (itemId) {
            case R.id.action_test1:
                break;

            case R.id.action_crash:
                // Deliberate crash for testing
                ((Notification) null).getAsJsonObject();
                break;

            case R.id.action_delete_all_history:
                viewPager = (ViewPager) findViewById(R.id.pager);
                // Acts only on the history page (3), the same check that controls the item's
                // visibility.
                if (viewPager.getCurrentItem() == 3) {
                    VLog.e(TAG, "Delete all history");
                    va.clearHistory();
                }
                break;

            case R.id.action_delete_all_notifications:
                viewPager = (ViewPager) findViewById(R.id.pager);
                // Acts only on the notifications page (0).
                if (viewPager.getCurrentItem() == 0) {
                    VLog.e(TAG, "Delete all notifications");
                    va.clearNotifications();
                }
                break;

            case R.id.action_accounts:
                closeOptionsMenu();
                detailsIntent = new Intent(this, AccountActivity.class);
                startActivityForResult(detailsIntent, ACCOUNTS);
                return false;

            case R.id.action_details:
                closeOptionsMenu();
                detailsIntent = new Intent(this, DetailsActivity.class);
                startActivityForResult(detailsIntent, DETAILS);
                return false;

            case R.id.action_refresh:
                closeOptionsMenu();
                va.refresh();
                return false;

            case R.id.action_about:
                VLog.e(TAG,"ABOUT");
                PackageInfo pInfo;
                try {
                    // If the package lookup throws NameNotFoundException, no toast is shown.
                    pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // Fills the version format with versionName, versionCode and an empty third
                    // argument.
                    String version = String.format(getString(R.string.version_string), pInfo.versionName, pInfo.versionCode, "");

                    String loginState;
                    // Shows not-logged-in when there is no account or its token is null.
                    if ((va.currentAccount == null)||(va.currentAccount.accessToken == null)) {
                        loginState = getString(R.string.not_logged_in);
                    } else {
                        loginState = String.format(getString(R.string.logged_in), va.currentAccount.HRusername, va.currentAccount.server);
                    }
                    // Adds the configured locale and a fixed string line to the toast text.
                    Locale locale = getResources().getConfiguration().locale;
                    loginState += "\n" + String.format(getString(R.string.locale_string), locale.toString());
                    loginState += "\n" + getString(R.string.chinamode);

                    Toast.makeText(MainPageActivity.this, version + "\n" + loginState, Toast.LENGTH_LONG).show();

                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore
                }
                break;

            case R.id.action_settings:
                Intent settingsIntent = new Intent(this,SettingsActivity.class);
                startActivity(settingsIntent);
                break;

            case R.id.action_new_login:
                VLog.e(TAG,"NEW LOGIN");
                closeOptionsMenu();
                // Unlike logout, no token is revoked and nothing is saved; the account only stops
                // being current and its username and server become the defaults.
                if (va.currentAccount != null) {
                    Account acc = va.currentAccount;
                    va.defaultUsername = acc.username;
                    va.defaultServer = acc.server;
                    va.currentAccount = null;
                }
                Intent ii = new Intent(this, SplashActivity.class);
                startActivity(ii);
                finish();
                return false;

            case R.id.action_logout:
                VLog.e(TAG, "LOGOUT");
                closeOptionsMenu();
                forceLogout();
                return false;

            // The up arrow is enabled by launchClient outside restricted mode; pressing it stops
            // the web view.
            case android.R.id.home:
                wvh.stopWebView();
                break;

            default: {
                // Check to see whether the menu item is a dynamically created one for account selection.
                // Note that we have to do this because we can have a variable count of used accounts.
                int index = -1;
                // Linear search for the account whose menuOrderNumber equals the item id; if none
                // matches, the case breaks and true is returned.
                for (int i = 0; i < va.accounts.size(); i++) {
                    if (va.accounts.get(i).menuOrderNumber == itemId) {
                        index = i;
                        break;
                    }
                }
                if ((index >= 0) && (index < va.accounts.size())) {
                    final Account acc = va.accounts.get(index);
                    closeOptionsMenu();
                    // Picking the account already in use only closes the menu.
                    if (acc != va.currentAccount) {
                        VLog.e(TAG,"SWITCH TO " + acc.username + " " + acc.currentNamespace + " " + acc.server);
                        // NOTE  - We should clear the selected tab here so that we return to
                        // a virgin screen on a new login.
                        va.switchToAccount(acc);
                        // Restart the activity as a new login
                        Intent i = new Intent(this, SplashActivity.class);
                        // As with logout, the splash screen starts the session again under the
                        // switched account.
                        startActivity(i);
                        finish();
                    }
                    return false;
                }
            } break;
        }

        return true;
    }

    /**
     * Called when a running client ends. In restricted mode it shows a dialog whose only button
     * relaunches the saved client. Otherwise it reverses launchClient: it hides the up arrow,
     * restores the tab title and shows the tabs again in place of the webView.
     */
    public void clientStopped() {
        clientInProgress = false;
        // We show the restarting dialog box.
        final TelvetixApplication va = TelvetixApplication.INSTANCE;
        if (va.userCategory == 4) {
            // In the restricted case we immediately restart

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(String.format(getString(R.string.abort_restart),restrictedClientName));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Set again because launchClient takes its item from va.pendingRunnableItem.
                    va.pendingRunnableItem = restrictedClientLibraryItem;
                    launchClient();
                }
            });

            builder.show();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // The title comes from the tab tag saved when the tab was last selected.
            setTitle((String) currentTab.getTag());

            TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
            WebView wv = (WebView) findViewById(R.id.webView);
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            wv.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the new token to the web view only when the refreshed account is the current one;
     * refreshes of other accounts are ignored.
     */
    public void accessTokenRefreshed(Account accountRefreshed) {
        if (accountRefreshed == TelvetixApplication.INSTANCE.currentAccount) {
            if (wvh != null) {
                wvh.accessTokenRefreshed(accountRefreshed.accessToken);
            }
        }
    }

    /**
     * Launch the client UI
     */
    public void launchClient() {
        // Requires va.pendingRunnableItem to be non-null, with a payload holding a "name" string.
        final TelvetixApplication va = TelvetixApplication.INSTANCE;
        clientInProgress = true;

        RunnableItem ri = va.pendingRunnableItem;
        // The payload string is what startWebView receives as its script.
        String js = ri.payloadAsString;
        String name = ri.payload.get("name").getAsString();

        // Outside restricted mode the up arrow and a formatted title are shown; restricted mode
        // shows the bare name and keeps it for the restart dialog.
        if (va.userCategory != 4) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(String.format(getString(R.string.client_title), name));
        } else {
            restrictedClientName = name;
            setTitle(name);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        WebView wv = (WebView) findViewById(R.id.webView);
        // Swaps the screen: tabs and pager go, webView appears; clientStopped reverses this
        // outside restricted mode.
        tabLayout.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        wv.setVisibility(View.VISIBLE);

        wvh.startWebView(js, name);
    }

    /* onActivityResult
     * This method is used to capture an event that is launched from an
     * intent during an initialization event.
     *
     * ACCOUNTS - The Account activity has returned.  If we switched accounts then we will
     * need to proceed with re-initialization
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        final TelvetixApplication va = TelvetixApplication.INSTANCE;
        switch (requestCode) {
            // Fired by pi. The pending account is cleared before the dialog, so a second delivery
            // does not prompt again.
            case SWITCH_ACCOUNT_DIALOG: {
                if (va.pendingSwitchToAccount != null) {
                    final Account acc = va.pendingSwitchToAccount;
                    va.pendingSwitchToAccount = null;

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    // The message is filled with the readable username, the server and
                    // va.pendingSwitchTitle.
                    builder.setMessage(String.format(getString(R.string.switch_user),acc.HRusername,acc.server,va.pendingSwitchTitle));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            va.switchToAccount(acc);
                            // Restart the activity as a new login
                            Intent i = new Intent(MainPageActivity.this, SplashActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });

                    // No does nothing; since the pending switch was already cleared, the request
                    // is dropped.
                    builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.show();
                }
            }
            break;

            // A return from DetailsActivity needs no action.
            case DETAILS: {
                } break;

            case ACCOUNTS: {
                // Accounts has returned.  If we're not logged into an account we return to the login
                // screen.  Otherwise we continue with the account we were on.
                switch (resultCode) {
                    // RESULT_OK forces a new login only when no account is current; otherwise the
                    // screen stays as it is.
                    case RESULT_OK:
                        if (va.currentAccount == null) {
                            VLog.e(TAG,"NO ACCOUNTS - FORCE LOGIN");
                            Intent i = new Intent(this, SplashActivity.class);
                            startActivity(i);
                            finish();
                        }
                        break;
                    // ACCOUNT_SWITCHED and CREATE_ACCOUNT both restart through SplashActivity;
                    // CREATE_ACCOUNT reuses the variable i declared in the switch scope.
                    case ACCOUNT_SWITCHED:
                        Intent i = new Intent(this, SplashActivity.class);
                        startActivity(i);
                        finish();
                        break;
                    case CREATE_ACCOUNT:
                        // If we're creating a new account from the Account Activity we start the Splash Activity
                        // as if we were starting cold.
                        i = new Intent(this, SplashActivity.class);
                        startActivity(i);
                        finish();
                        break;
                }
                } break;

            // Assume it's the web view intent that's returned
            default: {
                // Any other request code, including ones started from the web view, goes to
                // WebViewHelper.
                wvh.onActivityResult(requestCode,resultCode, data);
            } break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // All permission results go to the web view helper.
        wvh.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // Saves the page index under "selectedTab" for recreation.
        savedInstanceState.putInt("selectedTab",viewPager.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // getInt gives 0 when the key is missing, which selects notifications; the pager change
        // reaches the tabs through the page-change listener.
        viewPager.setCurrentItem(savedInstanceState.getInt("selectedTab"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        final TelvetixApplication va = TelvetixApplication.INSTANCE;
        // Clears the back-reference; va.pi is cleared only if it still holds this instance's
        // intent, so a newer instance's intent is kept.
        va.mpa = null;
        if (va.pi == pi) {
            va.pi = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are passed on so the helper can follow the activity lifecycle.
        wvh.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        wvh.onResume();
    }
}

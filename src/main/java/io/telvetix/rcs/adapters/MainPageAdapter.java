/*
 * Supplies the pages of a tab pager, creating a new fragment whenever the pager asks for one of
 * five fixed positions. getCount reports the tab count given to the constructor, independent of
 * the switch; any position outside 0 to 4 yields null.
 */
package io.telvetix.rcs.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import io.telvetix.rcs.TabChatFragment;
import io.telvetix.rcs.TabHistoryFragment;
import io.telvetix.rcs.TabLaunchFragment;
import io.telvetix.rcs.TabNotificationsFragment;
import io.telvetix.rcs.TabPendingFragment;

public class MainPageAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public MainPageAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Case order fixes the tab order: notifications, launch, pending, history, chat.
        switch (position) {
            case 0:
                return new TabNotificationsFragment();
            case 1:
                return new TabLaunchFragment();
            case 2:
                return new TabPendingFragment();
            case 3:
                return new TabHistoryFragment();
            case 4:
                return new TabChatFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}

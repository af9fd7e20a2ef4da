/*
 * Stand-in for swipemenulistview's SwipeMenu (com.baoyz.swipemenulistview.SwipeMenu): the items a
 * swipe reveals on one row of a SwipeMenuListView, in the order they were added.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final List<SwipeMenuItem> menuItems = new ArrayList<SwipeMenuItem>();

    SwipeMenu() {
    }

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}

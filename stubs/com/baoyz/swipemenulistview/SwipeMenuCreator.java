/*
 * Stand-in for swipemenulistview's SwipeMenuCreator (com.baoyz.swipemenulistview.SwipeMenuCreator):
 * fills the menu of each new row of a SwipeMenuListView.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}

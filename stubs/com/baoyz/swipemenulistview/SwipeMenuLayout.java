/*
 * Stand-in for swipemenulistview's SwipeMenuLayout (com.baoyz.swipemenulistview.SwipeMenuLayout):
 * the row a SwipeMenuListView shows for each adapter view. It holds the adapter's view (the
 * content) and, just outside the row's edge, the menu: one ImageView per SwipeMenuItem. A swipe
 * moves both sideways so the menu slides into the row; a tap on a menu item goes to the list's
 * OnMenuItemClickListener.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class SwipeMenuLayout extends FrameLayout {
    private final SwipeMenuListView listView;
    private final SwipeMenu menu;
    private final LinearLayout menuView;
    private int menuWidth;
    private View contentView;
    private int position;
    private int offset;

    SwipeMenuLayout(Context context, View contentView, SwipeMenu menu, SwipeMenuListView listView) {
        super(context);
        this.listView = listView;
        this.menu = menu;
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        menuWidth = 0;
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            ImageView itemView = new ImageView(context);
            itemView.setScaleType(ImageView.ScaleType.CENTER);
            itemView.setBackground(item.getBackground());
            if (item.getIcon() != 0) {
                itemView.setImageResource(item.getIcon());
            }
            itemView.setLayoutParams(new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
            final int index = i;
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwipeMenuLayout.this.listView.onMenuItemClicked(SwipeMenuLayout.this, index);
                }
            });
            menuView.addView(itemView);
            menuWidth += item.getWidth();
        }
        addView(menuView);
        setContentView(contentView);
    }

    View getContentView() {
        return contentView;
    }

    void setContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        addView(view, 0);
    }

    SwipeMenu getMenu() {
        return menu;
    }

    int getMenuWidth() {
        return menuWidth;
    }

    int getPosition() {
        return position;
    }

    void setPosition(int position) {
        this.position = position;
    }

    int getOffset() {
        return offset;
    }

    /**
     * Moves the content and the menu sideways by offset pixels; 0 is closed.
     */
    void setOffset(int offset) {
        this.offset = offset;
        contentView.setTranslationX(offset);
        menuView.setTranslationX(offset);
    }

    boolean isOpen() {
        return offset != 0;
    }

    void openMenu() {
        setOffset(listView.getSwipeDirection() == SwipeMenuListView.DIRECTION_LEFT ? -menuWidth : menuWidth);
    }

    void closeMenu() {
        setOffset(0);
    }

    /**
     * Whether x, in this row's coordinates, falls on the part of the menu that is showing.
     */
    boolean isOnMenu(float x) {
        return x >= menuView.getLeft() + offset && x < menuView.getRight() + offset;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(contentView.getMeasuredWidth(), widthMeasureSpec);
        int height = contentView.getMeasuredHeight();
        menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        contentView.layout(0, 0, width, height);
        if (listView.getSwipeDirection() == SwipeMenuListView.DIRECTION_LEFT) {
            menuView.layout(width, 0, width + menuWidth, height);
        } else {
            menuView.layout(-menuWidth, 0, 0, height);
        }
    }
}

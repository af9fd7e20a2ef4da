/*
 * Stand-in for swipemenulistview's SwipeMenuListView (com.baoyz.swipemenulistview.SwipeMenuListView):
 * a ListView whose rows reveal a menu when swiped sideways. Each row is a SwipeMenuLayout made by
 * SwipeMenuAdapter, with a menu filled by the SwipeMenuCreator. With DIRECTION_LEFT a swipe to the
 * left slides the menu in from the right edge (any other direction: a swipe to the right, menu on
 * the left). Released past half the menu's width the menu stays open, otherwise it closes. A tap
 * on an open menu's item calls the OnMenuItemClickListener with the row's adapter position and
 * the item's index; the menu closes unless the listener returns true. Any other touch while a menu
 * is open only closes it.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private int swipeDirection = DIRECTION_LEFT;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;

    private final int touchSlop;
    private float downX;
    private float downY;
    private int startOffset;
    private boolean swiping;
    private boolean closingGesture;
    private SwipeMenuLayout touchedLayout;
    private SwipeMenuLayout openLayout;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new SwipeMenuAdapter(adapter, this));
    }

    public void setSwipeDirection(int direction) {
        this.swipeDirection = direction;
    }

    int getSwipeDirection() {
        return swipeDirection;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    SwipeMenuCreator getMenuCreator() {
        return menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    void onMenuItemClicked(SwipeMenuLayout layout, int index) {
        boolean keepOpen = false;
        if (onMenuItemClickListener != null) {
            keepOpen = onMenuItemClickListener.onMenuItemClick(layout.getPosition(), layout.getMenu(), index);
        }
        if (!keepOpen) {
            layout.closeMenu();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                touchedLayout = layoutAt(ev.getX(), ev.getY());
                if (openLayout != null && openLayout.isOpen()
                        && (touchedLayout != openLayout || !openLayout.isOnMenu(ev.getX() - openLayout.getLeft()))) {
                    openLayout.closeMenu();
                    openLayout = null;
                    touchedLayout = null;
                    closingGesture = true;
                    return true;
                }
                if (touchedLayout != null) {
                    startOffset = touchedLayout.getOffset();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (closingGesture) {
                    return true;
                }
                if (touchedLayout != null) {
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                        swiping = true;
                        // The gesture is a swipe: the list and the row views stop tracking it, and
                        // no parent (the tab pager) may take it.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (swiping) {
                        touchedLayout.setOffset(clampOffset(startOffset + (int) dx, touchedLayout.getMenuWidth()));
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (closingGesture) {
                    closingGesture = false;
                    return true;
                }
                if (swiping) {
                    swiping = false;
                    if (Math.abs(touchedLayout.getOffset()) * 2 > touchedLayout.getMenuWidth()) {
                        touchedLayout.openMenu();
                        openLayout = touchedLayout;
                    } else {
                        touchedLayout.closeMenu();
                    }
                    touchedLayout = null;
                    return true;
                }
                touchedLayout = null;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private SwipeMenuLayout layoutAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION) {
            return null;
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        if (child instanceof SwipeMenuLayout) {
            return (SwipeMenuLayout) child;
        }
        return null;
    }

    private int clampOffset(int offset, int menuWidth) {
        if (swipeDirection == DIRECTION_LEFT) {
            return Math.max(-menuWidth, Math.min(0, offset));
        }
        return Math.max(0, Math.min(menuWidth, offset));
    }
}

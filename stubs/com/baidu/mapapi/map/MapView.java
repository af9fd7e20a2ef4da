/*
 * Stand-in for the Baidu Map SDK's MapView (com.baidu.mapapi.map.MapView), the view that shows a
 * BaiduMap. It draws nothing. A tap (a touch that ends within the touch slop of where it started)
 * is passed to the BaiduMap, which calls the app's OnMapClickListener with the tapped point; a tap
 * in the middle of the view gives the map status target.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();
    private final int touchSlop;
    private float downX;
    private float downY;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BaiduMap getMap() {
        return map;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    map.onTap(event.getX(), event.getY(), getWidth(), getHeight());
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void onResume() {
        // Nothing is rendered, so there is nothing to start.
    }

    public void onPause() {
        // Nothing is rendered, so there is nothing to stop.
    }

    public void onDestroy() {
        map.release();
    }
}

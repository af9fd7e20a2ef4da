/*
 * Stand-in for the Baidu Map SDK's Overlay (com.baidu.mapapi.map.Overlay): something added to a
 * BaiduMap, kept in its overlay list until removed.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
    private final BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }

    public void remove() {
        map.removeOverlay(this);
    }
}

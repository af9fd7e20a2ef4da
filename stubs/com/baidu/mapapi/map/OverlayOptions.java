/*
 * Stand-in for the Baidu Map SDK's OverlayOptions (com.baidu.mapapi.map.OverlayOptions): the
 * description of something to put on the map with BaiduMap.addOverlay.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    abstract Overlay newOverlay(BaiduMap map);
}

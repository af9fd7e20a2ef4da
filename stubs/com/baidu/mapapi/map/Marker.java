/*
 * Stand-in for the Baidu Map SDK's Marker (com.baidu.mapapi.map.Marker): a marker on the map, made
 * by BaiduMap.addOverlay from MarkerOptions. Nothing is drawn; position, title and icon are kept.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;

    Marker(BaiduMap map, LatLng position, String title, BitmapDescriptor icon) {
        super(map);
        this.position = position;
        this.title = title;
        this.icon = icon;
    }
}

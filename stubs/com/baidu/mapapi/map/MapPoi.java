/*
 * Stand-in for the Baidu Map SDK's MapPoi (com.baidu.mapapi.map.MapPoi), a point of interest on the
 * map. The map stand-in draws no points of interest, so none is ever handed to
 * BaiduMap.OnMapClickListener.onMapPoiClick.
 */
package com.baidu.mapapi.map;

public class MapPoi {
}

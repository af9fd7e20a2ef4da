/*
 * Stand-in for the Baidu Map SDK's BaiduMap (com.baidu.mapapi.map.BaiduMap), the map shown by a
 * MapView. Nothing is drawn: the map keeps its type, its status (centre and zoom) and its overlays,
 * and a tap on the MapView reaches the OnMapClickListener with the point under the finger. Screen
 * points map to latitude/longitude by a Web Mercator projection of 256 * 2^zoom pixels around the
 * world, centred on the status target.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);

        boolean onMapPoiClick(MapPoi poi);
    }

    private int mapType = MAP_TYPE_NORMAL;
    private MapStatus mapStatus = new MapStatus.Builder().build();
    private OnMapClickListener onMapClickListener;
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    BaiduMap() {
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setMapStatus(MapStatusUpdate update) {
        this.mapStatus = update.mapStatus;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.onMapClickListener = listener;
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.newOverlay(this);
        overlays.add(overlay);
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
    }

    /**
     * A tap at (x, y) on a map view of the given size.
     */
    void onTap(float x, float y, int width, int height) {
        if (onMapClickListener == null) {
            return;
        }
        double worldSize = 256.0d * Math.pow(2.0d, mapStatus.zoom);
        double centreX = (mapStatus.target.longitude + 180.0d) / 360.0d * worldSize;
        double sinLat = Math.sin(Math.toRadians(mapStatus.target.latitude));
        double centreY = (0.5d - Math.log((1.0d + sinLat) / (1.0d - sinLat)) / (4.0d * Math.PI)) * worldSize;

        double pointX = centreX + (x - width / 2.0d);
        double pointY = centreY + (y - height / 2.0d);
        double longitude = pointX / worldSize * 360.0d - 180.0d;
        double n = Math.PI - 2.0d * Math.PI * pointY / worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        onMapClickListener.onMapClick(new LatLng(latitude, longitude));
    }

    void release() {
        onMapClickListener = null;
        overlays.clear();
    }
}

/*
 * Stand-in for the Baidu Map SDK's MapStatus (com.baidu.mapapi.map.MapStatus): where the map is
 * centred and at what zoom level.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {
    static final float DEFAULT_ZOOM = 12.0f;

    public final LatLng target;
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static class Builder {
        private LatLng target = new LatLng(0.0d, 0.0d);
        private float zoom = DEFAULT_ZOOM;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom);
        }
    }
}

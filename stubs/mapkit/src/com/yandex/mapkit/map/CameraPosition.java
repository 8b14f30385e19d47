// Stand-in for Yandex MapKit's CameraPosition. The stand-in draws north up and flat, so azimuth
// and tilt are taken but not kept.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public final class CameraPosition {
    private final Point target;
    private final float zoom;

    public CameraPosition(Point target, float zoom, float azimuth, float tilt) {
        this.target = target; this.zoom = zoom;
    }

    public Point getTarget() { return target; }

    public float getZoom() { return zoom; }
}

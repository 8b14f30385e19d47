// Stand-in for Yandex MapKit's Map: the camera, the map objects and the input listeners. Like the
// SDK it holds input listeners weakly, so the caller must keep them reachable.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Map {
    private final MapWindow window;
    private final MapObjectCollection objects;
    private CameraPosition camera = new CameraPosition(new Point(0, 0), 0, 0, 0);
    final List<WeakReference<InputListener>> inputListeners = new ArrayList<>();

    Map(MapWindow window) { this.window = window; objects = new MapObjectCollection(window); }

    public void move(CameraPosition position) { camera = position; window.changed(); }

    public CameraPosition getCameraPosition() { return camera; }

    /** The camera that shows the whole box in the view at the largest zoom, north up. */
    public CameraPosition cameraPosition(Geometry geometry) {
        BoundingBox box = geometry.getBoundingBox();
        double west = MapWindow.x(box.getSouthWest().getLongitude()), east = MapWindow.x(box.getNorthEast().getLongitude());
        double north = MapWindow.y(box.getNorthEast().getLatitude()), south = MapWindow.y(box.getSouthWest().getLatitude());
        double fit = Math.min(window.width() / Math.max(east - west, 1e-9), window.height() / Math.max(south - north, 1e-9));
        float zoom = (float) Math.max(0, Math.min(19, Math.log(fit / window.tile()) / Math.log(2)));
        return new CameraPosition(MapWindow.point((west + east) / 2, (north + south) / 2), zoom, 0, 0);
    }

    public void addInputListener(InputListener listener) { inputListeners.add(new WeakReference<>(listener)); }

    public MapObjectCollection getMapObjects() { return objects; }
}

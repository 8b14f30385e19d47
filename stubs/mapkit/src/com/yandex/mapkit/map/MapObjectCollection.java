// Stand-in for Yandex MapKit's MapObjectCollection: a flat list of placemarks.
package com.yandex.mapkit.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps placemarks in one list; adding or clearing redraws the view.
 */
public class MapObjectCollection extends MapObject {
    private final MapWindow window;
    final List<PlacemarkMapObject> placemarks = new ArrayList<>();

    MapObjectCollection(MapWindow window) { this.window = window; }

    public PlacemarkMapObject addPlacemark() {
        PlacemarkMapObject placemark = new PlacemarkMapObject(window);
        placemarks.add(placemark);
        window.changed();
        return placemark;
    }

    public void clear() { placemarks.clear(); window.changed(); }
}

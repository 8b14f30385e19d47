// Stand-in for Yandex MapKit's PlacemarkMapObject: a point with an icon and an optional caption,
// drawn by the stand-in MapView.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

public class PlacemarkMapObject extends MapObject {
    private final MapWindow window;
    Point geometry;
    ImageProvider icon;
    String text;

    PlacemarkMapObject(MapWindow window) { this.window = window; }

    public void setGeometry(Point geometry) { this.geometry = geometry; window.changed(); }

    public void setIcon(ImageProvider icon) { this.icon = icon; window.changed(); }

    public void setText(String text) { this.text = text; window.changed(); }
}

// Stand-in for Yandex MapKit's MapObjectTapListener: true means the tap was handled and goes no
// further.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;

public interface MapObjectTapListener {
    boolean onMapObjectTap(MapObject mapObject, Point point);
}

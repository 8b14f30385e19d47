// Stand-in for Yandex MapKit's MapObject: user data and tap listeners. Like the SDK it holds the
// listeners weakly, so a caller that keeps no reference of its own stops getting taps.
package com.yandex.mapkit.map;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MapObject {
    private Object userData;
    final List<WeakReference<MapObjectTapListener>> tapListeners = new ArrayList<>();

    MapObject() {}

    public void setUserData(Object userData) { this.userData = userData; }

    public Object getUserData() { return userData; }

    public void addTapListener(MapObjectTapListener listener) { tapListeners.add(new WeakReference<>(listener)); }
}

// Stand-in for Yandex MapKit's MapKit: the stand-in has no tiles or network, so starting and
// stopping have nothing to do.
package com.yandex.mapkit;

public class MapKit {
    MapKit() {}

    public void onStart() {}

    public void onStop() {}
}

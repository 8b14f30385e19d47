// Stand-in for Yandex MapKit's MapKitFactory (the SDK is served by no registry here): only the
// members the app calls. It keeps one MapKit per process, as the SDK does.
package com.yandex.mapkit;

import android.content.Context;

public final class MapKitFactory {
    private static String apiKey;
    private static MapKit instance;

    private MapKitFactory() {}

    public static void setApiKey(String key) { apiKey = key; }

    /** As in the SDK, the key must be set first. */
    public static void initialize(Context context) {
        if (apiKey == null) throw new IllegalStateException("MapKitFactory.setApiKey must be called before initialize");
        if (instance == null) instance = new MapKit();
    }

    public static MapKit getInstance() {
        if (instance == null) throw new IllegalStateException("MapKitFactory.initialize was not called");
        return instance;
    }
}

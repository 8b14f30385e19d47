/*
 * Lets the catalog filter panel attach the device's approximate location and a search radius to a
 * search URI. The constructor restores lat and lon, then builds the status line, the radius choice
 * and two buttons. locate checks the filters and the coarse-location permission, then request
 * starts one location update guarded by a 15-second timeout. A valid fix is stored as rounded
 * text, and append later writes it into the query. stop cancels both the timeout and the listener,
 * and it runs before every new request so only one lookup is live.
 */
package ru.dorvinix.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;
import java.util.Objects;

final class NativeCatalogLocation {
    private final NativeMarketplace marketplace;
    private final NativeCatalogFilters owner;
    private final TextView status;
    private final Spinner radius;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance is posted as the deadline and is also run directly on failure, so
     * removeCallbacks in stop can cancel it.
     */
    private final Runnable timeout = this::unavailable;
    private LocationManager manager;
    private LocationListener listener;
    /**
     * Kept as text, where empty means no location; label and append treat either one being empty
     * as searching without geolocation.
     */
    private String lat;
    private String lon;

    NativeCatalogLocation(NativeMarketplace marketplace, NativeCatalogFilters owner, LinearLayout panel, Uri search) {
        this.marketplace = marketplace;
        this.owner = owner;
        lat = marketplace.remembered("filter-lat", marketplace.query(search, "lat"));
        lon = marketplace.remembered("filter-lon", marketplace.query(search, "lon"));
        status = marketplace.text(panel, "", 15, false);
        label();
        radius = marketplace.choice(panel, "Радиус поиска", "filter-radius",
                new String[]{"5 км", "10 км", "25 км", "50 км", "100 км"},
                new String[]{"5", "10", "25", "50", "100"},
                marketplace.query(search, "radius").isEmpty() ? "25" : marketplace.query(search, "radius"));
        // Suppliers rather than values, so whatever is remembered reads lat and lon as they are at
        // that moment.
        marketplace.remember("filter-lat", () -> lat);
        marketplace.remember("filter-lon", () -> lon);
        marketplace.button(panel, "Определить моё местоположение", this::locate);
        marketplace.button(panel, "Искать без геопозиции", () -> {
            // Stopping first means a pending lookup cannot refill the coordinates after they are
            // cleared.
            stop();
            lat = "";
            lon = "";
            label();
        });
    }

    private void unavailable() {
        stop();
        status.setText("Не удалось определить место. Включите геолокацию и повторите или ищите по городу.");
    }

    private void label() {
        status.setText(!lat.isEmpty() && !lon.isEmpty()
                ? "Место выбрано. Нажмите «Найти» для поиска по радиусу. Город и другие фильтры тоже учитываются."
                : "Поиск без геопозиции. Можно указать город.");
    }

    private void locate() {
        if (!marketplace.currentFilters(owner)) {
            return;
        }
        // Without the permission, this only asks for it and returns, so no lookup starts on this
        // press.
        if (marketplace.activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            marketplace.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    703);
            return;
        }
        request();
    }

    private void request() {
        // Cancels any earlier listener and deadline; a late callback from the old listener then
        // fails the listener identity check.
        stop();
        // Captured so the callback can detect a changed session and discard the fix.
        String cookie = CookieManager.getInstance().getCookie("https://shop.example");
        try {
            manager = (LocationManager) marketplace.activity.getSystemService(android.content.Context.LOCATION_SERVICE);
            // Falls back to GPS even when it is off; if the setup throws, the catch runs the
            // timeout handler, which stops and shows the failure text.
            String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    if (listener != this) {
                        return;
                    }
                    // Drop the result if the filters changed or the session cookie differs.
                    if (!marketplace.currentFilters(owner) || !Objects.equals(cookie, CookieManager.getInstance().getCookie("https://shop.example"))) {
                        stop();
                        return;
                    }
                    double latitude = location.getLatitude(), longitude = location.getLongitude();
                    // An invalid fix is ignored without stopping, so the pending deadline still
                    // reports failure if no valid fix follows.
                    if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
                        return;
                    }
                    stop();
                    // Locale.ROOT keeps a dot as the decimal separator; for example, 55.75583
                    // becomes "55.756".
                    lat = String.format(Locale.ROOT, "%.3f", latitude);
                    lon = String.format(Locale.ROOT, "%.3f", longitude);
                    label();
                }
                @Override public void onProviderDisabled(String provider) {
                    if (listener == this) {
                        timeout.run();
                    }
                }
                @Override public void onProviderEnabled(String provider) { }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
            };
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
            status.setText("Определяем местоположение…");
            handler.postDelayed(timeout, 15000);
        } catch (Exception e) {
            timeout.run();
        }
    }

    void append(Uri.Builder builder) {
        // The array mirrors the choice's values by position, so position 2 sends radius "25".
        if (!lat.isEmpty() && !lon.isEmpty()) {
            String[] values = {"5", "10", "25", "50", "100"};
            builder.appendQueryParameter("lat", lat)
                    .appendQueryParameter("lon", lon)
                    .appendQueryParameter("radius", values[radius.getSelectedItemPosition()]);
        }
    }

    void stop() {
        // Safe to call repeatedly; nulling listener makes any later callback from it a no-op, and
        // errors from removeUpdates are swallowed.
        handler.removeCallbacks(timeout);
        if (manager != null && listener != null) {
            try {
                manager.removeUpdates(listener);
            } catch (Exception ignored) { }
        }
        manager = null;
        listener = null;
    }
}

// Stand-in for Yandex MapKit's MapWindow: the projection between the map and the view (Web
// Mercator, the camera target in the middle of the view, north up), plus the drawing and the tap
// handling the stand-in MapView hands over. draw, tap and changed are the stand-in's own plumbing,
// not MapKit members.
package com.yandex.mapkit.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MapWindow {
    private static final double MAX_LATITUDE = 85.0511;
    private final View view;
    private final Map map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapWindow(View view) { this.view = view; map = new Map(this); }

    public Map getMap() { return map; }

    // ----- projection: x and y are world fractions from 0 to 1 -----

    static double x(double longitude) { return (longitude + 180) / 360; }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static Point point(double x, double y) {
        return new Point(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    /** The world's width in pixels at zoom 0: one 256 dp tile, as in the SDK. */
    double tile() { return 256 * view.getResources().getDisplayMetrics().density; }

    /** Before the first layout the screen's size stands in for the view's. */
    double width() { return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels; }

    double height() { return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels; }

    private double scale() { return tile() * Math.pow(2, map.getCameraPosition().getZoom()); }

    public ScreenPoint worldToScreen(Point point) {
        Point target = map.getCameraPosition().getTarget();
        return new ScreenPoint((float) ((x(point.getLongitude()) - x(target.getLongitude())) * scale() + width() / 2),
                (float) ((y(point.getLatitude()) - y(target.getLatitude())) * scale() + height() / 2));
    }

    public Point screenToWorld(ScreenPoint screen) {
        Point target = map.getCameraPosition().getTarget();
        return point(x(target.getLongitude()) + (screen.getX() - width() / 2) / scale(),
                y(target.getLatitude()) + (screen.getY() - height() / 2) / scale());
    }

    // ----- stand-in plumbing -----

    void changed() { view.invalidate(); }

    /** A plain background and the placemarks, each icon centred on its point, a caption below. */
    public void draw(Canvas canvas) {
        canvas.drawColor(0xFFE4EAD8);
        float density = view.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        paint.setColor(0xFF29251F);
        paint.setTextAlign(Paint.Align.CENTER);
        for (PlacemarkMapObject placemark : map.getMapObjects().placemarks) {
            if (placemark.geometry == null) continue;
            ScreenPoint at = worldToScreen(placemark.geometry);
            Bitmap icon = placemark.icon == null ? null : placemark.icon.getImage();
            float half = icon == null ? 0 : icon.getHeight() / 2f;
            if (icon != null) canvas.drawBitmap(icon, at.getX() - icon.getWidth() / 2f, at.getY() - half, null);
            if (placemark.text != null) canvas.drawText(placemark.text, at.getX(), at.getY() + half + 14 * density, paint);
        }
    }

    /**
     * A tap first goes to the nearest placemark within reach that has tap listeners; if none of
     * them takes it, the input listeners get the tapped point.
     */
    public void tap(float x, float y, boolean longTap) {
        Point point = screenToWorld(new ScreenPoint(x, y));
        if (!longTap) {
            PlacemarkMapObject nearest = null;
            double best = Double.MAX_VALUE;
            for (PlacemarkMapObject placemark : map.getMapObjects().placemarks) {
                if (placemark.geometry == null || placemark.tapListeners.isEmpty()) continue;
                ScreenPoint at = worldToScreen(placemark.geometry);
                Bitmap icon = placemark.icon == null ? null : placemark.icon.getImage();
                double reach = Math.max(24 * view.getResources().getDisplayMetrics().density, icon == null ? 0 : Math.max(icon.getWidth(), icon.getHeight()) / 2.0);
                double distance = Math.hypot(at.getX() - x, at.getY() - y);
                if (distance <= reach && distance < best) { nearest = placemark; best = distance; }
            }
            if (nearest != null) for (MapObjectTapListener listener : live(nearest.tapListeners))
                if (listener.onMapObjectTap(nearest, point)) return;
        }
        for (InputListener listener : live(map.inputListeners)) {
            if (longTap) listener.onMapLongTap(map, point);
            else listener.onMapTap(map, point);
        }
    }

    /** The listeners still reachable; collected ones are dropped, as the SDK forgets them. */
    private static <T> List<T> live(List<WeakReference<T>> references) {
        List<T> out = new ArrayList<>();
        references.removeIf(reference -> reference.get() == null);
        for (WeakReference<T> reference : references) {
            T listener = reference.get();
            if (listener != null) out.add(listener);
        }
        return out;
    }
}

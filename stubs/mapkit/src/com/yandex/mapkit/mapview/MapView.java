// Stand-in for Yandex MapKit's MapView: no tiles, a plain background with the placemarks drawn on
// it, and taps handed to the map window (a press held past the long-press timeout is a long tap).
// No panning or zooming by gesture; the app moves the camera.
package com.yandex.mapkit.mapview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.yandex.mapkit.map.MapWindow;

public class MapView extends FrameLayout {
    private final MapWindow window;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
        window = new MapWindow(this);
    }

    public MapWindow getMapWindow() { return window; }

    public void onStart() {}

    public void onStop() {}

    @Override protected void onDraw(Canvas canvas) { window.draw(canvas); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) <= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            window.tap(event.getX(), event.getY(), event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout());
        }
        return true;
    }
}

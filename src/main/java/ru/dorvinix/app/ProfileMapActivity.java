/*
 * Lets a user pick a profile location by tapping a map and sends the chosen coordinates back to
 * the caller. It only does so while the stored account, the app lock and the marketplace cookie
 * still match the values captured at creation. allowed() checks this at creation, in the repeating
 * guard while resumed, on each tap and on confirmation. Each tap goes through choose(), which
 * keeps one placemark and the selected point. MapKit start and stop follow the activity's onStart
 * and onStop.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class ProfileMapActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;
    private String account; private String cookie; private MapView view; private Point selected;private TextView coordinates; private Bitmap marker;
    /**
     * Returns false when the stored state is missing, its "account" differs, the lock is closed or
     * the current cookie differs; any exception, such as a missing "account" key, also yields
     * false.
     */
    private boolean allowed() { try { JSONObject s = new PinStore(this).read(); return s != null && Objects.equals(account, s.getString("account")) && AppLock.isUnlocked(account) && Objects.equals(cookie, MarketplaceClient.cookie()); } catch (Exception ignored) { return false; } }
    // Closes the screen once the lock, account or session no longer match.
    private final Runnable guard = new Runnable() { @Override public void run() { if (!running) return; if (!allowed()) finish(); else handler.postDelayed(this, 400); } };
    /**
     * Ordinary and long taps both select the tapped point.
     */
    private final InputListener listener = new InputListener() {@Override public void onMapTap(Map map, Point point) { choose(point); } @Override public void onMapLongTap(Map map, Point point) { choose(point); } };

    @Override public void onCreate(Bundle saved) { super.onCreate(saved);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // A null stored state makes getString throw, which the catch turns into finish(). The
        // account and cookie read here are the reference values every later allowed() compares
        // against.
        try { JSONObject s = new PinStore(this).read(); account = s.getString("account"); cookie = MarketplaceClient.cookie(); }
        catch (Exception e) { finish(); return; }
        // Returning here leaves view null, which is why onStart and onStop test it.
        if (!allowed()) { finish(); return; }
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(12, 12, 12, 12); root.setBackgroundColor(0xFFFAF8F5); setContentView(root);
        // On API 30 and above the padding becomes the system bar insets plus 12 px; older versions
        // keep the fixed 12 px set above.
        root.setOnApplyWindowInsetsListener((v, insets) -> { if (Build.VERSION.SDK_INT >= 30) { Insets b = insets.getInsets(WindowInsets.Type.systemBars()); v.setPadding(b.left + 12, b.top + 12, b.right + 12, b.bottom + 12); } return insets; });
        TextView title = new TextView(this); title.setText("Место профиля на карте"); title.setTextSize(24); root.addView(title);
        TextView hint = new TextView(this); hint.setText("Нажмите на нужную точку. Адрес в форме сохранится; проверьте, что он соответствует выбранному месту."); hint.setTextSize(17); root.addView(hint);
        // Built once and reused for every placemark: a 48×48 bitmap with a filled circle of radius
        // 20 and a white dot of radius 7, both centred at (24, 24).
        marker = Bitmap.createBitmap(48,48,Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(marker); Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(0xFF9C6122); canvas.drawCircle(24,24,20,paint); paint.setColor(0xFFFFFFFF); canvas.drawCircle(24,24,7,paint);
        // MapKit is initialised before the MapView is built. Height 0 with weight 1 gives the map
        // the vertical space the texts and buttons leave.
        NativeMapActivity.initializeMapKit(this); view = new MapView(this); root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); view.getMapWindow().getMap().addInputListener(listener);
        double lat = getIntent().getDoubleExtra("latitude", 55.75); double lon = getIntent().getDoubleExtra("longitude", 37.61);
        if (saved != null) { lat = saved.getDouble("lat", lat); lon = saved.getDouble("lon", lon); }
        // Any non-finite or out-of-range value resets both coordinates, so latitude 95 with
        // longitude 30 becomes the default pair.
        if (!Double.isFinite(lat) || Math.abs(lat) > 90 || !Double.isFinite(lon) || Math.abs(lon) > 180) { lat = 55.75; lon = 37.61; }
        // choose() runs only after coordinates exists, because it writes to that view.
        view.getMapWindow().getMap().move(new CameraPosition(new Point(lat, lon), 13, 0, 0)); coordinates = new TextView(this); coordinates.setTextSize(18); root.addView(coordinates); choose(new Point(lat,lon));
        // Coordinates go back as strings from String.valueOf. cookieScope is derived from the
        // cookie captured in onCreate.
        Button use=new Button(this); use.setText("Использовать эту точку"); use.setAllCaps(false); root.addView(use);use.setOnClickListener(v -> { if (!allowed()) return; setResult(RESULT_OK, new Intent().putExtra("target", getIntent().getStringExtra("target")).putExtra("account", account).putExtra("cookieScope", MarketplaceClient.cookieScope(cookie)).putExtra("latitude", String.valueOf(selected.getLatitude())).putExtra("longitude", String.valueOf(selected.getLongitude()))); finish(); });
        Button cancel=new Button(this); cancel.setText("Отменить выбор"); cancel.setAllCaps(false); root.addView(cancel); cancel.setOnClickListener(v -> finish());
    }
    /**
     * Clearing every map object first keeps exactly one marker. Locale.US fixes a dot as the
     * decimal separator, so 55.75 shows as "55.750000".
     */
    private void choose(Point point) { if (!allowed()) return; selected=point; coordinates.setText(String.format(Locale.US, "Выбрано: %.6f, %.6f", point.getLatitude(), point.getLongitude())); view.getMapWindow().getMap().getMapObjects().clear(); PlacemarkMapObject placemark = view.getMapWindow().getMap().getMapObjects().addPlacemark(); placemark.setGeometry(point); placemark.setIcon(ImageProvider.fromBitmap(marker)); }
    @Override protected void onStart() { super.onStart(); if (view != null) { MapKitFactory.getInstance().onStart(); view.onStart(); } }
    /**
     * The guard polls every 400 ms only between onResume and onPause, which removes it.
     */
    @Override protected void onResume() { super.onResume(); running=true; guard.run(); }
    @Override protected void onPause() { running=false; handler.removeCallbacks(guard); super.onPause(); }
    @Override protected void onStop() { if (view != null) { view.onStop(); MapKitFactory.getInstance().onStop(); } super.onStop(); }
    /**
     * Nothing is saved until a point is chosen; onCreate then falls back to the intent extras.
     */
    @Override protected void onSaveInstanceState(Bundle state) { if (selected != null) { state.putDouble("lat", selected.getLatitude()); state.putDouble("lon", selected.getLongitude()); } super.onSaveInstanceState(state); }
}

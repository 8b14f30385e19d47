package ru.dorvinix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Kennels or service providers on a map, filtered by a NativeMapSelection. A placemark tap returns
 * the profile's in-app path to MainActivity (request code 405), and only while the account, lock
 * and session captured at creation still hold.
 */
public class NativeMapActivity extends Activity {
    private static final String API = "/api/mobile/map";
    private static boolean mapKitReady;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final MarketplaceClient client = new MarketplaceClient();
    private final NativeMapSelection selection = new NativeMapSelection();
    private boolean global;
    private boolean running;
    /** True once the current selection is on the map; a load cut off by a pause is redone on resume. */
    private boolean shown;
    private String account;
    private String cookie;
    private MapView view;
    private TextView title;
    private TextView status;
    private Bitmap marker;
    private JSONArray regionOptions;
    private JSONArray breedOptions;
    private JSONArray scopes;
    private NativeMapFilters filters;

    /** The key is set once per process, before the first initialisation, as MapKit requires. */
    static synchronized void initializeMapKit(Context context) {
        if (mapKitReady) return;
        MapKitFactory.setApiKey(BuildConfig.MAPKIT_API_KEY);
        MapKitFactory.initialize(context);
        mapKitReady = true;
    }

    /**
     * Any exception, such as an unreadable store, counts as not allowed.
     */
    private boolean session() { try { JSONObject s = new PinStore(this).read(); return s != null && Objects.equals(account, s.getString("account")) && AppLock.isUnlocked(account) && Objects.equals(cookie, MarketplaceClient.cookie()); } catch (Exception ignored) { return false; } }

    /** Checked by the filter dialog before each of its actions, and by this screen's own. */
    boolean allowed() { return running && session(); }

    void setGlobalSearch(boolean global) { this.global = global; }

    // Closes the screen once the lock, account or session no longer match.
    private final Runnable guard = new Runnable() { @Override public void run() { if (!running) return; if (!allowed()) finish(); else handler.postDelayed(this, 400); } };

    // The map holds tap listeners only weakly; the field keeps this one reachable.
    private final MapObjectTapListener tap = (placemark, point) -> {
        if (allowed() && placemark.getUserData() instanceof String) {
            setResult(RESULT_OK, new Intent().putExtra("path", (String) placemark.getUserData()));
            finish();
        }
        return true;
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Account and cookie are captured once; every later check compares against them.
        try { account = new PinStore(this).read().getString("account"); cookie = MarketplaceClient.cookie(); }
        catch (Exception e) { finish(); return; }
        if (!session()) { finish(); return; }
        // Saved state wins over the link, so filters applied here survive recreation.
        selection.read(saved != null ? saved.getString("query") : getIntent().getStringExtra("query"));
        // A link with a point (a nearby search from the catalog) stays near it; any other link
        // already covers the whole country, and the filter dialog shows that.
        global = saved != null ? saved.getBoolean("global") : !(selection.values.containsKey("lat") && selection.values.containsKey("lon"));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(12, 12, 12, 12);
        root.setBackgroundColor(0xFFFAF8F5);
        setContentView(root);
        root.setOnApplyWindowInsetsListener((v, insets) -> { if (Build.VERSION.SDK_INT >= 30) { Insets b = insets.getInsets(WindowInsets.Type.systemBars()); v.setPadding(b.left + 12, b.top + 12, b.right + 12, b.bottom + 12); } return insets; });
        title = new TextView(this);
        title.setTextSize(24);
        root.addView(title);
        status = new TextView(this);
        status.setTextSize(17);
        root.addView(status);
        LinearLayout actions = new LinearLayout(this);
        root.addView(actions);
        button(actions, "Фильтры", () -> {
            if (filters != null) filters.dismiss();
            filters = new NativeMapFilters(this, selection, regionOptions, breedOptions, scopes, global, this::load, () -> { selection.clear(); load(); });
        });
        button(actions, "Закрыть карту", this::finish);
        // A 48 px brown disc with the paw on a white centre, like the profile map's marker.
        marker = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(marker);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF9C6122); canvas.drawCircle(24, 24, 20, paint);
        paint.setColor(0xFFFFFFFF); canvas.drawCircle(24, 24, 14, paint);
        Drawable paw = getDrawable(R.drawable.ic_paw);
        if (paw != null) { paw.setBounds(12, 12, 36, 36); paw.draw(canvas); }
        initializeMapKit(this);
        view = new MapView(this);
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Until the data arrives: the link's point, else Moscow as on the profile map.
        double lat = 55.75, lon = 37.61;
        try { lat = Double.parseDouble(selection.values.get("lat")); lon = Double.parseDouble(selection.values.get("lon")); } catch (Exception ignored) {}
        if (!Double.isFinite(lat) || Math.abs(lat) > 90 || !Double.isFinite(lon) || Math.abs(lon) > 180) { lat = 55.75; lon = 37.61; }
        view.getMapWindow().getMap().move(new CameraPosition(new Point(lat, lon), 10, 0, 0));
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);
    }

    private void button(LinearLayout row, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        row.addView(button);
        button.setOnClickListener(v -> { if (!allowed()) finish(); else action.run(); });
    }

    private boolean services() { return "services".equals(selection.values.get("view")); }

    /** Reloads the placemarks for the selection and the global flag as they are now. */
    private void load() {
        shown = false;
        boolean services = services();
        title.setText(services ? "Услуги на карте" : "Питомники на карте");
        status.setText("Загрузка карты…");
        Uri.Builder builder = Uri.parse(API).buildUpon();
        selection.append(builder);
        if (global) builder.appendQueryParameter("global", "1");
        String path = builder.build().toString();
        long generation = client.begin();
        worker.execute(() -> {
            JSONObject body = null;
            Exception error = null;
            try { body = client.request(path, null, cookie, generation); } catch (Exception e) { error = e; }
            JSONObject loaded = body;
            Exception failed = error;
            runOnUiThread(() -> {
                // Answers to a stale generation, a paused screen or a changed session are dropped.
                if (!running || !client.current(generation) || !allowed()) return;
                if (failed instanceof MarketplaceClient.Failure && ((MarketplaceClient.Failure) failed).status == 401) { finish(); return; }
                if (failed != null) { status.setText(failed instanceof MarketplaceClient.Failure ? failed.getMessage() : "Не удалось загрузить карту. Проверьте соединение."); return; }
                show(loaded, services);
            });
        });
    }

    private void show(JSONObject body, boolean services) {
        regionOptions = body.optJSONArray("regions");
        breedOptions = body.optJSONArray("breeds");
        scopes = body.optJSONArray("scopes");
        JSONArray items = body.optJSONArray("items");
        Map map = view.getMapWindow().getMap();
        map.getMapObjects().clear();
        int count = 0;
        double south = 90, north = -90, west = 180, east = -180;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String slug = item == null ? "" : item.optString("slug");
            double lat = item == null ? Double.NaN : item.optDouble("latitude"), lon = item == null ? Double.NaN : item.optDouble("longitude");
            // An item without a slug or a valid point cannot be placed or opened.
            if (slug.isEmpty() || !Double.isFinite(lat) || Math.abs(lat) > 90 || !Double.isFinite(lon) || Math.abs(lon) > 180) continue;
            PlacemarkMapObject placemark = map.getMapObjects().addPlacemark();
            placemark.setGeometry(new Point(lat, lon));
            placemark.setIcon(ImageProvider.fromBitmap(marker));
            placemark.setText(item.optString("name"));
            placemark.setUserData((services ? "/services/" : "/kennels/") + Uri.encode(slug));
            placemark.addTapListener(tap);
            south = Math.min(south, lat); north = Math.max(north, lat); west = Math.min(west, lon); east = Math.max(east, lon);
            count++;
        }
        shown = true;
        status.setText(count == 0 ? "Ничего не найдено. Измените фильтры." : "На карте: " + count);
        if (count == 0) return;
        // A margin keeps edge placemarks and their captions in view, and keeps a lone placemark
        // from zooming in to street level.
        double margin = Math.max(0.05, Math.max(north - south, east - west) * 0.15);
        map.move(map.cameraPosition(Geometry.fromBoundingBox(new BoundingBox(
                new Point(Math.max(-85, south - margin), Math.max(-180, west - margin)),
                new Point(Math.min(85, north + margin), Math.min(180, east + margin))))));
    }

    /**
     * view stays null when onCreate finished early.
     */
    @Override protected void onStart() { super.onStart(); if (view != null) { MapKitFactory.getInstance().onStart(); view.onStart(); } }
    /**
     * Re-checks access every 400 ms while in the foreground.
     */
    @Override protected void onResume() { super.onResume(); running = true; guard.run(); if (running && view != null && !shown && !isFinishing()) load(); }
    @Override protected void onPause() {
        running = false;
        handler.removeCallbacks(guard);
        client.cancel();
        // The dialog would leak its window; the selection is only changed by its "Показать".
        if (filters != null) { filters.dismiss(); filters = null; }
        super.onPause();
    }
    @Override protected void onStop() { if (view != null) { view.onStop(); MapKitFactory.getInstance().onStop(); } super.onStop(); }
    @Override protected void onDestroy() { client.cancel(); worker.shutdownNow(); if (filters != null) filters.dismiss(); super.onDestroy(); }
    /**
     * The selection travels as its query string, which keeps breed filters in the services view.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("query", selection.query()); state.putBoolean("global", global); super.onSaveInstanceState(state); }
}

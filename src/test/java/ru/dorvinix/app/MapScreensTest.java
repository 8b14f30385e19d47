/*
 * Drives the kennel and service map screens through Robolectric against the seeded server, and
 * reads every outcome from the activity's finish result. The @Before method signs in and records
 * the account id from the lock state. Helpers build a map activity, find its MapView, turn a
 * latitude and longitude into screen pixels through the map window, dispatch a down/up touch pair
 * there, and read the "path" extra the activity returned. The filter tests open the dialog with
 * "Фильтры" and change a checkbox, a list picker or a spinner. Each then waits for the "На карте:
 * N" counter before the next step, and the profile-point test checks each extra of
 * ProfileMapActivity's result.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.mapview.MapView;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The map screens as a user goes through them, against the stand-in server's seed. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {
    /**
     * Account id read from the decrypted lock state after sign-in; the profile-point result must
     * echo it back.
     */
    private String account;

    private ActivityController<MainActivity> app;

    /** The app signed in and unlocked, as it is before it offers the map. */
    @Before public void signIn() throws Exception {
        app = AppTesting.signedIn("anna@mail.example", "pesik-2024");
        // PinStore.read returns the lock-state JSON, whose "account" field names the signed-in
        // account.
        account = new PinStore(app.get()).read().getString("account");
    }

    /** As MainActivity.navigate starts it for a /map link, for request code 405. */
    private static ActivityController<NativeMapActivity> map(String query) throws Exception {
        // setup() runs create, start and resume so the screen is live before waiting; a null query
        // opens the map unfiltered.
        ActivityController<NativeMapActivity> controller = Robolectric.buildActivity(NativeMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NativeMapActivity.class).putExtra("query", query)).setup();
        // The counter caption appears once places have loaded, so waiting for its prefix makes the
        // placemarks ready to tap.
        CareTesting.waitFor(controller.get(), "На карте:");
        return controller;
    }

    private static MapView mapView(Activity activity) {
        // Takes the first MapView found in the window's view tree.
        return (MapView) CareTesting.all(activity.getWindow().getDecorView(), MapView.class).get(0);
    }

    private static void tap(MapView view, float x, float y) {
        // Both events share one down time and the up comes 50 ms later, so together they form a
        // single short tap.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main-looper work the tap posted, such as the listener that finishes the
        // activity.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the placemark drawn at that place and returns the path the screen answered with. */
    private static String tapPlace(Activity activity, double latitude, double longitude) {
        MapView view = mapView(activity);
        // worldToScreen uses the camera as it settled, so the tap lands on the placemark wherever
        // the map was centred.
        ScreenPoint at = view.getMapWindow().worldToScreen(new Point(latitude, longitude));
        tap(view, at.getX(), at.getY());
        // A tap on a placemark finishes with RESULT_OK; a tap that misses leaves the activity open
        // and fails here.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("path");
    }

    private static <T extends View> T find(View root, Class<T> type, String label) {
        for (View view : CareTesting.all(root, type)) {
            // TextViews are matched by their text and other views by content description; a view
            // with neither is skipped.
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            // A prefix match lets labels with a changing tail, such as "Регионы: 0", be found by
            // their fixed start.
            if (text != null && text.toString().startsWith(label)) return type.cast(view);
        }
        throw new AssertionError("No " + label);
    }

    /** Every published public kennel has a placemark: the seed's four and any other test published. */
    private static String allKennels() throws Exception {
        // Compares against the catalog's live total rather than a fixed count, so other tests'
        // published kennels do not break the check.
        return "На карте: " + ShopTesting.request("/api/mobile/catalog?section=kennels", null).getInt("total");
    }

    private static AlertDialog filters(Activity activity) throws Exception {
        CareTesting.click(activity, "Фильтры");
        // The dialog opened by the click is the latest one Robolectric's dialog shadow recorded.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Ticks one option in the region or breed picker of the filter dialog and confirms it. */
    private static void pick(AlertDialog form, String button, String option) {
        // The picker button is searched in the dialog's own view tree, not the activity's.
        find(form.getWindow().getDecorView(), TextView.class, button).performClick();
        AppScreens.pickInList(option);
    }

    private static void press(AlertDialog dialog, Activity activity, int button, String shown) throws Exception {
        // The positive button applies the filters and the neutral one resets them; waiting for the
        // caption confirms the map reloaded.
        dialog.getButton(button).performClick();
        CareTesting.waitFor(activity, shown);
    }

    @Test public void theMapOpensWithTheServersKennelsAndATapOpensOne() throws Exception {
        MainActivity main = app.get();
        AppTesting.tab(main, "Аккаунт");
        CareTesting.click(main, "Найти на карте");
        // The account screen must start the map for a result with request code 405.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(405, started.requestCode);
        NativeMapActivity activity = Robolectric.buildActivity(NativeMapActivity.class, started.intent).setup().get();
        CareTesting.waitFor(activity, "На карте:");
        // The published public kennels; the unpublished and the private one have no placemark.
        assertTrue(CareTesting.shows(activity, "Питомники на карте"));
        assertTrue(CareTesting.shows(activity, allKennels()));
        // Taps the seed kennel placed at these coordinates; the page MainActivity opens below
        // shows which kennel came back.
        tapPlace(activity, 59.939, 30.316);
        // Hands the map's result to MainActivity as if the map had returned, which makes it open
        // the tapped kennel's page.
        shadowOf(main).receiveResult(started.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        CareTesting.waitFor(main, "Год основания: 2009");
    }

    @Test public void theFiltersNarrowTheKennels() throws Exception {
        ActivityController<NativeMapActivity> controller = map(null);
        NativeMapActivity activity = controller.get();
        AlertDialog form = filters(activity);
        find(form.getWindow().getDecorView(), CheckBox.class, "Только проверенные").setChecked(true);
        // Traced counts: verified-only leaves 2, adding the region leaves 1, reset restores the
        // full total, and the breed alone leaves 1.
        press(form, activity, AlertDialog.BUTTON_POSITIVE, "На карте: 2");
        form = filters(activity);
        // "Регионы: 0" is the region button's label while no region is chosen.
        pick(form, "Регионы: 0", "Санкт-Петербург");
        press(form, activity, AlertDialog.BUTTON_POSITIVE, "На карте: 1");
        // The neutral button clears every filter, so the breed filter below is tried on its own.
        press(filters(activity), activity, AlertDialog.BUTTON_NEUTRAL, allKennels());
        form = filters(activity);
        pick(form, "Породы: 0", "Немецкая овчарка");
        press(form, activity, AlertDialog.BUTTON_POSITIVE, "На карте: 1");
        // The applied filters survive recreation.
        activity = controller.recreate().get();
        // After the rebuild the single remaining placemark is the one tapped next.
        CareTesting.waitFor(activity, "На карте: 1");
        assertEquals("/kennels/uralskiy-strazh", tapPlace(activity, 56.838, 60.597));
    }

    @Test public void theMapSwitchesToServices() throws Exception {
        NativeMapActivity activity = map(null).get();
        AlertDialog form = filters(activity);
        // Position 1 of the section spinner switches the map from kennels to services.
        find(form.getWindow().getDecorView(), Spinner.class, "Раздел карты").setSelection(1);
        press(form, activity, AlertDialog.BUTTON_POSITIVE, "Услуги на карте");
        // The services section holds four placemarks.
        CareTesting.waitFor(activity, "На карте: 4");
        assertEquals("/services/pushistik", tapPlace(activity, 55.741, 37.629));
    }

    @Test public void theProfilePointReturnsTheTappedCoordinates() throws Exception {
        String target = "/account/profile-editor?kind=kennel&profileId=101";
        // As NativeMarketplace.chooseProfilePoint starts it, for request code 407.
        ProfileMapActivity activity = Robolectric.buildActivity(ProfileMapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProfileMapActivity.class).putExtra("target", target)
                        .putExtra("latitude", 59.94).putExtra("longitude", 30.31)).setup().get();
        MapView view = mapView(activity);
        // A point 40 px right of and 30 px above the map's centre, so the chosen point differs
        // from the coordinates the screen opened on.
        float x = view.getWidth() / 2f + 40, y = view.getHeight() / 2f - 30;
        // The expected coordinates come from the same screen-to-world conversion, so no projection
        // maths is repeated here.
        Point chosen = view.getMapWindow().screenToWorld(new ScreenPoint(x, y));
        tap(view, x, y);
        // Locale.US forces a dot as the decimal separator in the six-decimal caption.
        assertTrue(CareTesting.shows(activity, String.format(Locale.US, "Выбрано: %.6f, %.6f", chosen.getLatitude(), chosen.getLongitude())));
        CareTesting.click(activity, "Использовать эту точку");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(target, result.getStringExtra("target"));
        assertEquals(account, result.getStringExtra("account"));
        // The result carries the cookie scope that MarketplaceClient computes for the current
        // session cookie.
        assertEquals(MarketplaceClient.cookieScope(MarketplaceClient.cookie()), result.getStringExtra("cookieScope"));
        // The result returns each coordinate as the full double's string, not the rounded caption.
        assertEquals(String.valueOf(chosen.getLatitude()), result.getStringExtra("latitude"));
        assertEquals(String.valueOf(chosen.getLongitude()), result.getStringExtra("longitude"));
    }
}

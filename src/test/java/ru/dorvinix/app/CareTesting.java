/*
 * Shared helpers for the care and chat screen tests. signedIn, store, careIntent and open reach
 * the care notebook the way the running app does: through sign-in, the unlocked account's scope
 * and the intent a tab or menu item starts. The view helpers walk the window's view tree to find
 * text, fields and buttons. until drives the main looper while real threads finish, and pick
 * answers a pending document picker with content served from a registered URI.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the care tests: the notebook opened from the signed-in app, and screen helpers. */
final class CareTesting {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private CareTesting() {
    }

    /** A fresh account signed in through AuthActivity, its PIN made on the lock, as the app starts. */
    static ActivityController<MainActivity> signedIn() throws Exception {
        return AppTesting.signedIn(AppTesting.register("Хозяйка"));
    }

    /** The account the app unlocked, whose notebook it opened. */
    static CareStore store(MainActivity main) throws Exception {
        // Uses the account saved in the PIN record, so the store opens the same scope the app
        // unlocked.
        return new CareStore(RuntimeEnvironment.getApplication(), CareStore.scope(new PinStore(main).read().getString("account")));
    }

    /** What the app starts for the tab «Мои личные собаки», or for the account menu's calendar. */
    static Intent careIntent(MainActivity main, String section) throws InterruptedException {
        // "pets" opens the dogs tab; any other section goes to the account tab and its calendar
        // item.
        if (section.equals("pets")) AppTesting.tab(main, "Мои личные собаки");
        else {
            AppTesting.tab(main, "Аккаунт");
            click(main, "Календарь ухода · напоминания");
        }
        // The intent the click started; the activity itself has not been launched yet.
        return shadowOf(main).getNextStartedActivity();
    }

    /** CareActivity started as the app starts it. */
    static ActivityController<CareActivity> open(MainActivity main, String section) throws InterruptedException {
        return Robolectric.buildActivity(CareActivity.class, careIntent(main, section)).setup();
    }

    /**
     * Checks the condition, then idles the main looper and sleeps 10 ms, for up to 15 seconds,
     * then fails with an AssertionError.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first, and includes the starting view itself when it matches.
     */
    static List<View> all(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                found.addAll(all(((ViewGroup) view).getChildAt(index), type));
            }
        }
        return found;
    }

    /**
     * Matches by substring, so a label also finds longer texts that contain it.
     */
    static List<TextView> texts(Activity activity, String text) {
        List<TextView> found = new ArrayList<>();
        for (View view : all(activity.getWindow().getDecorView(), TextView.class)) {
            CharSequence shown = ((TextView) view).getText();
            if (shown != null && shown.toString().contains(text)) found.add((TextView) view);
        }
        return found;
    }

    static boolean shows(Activity activity, String text) {
        return !texts(activity, text).isEmpty();
    }

    static void waitFor(Activity activity, String text) throws InterruptedException {
        until(() -> shows(activity, text));
    }

    /** Clicks the first view whose text equals label, once it is on screen. */
    static void click(Activity activity, String label) throws InterruptedException {
        // Waits for an exact match, clicks the first exact one in tree order, then idles the
        // looper so work the click posted runs.
        until(() -> texts(activity, label).stream().anyMatch(view -> view.getText().toString().equals(label)));
        texts(activity, label).stream().filter(view -> view.getText().toString().equals(label))
                .findFirst().get().performClick();
        ShadowLooper.idleMainLooper();
    }

    static EditText field(Activity activity, String hint) {
        for (View view : all(activity.getWindow().getDecorView(), EditText.class)) {
            // String.valueOf turns a missing hint into "null", which only matches a field hinted
            // "null".
            if (hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        }
        throw new AssertionError("No field " + hint);
    }

    /** Answers the system file picker the activity opened with a content URI holding data. */
    static void pick(Activity activity, String name, byte[] data) {
        Context context = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("content://ru.dorvinix.test.files/" + UUID.randomUUID());
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
        shadowOf(context.getContentResolver()).setCursor(uri, new BaseCursor() {
            // Set by moveToFirst; until then getString returns null.
            private boolean first;
            @Override public boolean moveToFirst() { return first = true; }
            @Override public String getString(int column) { return first ? name : null; }
            @Override public void close() {}
        });
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The pending request must be the system's open-document picker before it is answered.
        assertTrue(Intent.ACTION_OPEN_DOCUMENT.equals(request.getAction()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }
}

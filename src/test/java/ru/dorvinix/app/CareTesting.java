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
import android.widget.FrameLayout;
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

/** Shared steps of the care tests: an account unlocked through the app's own lock, and screen helpers. */
final class CareTesting {
    private CareTesting() {
    }

    /**
     * Stores a PIN for a fresh account, types it into AppLock's unlock screen and then does what
     * MainActivity.onUnlocked does: activates that account's care store.
     */
    static String unlock() throws Exception {
        String account = "care-" + UUID.randomUUID() + "@example.test";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new PinStore(host).write(PinStore.create(account, "2580"));
        FrameLayout frame = new FrameLayout(host);
        View content = new View(host);
        frame.addView(content);
        host.setContentView(frame);
        AppLock lock = new AppLock(host, frame, content, () -> {}, () -> {}, () -> {});
        lock.resume();
        ((EditText) all(frame, EditText.class).get(0)).setText("2580");
        assertTrue(AppLock.isUnlocked(account));
        new CareStore(host, CareStore.scope(account)).activate();
        return account;
    }

    static CareStore store(String account) throws Exception {
        return new CareStore(RuntimeEnvironment.getApplication(), CareStore.scope(account));
    }

    /** Started as MainActivity.openCare starts it. */
    static ActivityController<CareActivity> open(String section) {
        return Robolectric.buildActivity(CareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CareActivity.class).putExtra("section", section)).setup();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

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
        until(() -> texts(activity, label).stream().anyMatch(view -> view.getText().toString().equals(label)));
        texts(activity, label).stream().filter(view -> view.getText().toString().equals(label))
                .findFirst().get().performClick();
        ShadowLooper.idleMainLooper();
    }

    static EditText field(Activity activity, String hint) {
        for (View view : all(activity.getWindow().getDecorView(), EditText.class)) {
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
            private boolean first;
            @Override public boolean moveToFirst() { return first = true; }
            @Override public String getString(int column) { return first ? name : null; }
            @Override public void close() {}
        });
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(Intent.ACTION_OPEN_DOCUMENT.equals(request.getAction()));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }
}

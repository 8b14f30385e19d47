package ru.dorvinix.app;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The app run by a fresh account, and the steps its screens' tests share. */
abstract class AppScreens {
    ActivityController<MainActivity> app;

    @After public void stop() { if (app != null) app.pause().stop().destroy(); }

    MainActivity main() { return app.get(); }

    /** A fresh account, signed in and unlocked; returns its email. */
    String start(String name) throws Exception {
        String email = AppTesting.register(name);
        app = AppTesting.signedIn(email);
        return email;
    }

    /** Opens a page as a link to the site does. */
    void open(String path) { AppTesting.open(app, path); }

    void tick(String label) {
        for (View view : CareTesting.all(main().getWindow().getDecorView(), CheckBox.class))
            if (label.contentEquals(((CheckBox) view).getText())) { ((CheckBox) view).setChecked(true); return; }
        throw new AssertionError("No box " + label);
    }

    /** Ticks these options in the list picker just opened, and applies them. */
    static void pickInList(String... options) {
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) CareTesting.all(picker.getWindow().getDecorView(), ListView.class).get(0);
        for (int row = 0; row < list.getCount(); row++) if (Arrays.asList(options).contains(list.getItemAtPosition(row))) list.performItemClick(null, row, row);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a toast that starts so. */
    static void toast(String start) throws InterruptedException {
        CareTesting.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start));
    }

    static void confirm() { ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }
}

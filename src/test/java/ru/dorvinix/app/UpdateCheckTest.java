package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvinix.app.CareTesting.all;
import static ru.dorvinix.app.CareTesting.click;
import static ru.dorvinix.app.CareTesting.until;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The update as the account menu's «Проверить обновления» runs it on MainActivity's NativeUpdates:
 * the newer release the server serves is offered, downloads whole and passes the package check
 * (size, SHA-256, package, version and the release key's signature). «Установить» first sends the
 * user to Android's settings for the install permission; once it is allowed there and the user is
 * back, the package is checked again and handed to Android's installer through the app's content URI.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test public void downloadsChecksAndHandsTheServedReleaseToTheInstaller() throws Exception {
        UpdatePolicy served = new WebsiteUpdateClient().latest();
        ActivityController<MainActivity> app = AppTesting.signedIn("anna@mail.example", "pesik-2024");
        MainActivity host = app.get();
        AppTesting.tab(host, "Аккаунт");
        // The automatic offer was put off («Позже»); the manual check offers it again.
        AlertDialog deferred = ShadowAlertDialog.getLatestAlertDialog();
        click(host, "Проверить обновления");
        assertEquals("Проверяем обновления…", ShadowToast.getTextOfLatestToast());
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != deferred);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(offer).startsWith("Доступна версия " + served.version + ". Обновление загрузится с shop.example."));

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        ProgressBar bar = (ProgressBar) all(progress.getWindow().getDecorView(), ProgressBar.class).get(0);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
        assertEquals(100, bar.getProgress());
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(install).startsWith("Версия " + served.version + " загружена и проверена."));

        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != install);
        AlertDialog permission = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Открыть настройки", permission.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        shadowOf(host).clearNextStartedActivities();
        permission.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.dorvinix.app", settings.getDataString());

        // In Android's settings the user allows installs from the app, then comes back to it.
        app.pause().stop();
        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        app.restart().resume();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        until(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent installer = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://ru.dorvinix.app.updates/package.apk", installer.getDataString());
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long size = 0;
        try (InputStream input = host.getContentResolver().openInputStream(installer.getData())) {
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) != -1; size += read) digest.update(buffer, 0, read);
        }
        assertEquals(served.bytes, size);
        assertEquals(served.sha256, WebsiteUpdateClient.hex(digest.digest()));
    }
}

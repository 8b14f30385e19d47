package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.dorvinix.app.CareTesting.all;
import static ru.dorvinix.app.CareTesting.click;
import static ru.dorvinix.app.CareTesting.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The update check as the account menu's «Проверить обновления» runs it on MainActivity's
 * NativeUpdates: the newer release the server serves is offered and downloads whole (size and
 * SHA-256 checked). The package check after it refuses the file here: Robolectric's package manager
 * reads no archives, and the served APK is unsigned, so the signer comparison could not pass either.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private static String message(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test public void offersAndDownloadsTheServedRelease() throws Exception {
        UpdatePolicy served = new WebsiteUpdateClient().latest();
        Activity host = AppTesting.signedIn("anna@mail.example", "pesik-2024").get();
        AppTesting.tab((MainActivity) host, "Аккаунт");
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
        assertEquals("Обновление не загружено или не прошло проверку. Приложение продолжает работать. Попробуйте позже.",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        // Nothing unchecked is kept: no partial download, no package to install, no pending offer.
        File folder = UpdatePackageProvider.file(host).getParentFile();
        assertEquals(0, folder.list().length);
        assertFalse(host.getSharedPreferences("app-updates", Context.MODE_PRIVATE).contains("pending"));
    }
}

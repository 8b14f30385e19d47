/*
 * Checks a website for a newer APK, downloads and verifies it behind a progress dialog, then hands
 * it to the Android package installer. A check offers an already downloaded package (pending) if
 * there is one, or else fetches the latest policy on a worker thread. Downloading writes a
 * temporary file, verifies it and renames it into the cache path; installing re-verifies that file
 * and opens the installer through a content URI. Worker threads report back through post(), and
 * pending survives restarts as JSON in prefs.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class NativeUpdates extends AppUpdates {
    /**
     * The last client started by check or download, kept so destroy can cancel it; each thread
     * uses its own local reference.
     */
    private WebsiteUpdateClient client;
    /**
     * The latest policy from a check, reused by resume to offer the update again without another
     * request.
     */
    private UpdatePolicy available;
    /**
     * The policy whose package is already downloaded and verified into the cache file; when it is
     * set, checks offer installation instead, and its JSON is mirrored under "pending".
     */
    private UpdatePolicy pending;
    private AlertDialog progress;
    private ProgressBar bar;
    private TextView progressText;

    NativeUpdates(Activity activity, BooleanSupplier ready) {
        super(activity, ready);

        File cache = UpdatePackageProvider.file(activity);

        UpdateDownloadCache.processStart(cache.getParentFile());

        // A missing or malformed saved record makes parsing throw; that is ignored and pending
        // stays null.
        try {
            UpdatePolicy candidate = new UpdatePolicy(new JSONObject(prefs.getString("pending", "")));
            // The saved package is reused only if it is still newer for this install and SDK, and
            // the file exists with exactly the recorded size; a record of 1000 bytes with a
            // 900-byte file is dropped.
            if (candidate.available(installed(), Build.VERSION.SDK_INT)
                    && cache.isFile() && cache.length() == candidate.bytes) {
                pending = candidate;
            }
        } catch (Exception ignored) {}

        // Clearing both keys and the file here stops a stale permission flag or package from
        // resurfacing.
        if (pending == null) {
            prefs.edit().remove("pending").remove("awaitingPermission").apply();
            cache.delete();
        }
    }

    @Override
    void check(boolean manual) {
        if (!ready()) return;
        if (pending != null) {
            installOffer(manual);
            return;
        }
        if (!begin(manual)) return;

        WebsiteUpdateClient checker = client = new WebsiteUpdateClient();
        new Thread(() -> {
            try {
                UpdatePolicy latest = checker.latest();
                post(() -> {
                    checked(true);
                    available = latest;
                    if (latest.available(installed(), Build.VERSION.SDK_INT)) {
                        availableOffer(manual);
                    } else if (manual) {
                        message("Обновлений для этого устройства пока нет.");
                    }
                });
            } catch (Exception error) {
                post(() -> {
                    checked(false);
                    if (manual) {
                        message("Не удалось проверить обновления. Проверьте соединение и попробуйте позже.");
                    }
                });
            }
        }, "website-update-check").start();
    }

    private void availableOffer(boolean manual) {
        UpdatePolicy candidate = available;
        if (candidate == null || !candidate.available(installed(), Build.VERSION.SDK_INT)) return;
        offer(
                candidate.code,
                "Доступна версия " + candidate.version + ". Обновление загрузится с shop.example"
                        + ". Данные аккаунта и личных питомцев сохранятся.",
                "Скачать",
                () -> download(candidate),
                manual
        );
    }

    private void download(UpdatePolicy target) {
        if (busy || !ready()) return;
        busy = true;
        WebsiteUpdateClient loader = client = new WebsiteUpdateClient();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 24, 32, 8);
        progressText = new TextView(activity);
        progressText.setText("Загружаем версию " + target.version);
        layout.addView(progressText);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        layout.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The Hide button has no listener, so it only closes the dialog; the thread keeps
        // downloading and posting progress into the detached widgets.
        progress = new AlertDialog.Builder(activity)
                .setTitle("Обновление приложения")
                .setView(layout)
                .setNegativeButton("Скрыть", null)
                .create();
        progress.show();

        File cache = UpdatePackageProvider.file(activity);
        // A unique .part name beside the final file keeps partial or failed downloads off the
        // cache path, and the later renameTo stays within one directory.
        File temporary = new File(cache.getParentFile(), UUID.randomUUID() + ".part");
        new Thread(() -> {
            try {
                if (!cache.getParentFile().isDirectory() && !cache.getParentFile().mkdirs()) {
                    throw new IOException("cache");
                }
                // Each percent is posted to the UI: 42 sets the bar to 42 of 100 and the label to
                // "Загрузка: 42 %".
                loader.download(target, temporary, percent -> post(() -> {
                    bar.setProgress(percent);
                    progressText.setText("Загрузка: " + percent + " %");
                }));
                // Verification comes before the rename, so this method only places a verified file
                // at the cache path.
                WebsiteUpdateClient.verify(activity, temporary, target);
                // A cancel from destroy, or a destroyed activity, turns a finished download into a
                // failure before anything is committed.
                if (loader.cancelled || destroyed) {
                    throw new IOException("cancelled");
                }
                if (!temporary.renameTo(cache)) {
                    throw new IOException("cache");
                }
                post(() -> {
                    busy = false;
                    if (progress != null) progress.dismiss();
                    // pending is set and persisted together, and the install offer follows with
                    // the manual flag set.
                    pending = target;
                    prefs.edit().putString("pending", target.json).apply();
                    installOffer(true);
                });
            } catch (Exception error) {
                // The temporary file is removed on any failure, including verification and rename
                // errors.
                temporary.delete();
                post(() -> {
                    busy = false;
                    if (progress != null) progress.dismiss();
                    message("Обновление не загружено или не прошло проверку. Приложение продолжает работать. Попробуйте позже.");
                });
            }
        }, "website-update-download").start();
    }

    private void installOffer(boolean manual) {
        if (pending == null) return;
        offer(
                pending.code,
                "Версия " + pending.version + " загружена и проверена. Android попросит подтвердить установку. "
                        + "Удалять приложение не нужно: данные сохранятся.",
                "Установить",
                this::install,
                manual
        );
    }

    private void install() {
        if (pending == null || busy || !ready()) return;
        // Without the per-app unknown-sources permission the user is sent to settings, and
        // installation continues from resume once they return.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Разрешение Android")
                    .setMessage("Для обновления APK с сайта разрешите установку обновлений из «Купи пёсика» в следующем системном окне.")
                    .setNegativeButton("Позже", null)
                    .setPositiveButton("Открыть настройки", (dialog, value) -> {
                        try {
                            // The flag is set before leaving so that resume can tell the user is
                            // returning from this screen.
                            prefs.edit().putBoolean("awaitingPermission", true).apply();
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (ActivityNotFoundException error) {
                            prefs.edit().remove("awaitingPermission").apply();
                            message("Не удалось открыть настройки установки Android.");
                        }
                    })
                    .show();
            return;
        }

        busy = true;
        UpdatePolicy target = pending;
        new Thread(() -> {
            try {
                // The cached file is verified again on a worker thread, since it may have changed
                // after the download.
                WebsiteUpdateClient.verify(activity, UpdatePackageProvider.file(activity), target);
                post(() -> {
                    busy = false;
                    if (!ready()) return;
                    // The installer reads the APK through this content URI under the app's
                    // .updates authority, with a read grant rather than a file path.
                    Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/package.apk");
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("Обновление", uri));
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException error) {
                        message("Установщик Android недоступен. Повторите попытку позже.");
                    }
                });
            } catch (Exception error) {
                post(() -> {
                    busy = false;
                    // A package that fails re-verification is discarded from memory, prefs and
                    // disk, so later checks start over.
                    pending = null;
                    prefs.edit().remove("pending").apply();
                    UpdatePackageProvider.file(activity).delete();
                    message("Файл обновления изменился или устарел. Проверьте обновления повторно.");
                });
            }
        }, "website-update-install-check").start();
    }

    @Override
    void resume() {
        // Runs 500 ms after resume and chooses, in order: a return from the permission screen, a
        // downloaded package, a known newer version, and then a fresh check.
        main.postDelayed(() -> {
            if (!ready()) return;
            if (prefs.getBoolean("awaitingPermission", false)) {
                prefs.edit().remove("awaitingPermission").apply();
                if (activity.getPackageManager().canRequestPackageInstalls()) install();
                else installOffer(false);
                return;
            }
            if (pending != null) installOffer(false);
            else if (available != null && available.available(installed(), Build.VERSION.SDK_INT)) {
                availableOffer(false);
            } else {
                check(false);
            }
        }, 500);
    }

    @Override
    void destroy() {
        // Cancels the client started last; the download thread also checks destroyed before
        // committing its file.
        if (client != null) client.cancel();
        if (progress != null) progress.dismiss();
        super.destroy();
    }
}

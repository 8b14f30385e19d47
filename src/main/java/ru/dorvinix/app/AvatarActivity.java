/*
 * Lets the user replace the account photo. On resume it loads profile settings to learn the
 * current avatar value, lets the user pick an image through the system document picker, and
 * uploads that image with the loaded value through AvatarClient. The valid() session check gates
 * creation, every button press, each background result and a one-second poll, and closes the
 * screen when the stored account, unlock state or cookie no longer match. Load and send tasks run
 * on one background thread and report back on the UI thread. A result is dropped if its client
 * generation was superseded or the activity left the foreground.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AvatarActivity extends Activity {
    /**
     * Request code that onActivityResult matches to recognise the picker's answer.
     */
    private static final int CHOOSE = 710;
    /**
     * A single thread, so a load and a send never run at the same time and run in the order they
     * were submitted; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final MarketplaceClient settings = new MarketplaceClient();
    private final AvatarClient upload = new AvatarClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Snapshot taken in onCreate; valid() compares the current pin record against it, so switching
     * accounts closes the screen.
     */
    private String account;
    /**
     * Snapshot of the session cookie; every request uses it, and valid() fails once
     * MarketplaceClient reports a different one.
     */
    private String cookie;
    private LinearLayout root;
    private TextView status;
    private Button choose;
    private Button send;
    private Uri selected;
    /**
     * Avatar value from the last successful load, or null while nothing is loaded. It becomes ""
     * when the profile's avatarUrl is JSON null. A send requires it to be non-null and passes it
     * to the upload as the expected value.
     */
    private String previous;
    private boolean busy;
    private boolean foreground;

    /**
     * True only when the pin record exists, its account equals the snapshot, AppLock reports that
     * account unlocked, and the cookie is unchanged; any exception, such as a missing "account"
     * key, counts as invalid.
     */
    private boolean valid() {
        try {
            JSONObject state = new PinStore(this).read();
            return state != null && Objects.equals(account, state.getString("account"))
                    && AppLock.isUnlocked(account) && Objects.equals(cookie, MarketplaceClient.cookie());
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Converts density-independent units to pixels, e.g. 16 at density 2.75 gives round(44.0) =
     * 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Appends to root, so root must already exist; the order of calls fixes the vertical order on
     * screen.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFF29251F);
        view.setPadding(0, dp(8), 0, dp(8));
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private Button button(String value, Runnable action) {
        Button view = new Button(this);
        view.setText(value);
        view.setAllCaps(false);
        view.setMinHeight(dp(48));
        root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Rechecks the session at click time, so a press after the session changed closes the
        // screen instead of acting.
        view.setOnClickListener(ignored -> {
            if (!foreground || !valid()) finish();
            else action.run();
        });
        return view;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        try {
            JSONObject pin = new PinStore(this).read();
            account = pin == null ? null : pin.getString("account");
            cookie = MarketplaceClient.cookie();
            // With no pin record, account is null and valid() returns false because the record is
            // missing.
            if (!valid()) {
                finish();
                return;
            }
            // valid() alone would accept a null cookie if MarketplaceClient also returns null, so
            // a missing or empty cookie is rejected separately.
            if (cookie == null || cookie.isEmpty()) {
                finish();
                return;
            }
        } catch (Exception error) {
            finish();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFAF8F5);
        root.setPadding(dp(16), dp(16), dp(16), dp(24));
        scroll.addView(root);
        setContentView(scroll);
        if (Build.VERSION.SDK_INT >= 30) {
            // Pads the scroll view by the system bars and display cutout. API 30 and later use
            // typed Insets; older versions use the system-window inset getters.
            scroll.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        } else {
            scroll.setOnApplyWindowInsetsListener((v, insets) -> {
                v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                return insets;
            });
        }

        button("‹ К настройкам", this::finish);
        text("Фотография аккаунта", 25);
        text("Выберите JPEG, PNG или WebP до 40 МБ. Фотография заменится после нажатия «Сохранить фотографию».", 17);
        status = text("Загрузка настроек…", 16);
        choose = button("Выбрать фотографию", () -> {
            try {
                // The picker is limited to the three accepted image types. It fails with an
                // exception when no app can handle the intent, which the catch reports.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"})
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), CHOOSE);
            } catch (Exception error) {
                status.setText("Системный выбор фотографий недоступен.");
            }
        });
        send = button("Сохранить фотографию", this::send);
        button("Обновить настройки", () -> {
            if (!busy) load();
        });
        // Both buttons start disabled because previous is still null; the load started in onResume
        // enables them.
        controls();
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
                .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);
    }

    /**
     * The null check covers calls made before the buttons were created. Choosing needs loaded
     * settings, and saving also needs a selection.
     */
    private void controls() {
        if (choose != null) {
            choose.setEnabled(!busy && previous != null);
            send.setEnabled(!busy && previous != null && selected != null);
        }
    }

    private void load() {
        if (!foreground || !valid()) {
            finish();
            return;
        }
        busy = true;
        // Clearing previous keeps choose and send disabled until this load succeeds.
        previous = null;
        controls();
        // Starts a new generation; a result from an older load fails current() and is ignored.
        long generation = settings.begin();
        status.setText("Загрузка настроек…");
        worker.execute(() -> {
            JSONObject body = null;
            Exception error = null;
            try {
                body = settings.request("/api/mobile/xtlab-settings", null, cookie, generation);
            } catch (Exception exception) {
                error = exception;
            }
            Exception finalError = error;
            JSONObject loaded = body;
            runOnUiThread(() -> {
                // A stale or background result returns without touching busy; onPause or the newer
                // request owns that state.
                if (!foreground || !settings.current(generation) || !valid()) return;
                busy = false;
                if (finalError != null) {
                    status.setText("Не удалось загрузить настройки. Нажмите «Обновить настройки».");
                    // A 401 from the settings request means the session is gone, so the screen
                    // closes.
                    if (finalError instanceof MarketplaceClient.Failure
                            && ((MarketplaceClient.Failure) finalError).status == 401) {
                        finish();
                    }
                } else {
                    JSONObject profile = loaded.optJSONObject("profile");
                    if (profile != null) {
                        // A JSON-null avatarUrl becomes "" so that saving is still enabled.
                        // Without a profile object previous stays null, and both buttons stay
                        // disabled until the next refresh.
                        previous = profile.isNull("avatarUrl")
                                ? "" : profile.optString("avatarUrl", "");
                        status.setText(selected == null
                                ? "Выберите новую фотографию."
                                : "Фотография выбрана. Нажмите «Сохранить фотографию».");
                    }
                }
                controls();
            });
        });
    }

    private void send() {
        if (busy || selected == null || previous == null) return;
        busy = true;
        controls();
        status.setText("Сохранение фотографии…");
        // Copies the fields so that the running upload is not affected if the selection or loaded
        // value changes meanwhile.
        Uri photo = selected;
        String expected = previous;
        long generation = upload.begin();
        worker.execute(() -> {
            Exception error = null;
            try {
                upload.upload(getContentResolver(), photo, expected, cookie, generation);
            } catch (Exception exception) {
                error = exception;
            }
            Exception finalError = error;
            runOnUiThread(() -> {
                if (!foreground || !upload.current(generation) || !valid()) return;
                busy = false;
                // Both are cleared whatever the outcome. After a failure, choose and send stay
                // disabled until the user presses refresh and picks a photo again, which the
                // status text asks for.
                selected = null;
                previous = null;
                if (finalError == null) {
                    Toast.makeText(this, "Фотография обновлена", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // The message of a MarketplaceClient.Failure, which carries the server's error
                // text, is shown; any other exception gets a generic message.
                status.setText((finalError instanceof MarketplaceClient.Failure
                        ? finalError.getMessage() : "Загрузка не подтверждена.")
                        + " Обновите настройки перед повтором. Автоматического повтора нет.");
                if (finalError instanceof MarketplaceClient.Failure
                        && ((MarketplaceClient.Failure) finalError).status == 401) finish();
                controls();
            });
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == CHOOSE && result == RESULT_OK && data != null) {
            Uri chosen = data.getData();
            // Only content URIs are kept; any other scheme clears the selection. A cancelled pick
            // leaves the previous selection unchanged. The status text is updated by the load that
            // onResume starts after this result.
            selected = chosen != null && "content".equals(chosen.getScheme()) ? chosen : null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before valid() and load() because load() returns at once while foreground is false.
        foreground = true;
        if (root == null || !valid()) {
            finish();
            return;
        }
        // Reverses the hiding done in onPause.
        root.setVisibility(View.VISIBLE);
        load();
        // Re-check the session every second while visible and leave once it is no longer valid.
        handler.post(new Runnable() {
            @Override public void run() {
                if (foreground && valid()) handler.postDelayed(this, 1000);
                else if (foreground) finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // Cleared first so that background callbacks still pending return without changing state.
        foreground = false;
        settings.cancel();
        upload.cancel();
        handler.removeCallbacksAndMessages(null);
        // An in-flight request is abandoned: its callback returns early, so busy is reset here and
        // an interrupted send also drops the selection.
        if (busy) selected = null;
        busy = false;
        previous = null;
        // Hides the content while the activity is not in the foreground.
        if (root != null) root.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override protected void onDestroy() {
        settings.cancel();
        upload.cancel();
        handler.removeCallbacksAndMessages(null);
        selected = null;
        // Interrupts a task that is still running and rejects any later submissions.
        worker.shutdownNow();
        super.onDestroy();
    }
}

/*
 * Gates the app's content behind a four-digit PIN, with optional strong-biometric unlock, for each
 * signed-in account. The owning activity drives it: resume and background track whether the
 * activity is in the foreground, serverAccount reports the account the server knows, and
 * clearSession forces a full reset. Each lock screen is built by page as a scrolling overlay on
 * the host while content stays invisible, and reveal removes the overlay and runs the unlocked
 * callback. The saved record holds the account, PIN data, failed attempts and biometric fields,
 * and is read and written through PinStore. The static unlockedAccount lets a recreated instance
 * skip the lock for the same account until newLaunch is called.
 */
package ru.dorvinix.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AppLock {
    // Account unlocked during the current process; cleared on each new launch.
    private static String unlockedAccount;

    /**
     * True only for a non-null account equal to the one last revealed in this process, so a null
     * argument never matches.
     */
    static boolean isUnlocked(String account) {
        return account != null && account.equals(unlockedAccount);
    }

    /**
     * Drops the process-wide unlock, so the next AppLock that is built asks again even for the
     * same account.
     */
    static void newLaunch() {
        unlockedAccount = null;
    }

    private final Activity activity;
    private final FrameLayout host;
    private final View content;
    private final PinStore store;
    private final Runnable resetSession;
    private final Runnable onUnlocked;
    private final Runnable requestLogin;
    /**
     * Saved lock record; null means no PIN exists yet for the current account.
     */
    private JSONObject state;
    /**
     * Can be set while state is still null, which means PIN setup is pending for this account.
     */
    private String account;
    /**
     * First PIN entry during setup, kept until the second entry is compared with it.
     */
    private String firstPin;
    private boolean open = false;
    /**
     * Set by resume and cleared by background; reveal and authenticate do nothing while it is
     * false.
     */
    private boolean foreground = false;
    /**
     * Stops a second biometric prompt from starting while one is already showing.
     */
    private boolean prompting = false;
    private CancellationSignal cancellation;
    private ScrollView viewport;
    private LinearLayout screen;

    AppLock(Activity activity, FrameLayout host, View content, Runnable resetSession, Runnable onUnlocked, Runnable requestLogin) {
        this.activity = activity; this.host = host; this.content = content;
        this.resetSession = resetSession; this.onUnlocked = onUnlocked; this.requestLogin = requestLogin;
        store = new PinStore(activity);
        // Any failure to read or parse the saved record wipes it through reset, which also shows
        // the login page.
        try { state = store.read(); if (state != null) account = state.getString("account"); } catch (Exception error) { reset(); }
        // Opens at once only when a saved record exists and its account was already unlocked in
        // this process; otherwise content stays hidden until reveal.
        open = state != null && account.equals(unlockedAccount);
        if (!open) content.setVisibility(View.INVISIBLE);
    }

    boolean isOpen() { return open; }
    void clearSession() { reset(); }

    /**
     * Runs when the activity comes to the foreground and picks a screen from state and account; if
     * a lock screen is already up it leaves it as it is.
     */
    void resume() {
        foreground = true;
        if (open) { onUnlocked.run(); return; }
        if (screen != null) return;
        // With no saved record, a known account goes to PIN creation and an unknown one is sent to
        // log in.
        if (state == null) {
            if (account != null) setup();
            else {
                loginScreen();
                requestLogin.run();
            }
            return;
        }
        unlockScreen("");
        // The biometric prompt starts on its own only when the saved record has it enabled.
        if (state.optBoolean("biometric")) authenticate(false);
    }

    private void loginScreen() {
        page("Вход в Зоолавку", "Войдите или зарегистрируйтесь, чтобы пользоваться приложением.");
        button("Войти или зарегистрироваться", requestLogin);
    }

    /**
     * Cancels any pending biometric prompt and clears prompting, so a later resume can start a new
     * one.
     */
    void background() {
        foreground = false;
        if (cancellation != null) cancellation.cancel();
        prompting = false;
    }

    /**
     * Brings the lock in line with the server's account; null means logged out and wipes any local
     * lock.
     */
    void serverAccount(String next) {
        if (next == null) {
            if (state != null || account != null) reset();
            return;
        }
        // The same account is left alone when it has a saved record or a screen is already
        // showing, so repeated reports during PIN setup do not restart it.
        if ((next.equals(account) && state != null) || (next.equals(account) && screen != null)) return;
        // A different account loses the process unlock and the saved record before fresh PIN setup
        // starts.
        unlockedAccount = null;
        store.clear();
        state = null;
        account = next;
        open = false;
        firstPin = null;
        setup();
    }

    /**
     * Does nothing in the background; otherwise it marks this account unlocked for the process,
     * cancels any prompt and hides the keyboard, then removes the overlay before running the
     * unlocked callback.
     */
    private void reveal() {
        if (!foreground) return;
        open = true;
        unlockedAccount = account;
        if (cancellation != null) cancellation.cancel();
        prompting = false;
        content.setVisibility(View.VISIBLE);
        if (screen != null) {
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(screen.getWindowToken(), 0);
            host.removeView(viewport); screen = null; viewport = null;
        }
        onUnlocked.run();
    }

    /**
     * Replaces any current overlay with a new white scrolling page of logo, heading and message,
     * and callers then add inputs and buttons to screen. Each call hides content and marks the
     * lock closed.
     */
    private void page(String title, String message) {
        open = false; content.setVisibility(View.INVISIBLE);
        if (viewport != null) host.removeView(viewport);
        viewport = new ScrollView(activity); viewport.setFillViewport(true); viewport.setBackgroundColor(Color.WHITE);
        // Pads the page by the system bars, keyboard and cutout so the field stays above the
        // keyboard; API 30 and later use typed insets, older levels the system window insets.
        viewport.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets p = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime() | WindowInsets.Type.displayCutout());
                view.setPadding(p.left, p.top, p.right, p.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        screen = new LinearLayout(activity); screen.setOrientation(LinearLayout.VERTICAL); screen.setGravity(Gravity.CENTER);
        screen.setPadding(40, 40, 40, 40); screen.setBackgroundColor(Color.WHITE);
        ImageView brand = new ImageView(activity);
        brand.setImageResource(R.drawable.lock_brand);
        brand.setContentDescription("Зоолавка");
        brand.setAdjustViewBounds(true);
        // Logo height is 100 dp in pixels, for example 250 px at density 2.5.
        int brandHeight = Math.round(100 * activity.getResources().getDisplayMetrics().density);
        screen.addView(brand, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, brandHeight));
        TextView heading = new TextView(activity); heading.setText(title); heading.setTextSize(24); heading.setGravity(Gravity.CENTER);
        screen.addView(heading);
        TextView body = new TextView(activity); body.setText(message); body.setGravity(Gravity.CENTER); body.setPadding(0, 24, 0, 24);
        screen.addView(body);
        viewport.addView(screen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)); host.addView(viewport, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Numeric password field that the filter caps at 4 characters; callers still check the digits
     * with a regex.
     */
    private EditText input() {
        EditText pin = new EditText(activity); pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)}); pin.setTextSize(28); pin.setGravity(Gravity.CENTER);
        pin.setHint("4 цифры"); pin.setContentDescription("Четырёхзначный PIN"); screen.addView(pin, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return pin;
    }

    private void button(String label, Runnable action) {
        Button control = new Button(activity); control.setText(label); control.setOnClickListener(view -> action.run());
        screen.addView(control, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * PIN creation takes two passes: the first stores firstPin and redraws the page as a repeat
     * prompt, and the second must match or both entries are thrown away.
     */
    private void setup() {
        page(firstPin == null ? "Создайте PIN" : "Повторите PIN", "Этот код из 4 цифр нужен для входа в приложение на этом устройстве.");
        EditText pin = input();
        button("Продолжить", () -> {
            String value = pin.getText().toString();
            // Accepts only exactly four ASCII digits, so a pasted value such as 12a4 is refused.
            if (!value.matches("[0-9]{4}")) { pin.setError("Введите ровно 4 цифры"); return; }
            if (firstPin == null) { firstPin = value; setup(); return; }
            if (!firstPin.equals(value)) {
                firstPin = null; setup();
                Toast.makeText(activity, "PIN не совпали. Создайте код ещё раз.", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // A record is created by PinStore.create and saved only after the PIN is
                // confirmed, and then biometrics are offered.
                state = PinStore.create(account, value); store.write(state); firstPin = null; offerBiometric();
            } catch (Exception error) { pin.setError("Не удалось сохранить PIN. Попробуйте ещё раз."); }
        });
        button("Другой аккаунт", this::reset);
    }

    private void offerBiometric() {
        page("PIN сохранён", "Включить вход по отпечатку или распознаванию лица, если устройство поддерживает защищённую биометрию?");
        // Biometrics are offered only on API 28 and later, where BiometricPrompt exists; choosing
        // PIN only unlocks right away.
        if (Build.VERSION.SDK_INT >= 28) button("Включить биометрию", () -> authenticate(true));
        button("Входить по PIN", this::reveal);
    }

    private void unlockScreen(String message) {
        page("Вход в Зоолавку", message.isEmpty() ? "Введите PIN или используйте биометрию." : message);
        EditText pin = input();
        pin.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {}
            // Checks the PIN as soon as the fourth character is typed, with no submit button; the
            // open check stops a second check after unlock.
            public void afterTextChanged(Editable value) { if (value.length() == 4 && !open) unlockWithPin(pin); }
        });
        if (state.optBoolean("biometric") && Build.VERSION.SDK_INT >= 28) button("Отпечаток или лицо", () -> authenticate(false));
        button("Забыли PIN? Войти заново", this::reset);
    }

    /**
     * Checks the entry against the saved record and counts failures in the record, so the count
     * survives restarts.
     */
    private void unlockWithPin(EditText pin) {
        if (state == null || open) return;
        if (!pin.getText().toString().matches("[0-9]{4}")) { pin.setError("Введите 4 цифры"); return; }
        try {
            if (PinStore.matches(state, pin.getText().toString())) {
                // Success sets the counter back to zero before unlocking.
                state.put("attempts", 0); store.write(state); reveal(); return;
            }
            // A missing counter reads as 0; after the third wrong PIN the counter is 3 and the
            // page says 2 remain, and the fifth wrong PIN wipes the lock.
            int attempts = state.optInt("attempts") + 1;
            state.put("attempts", attempts); store.write(state);
            if (attempts >= 5) {
                reset(); Toast.makeText(activity, "5 неверных попыток. Войдите в аккаунт заново.", Toast.LENGTH_LONG).show(); return;
            }
            unlockScreen("Неверный PIN. Осталось попыток: " + (5 - attempts));
        } catch (Exception error) { reset(); }
    }

    /**
     * With binding true it makes a fresh keystore key and encrypts the account name with a
     * biometric-gated cipher; with false it decrypts the stored ciphertext using the saved IV, and
     * the result must equal the account. It does nothing below API 28, while a prompt is open, or
     * in the background.
     */
    private void authenticate(boolean binding) {
        if (Build.VERSION.SDK_INT < 28 || prompting || !foreground) return;
        // Captured so that a result arriving after the account has changed is ignored.
        String boundAccount = account;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore"); keyStore.load(null);
            if (binding) {
                // Binding replaces any earlier key, so the old bioIV and bioData can no longer be
                // decrypted.
                keyStore.deleteEntry("kupi.lock.biometric");
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder("kupi.lock.biometric",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
                // Each use of the key needs a strong biometric: a timeout of 0 on API 30 and
                // later, and a validity of -1 on older levels.
                if (Build.VERSION.SDK_INT >= 30) spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
                else spec.setUserAuthenticationValidityDurationSeconds(-1);
                generator.init(spec.build()); generator.generateKey();
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Encryption lets the keystore pick the IV; decryption must reuse the saved IV with a
            // 128-bit GCM tag. Enrolling a new biometric invalidates the key, so init throws and
            // the outer catch falls back to PIN.
            if (binding) cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey("kupi.lock.biometric", null));
            else cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey("kupi.lock.biometric", null),
                new GCMParameterSpec(128, PinStore.decode(state.getString("bioIV"))));
            // Set just before the prompt opens and cleared again by each callback and by the outer
            // catch.
            prompting = true; cancellation = new CancellationSignal();
            BiometricPrompt.Builder prompt = new BiometricPrompt.Builder(activity)
                .setTitle("Зоолавка").setSubtitle(binding ? "Включить вход по биометрии" : "Подтвердите вход")
                .setNegativeButton("Ввести PIN", activity.getMainExecutor(), (dialog, ignored) -> {});
            if (Build.VERSION.SDK_INT >= 30) prompt.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            prompt.build().authenticate(new BiometricPrompt.CryptoObject(cipher), cancellation, activity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        prompting = false;
                        // Ignores a result that arrives in the background, after a reset, or for
                        // an account other than the one captured.
                        if (!foreground || state == null || !Objects.equals(account, boundAccount)) return;
                        try {
                            Cipher unlocked = result.getCryptoObject().getCipher();
                            if (binding) {
                                byte[] encrypted = unlocked.doFinal(account.getBytes(StandardCharsets.UTF_8));
                                // Saves the IV and ciphertext as encoded by PinStore and turns on
                                // the biometric flag.
                                state.put("bioIV", PinStore.encode(unlocked.getIV())).put("bioData", PinStore.encode(encrypted)).put("biometric", true);
                                store.write(state);
                            } else {
                                byte[] decrypted = unlocked.doFinal(PinStore.decode(state.getString("bioData")));
                                // A decrypt that succeeds but gives a different account is handled
                                // like any other failure.
                                if (!new String(decrypted, StandardCharsets.UTF_8).equals(account)) throw new Exception("Account mismatch");
                            }
                            state.put("attempts", 0); store.write(state); reveal();
                        } catch (Exception error) { unlockScreen("Биометрия недоступна. Введите PIN."); }
                    }
                    // Handles cancellation and hardware errors; the PIN screen stays usable.
                    public void onAuthenticationError(int code, CharSequence message) {
                        prompting = false;
                        if (foreground && !open) Toast.makeText(activity, "Биометрия не настроена или отменена. Можно использовать PIN.", Toast.LENGTH_LONG).show();
                    }
                });
        } catch (Exception error) {
            prompting = false;
            // During binding the offer page stays up so PIN-only can still be chosen; during
            // unlock the PIN page is redrawn with the reason.
            if (binding) Toast.makeText(activity, "Биометрия недоступна на этом устройстве. Используйте PIN.", Toast.LENGTH_LONG).show();
            else unlockScreen("Биометрия изменилась или недоступна. Введите PIN.");
        }
    }

    /**
     * Logs the lock out fully: it cancels any prompt, wipes the saved record and all account data
     * in memory, shows the login page and tells the owner to drop its session.
     */
    private void reset() {
        unlockedAccount = null;
        if (cancellation != null) cancellation.cancel();
        store.clear(); state = null; account = null; firstPin = null; loginScreen();
        resetSession.run();
    }
}

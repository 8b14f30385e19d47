package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvinix.app.CareTesting.all;
import static ru.dorvinix.app.CareTesting.click;
import static ru.dorvinix.app.CareTesting.until;
import static ru.dorvinix.app.CareTesting.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps of the tests that run the app from MainActivity, as a user starts and signs in. */
final class AppTesting {
    static final String PIN = "1234", GUEST = "guest-password";

    private AppTesting() {
    }

    /** Starts the app as the launcher does, or with the given link. */
    static ActivityController<MainActivity> launch(Intent link) {
        Intent intent = link != null ? link : new Intent(Intent.ACTION_MAIN);
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The AuthActivity that MainActivity opened for request code 402, started as Android would. */
    static ActivityController<AuthActivity> auth(MainActivity main) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(402, request.requestCode);
        return Robolectric.buildActivity(AuthActivity.class, request.intent).setup();
    }

    /** Hands AuthActivity's result back to MainActivity, as Android does when it finishes. */
    static void finish(MainActivity main, AuthActivity auth) throws InterruptedException {
        until(auth::isFinishing);
        ShadowActivity shadow = shadowOf(auth);
        shadowOf(main).receiveResult(auth.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Signs in on the AuthActivity that MainActivity opened. */
    static void signIn(MainActivity main, String email, String password) throws InterruptedException {
        AuthActivity auth = auth(main).get();
        type(auth, "Электронная почта", email);
        type(auth, "Пароль XtLab ID", password);
        click(auth, "Войти");
        finish(main, auth);
    }

    /** Creates the PIN that the lock asks for after sign-in, entered twice, and chooses to unlock by it. */
    static void createPin(MainActivity main) throws InterruptedException {
        savePin(main);
        click(main, "Входить по PIN");
    }

    /** Enters the new PIN twice, up to the lock's offer of biometrics. */
    static void savePin(MainActivity main) throws InterruptedException {
        waitFor(main, "Создайте PIN");
        pin(main, PIN);
        click(main, "Продолжить");
        waitFor(main, "Повторите PIN");
        pin(main, PIN);
        click(main, "Продолжить");
        waitFor(main, "PIN сохранён");
    }

    /**
     * The app started, signed in and unlocked, showing its first marketplace page. The stand-in
     * server offers a newer release, so the app's first update check shows its offer: the user
     * answers «Позже», as the other dialogs of a test would otherwise find it on top.
     */
    static ActivityController<MainActivity> signedIn(String email, String password) throws InterruptedException {
        ActivityController<MainActivity> main = launch(null);
        signIn(main.get(), email, password);
        createPin(main.get());
        // The check starts half a second after the app comes to the foreground.
        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return main;
    }

    /** The app signed in to a fresh account, showing the catalog. */
    static ActivityController<MainActivity> signedIn(String email) throws Exception {
        ActivityController<MainActivity> app = signedIn(email, GUEST);
        waitFor(app.get(), "Найдено:");
        return app;
    }

    /** Opens a page of the site as its link does. */
    static void open(ActivityController<MainActivity> app, String path) {
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example" + path)));
    }

    /** Signs out through the account menu and signs the other account in on the same app. */
    static void switchTo(MainActivity main, String email, String password) throws Exception {
        tab(main, "Аккаунт");
        click(main, "Выйти");
        waitFor(main, "Вход в Зоолавку");
        signIn(main, email, password);
        createPin(main);
        waitFor(main, "Найдено:");
    }

    /** A fresh account made through the sign-up endpoint with its mailed code; the password is "guest-password". */
    static String register(String name) throws Exception {
        String email = "user" + System.nanoTime() + "@mail.example";
        MarketplaceClient client = new MarketplaceClient();
        JSONObject reply = client.request("/api/mobile/auth", new JSONObject().put("action", "register").put("name", name).put("email", email)
                .put("password", "guest-password").put("passwordRepeat", "guest-password").put("rulesAccepted", "yes").put("privacyRead", "yes"),
                null, client.begin());
        client.request("/api/mobile/auth", new JSONObject().put("action", "verify").put("verificationUserId", reply.getString("verificationUserId"))
                .put("code", AuthActivityTest.logged("mail to", email)), null, client.begin());
        return email;
    }

    /** Presses the button or box with that label (a heading may carry the same words). */
    static void press(Activity activity, String label) {
        for (View view : all(activity.getWindow().getDecorView(), Button.class)) {
            if (((Button) view).getText().toString().equals(label) && view.isShown()) { view.performClick(); ShadowLooper.idleMainLooper(); return; }
        }
        throw new AssertionError("No button " + label);
    }

    /** Taps the tab that the bottom bar names so (its full name, as screen readers hear it). */
    static void tab(MainActivity main, String name) {
        for (View view : all(main.getWindow().getDecorView(), View.class)) {
            if (name.contentEquals(String.valueOf(view.getContentDescription())) && view.hasOnClickListeners()) {
                view.performClick(); ShadowLooper.idleMainLooper(); return;
            }
        }
        throw new AssertionError("No tab " + name);
    }

    /** Types into the lock's PIN field. */
    static void pin(Activity activity, String value) {
        for (View view : all(activity.getWindow().getDecorView(), EditText.class)) {
            if ("4 цифры".equals(String.valueOf(((EditText) view).getHint())) && view.isShown()) { ((EditText) view).setText(value); return; }
        }
        throw new AssertionError("No PIN field");
    }

    /** Types into the field that the label names. */
    static void type(Activity activity, String label, String value) {
        for (View view : all(activity.getWindow().getDecorView(), TextView.class)) {
            if (((TextView) view).getText().toString().equals(label) && view.getLabelFor() != View.NO_ID) {
                ((EditText) activity.findViewById(view.getLabelFor())).setText(value);
                return;
            }
        }
        throw new AssertionError("No field " + label);
    }
}

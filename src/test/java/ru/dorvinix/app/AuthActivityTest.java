/*
 * Starts AuthActivity directly with its "mode" extra, types into fields found by their captions,
 * and checks what the screen shows or the result it finishes with. Waiting drains the main looper
 * and sleeps between polls, so both the background replies and the UI updates they post get
 * handled, for up to 20 seconds. The codes a user would receive by mail or from an authenticator
 * are read from the server's log by logged, which AppTesting.register also uses. A sign-in counts
 * as done when the activity finishes with RESULT_OK and the client's cookie holds a session.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Sign-in jobs on AuthActivity, started as MainActivity starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    private static final String ANNA = "anna@mail.example";

    /** As MainActivity.launchAuth: extra "mode", for request code 402. */
    private static AuthActivity start(String mode) {
        // The activity is built directly, so only the mode extra matters and no request code is
        // involved.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class).putExtra("mode", mode);
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    /**
     * Polls the condition, drains the main looper and sleeps 20 ms so network threads can
     * progress, and fails after 20 s. A condition that is true at once returns without idling.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search in child order that returns the first match, the root included, or null.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(Activity activity, Class<? extends TextView> type, String text) {
        // isInstance also accepts subclasses, so asking for Button matches a CheckBox with that
        // text.
        return find(activity.getWindow().getDecorView(), view -> type.isInstance(view) && ((TextView) view).getText().toString().equals(text));
    }

    private static boolean shows(Activity activity, String text) {
        View view = find(activity, TextView.class, text);
        // Checks only the view's own visibility, not its parents'.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Types into the field that the label names. */
    private static void type(Activity activity, String label, String value) {
        // Only a caption with a labelFor id matches, so a heading with the same words is passed
        // over.
        TextView caption = (TextView) find(activity.getWindow().getDecorView(), view -> view instanceof TextView
                && ((TextView) view).getText().toString().equals(label) && view.getLabelFor() != View.NO_ID);
        ((EditText) activity.findViewById(caption.getLabelFor())).setText(value);
    }

    private static void click(Activity activity, String label) {
        find(activity, Button.class, label).performClick();
    }

    /** The last line of the given kind the server logged for that address, as a user reads mail. */
    static String logged(String kind, String email) throws Exception {
        // Pattern.quote keeps the address's dots literal, and the code is the six digits after
        // "kind email: ". The whole log is read on every call and the last match wins, so a resent
        // code replaces the earlier one; with no match the result is null.
        Matcher line = Pattern.compile(Pattern.quote(kind + " " + email + ": ") + "([0-9]{6})")
                .matcher(Files.readString(Path.of("stubs/server/run/server.log")));
        String code = null;
        while (line.find()) code = line.group(1);
        return code;
    }

    private static void signedIn(AuthActivity activity) throws Exception {
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The static client cookie must now hold a session.
        assertTrue(MarketplaceClient.cookie().contains("session="));
    }

    private static void back(Activity activity) {
        // Down and up are sent together, as one key press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The form is filled except for the two document boxes. The error on the rules box is read
     * right after the click, with no waiting.
     */
    @Test public void sendsNoRegistrationWithoutTheRequiredDocuments() throws Exception {
        AuthActivity activity = start("register");
        type(activity, "Как к вам обращаться", "Мария");
        type(activity, "Почта XtLab ID", "reg" + System.nanoTime() + "@mail.example");
        type(activity, "Пароль, минимум 8 символов", "dog-lover-1");
        type(activity, "Повторите пароль", "dog-lover-1");
        click(activity, "Создать XtLab ID");
        CheckBox rules = (CheckBox) find(activity, CheckBox.class, "Принимаю правила сервиса");
        assertEquals("Примите правила сервиса", rules.getError().toString());
    }

    @Test public void refusesAWrongPasswordWithTheServersMessage() throws Exception {
        AuthActivity activity = start("login");
        type(activity, "Электронная почта", ANNA);
        type(activity, "Пароль XtLab ID", "pesik-2025");
        click(activity, "Войти");
        // The server's message shows while the login heading stays and the activity stays open.
        await(() -> shows(activity, "Неверная почта или пароль."));
        assertFalse(activity.isFinishing());
        assertTrue(shows(activity, "С возвращением"));
    }

    @Test public void signsInStaffWithTheAuthenticator() throws Exception {
        AuthActivity activity = start("login");
        type(activity, "Электронная почта", "staff@shop.example");
        type(activity, "Пароль XtLab ID", "staff-2024-pass");
        click(activity, "Войти");
        await(() -> shows(activity, "Код аутентификатора"));
        // The staff account goes through a second factor, whose code is taken from the log.
        type(activity, "Код из аутентификатора", logged("authenticator for", "staff@shop.example"));
        click(activity, "Подтвердить вход");
        signedIn(activity);
    }

    /**
     * Opened on registration, the first back goes to login and the second leaves with
     * RESULT_CANCELED.
     */
    @Test public void backReturnsToLoginAndLeavesFromItCancelled() throws Exception {
        AuthActivity activity = start("register");
        back(activity);
        assertTrue(shows(activity, "С возвращением"));
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}

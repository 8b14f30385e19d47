/*
 * Checks `MainActivity` from a cold start through registration, the PIN and biometric lock, tab
 * highlighting, the account menu, session loss and incoming links. Each test launches activities
 * with `AppTesting` and waits on visible texts. The marketplace header "Найдено:" serves as the
 * sign that the app is unlocked and on its first page. A restart is simulated by destroying one
 * controller and launching another, so the stored PIN and the `CookieManager` cookies outlive the
 * activity.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.dorvinix.app.AppTesting.PIN;
import static ru.dorvinix.app.CareTesting.click;
import static ru.dorvinix.app.CareTesting.shows;
import static ru.dorvinix.app.CareTesting.texts;
import static ru.dorvinix.app.CareTesting.until;
import static ru.dorvinix.app.CareTesting.waitFor;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.dorvinix.stub.android.BiometricPromptStandIn;

/** The app from its start: the lock, sign-in, the tabs, the account menu, links and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An existing account signed into directly, without registering.
     */
    private static final String ANNA = "anna@mail.example", PASSWORD = "pesik-2024";

    private static Intent link(String url) { return new Intent(Intent.ACTION_VIEW, Uri.parse(url)); }

    /**
     * Sends both the press and the release, as a hardware key would, so back is handled whichever
     * event the activity acts on.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static boolean highlighted(MainActivity main, String tab) {
        // The active tab's label turns white; the others stay light beige.
        return texts(main, tab).stream().anyMatch(label -> label.getCurrentTextColor() == 0xffffffff);
    }

    @Test public void firstLaunchRegistersThenCreatesThePinAndOpensTheMarketplace() throws Exception {
        // Launched without an intent and signed out, so the sign-in screen shows first.
        MainActivity main = AppTesting.launch(null).get();
        assertTrue(shows(main, "Вход в Зоолавку"));
        AuthActivity auth = AppTesting.auth(main).get();
        String email = "first" + System.nanoTime() + "@mail.example";
        click(auth, "Создать XtLab ID");
        AppTesting.type(auth, "Как к вам обращаться", "Вера");
        AppTesting.type(auth, "Почта XtLab ID", email);
        AppTesting.type(auth, "Пароль, минимум 8 символов", "first-password");
        AppTesting.type(auth, "Повторите пароль", "first-password");
        AppTesting.press(auth, "Принимаю правила сервиса");
        AppTesting.press(auth, "Ознакомился с политикой обработки персональных данных");
        AppTesting.press(auth, "Создать XtLab ID");
        waitFor(auth, "Подтвердите почту");
        // The confirmation code is read from the mail logged for this address.
        AppTesting.type(auth, "Проверочный код", AuthActivityTest.logged("mail to", email));
        click(auth, "Подтвердить почту");
        // Hands the finished sign-in screen's result back to the main activity, which then asks
        // for a new PIN.
        AppTesting.finish(main, auth);
        AppTesting.createPin(main);
        waitFor(main, "Найдено:");
        assertFalse(shows(main, "Вход в Зоолавку"));
    }

    @Test public void unlocksWithThePinAfterARestartAndFiveWrongPinsSignOut() throws Exception {
        // `signedIn` also sets the PIN, so after destroying the activity the next launch finds a
        // stored PIN and asks for it.
        AppTesting.signedIn(ANNA, PASSWORD).pause().stop().destroy();
        MainActivity main = AppTesting.launch(null).get();
        waitFor(main, "Введите PIN или используйте биометрию.");
        AppTesting.pin(main, "0000");
        // One wrong attempt out of five leaves 4.
        waitFor(main, "Неверный PIN. Осталось попыток: 4");
        AppTesting.pin(main, PIN);
        waitFor(main, "Найдено:");
        // A restart again, then five wrong PINs end the session and ask for sign-in.
        MainActivity again = AppTesting.launch(null).get();
        // Attempt 1 expects 4 left, so the earlier wrong PIN does not carry past the correct one.
        // Attempt 4 expects 1, and the fifth wrong PIN signs out.
        for (int attempt = 1; attempt <= 4; attempt++) {
            AppTesting.pin(again, "0000");
            waitFor(again, "Осталось попыток: " + (5 - attempt));
        }
        AppTesting.pin(again, "0000");
        waitFor(again, "Вход в Зоолавку");
        // The session counts as gone when no cookies remain for the host, when `getCookie` returns
        // null, or when none of them holds a session.
        until(() -> CookieManager.getInstance().getCookie("https://shop.example") == null
                || !CookieManager.getInstance().getCookie("https://shop.example").contains("session="));
        AppTesting.auth(again);
    }

    @Test public void biometricsSwitchedOnAfterThePinUnlockByFingerAfterARestart() throws Exception {
        ActivityController<MainActivity> first = AppTesting.launch(null);
        AppTesting.signIn(first.get(), ANNA, PASSWORD);
        AppTesting.savePin(first.get());
        click(first.get(), "Включить биометрию");
        // Biometrics are offered only after the PIN is saved, and the presented finger confirms
        // the switch.
        BiometricPromptStandIn.presentFinger();
        waitFor(first.get(), "Найдено:");
        first.pause().stop().destroy();
        MainActivity again = AppTesting.launch(null).get();
        waitFor(again, "Отпечаток или лицо");
        BiometricPromptStandIn.presentFinger();
        waitFor(again, "Найдено:");
        assertFalse(shows(again, "Отпечаток или лицо"));
    }

    @Test public void tabsHighlightTheActiveOneAndTheAccountMenuSignsOut() throws Exception {
        MainActivity main = AppTesting.signedIn(ANNA, PASSWORD).get();
        waitFor(main, "Найдено:");
        AppTesting.tab(main, "Питомники");
        waitFor(main, "Северное сияние");
        assertTrue(highlighted(main, "Питомники"));
        // The sale tab's label reads "Продажа", shorter than the name `tab()` later selects it by.
        assertFalse(highlighted(main, "Продажа"));
        AppTesting.tab(main, "Собаки на продажу");
        until(() -> highlighted(main, "Продажа"));
        AppTesting.tab(main, "Аккаунт");
        waitFor(main, "Мой аккаунт");
        assertTrue(highlighted(main, "Аккаунт"));
        for (String item : new String[] { "Мои личные собаки · блокнот", "Календарь ухода · напоминания", "Найти на карте", "Найти собаку",
                "Услуги для питомца", "Мой баланс", "Мои питомники", "Настройки аккаунта", "Избранное", "Уведомления", "Проверить обновления" }) {
            // The item is passed as the message, so a failure names the missing entry.
            assertTrue(item, shows(main, item));
        }
        assertFalse(shows(main, "Создать аккаунт"));
        click(main, "Выйти");
        waitFor(main, "Вход в Зоолавку");
        AppTesting.auth(main);
        // Signing out also clears the stored PIN.
        assertNull(new PinStore(main).read());
    }

    @Test public void aRejectedSessionEndsItAndAsksForSignIn() throws Exception {
        ActivityController<MainActivity> controller = AppTesting.signedIn(ANNA, PASSWORD);
        MainActivity main = controller.get();
        waitFor(main, "Найдено:");
        // The server no longer knows this session, as after a sign-out elsewhere; the app learns
        // it when it comes back to the foreground.
        CookieManager.getInstance().setCookie("https://shop.example", "session=ended");
        controller.pause().resume();
        waitFor(main, "Вход в Зоолавку");
        AppTesting.auth(main);
    }

    @Test public void linksOpenTheirPageOrTheSiteLinkAndBackWalksHome() throws Exception {
        ActivityController<MainActivity> controller = AppTesting.signedIn(ANNA, PASSWORD);
        MainActivity main = controller.get();
        waitFor(main, "Найдено:");
        // `newIntent` delivers the link to the running activity, as a tap in another app would.
        controller.newIntent(link("https://shop.example/dogs/301"));
        waitFor(main, "Аврора");
        back(main);
        waitFor(main, "Найдено:");
        controller.newIntent(link("https://shop.example/blog/puppies"));
        // A path the app has no screen for opens the site-link page, which shows the full URL.
        waitFor(main, "Страница на сайте");
        assertTrue(shows(main, "https://shop.example/blog/puppies"));
        back(main);
        until(() -> !shows(main, "Страница на сайте"));
        // A link to another host is not followed.
        controller.newIntent(link("https://other.example/dogs/301"));
        // Checked right away, since ignoring the link leaves nothing to wait for.
        assertFalse(shows(main, "Страница на сайте"));
        // Back from the first page opens the account menu; back while locked leaves the app.
        back(main);
        waitFor(main, "Мой аккаунт");
        // A fresh launch starts locked, and back there finishes the activity instead of
        // navigating.
        ActivityController<MainActivity> locked = AppTesting.launch(null);
        back(locked.get());
        assertTrue(locked.get().isFinishing());
    }
}

/*
 * Drives MainActivity through the contacts and legal pages, the consent form and the profile
 * settings, checking visible texts and, where a change must reach the server, confirming it with
 * direct HTTPS requests. The screen helpers (start, open, main, tick, confirm, toast) are
 * inherited from AppScreens; start returns the registered email, which the settings test reuses
 * for a second login and for the password reset.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dorvinix.app.CareTesting.click;
import static ru.dorvinix.app.CareTesting.field;
import static ru.dorvinix.app.CareTesting.shows;
import static ru.dorvinix.app.CareTesting.waitFor;

import android.content.Intent;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The legal pages, the consents and the account settings, from the app against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest extends AppScreens {
    /** Signs in as another device does and returns its session cookie. */
    private static String otherDevice(String email) throws Exception {
        // Logs in over its own connection, apart from the app, so the account gains a second
        // session that the app can later end; the password sent here is the one the settings test
        // types to confirm ending other sessions.
        HttpsURLConnection login = (HttpsURLConnection) new URL("https://shop.example/api/mobile/auth").openConnection();
        login.setDoOutput(true);
        login.setRequestProperty("Content-Type", "application/json");
        login.getOutputStream().write(new JSONObject().put("action", "login").put("email", email).put("password", "guest-password").toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, login.getResponseCode());
        // Keeps only the name=value pair before the first semicolon, dropping cookie attributes; a
        // reply without Set-Cookie fails here with a NullPointerException.
        return login.getHeaderField("Set-Cookie").split(";")[0];
    }

    /**
     * Returns only the status, so a test can tell a live session from an ended one (401) without
     * reading the body.
     */
    private static int session(String cookie) throws Exception {
        HttpsURLConnection check = (HttpsURLConnection) new URL("https://shop.example/api/mobile/session").openConnection();
        check.setRequestProperty("Cookie", cookie);
        return check.getResponseCode();
    }

    @Test public void theLegalPagesOpenAndTheExtraConsentIsGivenAndWithdrawn() throws Exception {
        start("Читатель");
        open("/contacts");
        waitFor(main(), "ООО «Зоолавка»");
        assertTrue(shows(main(), "ИНН: 7701234567") && shows(main(), "БИК: 044525187"));
        click(main(), "Правила сервиса");
        waitFor(main(), "Запрещены объявления о животных без ветеринарных документов");
        // Going back returns to the contacts page, where the second legal link can be clicked.
        main().onBackPressed();
        click(main(), "Обработка персональных данных");
        waitFor(main(), "Политика обработки персональных данных");

        open("/account/legal");
        waitFor(main(), "Подтвердить документы");
        // Before anything is ticked, the page already reports the current documents as confirmed
        // and the optional consultations consent as off.
        assertTrue(shows(main(), "Актуальные документы подтверждены") && shows(main(), "консультации: не действует"));
        tick("Принимаю пользовательское соглашение и правила электронной подписи");
        tick("Ознакомился с политикой обработки персональных данных");
        tick("Разрешаю дополнительные индивидуальные консультации поддержки (необязательно)");
        click(main(), "Подтвердить документы");
        waitFor(main(), "консультации: действует");
        assertTrue(shows(main(), "Согласие дано") && shows(main(), "Ознакомление"));
        click(main(), "Отозвать дополнительное согласие");
        // Withdrawing asks for confirmation first; the state flips back only after it.
        confirm();
        waitFor(main(), "консультации: не действует");
        assertTrue(shows(main(), "Согласие отозвано"));
    }

    /**
     * The steps must run in this order: ending the other sessions needs the current password, and
     * the reset ends every session, so the app must sign in and set a PIN again before it can
     * delete the account.
     */
    @Test public void settingsSaveTheNameRevokeSessionsChangeThePasswordAndDeleteTheAccount() throws Exception {
        String email = start("Настройщик");
        open("/profile");
        waitFor(main(), "Сохранить данные");
        field(main(), "Имя").setText("Настя Новая");
        click(main(), "Сохранить данные");
        toast("Данные сохранены");
        // Reading the settings back from the server shows the name was stored, not just typed into
        // the field.
        assertEquals("Настя Новая", ShopTesting.request("/api/mobile/xtlab-settings", null).getJSONObject("profile").getString("name"));

        String other = otherDevice(email);
        click(main(), "Завершить другие сеансы");
        field(main(), "Пароль OrbivoKey").setText("guest-password");
        click(main(), "Завершить сеансы");
        toast("Другие сеансы завершены");
        // A 401 for the second device's cookie proves the other session was ended while the app's
        // own stayed.
        assertEquals(401, session(other));

        // The password is changed by the mailed code; every session ends, so the app signs out.
        waitFor(main(), "Изменить пароль");
        click(main(), "Изменить пароль");
        click(main(), "Восстановить пароль OrbivoKey");
        // The restore button starts AuthActivity in "forgot" mode; the test builds that activity
        // from the same intent.
        Intent forgot = shadowOf(main()).getNextStartedActivity();
        assertEquals("forgot", forgot.getStringExtra("mode"));
        ActivityController<AuthActivity> reset = Robolectric.buildActivity(AuthActivity.class, forgot).setup();
        AppTesting.type(reset.get(), "Электронная почта", email);
        click(reset.get(), "Получить код XtLab ID");
        waitFor(reset.get(), "Новый пароль");
        // The code is read from the mail the server logged for this email.
        AppTesting.type(reset.get(), "Код из письма XtLab ID", AuthActivityTest.logged("mail to", email));
        AppTesting.type(reset.get(), "Новый пароль", "fresh-password");
        AppTesting.type(reset.get(), "Повторите пароль", "fresh-password");
        click(reset.get(), "Сохранить новый пароль");
        waitFor(reset.get(), "Пароль изменён. Войдите с новым паролем.");
        reset.pause().stop().destroy();
        open("/profile");
        // The sign-in screen shows the password change also ended the app's session.
        waitFor(main(), "Вход в Зоолавку");
        AppTesting.signIn(main(), email, "fresh-password");
        AppTesting.createPin(main());

        open("/profile?section=delete");
        waitFor(main(), "Удалить мой аккаунт");
        // Deletion needs both the typed confirmation word and the current password.
        field(main(), "Введите УДАЛИТЬ").setText("УДАЛИТЬ");
        field(main(), "Пароль OrbivoKey").setText("fresh-password");
        click(main(), "Удалить мой аккаунт");
        confirm();
        waitFor(main(), "Вход в Зоолавку");
        toast("Аккаунт удалён");
    }
}

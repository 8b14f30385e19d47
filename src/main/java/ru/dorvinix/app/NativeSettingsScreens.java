/*
 * Renders the account-settings pages for "/profile" and "/account/confirm-email" into the shared
 * NativeMarketplace screen. render picks a panel by path and by the "section" query value. The
 * confirmation, password and revoke panels are built without a network call. Any other section
 * first fetches settings and then shows either the deletion panel or the profile form. Every write
 * posts a JSON "action" to the same settings endpoint, through submit or the deletion button, and
 * each of these buttons disables itself before its request.
 */
package ru.dorvinix.app;

import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.function.Supplier;

import org.json.JSONObject;

final class NativeSettingsScreens {
    private final NativeMarketplace ui;

    NativeSettingsScreens(NativeMarketplace ui) { this.ui = ui; }

    /**
     * Only these two exact paths are handled. A trailing slash or a subpath makes render return
     * false, so another screen can take the route.
     */
    static boolean supports(String path) {
        return path.equals("/profile") || path.equals("/account/confirm-email");
    }

    boolean render(Uri uri) {
        if (!supports(uri.getPath())) return false;
        // The toolbar title is set before branching, so every panel shares it.
        ui.text(ui.toolbar, "Настройки аккаунта", 25, true);
        if (uri.getPath().equals("/account/confirm-email")) {
            confirmation(uri);
            return true;
        }
        String section = ui.query(uri, "section");
        // These sections need no server data, so they skip the settings fetch.
        if (section.equals("password") || section.equals("revoke")) {
            security(section);
            return true;
        }
        ui.request("/api/mobile/xtlab-settings", null, object -> {
            // The deletion panel uses the canDelete flag from this fresh fetch. It does not trust
            // the link that led here.
            if (section.equals("delete")) {
                deletion(object.optBoolean("canDelete"));
                return;
            }
            JSONObject profile = object.getJSONObject("profile");
            LinearLayout form = ui.card();
            ui.text(form, "Основные данные", 22, true);
            EditText name = ui.field(form, "Имя", "name", 150, ui.s(profile, "name"), false);
            EditText phone = ui.field(form, "Телефон", "phone", 40, ui.s(profile, "phone"), false);
            phone.setInputType(InputType.TYPE_CLASS_PHONE);
            EditText email = ui.field(form, "Электронная почта", "email", 254, ui.s(profile, "email"), false);
            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            // The email field is disabled, so the "email" value posted on save is whatever the
            // server returned.
            email.setEnabled(false);
            ui.text(form, "Почта используется единым аккаунтом OrbivoKey. Здесь можно изменить имя и телефон профиля платформы.", 16, false);
            // The lambda reads the fields at click time. On success it clears the draft and
            // re-renders, so the form reloads with the saved values.
            submit(form, "Сохранить данные", () -> ui.json("action", "profile", "name", name.getText().toString(), "phone", phone.getText().toString(), "email", email.getText().toString()), () -> { ui.clearDraft(); ui.render(); });
            ui.button(ui.body, "Изменить фотографию аккаунта", () -> ui.activity.startActivity(new Intent(ui.activity, AvatarActivity.class)));
            ui.button(ui.body, "Изменить пароль", () -> ui.navigate("/profile?section=password"));
            ui.button(ui.body, "Завершить другие сеансы", () -> ui.navigate("/profile?section=revoke"));
            ui.button(ui.body, "Согласия и документы", () -> ui.navigate("/account/legal"));
            ui.button(ui.body, "Единый аккаунт OrbivoKey", () -> ui.navigate("/account/identity"));
            // The delete entry appears only when the server allows deletion, the same flag
            // deletion() checks.
            if (object.optBoolean("canDelete")) ui.button(ui.body, "Удалить аккаунт", () -> ui.navigate("/profile?section=delete"));
            ui.text(ui.body, "Для сотрудников обязательна проверка TOTP при входе.", 16, false);
        }, ui::render);
        return true;
    }

    /** Смена пароля или завершение других сеансов, в зависимости от раздела. */
    private void security(String section) {
        LinearLayout form = ui.card();
        if (section.equals("password")) {
            ui.text(form, "Пароль OrbivoKey", 22, true);
            ui.text(form, "Смените пароль единого аккаунта по коду из письма. После смены пароля потребуется повторный вход.", 16, false);
            ui.button(form, "Восстановить пароль OrbivoKey", () -> ui.activity.startActivity(new Intent(ui.activity, AuthActivity.class).putExtra("mode", "forgot")));
            return;
        }
        ui.text(form, "Завершение других сеансов", 22, true);
        ui.text(form, "Подтвердите пароль OrbivoKey и код аутентификатора, если он настроен. Другие устройства потеряют доступ к платформе, это устройство останется в аккаунте.", 16, false);
        EditText password = ui.secret(form, "Пароль OrbivoKey", "currentPassword");
        EditText code = ui.secret(form, "Код аутентификатора (если настроен)", "code");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The number input type and the six-character limit keep the code field to a six-digit
        // authenticator value.
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // On success the secrets are cleared from the fields before leaving for "/profile".
        submit(form, "Завершить сеансы", () -> ui.json("action", "revoke", "currentPassword", password.getText().toString(), "code", code.getText().toString()), () -> { password.setText(""); code.setText(""); ui.navigate("/profile"); });
    }

    /** Старая ссылка подтверждения почты: проверяется только формат токена, адрес не меняется. */
    private void confirmation(Uri uri) {
        String token = ui.query(uri, "token");
        LinearLayout form = ui.card();
        ui.text(form, "Подтверждение новой почты", 22, true);
        // The token must be exactly 64 lowercase hex characters, so uppercase is rejected. The
        // token is never sent anywhere.
        if (!token.matches("[a-f0-9]{64}")) {
            ui.text(form, "Ссылка недействительна. Запросите смену почты в настройках.", 17, false);
            return;
        }
        ui.text(form, "Смена почты единого аккаунта выполняется через OrbivoKey. Эта старая ссылка сайта не изменяет адрес входа. Прежняя почта сохранена.", 17, false);
        ui.button(form, "Вернуться в настройки", () -> ui.navigate("/profile"));
    }

    private void deletion(boolean canDelete) {
        LinearLayout form = ui.card();
        ui.text(form, "Удаление аккаунта", 22, true);
        // If deletion is not allowed, the panel stops at the notice and no form or button is
        // built.
        if (!canDelete) { ui.text(form, "Аккаунт администратора удаляется вручную.", 17, false); return; }
        ui.text(form, "Доступ будет отозван, профили скрыты. История закрытых заявок и переписки сохраняется. Сначала завершите активные заявки и урегулируйте баланс и платежи. Действие необратимо.", 17, false);
        EditText confirm = ui.field(form, "Введите УДАЛИТЬ", "confirm", 20, "", false);
        EditText password = ui.secret(form, "Пароль OrbivoKey", "password");
        EditText code = ui.secret(form, "Код аутентификатора (если настроен)", "code");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // The one-slot array lets the click lambda reach the Button that ui.button returns only
        // after the lambda is created.
        final Button[] holder = new Button[1];
        holder[0] = ui.button(form, "Удалить мой аккаунт", () -> {
            // Surrounding spaces are trimmed, but the word must match exactly. The code field is
            // not checked because it is optional.
            if (!confirm.getText().toString().trim().equals("УДАЛИТЬ")) {
                confirm.setError("Введите УДАЛИТЬ");
                confirm.requestFocus();
                return;
            }
            if (password.length() == 0) {
                password.setError("Введите пароль");
                password.requestFocus();
                return;
            }
            ui.confirm("Удалить аккаунт и завершить доступ на всех устройствах?", () -> {
                // The button is disabled before the request, which blocks duplicate deletions. The
                // last callback given to ui.request re-enables it.
                holder[0].setEnabled(false);
                ui.request("/api/mobile/xtlab-settings", ui.json("action", "delete", "confirm", confirm.getText().toString(), "password", password.getText().toString(), "code", code.getText().toString()), object -> {
                    password.setText("");
                    code.setText("");
                    // Only a reply with signedOut true shows the toast and signs out. Any other
                    // reply leaves the panel with the secret fields cleared.
                    if (object.optBoolean("signedOut")) {
                        Toast.makeText(ui.activity, "Аккаунт удалён", Toast.LENGTH_LONG).show();
                        ui.signedOut();
                    }
                }, ui::render, () -> holder[0].setEnabled(true));
            });
        });
    }

    /**
     * Shared save button. The body supplier runs on each click, so it reads the current field
     * text. The server's "message" is shown, or a default text if there is none, before after
     * runs.
     */
    private void submit(LinearLayout form, String label, Supplier<JSONObject> body, Runnable after) {
        Button[] holder = new Button[1];
        holder[0] = ui.button(form, label, () -> { holder[0].setEnabled(false); ui.request("/api/mobile/xtlab-settings", body.get(), object -> { Toast.makeText(ui.activity, object.optString("message", "Изменения сохранены"), Toast.LENGTH_LONG).show(); after.run(); }, ui::render, () -> holder[0].setEnabled(true)); });
    }
}

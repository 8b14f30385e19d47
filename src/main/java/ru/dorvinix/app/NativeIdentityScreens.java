/*
 * Shows the account identity screen: a toolbar title and a button to /profile. It then requests
 * /api/mobile/identity and shows the returned email and a message that depends on "linked".
 */
package ru.dorvinix.app;

import org.json.JSONObject;

final class NativeIdentityScreens {
    private final NativeMarketplace ui;
    NativeIdentityScreens(NativeMarketplace ui) { this.ui = ui; }
    /**
     * Only the exact path "/account/identity" is accepted.
     */
    static boolean supports(String path) { return "/account/identity".equals(path); }

    void render() {
        ui.text(ui.toolbar, "Nimbus Pass", 25, true);
        ui.button(ui.body, "Настройки аккаунта",
            () -> ui.navigate("/profile"));
        // ui::render is passed as the last argument.
        ui.request("/api/mobile/identity", null, result -> {
            ui.text(ui.body, "Единый аккаунт", 23, true);
            ui.text(ui.body, ui.s(result, "email"), 18, true);
            ui.text(ui.body, result.optBoolean("linked")
                ? "Этот профиль связан с вашим Nimbus Pass. Для входа на сайте и в приложении используется один пароль. Для смены пароля откройте восстановление доступа."
                : "Привязка не подтверждена. Выйдите и повторите вход через Nimbus Pass; существующий профиль не заменяется.", 18, false); },
            ui::render);
    }
}

// Part of the stand-in server: the account settings (/api/mobile/xtlab-settings), the account
// photo (/api/mobile/avatar) and the single account's state (/api/mobile/identity).
//   GET xtlab-settings → {profile:{name, email, phone, avatarUrl}, canDelete (staff accounts are
//     deleted by hand)}.
//   POST {action:"profile", name, phone, email} saves the name and phone; the address belongs to the
//     sign-in service, so a changed one is refused. POST {action:"revoke", currentPassword, code}
//     ends the account's other sessions. POST {action:"delete", confirm:"УДАЛИТЬ", password, code}
//     → {ok, signedOut:true}: the account's profiles leave the catalog, its address and password
//     are released (closed requests and conversations keep its name) and every session ends, so the
//     next request answers 401. The app takes any 2xx as success: refusals are 4xx {error, fields}.
//     code is the authenticator's, asked only of accounts that have one (see Auth).
//   GET identity → {email, linked}: linked once the address is confirmed and the platform profile
//     made.
// Account fields used: name, email, phone?, password, avatarUrl?, staff?, totpSecret?, deleted?.
// The avatar is the account's "avatarUrl" field, a path under /api/uploads/ (kept as WebP like
// other uploaded photos) or absent. The upload carries the avatar the screen last read in
// X-Avatar-Previous ("" for none); when the photo changed meanwhile the upload is refused, so a
// stale screen never overwrites a newer photo.
package ru.dorvinix.stub.server;

import org.json.JSONObject;

final class Settings {
    private Settings() {}

    static void register(Server server) {
        server.route("/api/mobile/xtlab-settings", Settings::settings);
        server.route("/api/mobile/avatar", call -> avatar(server.state, call));
        server.route("/api/mobile/identity", call -> {
            JSONObject account = call.account();
            return new JSONObject().put("email", account.getString("email"))
                .put("linked", account.optBoolean("verified", true) && account.optBoolean("profile", true));
        });
    }

    private static JSONObject settings(Call call) throws Exception {
        JSONObject account = call.account();
        if (call.post()) return change(call, account);
        JSONObject profile = new JSONObject().put("name", account.optString("name")).put("email", account.optString("email"))
            .put("phone", account.optString("phone")).put("avatarUrl", account.has("avatarUrl") ? account.get("avatarUrl") : JSONObject.NULL);
        return new JSONObject().put("profile", profile).put("canDelete", !account.optBoolean("staff"));
    }

    private static JSONObject change(Call call, JSONObject account) throws Exception {
        State state = call.state;
        String id = account.getString("id");
        switch (call.param("action")) {
            case "profile": {
                String name = call.param("name"), phone = call.param("phone");
                if (name.isEmpty() || name.length() > 150) throw new Call.Fail(400, "Проверьте имя.", Call.field("name", "Укажите имя до 150 символов"));
                if (!phone.matches("[0-9+() -]{0,40}") || !phone.isEmpty() && phone.replaceAll("[^0-9]", "").length() < 10)
                    throw new Call.Fail(400, "Проверьте телефон.", Call.field("phone", "Телефон — не меньше 10 цифр"));
                if (!call.param("email").equalsIgnoreCase(account.getString("email")))
                    throw new Call.Fail(400, "Почта меняется в едином аккаунте.", Call.field("email", "Почта меняется в едином аккаунте"));
                account.put("name", name).put("phone", phone);
                return new JSONObject().put("ok", true).put("message", "Данные сохранены");
            }
            case "revoke": {
                proven(account, call.body().optString("currentPassword"), call.param("code"), "currentPassword");
                int before = state.sessions.size();
                state.closeSessions(id, call.token());
                return new JSONObject().put("ok", true).put("message", "Другие сеансы завершены: " + (before - state.sessions.size()));
            }
            case "delete": {
                if (account.optBoolean("staff")) throw new Call.Fail(403, "Аккаунт администратора удаляется вручную.");
                if (!call.param("confirm").equals("УДАЛИТЬ")) throw new Call.Fail(400, "Введите УДАЛИТЬ.", Call.field("confirm", "Введите УДАЛИТЬ"));
                proven(account, call.body().optString("password"), call.param("code"), "password");
                for (JSONObject payment : state.records("payments"))
                    if (payment.getString("accountId").equals(id) && payment.getString("status").equals("PENDING"))
                        throw new Call.Fail(409, "Сначала отмените неоплаченные платежи в разделе «Тарифы и платежи».");
                if (Account.wallet(state, id).getLong("balanceKopecks") > 0)
                    throw new Call.Fail(409, "На балансе остались деньги. Сначала оформите их возврат через поддержку.");
                for (String list : new String[]{"kennels", "providers"})
                    for (JSONObject profile : state.records(list)) if (profile.getString("ownerId").equals(id)) profile.put("published", false);
                account.put("deleted", true).put("email", "deleted-" + id + "@deleted.invalid").put("password", state.secret(24));
                state.closeSessions(id, null);
                return new JSONObject().put("ok", true).put("signedOut", true);
            }
            default: throw new Call.Fail(400, "Неизвестное действие");
        }
    }

    /** The account's password and, if it has an authenticator, its current code; 400 on the field at fault. */
    private static void proven(JSONObject account, String password, String code, String field) throws Exception {
        if (!account.getString("password").equals(password)) throw new Call.Fail(400, "Неверный пароль.", Call.field(field, "Неверный пароль"));
        String secret = account.optString("totpSecret");
        if (secret.isEmpty()) return;
        long counter = System.currentTimeMillis() / 30_000;
        for (long at = counter - 1; at <= counter + 1; at++) if (Auth.totp(secret, at).equals(code)) return;
        throw new Call.Fail(400, "Неверный код из аутентификатора.", Call.field("code", "Неверный код"));
    }

    private static JSONObject avatar(State state, Call call) throws Exception {
        if (!call.post()) throw new Call.Fail(405, "Метод не поддерживается");
        JSONObject account = call.account();
        String previous = call.header("X-Avatar-Previous");
        if (previous == null) throw new Call.Fail(400, "Обновите настройки и выберите фотографию снова.");
        if (!previous.equals(account.optString("avatarUrl"))) {
            throw new Call.Fail(409, "Фотография уже изменилась на другом устройстве.");
        }
        byte[] webp = WebP.fromUpload(call.raw, Uploads.type(call));
        String path = StoredFiles.store(state, "/api/uploads/", "webp", account.getString("id"), "image/webp", webp);
        String old = account.optString("avatarUrl");
        // The replaced photo is no longer anyone's; its file goes.
        if (!old.isEmpty()) state.files.remove(old);
        account.put("avatarUrl", path);
        return new JSONObject().put("ok", true).put("avatarUrl", path);
    }
}

// Part of the stand-in server: the account settings. For now only what the account-photo screen
// needs: GET /api/mobile/xtlab-settings answers the profile (name, email, phone, avatarUrl), and
// POST /api/mobile/avatar replaces the photo. The avatar is the account's "avatarUrl" field, a path
// under /api/uploads/ (kept as WebP like other uploaded photos) or absent. The upload carries the
// avatar the screen last read in X-Avatar-Previous ("" for none); when the photo changed meanwhile
// the upload is refused, so a stale screen never overwrites a newer photo.
package ru.dorvinix.stub.server;

import org.json.JSONObject;

final class Settings {
    private Settings() {}

    static void register(Server server) {
        server.route("/api/mobile/xtlab-settings", call -> settings(call));
        server.route("/api/mobile/avatar", call -> avatar(server.state, call));
    }

    private static JSONObject settings(Call call) {
        JSONObject account = call.account();
        JSONObject profile = new JSONObject().put("name", account.optString("name")).put("email", account.optString("email"))
            .put("phone", account.optString("phone")).put("avatarUrl", account.has("avatarUrl") ? account.get("avatarUrl") : JSONObject.NULL);
        return new JSONObject().put("profile", profile);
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

// Part of the stand-in server: the caller's kennel and provider profiles, their editor and their
// publication. A published profile is what Catalog and MapSearch show.
//
// State: the "kennels" and "providers" lists of seed.json, the same records Catalog serves:
//   {id, ownerId, slug, name, city, region, latitude?, longitude? (numbers), phone, email?,
//    description, logoUrl?, coverUrl? (upload paths), verified, published, personal (kennels: a
//    private seller's own profile, see Dogs), createdAt,
//    kennels: founded?, breeds? [breed slug…]; providers: mobile?, forBreeders?,
//    status? (DRAFT|PENDING|PUBLISHED|REJECTED|BLOCKED; without it PUBLISHED when published, else
//    DRAFT), reason? (the moderator's note), revision? (a number raised by every change; 1 without)}
//
// Endpoints:
//   GET  /api/mobile/profiles?kind=kennel|provider&page=N → {items:[{id, name, city, status}], page,
//        pages}: the caller's profiles, without the private seller's.
//   GET  /api/mobile/profiles?kind=K&profileId=ID → {profile, publication:{missing, reason,
//        canSubmit, canUnpublish}}.
//   POST /api/mobile/profiles {action:"submit"|"unpublish", kind, profileId, revision} → {ok,
//        message}; refusals are 4xx {error}. No moderator works here: a profile that lacks nothing
//        passes the check as it is submitted and is published at once.
//   GET  /api/mobile/profile-editor?kind=K&profileId=ID|"" → {kind, profileId, revision, fields}.
//   POST /api/mobile/profile-editor {action:"save", kind, profileId, revision, …fields} → {ok:true,
//        message, profileId}, or 200 {ok:false, error, fields} (a stale revision among them).
//        {action:"delete", kind, profileId, revision, confirm:"УДАЛИТЬ"} → {ok, message|error}.
package ru.dorvinix.stub.server;

import java.time.Year;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Profiles {
    static final int PAGE = 10;

    private Profiles() {}

    static void register(Server server) {
        server.route("/api/mobile/profiles", Profiles::profiles);
        server.route("/api/mobile/profile-editor", Profiles::editor);
    }

    // ----- shared with Dogs, Litters and Wishes -----

    /** The state list of a profile kind. */
    static String list(String kind) {
        if (kind.equals("kennel")) return "kennels";
        if (kind.equals("provider")) return "providers";
        throw new Call.Fail(400, "Некорректный тип профиля");
    }

    /** The caller's own profile of that list; 404 for any other. */
    static JSONObject own(State state, JSONObject account, String list, String id) {
        JSONObject profile = id.isEmpty() ? null : state.find(list, "id", id);
        if (profile == null || !profile.getString("ownerId").equals(account.getString("id"))) throw new Call.Fail(404, "Профиль не найден");
        return profile;
    }

    /** The caller's kennels; personal says whether the private seller's profile is among them. */
    static List<JSONObject> kennels(State state, JSONObject account, boolean personal) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject kennel : state.records("kennels"))
            if (kennel.getString("ownerId").equals(account.getString("id")) && (personal || !kennel.optBoolean("personal"))) out.add(kennel);
        return out;
    }

    static String status(JSONObject profile) {
        return profile.optString("status", profile.optBoolean("published") ? "PUBLISHED" : "DRAFT");
    }

    /** A public address: the name in Latin letters and the id, so it is unique and stays. */
    static String slug(String name, String id) {
        String[] latin = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p", "r", "s", "t",
            "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};
        StringBuilder out = new StringBuilder();
        for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
            if (c >= 'а' && c <= 'я') out.append(latin[c - 'а' < 6 ? c - 'а' : c - 'а' + 1]);
            else if (c == 'ё') out.append(latin[6]);
            else if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9') out.append(c);
            else out.append('-');
        }
        String base = out.toString().replaceAll("-+", "-").replaceAll("^-|-$", "");
        return (base.length() > 40 ? base.substring(0, 40) : base) + "-" + id;
    }

    /** What a profile still lacks for publication: field key → the name the screen lists. */
    static Map<String, String> missing(JSONObject profile) {
        Map<String, String> out = new LinkedHashMap<>();
        if (Forms.text(profile, "description").isEmpty()) out.put("description", "Описание");
        if (Forms.text(profile, "phone").isEmpty()) out.put("phone", "Телефон");
        if (Forms.text(profile, "logoUrl").isEmpty()) out.put("logoUrl", "Логотип");
        if (!profile.has("latitude")) out.put("latitude", "Место на карте");
        return out;
    }

    // ----- /api/mobile/profiles -----

    private static Object profiles(Call call) {
        JSONObject account = call.account();
        String kind = call.param("kind"), list = list(kind), id = call.param("profileId");
        if (call.post()) return publication(call, account, kind, own(call.state, account, list, id));
        if (id.isEmpty()) {
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject profile : call.state.records(list))
                if (profile.getString("ownerId").equals(account.getString("id")) && !profile.optBoolean("personal")) mine.add(profile);
            return Forms.page(mine, call.number("page", 1), PAGE, profile -> new JSONObject().put("id", profile.getString("id"))
                .put("name", profile.getString("name")).put("city", profile.getString("city")).put("status", status(profile)));
        }
        JSONObject profile = own(call.state, account, list, id);
        if (profile.optBoolean("personal")) throw new Call.Fail(404, "Профиль не найден");
        String status = status(profile);
        Map<String, String> missing = missing(profile);
        JSONObject shown = new JSONObject().put("id", id).put("name", profile.getString("name")).put("status", status)
            .put("isVerified", profile.optBoolean("verified")).put("city", profile.getString("city")).put("region", profile.getString("region"))
            .put("description", profile.getString("description")).put("phone", profile.getString("phone")).put("email", Forms.text(profile, "email"))
            .put("revision", Forms.revision(profile)).put("slug", profile.getString("slug"));
        JSONObject publication = new JSONObject().put("missing", new JSONArray(missing.values())).put("reason", Forms.text(profile, "reason"))
            .put("canSubmit", missing.isEmpty() && (status.equals("DRAFT") || status.equals("REJECTED")))
            .put("canUnpublish", profile.optBoolean("published"));
        return new JSONObject().put("profile", shown).put("publication", publication);
    }

    private static JSONObject publication(Call call, JSONObject account, String kind, JSONObject profile) {
        if (profile.optBoolean("personal")) throw new Call.Fail(404, "Профиль не найден");
        if (!Forms.revision(profile).equals(call.param("revision"))) throw new Call.Fail(409, "Профиль изменился. Обновите информацию и повторите.");
        String status = status(profile);
        if (call.param("action").equals("submit")) {
            if (status.equals("BLOCKED")) throw new Call.Fail(403, "Профиль заблокирован. Обратитесь в поддержку.");
            if (profile.optBoolean("published")) throw new Call.Fail(409, "Профиль уже опубликован.");
            Map<String, String> missing = missing(profile);
            if (!missing.isEmpty()) throw new Call.Fail(400, "Для отправки на проверку добавьте: " + String.join(", ", missing.values()));
            profile.put("status", "PUBLISHED").put("published", true).remove("reason");
            Forms.touch(profile);
            return new JSONObject().put("ok", true).put("message", "Профиль прошёл проверку и опубликован");
        }
        if (call.param("action").equals("unpublish")) {
            if (!profile.optBoolean("published")) throw new Call.Fail(409, "Профиль не опубликован.");
            profile.put("status", "DRAFT").put("published", false);
            Forms.touch(profile);
            return new JSONObject().put("ok", true).put("message", "Профиль снят с публикации");
        }
        throw new Call.Fail(400, "Неизвестное действие");
    }

    // ----- /api/mobile/profile-editor -----

    private static JSONArray fields(State state, String kind, JSONObject profile) {
        JSONObject p = profile == null ? new JSONObject() : profile;
        JSONArray out = new JSONArray()
            .put(Forms.field("name", "Название", "text", Forms.text(p, "name"), 120))
            .put(Forms.field("description", "Описание", "text", Forms.text(p, "description"), 2000))
            .put(Forms.field("city", "Город", "text", Forms.text(p, "city"), 80))
            .put(Forms.choice("region", "Регион", "select", Forms.text(p, "region"), Forms.regionOptions(state)))
            .put(Forms.field("phone", "Телефон", "text", Forms.text(p, "phone"), 40))
            .put(Forms.field("email", "Почта для клиентов", "text", Forms.text(p, "email"), 254));
        if (kind.equals("kennel")) {
            out.put(Forms.field("founded", "Год основания", "number", Forms.text(p, "founded"), 4))
                .put(Forms.choice("breeds", "Породы питомника", "multi", p.optJSONArray("breeds", new JSONArray()).toString(), Forms.breedOptions(state)));
        } else {
            out.put(Forms.field("mobile", "Выезд к клиенту", "boolean", p.optBoolean("mobile") ? "yes" : "no"))
                .put(Forms.field("forBreeders", "Услуги для заводчиков", "boolean", p.optBoolean("forBreeders") ? "yes" : "no"));
        }
        return out.put(Forms.field("logoUrl", "Логотип", "photo", Forms.text(p, "logoUrl")))
            .put(Forms.field("coverUrl", "Обложка", "cover", Forms.text(p, "coverUrl")))
            .put(Forms.field("latitude", "Широта", "decimal", Forms.text(p, "latitude"), 12))
            .put(Forms.field("longitude", "Долгота", "decimal", Forms.text(p, "longitude"), 12));
    }

    private static Object editor(Call call) {
        JSONObject account = call.account();
        String kind = call.param("kind"), list = list(kind), id = call.param("profileId");
        JSONObject profile = id.isEmpty() ? null : own(call.state, account, list, id);
        if (profile != null && profile.optBoolean("personal")) throw new Call.Fail(404, "Профиль не найден");
        if (!call.post()) return new JSONObject().put("kind", kind).put("profileId", id)
            .put("revision", profile == null ? "0" : Forms.revision(profile)).put("fields", fields(call.state, kind, profile));
        // A stale form is refused before its values are looked at.
        if (profile != null && !Forms.revision(profile).equals(call.param("revision")))
            return new JSONObject().put("ok", false).put("error", "Профиль изменили в другом окне или на другом устройстве. Отбросьте черновик и перечитайте форму.");
        if (call.param("action").equals("delete")) return delete(call, list, profile);
        if (!call.param("action").equals("save")) throw new Call.Fail(400, "Неизвестное действие");

        Forms.Check check = new Forms.Check(call);
        String name = check.text("name", 120, "Укажите название профиля");
        if (!name.isEmpty() && name.length() < 2) check.fail("name", "Название слишком короткое");
        String description = check.text("description", 2000), city = check.text("city", 80, "Укажите город");
        String region = check.choice("region", Forms.ids(Forms.regionOptions(call.state)), "Выберите регион");
        String phone = check.text("phone", 40), email = check.text("email", 254);
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) check.fail("email", "Проверьте адрес почты");
        Double latitude = check.decimal("latitude", 90, "Широта — число от -90 до 90"), longitude = check.decimal("longitude", 180, "Долгота — число от -180 до 180");
        if ((latitude == null) != (longitude == null)) check.fail(latitude == null ? "latitude" : "longitude", "Укажите обе координаты или выберите место на карте");
        String logo = check.upload("logoUrl", account, Forms.text(profile, "logoUrl"), false);
        String cover = check.upload("coverUrl", account, Forms.text(profile, "coverUrl"), false);
        JSONObject values = new JSONObject().put("name", name).put("description", description).put("city", city).put("region", region)
            .put("phone", phone).put("email", email).put("logoUrl", logo).put("coverUrl", cover);
        if (latitude != null && longitude != null) values.put("latitude", latitude).put("longitude", longitude);
        if (kind.equals("kennel")) {
            int year = Year.now().getValue();
            Long founded = check.number("founded", year, "Год основания — от 1900 до " + year);
            if (founded != null && founded < 1900) check.fail("founded", "Год основания — от 1900 до " + year);
            values.put("founded", founded == null ? "" : String.valueOf(founded)).put("breeds", check.ids("breeds", Forms.ids(Forms.breedOptions(call.state))));
        } else {
            values.put("mobile", check.yes("mobile")).put("forBreeders", check.yes("forBreeders"));
        }
        // A published profile keeps what publication needs.
        if (profile != null && profile.optBoolean("published"))
            for (Map.Entry<String, String> lack : missing(values).entrySet()) check.fail(lack.getKey(), "Опубликованному профилю нужно: " + lack.getValue());
        if (!check.ok()) return check.refusal();

        boolean created = profile == null;
        if (created) {
            String fresh = String.valueOf(call.state.nextId());
            profile = call.state.add(list, new JSONObject().put("id", fresh).put("ownerId", account.getString("id")).put("slug", slug(name, fresh))
                .put("verified", false).put("published", false).put("status", "DRAFT").put("createdAt", State.now()).put("revision", 0));
            if (kind.equals("kennel")) profile.put("personal", false);
        }
        for (String key : new String[]{"latitude", "longitude", "founded", "email", "logoUrl", "coverUrl"}) profile.remove(key);
        for (String key : values.keySet()) if (!"".equals(values.get(key))) profile.put(key, values.get(key));
        // Catalog reads these as text, present even when empty.
        for (String key : new String[]{"description", "phone"}) profile.put(key, values.getString(key));
        Forms.touch(profile);
        return new JSONObject().put("ok", true).put("message", created ? "Профиль создан" : "Профиль сохранён").put("profileId", profile.getString("id"));
    }

    private static JSONObject delete(Call call, String list, JSONObject profile) {
        if (profile == null) throw new Call.Fail(404, "Профиль не найден");
        if (!call.param("confirm").equals("УДАЛИТЬ")) return new JSONObject().put("ok", false).put("error", "Введите УДАЛИТЬ");
        String id = profile.getString("id");
        boolean linked = false;
        if (list.equals("kennels")) {
            for (String other : new String[]{"dogs", "litters", "wishOffers"}) linked |= call.state.find(other, "kennelId", id) != null;
        } else {
            linked = call.state.find("services", "providerId", id) != null;
        }
        if (linked) return new JSONObject().put("ok", false)
            .put("error", "У профиля есть собаки, помёты, услуги или обращения. Удалить его нельзя — можно снять с публикации.");
        call.state.remove(list, profile);
        return new JSONObject().put("ok", true).put("message", "Профиль «" + profile.getString("name") + "» удалён");
    }
}

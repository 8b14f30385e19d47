// Part of the stand-in server: the litter calendar and the breeders' litter plans.
//
// State: the "litters" list of seed.json, whose born litters Catalog shows as offspring:
//   {id, kennelId, breed (slug), status? (planned|born|cancelled; absent = born), expectedDate?
//    (yyyy-MM-dd, plans), birthDate? (yyyy-MM-dd, once born), about?, puppiesM, puppiesF, sireId,
//    damId ("" for none), followers? [accountId…], revision? (raised by every change; 1 without),
//    createdAt?}
// A plan's id is made by the app (a UUID) and kept. Plans of a published profile (a private
// seller's included) are public; the owner and the followers see them whatever the profile's state.
//
// Endpoints (GET by section; POST by action, answered 200 {ok, message|error, fields?}):
//   section=calendar&breed=&page= → {breeds, items:[card], signedIn, page, pages}: planned litters.
//   section=following&page= → {items:[{id, card?}], page, pages}; section=detail&id= → {item, signedIn}
//   section=owned&kennelId=K&page= → {kennel:{name}, items, page, pages}
//   section=editor&kennelId=K&id=ID&creating=yes|no → {kennelId, id, revision, published, fields, today}
//   action=follow|unfollow {id}; action=save {kennelId, id, creating, revision, …fields};
//   action=born {kennelId, id, revision, birthDate}; action=cancel {kennelId, id, revision}
// card: {id, status, breedName, kennelName, city, expectedDate|birthDate, about, kennelSlug?,
//   owner, kennelId?, following}
package ru.dorvinix.stub.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Litters {
    private Litters() {}

    static void register(Server server) {
        server.route("/api/mobile/litters", call -> call.post() ? action(call) : section(call));
    }

    private static String status(JSONObject litter) { return litter.optString("status", "born"); }

    private static JSONObject kennel(State state, JSONObject litter) { return state.find("kennels", "id", litter.getString("kennelId")); }

    private static boolean owner(State state, JSONObject litter, JSONObject account) {
        return account != null && kennel(state, litter).getString("ownerId").equals(account.getString("id"));
    }

    private static boolean following(JSONObject litter, JSONObject account) {
        return account != null && litter.optJSONArray("followers", new JSONArray()).toList().contains(account.getString("id"));
    }

    private static boolean shown(State state, JSONObject litter) { return kennel(state, litter).optBoolean("published"); }

    private static JSONObject card(State state, JSONObject litter, JSONObject account) {
        JSONObject kennel = kennel(state, litter);
        String status = status(litter);
        JSONObject card = new JSONObject().put("id", litter.getString("id")).put("status", status)
            .put("breedName", Catalog.breedName(state, litter.getString("breed"))).put("kennelName", kennel.getString("name"))
            .put("city", kennel.getString("city")).put("about", Forms.text(litter, "about"))
            .put(status.equals("born") ? "birthDate" : "expectedDate", Forms.text(litter, status.equals("born") ? "birthDate" : "expectedDate"))
            .put("owner", owner(state, litter, account)).put("following", following(litter, account));
        // A private seller has no public page to link to.
        if (!kennel.optBoolean("personal")) card.put("kennelSlug", kennel.getString("slug"));
        if (owner(state, litter, account)) card.put("kennelId", kennel.getString("id"));
        return card;
    }

    private static JSONObject litter(State state, String id) {
        JSONObject litter = id.isEmpty() ? null : state.find("litters", "id", id);
        if (litter == null) throw new Call.Fail(404, "Помёт не найден");
        return litter;
    }

    private static Object section(Call call) {
        State state = call.state;
        JSONObject viewer = call.accountOrNull();
        int page = call.number("page", 1);
        switch (call.param("section")) {
            case "calendar": {
                String breed = call.param("breed");
                List<JSONObject> plans = new ArrayList<>();
                for (JSONObject litter : state.records("litters"))
                    if (status(litter).equals("planned") && shown(state, litter) && (breed.isEmpty() || breed.equals(litter.getString("breed")))) plans.add(litter);
                plans.sort(Comparator.comparing((JSONObject litter) -> litter.getString("expectedDate")));
                JSONArray breeds = new JSONArray();
                for (JSONObject known : state.records("breeds")) breeds.put(new JSONObject().put("slug", known.getString("slug")).put("name", known.getString("name")));
                return Forms.page(plans, page, Profiles.PAGE, litter -> card(state, litter, viewer)).put("breeds", breeds).put("signedIn", viewer != null);
            }
            case "following": {
                JSONObject account = call.account();
                List<JSONObject> followed = new ArrayList<>();
                for (JSONObject litter : state.records("litters")) if (following(litter, account)) followed.add(litter);
                return Forms.page(followed, page, Profiles.PAGE, litter -> {
                    JSONObject item = new JSONObject().put("id", litter.getString("id"));
                    return shown(state, litter) ? item.put("card", card(state, litter, account)) : item;
                });
            }
            case "detail": {
                JSONObject litter = litter(state, call.param("id"));
                if (!shown(state, litter) && !owner(state, litter, viewer) && !following(litter, viewer)) throw new Call.Fail(404, "Помёт не найден");
                return new JSONObject().put("item", card(state, litter, viewer)).put("signedIn", viewer != null);
            }
            case "owned": {
                JSONObject kennel = Profiles.own(state, call.account(), "kennels", call.param("kennelId"));
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject litter : state.records("litters")) if (litter.getString("kennelId").equals(kennel.getString("id"))) mine.add(litter);
                // Plans first, soonest first; then the litters that came, newest first.
                mine.sort(Comparator.comparing((JSONObject litter) -> status(litter).equals("planned") ? "0" + litter.getString("expectedDate") : "1")
                    .thenComparing(litter -> Forms.text(litter, "birthDate"), Comparator.reverseOrder()));
                return Forms.page(mine, page, Profiles.PAGE, litter -> owned(state, litter, kennel)).put("kennel", new JSONObject().put("name", kennel.getString("name")));
            }
            case "editor": {
                JSONObject kennel = Profiles.own(state, call.account(), "kennels", call.param("kennelId"));
                String id = call.param("id");
                JSONObject litter = editable(state, kennel, id, call.param("creating").equals("yes"));
                return new JSONObject().put("kennelId", kennel.getString("id")).put("id", id)
                    .put("revision", litter == null ? "0" : Forms.revision(litter)).put("published", kennel.optBoolean("published"))
                    .put("fields", fields(state, kennel, litter)).put("today", LocalDate.now().toString());
            }
            default: throw new Call.Fail(400, "Неизвестный раздел");
        }
    }

    private static JSONObject owned(State state, JSONObject litter, JSONObject kennel) {
        String status = status(litter);
        JSONObject item = new JSONObject().put("id", litter.getString("id")).put("isPlanned", status.equals("planned"))
            .put("cancelled", status.equals("cancelled")).put("breed", new JSONObject().put("name", Catalog.breedName(state, litter.getString("breed"))))
            .put("about", Forms.text(litter, "about")).put("puppiesM", litter.optInt("puppiesM")).put("puppiesF", litter.optInt("puppiesF"))
            .put("subscribers", litter.optJSONArray("followers", new JSONArray()).length()).put("publicProfile", kennel.optBoolean("published"))
            .put(status.equals("planned") ? "expectedEnd" : "birthDate", Forms.text(litter, status.equals("planned") ? "expectedDate" : "birthDate"));
        for (String parent : new String[]{"sire", "dam"}) {
            JSONObject dog = state.find("dogs", "id", litter.optString(parent + "Id"));
            if (dog != null) item.put(parent + "Dog", new JSONObject().put("name", dog.getString("name")));
        }
        return item;
    }

    /** The plan the editor may open: a new id, the retry of a plan just made, or a plan of this kennel still planned. */
    private static JSONObject editable(State state, JSONObject kennel, String id, boolean creating) {
        JSONObject litter = id.isEmpty() ? null : state.find("litters", "id", id);
        if (creating && litter == null) {
            if (!id.matches("[0-9a-f-]{36}")) throw new Call.Fail(400, "Некорректный номер плана");
            return null;
        }
        if (litter == null || !litter.getString("kennelId").equals(kennel.getString("id"))) throw new Call.Fail(404, "Помёт не найден");
        if (!creating && !status(litter).equals("planned")) throw new Call.Fail(409, "План уже закрыт: помёт родился или план отменён");
        return litter;
    }

    private static JSONArray parents(State state, JSONObject kennel, String gender) {
        JSONArray out = new JSONArray();
        for (JSONObject dog : state.records("dogs"))
            if (dog.getString("kennelId").equals(kennel.getString("id")) && dog.getString("gender").equals(gender))
                out.put(new JSONObject().put("id", dog.getString("id")).put("name", dog.getString("name")));
        return out;
    }

    private static JSONArray fields(State state, JSONObject kennel, JSONObject litter) {
        JSONObject l = litter == null ? new JSONObject() : litter;
        return new JSONArray()
            .put(Forms.choice("breed", "Порода", "select", Forms.text(l, "breed"), Forms.breedOptions(state)))
            .put(Forms.field("expectedDate", "Ожидаемая дата рождения", "date", Forms.text(l, "expectedDate"), 10))
            .put(Forms.choice("sireId", "Отец", "select", Forms.text(l, "sireId"), parents(state, kennel, "MALE")))
            .put(Forms.choice("damId", "Мать", "select", Forms.text(l, "damId"), parents(state, kennel, "FEMALE")))
            .put(Forms.field("puppiesM", "Кобелей в помёте", "number", litter == null ? "" : String.valueOf(l.optInt("puppiesM")), 2))
            .put(Forms.field("puppiesF", "Сук в помёте", "number", litter == null ? "" : String.valueOf(l.optInt("puppiesF")), 2))
            .put(Forms.field("about", "О помёте", "text", Forms.text(l, "about"), 1000));
    }

    private static JSONObject answer(String message) { return new JSONObject().put("ok", true).put("message", message); }

    private static JSONObject refused(String error) { return new JSONObject().put("ok", false).put("error", error); }

    private static Object action(Call call) {
        State state = call.state;
        JSONObject account = call.account();
        String action = call.param("action");
        if (action.equals("follow") || action.equals("unfollow")) {
            JSONObject litter = litter(state, call.param("id"));
            JSONArray followers = litter.optJSONArray("followers", new JSONArray());
            litter.put("followers", followers);
            int at = followers.toList().indexOf(account.getString("id"));
            if (action.equals("unfollow")) {
                if (at < 0) return refused("Вы не подписаны на этот помёт");
                followers.remove(at);
                return answer("Подписка отменена");
            }
            if (owner(state, litter, account)) return refused("Это ваш помёт");
            if (!status(litter).equals("planned") || !shown(state, litter)) return refused("На этот помёт подписаться нельзя");
            if (at < 0) followers.put(account.getString("id"));
            return answer("Вы подписаны на уведомления о помёте");
        }
        JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
        String id = call.param("id");
        boolean creating = call.param("creating").equals("yes");
        JSONObject litter = editable(state, kennel, id, creating);
        // A repeated create after a lost answer finds its plan made.
        if (creating && litter != null) return answer("План помёта уже сохранён");
        if (litter != null && !Forms.revision(litter).equals(call.param("revision")))
            return refused("План изменили в другом окне или на другом устройстве. Отбросьте черновик и перечитайте форму.");
        if (action.equals("born")) {
            if (litter == null) throw new Call.Fail(404, "Помёт не найден");
            Forms.Check check = new Forms.Check(call);
            LocalDate born = check.date("birthDate", "Укажите дату рождения");
            if (born != null && born.isAfter(LocalDate.now())) check.fail("birthDate", "Дата рождения не может быть в будущем");
            if (!check.ok()) return check.refusal().put("error", check.fields.getString("birthDate"));
            litter.put("status", "born").put("birthDate", born.toString());
            Forms.touch(litter);
            tellFollowers(state, kennel, litter, "Щенки родились");
            return answer("Рождение щенков отмечено");
        }
        if (action.equals("cancel")) {
            if (litter == null) throw new Call.Fail(404, "Помёт не найден");
            litter.put("status", "cancelled");
            Forms.touch(litter);
            tellFollowers(state, kennel, litter, "План помёта отменён");
            return answer("План помёта отменён");
        }
        if (!action.equals("save")) throw new Call.Fail(400, "Неизвестное действие");
        Forms.Check check = new Forms.Check(call);
        String breed = check.choice("breed", Forms.ids(Forms.breedOptions(state)), "Выберите породу");
        LocalDate expected = check.date("expectedDate", "Укажите ожидаемую дату рождения");
        if (expected != null && (expected.isBefore(LocalDate.now()) || expected.isAfter(LocalDate.now().plusYears(1))))
            check.fail("expectedDate", "Ожидаемая дата — от сегодня и не дальше чем через год");
        String sire = check.choice("sireId", Forms.ids(parents(state, kennel, "MALE")), null);
        String dam = check.choice("damId", Forms.ids(parents(state, kennel, "FEMALE")), null);
        Long males = check.number("puppiesM", 20, "Не больше 20"), females = check.number("puppiesF", 20, "Не больше 20");
        String about = check.text("about", 1000);
        if (!check.ok()) return check.refusal();
        if (litter == null) litter = state.add("litters", new JSONObject().put("id", id).put("kennelId", kennel.getString("id"))
            .put("status", "planned").put("followers", new JSONArray()).put("createdAt", State.now()).put("revision", 0));
        boolean moved = litter.has("expectedDate") && !litter.getString("expectedDate").equals(expected.toString());
        litter.put("breed", breed).put("expectedDate", expected.toString()).put("sireId", sire).put("damId", dam).put("about", about)
            .put("puppiesM", males == null ? 0 : males).put("puppiesF", females == null ? 0 : females);
        Forms.touch(litter);
        if (moved) tellFollowers(state, kennel, litter, "Ожидаемая дата рождения изменилась");
        return answer(creating ? "План помёта сохранён" : "План помёта изменён");
    }

    /** The followers hear of a birth, a cancelled plan or a new date, as the subscription promises. */
    private static void tellFollowers(State state, JSONObject kennel, JSONObject litter, String title) {
        String breed = Catalog.breedName(state, litter.getString("breed"));
        for (Object follower : litter.optJSONArray("followers", new JSONArray()))
            Activity.notify(state, String.valueOf(follower), title, kennel.getString("name"), breed, "/litters/" + litter.getString("id"));
    }
}

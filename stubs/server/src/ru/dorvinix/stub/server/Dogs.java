// Part of the stand-in server: the caller's dogs and their listings, the dog editor, the private
// seller's data and moving a dog to another of the caller's kennels.
//
// State: the "dogs" list of seed.json, the records Catalog serves:
//   {id, kennelId, name, breed (slug), gender MALE|FEMALE, birthDate yyyy-MM-dd, price? (roubles;
//    absent = by agreement), purpose FOR_SALE|FOR_BREEDING|BOTH, status? (AVAILABLE|RESERVED|SOLD|
//    RETIRED; absent = AVAILABLE), published (in the catalog when its kennel is published too; a
//    save sets it for AVAILABLE and RESERVED dogs and clears it for the others), vaccinated, color,
//    description, characteristics {weightKg?, heightCm?, clubName?, titles?, brandNumber?,
//    rkfNumber?, pedigreeNumber?, microchipNumber?, healthNotes?, chipped}, photoUrls [path…],
//    pedigreeUrl?, revision? (raised by every change; 1 without), createdAt}
// A private seller sells from a "kennels" record of their own with personal:true (see Profiles);
// it is published as it is saved and has no public page of its own.
//
// Endpoints (GET by section, POST by action; refusals of a form are 200 {ok:false, error, fields?}):
//   section=list&kennelId=&status=&purpose=ALL|FOR_SALE|FOR_BREEDING&page= → {items:[{id, kennelId,
//     photoUrl, name, breedName, kennelName, status}], page, pages}
//   section=choices&page= → {items:[{id, name, city}] (kennels), personal?:{id}, page, pages}
//   section=editor&kennelId=K&dogId=D|"" → {kennel:{id, name}, dogId, revision, expectedStatus, fields}
//   section=seller → {fields}; section=transfer&dogId=D&page= → {dog:{name}, items:[{id, name}], …}
//   action=save {kennelId, dogId, revision, expectedStatus, …fields} → {ok, message, dogId}
//   action=delete {kennelId, dogId, revision, confirm:"УДАЛИТЬ"}: a dog with history (litters,
//     offers, conversations) leaves the catalog as RETIRED instead; RESERVED and SOLD stay.
//   action=seller {…fields} → {ok, message, kennelId}; action=transfer {dogId, kennelId} → {ok, message}
package ru.dorvinix.stub.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Dogs {
    private static final List<String> STATUSES = Arrays.asList("AVAILABLE", "RESERVED", "SOLD", "RETIRED");
    private static final String[] TRAITS = {"clubName", "Клуб", "120", "titles", "Титулы", "300", "brandNumber", "Номер клейма", "40",
        "rkfNumber", "Регистрация РКФ", "40", "pedigreeNumber", "Номер родословной", "40", "microchipNumber", "Номер чипа", "40",
        "healthNotes", "Здоровье", "1000"};

    private Dogs() {}

    static void register(Server server) {
        server.route("/api/mobile/dogs", call -> call.post() ? action(call, call.account()) : section(call, call.account()));
    }

    static String status(JSONObject dog) { return dog.optString("status", "AVAILABLE"); }

    /** A dog of one of the caller's kennels; 404 for any other. */
    static JSONObject own(State state, JSONObject account, String dogId) {
        JSONObject dog = dogId.isEmpty() ? null : state.find("dogs", "id", dogId);
        JSONObject kennel = dog == null ? null : state.find("kennels", "id", dog.getString("kennelId"));
        if (kennel == null || !kennel.getString("ownerId").equals(account.getString("id"))) throw new Call.Fail(404, "Собака не найдена");
        return dog;
    }

    /** Whether the dog is the sire or dam of a litter, planned or born. */
    static boolean inLitter(State state, String dogId) {
        for (JSONObject litter : state.records("litters"))
            if (dogId.equals(litter.optString("sireId")) || dogId.equals(litter.optString("damId"))) return true;
        return false;
    }

    private static Object section(Call call, JSONObject account) {
        State state = call.state;
        switch (call.param("section")) {
            case "list": return list(call, account);
            case "choices": {
                JSONObject out = Forms.page(Profiles.kennels(state, account, false), call.number("page", 1), Profiles.PAGE,
                    kennel -> new JSONObject().put("id", kennel.getString("id")).put("name", kennel.getString("name")).put("city", kennel.getString("city")));
                for (JSONObject kennel : Profiles.kennels(state, account, true))
                    if (kennel.optBoolean("personal")) out.put("personal", new JSONObject().put("id", kennel.getString("id")));
                return out;
            }
            case "editor": {
                JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
                String dogId = call.param("dogId");
                JSONObject dog = dogId.isEmpty() ? null : own(state, account, dogId);
                if (dog != null && !dog.getString("kennelId").equals(kennel.getString("id"))) throw new Call.Fail(404, "Собака не найдена");
                return new JSONObject().put("kennel", new JSONObject().put("id", kennel.getString("id")).put("name", kennel.getString("name")))
                    .put("dogId", dogId).put("revision", dog == null ? "0" : Forms.revision(dog)).put("expectedStatus", dog == null ? "" : status(dog))
                    .put("fields", fields(state, dog));
            }
            case "seller": {
                JSONObject seller = personal(state, account);
                return new JSONObject().put("fields", new JSONArray()
                    .put(Forms.field("name", "Имя продавца", "text", seller == null ? account.optString("name") : seller.getString("name"), 120))
                    .put(Forms.field("city", "Город", "text", Forms.text(seller, "city"), 80))
                    .put(Forms.choice("region", "Регион", "select", Forms.text(seller, "region"), Forms.regionOptions(state)))
                    .put(Forms.field("phone", "Телефон", "text", Forms.text(seller, "phone"), 40)));
            }
            case "transfer": {
                JSONObject dog = own(state, account, call.param("dogId"));
                List<JSONObject> targets = new ArrayList<>();
                for (JSONObject kennel : Profiles.kennels(state, account, false)) if (!kennel.getString("id").equals(dog.getString("kennelId"))) targets.add(kennel);
                return Forms.page(targets, call.number("page", 1), Profiles.PAGE,
                    kennel -> new JSONObject().put("id", kennel.getString("id")).put("name", kennel.getString("name")))
                    .put("dog", new JSONObject().put("name", dog.getString("name")));
            }
            default: throw new Call.Fail(400, "Неизвестный раздел");
        }
    }

    private static JSONObject personal(State state, JSONObject account) {
        for (JSONObject kennel : Profiles.kennels(state, account, true)) if (kennel.optBoolean("personal")) return kennel;
        return null;
    }

    private static Object list(Call call, JSONObject account) {
        State state = call.state;
        String kennelId = call.param("kennelId"), status = call.param("status"), purpose = call.param("purpose");
        if (!kennelId.isEmpty()) Profiles.own(state, account, "kennels", kennelId);
        List<String> kennels = new ArrayList<>();
        for (JSONObject kennel : Profiles.kennels(state, account, true)) kennels.add(kennel.getString("id"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject dog : state.records("dogs")) {
            if (!kennels.contains(dog.getString("kennelId")) || !kennelId.isEmpty() && !kennelId.equals(dog.getString("kennelId"))) continue;
            if (!status.isEmpty() && !status.equals(status(dog))) continue;
            // A dog for both sale and breeding is listed under either.
            if ((purpose.equals("FOR_SALE") || purpose.equals("FOR_BREEDING")) && !purpose.equals(dog.getString("purpose")) && !dog.getString("purpose").equals("BOTH")) continue;
            found.add(dog);
        }
        found.sort(Comparator.comparing((JSONObject dog) -> dog.getString("createdAt")).reversed());
        return Forms.page(found, call.number("page", 1), Profiles.PAGE, dog -> {
            JSONArray photos = dog.optJSONArray("photoUrls", new JSONArray());
            return new JSONObject().put("id", dog.getString("id")).put("kennelId", dog.getString("kennelId"))
                .put("photoUrl", photos.isEmpty() ? "" : photos.getString(0)).put("name", dog.getString("name"))
                .put("breedName", Catalog.breedName(state, dog.getString("breed")))
                .put("kennelName", state.find("kennels", "id", dog.getString("kennelId")).getString("name")).put("status", status(dog));
        });
    }

    private static JSONArray fields(State state, JSONObject dog) {
        JSONObject d = dog == null ? new JSONObject() : dog, traits = d.optJSONObject("characteristics", new JSONObject());
        JSONArray out = new JSONArray()
            .put(Forms.field("name", "Кличка", "text", Forms.text(d, "name"), 80))
            .put(Forms.choice("breed", "Порода", "select", Forms.text(d, "breed"), Forms.breedOptions(state)))
            .put(Forms.choice("gender", "Пол", "select", Forms.text(d, "gender"), Forms.options("MALE", "Кобель", "FEMALE", "Сука")))
            .put(Forms.field("birthDate", "Дата рождения", "date", Forms.text(d, "birthDate"), 10))
            .put(Forms.choice("purpose", "Назначение", "select", Forms.text(d, "purpose"),
                Forms.options("FOR_SALE", "Продажа", "FOR_BREEDING", "Вязка", "BOTH", "Продажа и вязка")))
            .put(Forms.choice("status", "Статус", "select", dog == null ? "AVAILABLE" : status(dog),
                Forms.options("AVAILABLE", "Доступна", "RESERVED", "Забронирована", "SOLD", "Продана", "RETIRED", "Убрана из каталога")))
            .put(Forms.field("price", "Цена, ₽ (пусто — по договорённости)", "number", Forms.text(d, "price"), 9))
            .put(Forms.field("color", "Окрас", "text", Forms.text(d, "color"), 60))
            .put(Forms.field("vaccinated", "Вакцинирована", "boolean", d.optBoolean("vaccinated") ? "yes" : "no"))
            .put(Forms.field("description", "Описание", "text", Forms.text(d, "description"), 2000))
            .put(Forms.field("photoUrls", "Фотографии", "photos", d.optJSONArray("photoUrls", new JSONArray()).toString()))
            .put(Forms.field("pedigreeUrl", "Родословная (PDF)", "pdf", Forms.text(d, "pedigreeUrl")))
            .put(Forms.field("weightKg", "Вес, кг", "decimal", Forms.text(traits, "weightKg"), 6))
            .put(Forms.field("heightCm", "Рост в холке, см", "number", Forms.text(traits, "heightCm"), 3))
            .put(Forms.field("chipped", "Чипирована", "boolean", traits.optBoolean("chipped") ? "yes" : "no"));
        for (int i = 0; i < TRAITS.length; i += 3) out.put(Forms.field(TRAITS[i], TRAITS[i + 1], "text", Forms.text(traits, TRAITS[i]), Integer.parseInt(TRAITS[i + 2])));
        return out;
    }

    private static JSONObject refused(String error) { return new JSONObject().put("ok", false).put("error", error); }

    private static Object action(Call call, JSONObject account) {
        switch (call.param("action")) {
            case "save": return save(call, account);
            case "delete": return delete(call, account);
            case "seller": return seller(call, account);
            case "transfer": return transfer(call, account);
            default: throw new Call.Fail(400, "Неизвестное действие");
        }
    }

    private static JSONObject save(Call call, JSONObject account) {
        State state = call.state;
        JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
        String dogId = call.param("dogId");
        JSONObject dog = dogId.isEmpty() ? null : own(state, account, dogId);
        if (dog != null && !dog.getString("kennelId").equals(kennel.getString("id"))) throw new Call.Fail(404, "Собака не найдена");
        if (dog != null && !Forms.revision(dog).equals(call.param("revision")))
            return refused("Карточку изменили в другом окне или на другом устройстве. Отбросьте черновик и перечитайте форму.");
        if (dog != null && !status(dog).equals(call.param("expectedStatus")))
            return refused("Статус собаки изменился: сейчас «" + status(dog) + "». Перечитайте форму.");

        Forms.Check check = new Forms.Check(call);
        String name = check.text("name", 80, "Укажите кличку");
        String breed = check.choice("breed", Forms.ids(Forms.breedOptions(state)), "Выберите породу");
        String gender = check.choice("gender", Arrays.asList("MALE", "FEMALE"), "Выберите пол");
        LocalDate born = check.date("birthDate", "Укажите дату рождения");
        if (born != null && (born.isAfter(LocalDate.now()) || born.isBefore(LocalDate.now().minusYears(25)))) check.fail("birthDate", "Проверьте дату рождения");
        String purpose = check.choice("purpose", Arrays.asList("FOR_SALE", "FOR_BREEDING", "BOTH"), "Выберите назначение");
        String status = check.choice("status", STATUSES, "Выберите статус");
        Long price = check.number("price", Integer.MAX_VALUE, "Цена — целое число рублей");
        String color = check.text("color", 60), description = check.text("description", 2000);
        JSONArray photos = check.photos("photoUrls", account, dog == null ? new JSONArray() : dog.optJSONArray("photoUrls", new JSONArray()));
        String pedigree = check.upload("pedigreeUrl", account, Forms.text(dog, "pedigreeUrl"), true);
        JSONObject traits = new JSONObject().put("chipped", check.yes("chipped"));
        Double weight = check.decimal("weightKg", 150, "Вес — число до 150 кг");
        Long height = check.number("heightCm", 120, "Рост — до 120 см");
        if (weight != null) traits.put("weightKg", weight);
        if (height != null) traits.put("heightCm", height);
        for (int i = 0; i < TRAITS.length; i += 3) {
            String value = check.text(TRAITS[i], Integer.parseInt(TRAITS[i + 2]));
            if (!value.isEmpty()) traits.put(TRAITS[i], value);
        }
        if (!check.ok()) return check.refusal();

        boolean created = dog == null;
        if (created) dog = state.add("dogs", new JSONObject().put("kennelId", kennel.getString("id")).put("createdAt", State.now()).put("revision", 0));
        dog.put("name", name).put("breed", breed).put("gender", gender).put("birthDate", born.toString()).put("purpose", purpose)
            .put("status", status).put("published", status.equals("AVAILABLE") || status.equals("RESERVED"))
            .put("color", color).put("description", description).put("vaccinated", check.yes("vaccinated"))
            .put("photoUrls", photos).put("characteristics", traits).remove("price");
        if (price != null) dog.put("price", price);
        dog.remove("pedigreeUrl");
        if (!pedigree.isEmpty()) dog.put("pedigreeUrl", pedigree);
        Forms.touch(dog);
        return new JSONObject().put("ok", true).put("message", created ? "Собака «" + name + "» добавлена" : "Карточка сохранена").put("dogId", dog.getString("id"));
    }

    private static JSONObject delete(Call call, JSONObject account) {
        State state = call.state;
        JSONObject dog = own(state, account, call.param("dogId"));
        if (!dog.getString("kennelId").equals(call.param("kennelId"))) throw new Call.Fail(404, "Собака не найдена");
        if (!call.param("confirm").equals("УДАЛИТЬ")) return refused("Введите УДАЛИТЬ");
        if (!Forms.revision(dog).equals(call.param("revision"))) return refused("Карточка изменилась. Перечитайте форму перед удалением.");
        if (status(dog).equals("RESERVED") || status(dog).equals("SOLD")) return refused("Забронированную или проданную собаку удалить нельзя.");
        String id = dog.getString("id");
        boolean history = inLitter(state, id) || state.find("wishOffers", "dogId", id) != null;
        for (JSONObject chat : state.records("conversations")) history |= chat.getString("kind").equals("DOG") && id.equals(chat.optString("subject"));
        if (history) {
            dog.put("status", "RETIRED").put("published", false);
            Forms.touch(dog);
            return new JSONObject().put("ok", true).put("message", "У собаки есть история: карточка убрана из каталога, обращения сохранены");
        }
        state.remove("dogs", dog);
        return new JSONObject().put("ok", true).put("message", "Собака «" + dog.getString("name") + "» удалена");
    }

    private static JSONObject seller(Call call, JSONObject account) {
        State state = call.state;
        Forms.Check check = new Forms.Check(call);
        String name = check.text("name", 120, "Укажите имя продавца"), city = check.text("city", 80, "Укажите город");
        String region = check.choice("region", Forms.ids(Forms.regionOptions(state)), "Выберите регион");
        String phone = check.text("phone", 40, "Укажите телефон для покупателей");
        if (!check.ok()) return check.refusal();
        JSONObject seller = personal(state, account);
        if (seller == null) {
            String id = String.valueOf(state.nextId());
            seller = state.add("kennels", new JSONObject().put("id", id).put("ownerId", account.getString("id")).put("slug", Profiles.slug(name, id))
                .put("personal", true).put("published", true).put("verified", false).put("description", "").put("createdAt", State.now()));
        }
        seller.put("name", name).put("city", city).put("region", region).put("phone", phone);
        Forms.touch(seller);
        return new JSONObject().put("ok", true).put("message", "Данные продавца сохранены").put("kennelId", seller.getString("id"));
    }

    private static JSONObject transfer(Call call, JSONObject account) {
        State state = call.state;
        JSONObject dog = own(state, account, call.param("dogId"));
        JSONObject target = Profiles.own(state, account, "kennels", call.param("kennelId"));
        if (target.optBoolean("personal") || target.getString("id").equals(dog.getString("kennelId"))) return refused("Выберите другой свой питомник.");
        if (status(dog).equals("RESERVED")) return refused("Собака забронирована: перенос запрещён.");
        if (inLitter(state, dog.getString("id"))) return refused("Собака связана с помётом: перенос запрещён.");
        for (JSONObject offer : state.records("wishOffers"))
            if (dog.getString("id").equals(offer.optString("dogId")) && offer.getString("status").equals("SENT")) return refused("По собаке есть активное предложение покупателю.");
        dog.put("kennelId", target.getString("id"));
        Forms.touch(dog);
        return new JSONObject().put("ok", true).put("message", "Собака прикреплена к питомнику «" + target.getString("name") + "»");
    }
}

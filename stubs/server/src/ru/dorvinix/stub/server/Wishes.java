// Part of the stand-in server: buyers' wishes for a puppy, the kennels' demand list of them and
// the kennels' offers in answer.
//
// State:
//   "wishes": {id, buyerId, breed (slug), gender (""|MALE|FEMALE), city, maxPrice? (roubles),
//     maxAgeMonths?, text, status OPEN|CLOSED, createdAt, expiresAt (45 days on; an OPEN wish past
//     it counts as expired)}
//   "wishOffers": {id, wishId, kennelId, dogId ("" for none), message, status SENT|ACCEPTED|DECLINED, createdAt}
// A kennel sees the open wishes of its breeds: those named in its profile, its dogs' and its plans'.
// Its plan is the kennel's planTier while it lasts (Billing.tier; else the free "Базовый"; buyers' contacts show on a
// paid tier). Answering needs the kennel to be published, so the buyer can look at it.
//
// Endpoints (the app takes any 2xx as success, so refusals are 4xx {error, fields?}):
//   GET section=breeds&q=&page= → {items:[{id, name}], page, pages}
//   GET section=buyer&page=&offers_<wishId>=N → {items:[wish + offers (20 a page), _count, offersPage], page, pages}
//   GET section=demand&kennelId=K → {access:{planName, canSeeContacts}, total, wishes}
//   GET section=dogs&kennelId=K&wishId=W&page= → {items:[{id, label}], page, pages}
//   POST {action:"create", breedId, gender, city, maxPrice, maxAgeMonths, text} (up to 3 open wishes),
//   {action:"close", id}, {action:"respond", id:<offerId>, answer:"accept"|"decline"},
//   {action:"offer", id:<wishId>, kennelId, dogId, message} → {ok, id?}
package ru.dorvinix.stub.server;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Wishes {
    private static final int OFFERS_PAGE = 20, MAX_OPEN = 3, DAYS = 45;

    private Wishes() {}

    static void register(Server server) {
        server.route("/api/mobile/wishes", call -> call.post() ? action(call, call.account()) : section(call, call.account()));
    }

    private static boolean open(JSONObject wish) {
        return wish.getString("status").equals("OPEN") && Instant.parse(wish.getString("expiresAt")).isAfter(Instant.now());
    }

    private static JSONObject wish(State state, String id) {
        JSONObject wish = id.isEmpty() ? null : state.find("wishes", "id", id);
        if (wish == null) throw new Call.Fail(404, "Пожелание не найдено");
        return wish;
    }

    /** The breeds a kennel answers for: its profile's, its dogs' and its planned litters'. */
    private static Set<String> breeds(State state, JSONObject kennel) {
        Set<String> out = new LinkedHashSet<>();
        for (Object breed : kennel.optJSONArray("breeds", new JSONArray())) out.add(String.valueOf(breed));
        for (JSONObject dog : state.records("dogs")) if (dog.getString("kennelId").equals(kennel.getString("id"))) out.add(dog.getString("breed"));
        for (JSONObject litter : state.records("litters"))
            if (litter.getString("kennelId").equals(kennel.getString("id")) && "planned".equals(litter.optString("status"))) out.add(litter.getString("breed"));
        return out;
    }

    private static JSONObject offerOf(State state, JSONObject wish, JSONObject kennel) {
        for (JSONObject offer : state.records("wishOffers"))
            if (offer.getString("wishId").equals(wish.getString("id")) && offer.getString("kennelId").equals(kennel.getString("id"))) return offer;
        return null;
    }

    private static List<JSONObject> offers(State state, JSONObject wish) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject offer : state.records("wishOffers")) if (offer.getString("wishId").equals(wish.getString("id"))) out.add(offer);
        return out;
    }

    /** What buyer and kennel both see of a wish. */
    private static JSONObject criteria(State state, JSONObject wish) {
        JSONObject out = new JSONObject().put("id", wish.getString("id")).put("status", wish.getString("status"))
            .put("expiresAt", wish.getString("expiresAt")).put("breed", new JSONObject().put("name", Catalog.breedName(state, wish.getString("breed"))))
            .put("gender", wish.getString("gender")).put("city", wish.getString("city")).put("text", wish.getString("text"));
        for (String key : new String[]{"maxPrice", "maxAgeMonths"}) if (wish.has(key)) out.put(key, wish.get(key));
        return out;
    }

    private static String price(JSONObject dog) {
        return dog.has("price") ? NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru")).format(dog.getLong("price")) + " ₽" : "цена по договорённости";
    }

    private static Object section(Call call, JSONObject account) {
        State state = call.state;
        int page = call.number("page", 1);
        switch (call.param("section")) {
            case "breeds": {
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject breed : state.records("breeds")) if (Catalog.contains(breed.getString("name"), call.param("q").trim())) found.add(breed);
                return Forms.page(found, page, Profiles.PAGE, breed -> new JSONObject().put("id", breed.getString("slug")).put("name", breed.getString("name")));
            }
            case "buyer": {
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject wish : state.records("wishes")) if (wish.getString("buyerId").equals(account.getString("id"))) mine.add(wish);
                mine.sort(Comparator.comparing((JSONObject wish) -> wish.getString("createdAt")).reversed());
                return Forms.page(mine, page, Profiles.PAGE, wish -> {
                    List<JSONObject> offers = offers(state, wish);
                    JSONObject slice = Forms.page(offers, call.number("offers_" + wish.getString("id"), 1), OFFERS_PAGE, offer -> {
                        JSONObject kennel = state.find("kennels", "id", offer.getString("kennelId")), dog = state.find("dogs", "id", offer.getString("dogId"));
                        JSONObject shown = new JSONObject().put("id", offer.getString("id")).put("status", offer.getString("status"))
                            .put("message", offer.getString("message")).put("kennel", new JSONObject().put("id", kennel.getString("id")).put("name", kennel.getString("name")));
                        if (dog != null) shown.put("dog", new JSONObject().put("id", dog.getString("id")).put("name", dog.getString("name")).put("price", dog.opt("price")));
                        return shown;
                    });
                    return criteria(state, wish).put("offers", slice.getJSONArray("items")).put("offersPage", slice.getInt("page"))
                        .put("_count", new JSONObject().put("offers", offers.size()));
                });
            }
            case "demand": {
                JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
                Set<String> breeds = breeds(state, kennel);
                boolean paid = Billing.tier(kennel) > 0;
                JSONArray wishes = new JSONArray();
                for (JSONObject wish : state.records("wishes")) {
                    if (!open(wish) || !breeds.contains(wish.getString("breed")) || wish.getString("buyerId").equals(account.getString("id"))) continue;
                    JSONObject buyer = state.find("accounts", "id", wish.getString("buyerId")), offer = offerOf(state, wish, kennel);
                    JSONObject shown = criteria(state, wish).put("buyerName", buyer.optString("name"))
                        .put("myOfferId", offer == null ? "" : offer.getString("id")).put("canRespond", offer == null && kennel.optBoolean("published"));
                    if (paid) shown.put("buyerPhone", buyer.optString("phone")).put("buyerEmail", buyer.getString("email"));
                    wishes.put(shown);
                }
                return new JSONObject().put("access", new JSONObject().put("planName", Cabinet.planName(state, "kennel", kennel)).put("canSeeContacts", paid))
                    .put("total", wishes.length()).put("wishes", wishes);
            }
            case "dogs": {
                JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
                JSONObject wish = wish(state, call.param("wishId"));
                List<JSONObject> fitting = new ArrayList<>();
                for (JSONObject dog : state.records("dogs"))
                    if (dog.getString("kennelId").equals(kennel.getString("id")) && dog.getString("breed").equals(wish.getString("breed")) && Catalog.forSale(dog)
                        && dog.optBoolean("published") && Dogs.status(dog).equals("AVAILABLE") && (wish.getString("gender").isEmpty() || wish.getString("gender").equals(dog.getString("gender")))) fitting.add(dog);
                return Forms.page(fitting, page, Profiles.PAGE, dog -> new JSONObject().put("id", dog.getString("id")).put("label", dog.getString("name") + " · " + price(dog)));
            }
            default: throw new Call.Fail(400, "Неизвестный раздел");
        }
    }

    private static JSONObject action(Call call, JSONObject account) {
        State state = call.state;
        switch (call.param("action")) {
            case "create": {
                if (state.find("breeds", "slug", call.param("breedId")) == null) throw new Call.Fail(400, "Выберите породу");
                int open = 0;
                for (JSONObject wish : state.records("wishes")) if (wish.getString("buyerId").equals(account.getString("id")) && open(wish)) open++;
                if (open >= MAX_OPEN) throw new Call.Fail(409, "Можно держать до трёх открытых пожеланий. Закройте одно из них.");
                Forms.Check check = new Forms.Check(call);
                String gender = check.choice("gender", Arrays.asList("MALE", "FEMALE"), null), city = check.text("city", 80);
                Long price = check.number("maxPrice", 999_999_999, "Бюджет — целое число рублей");
                String age = check.choice("maxAgeMonths", Arrays.asList("3", "6", "12", "24"), null);
                String text = check.text("text", 1000, "Опишите, какого щенка вы ищете");
                if (!check.ok()) throw check.failure();
                Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
                JSONObject wish = state.add("wishes", new JSONObject().put("buyerId", account.getString("id")).put("breed", call.param("breedId"))
                    .put("gender", gender).put("city", city).put("text", text).put("status", "OPEN")
                    .put("createdAt", now.toString()).put("expiresAt", now.plus(DAYS, ChronoUnit.DAYS).toString()));
                if (price != null) wish.put("maxPrice", price);
                if (!age.isEmpty()) wish.put("maxAgeMonths", Integer.parseInt(age));
                return new JSONObject().put("ok", true).put("id", wish.getString("id"));
            }
            case "close": {
                JSONObject wish = wish(state, call.param("id"));
                if (!wish.getString("buyerId").equals(account.getString("id"))) throw new Call.Fail(404, "Пожелание не найдено");
                if (!wish.getString("status").equals("OPEN")) throw new Call.Fail(409, "Пожелание уже закрыто");
                wish.put("status", "CLOSED");
                return new JSONObject().put("ok", true);
            }
            case "respond": {
                JSONObject offer = state.find("wishOffers", "id", call.param("id"));
                JSONObject wish = offer == null ? null : state.find("wishes", "id", offer.getString("wishId"));
                if (wish == null || !wish.getString("buyerId").equals(account.getString("id"))) throw new Call.Fail(404, "Предложение не найдено");
                if (!open(wish) || !offer.getString("status").equals("SENT")) throw new Call.Fail(409, "На это предложение уже нельзя ответить");
                String answer = call.param("answer");
                if (!answer.equals("accept") && !answer.equals("decline")) throw new Call.Fail(400, "Неизвестный ответ");
                offer.put("status", answer.equals("accept") ? "ACCEPTED" : "DECLINED");
                return new JSONObject().put("ok", true);
            }
            case "offer": {
                JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
                if (!kennel.optBoolean("published")) throw new Call.Fail(403, "Опубликуйте питомник, чтобы отвечать покупателям");
                JSONObject wish = wish(state, call.param("id"));
                if (!open(wish) || !breeds(state, kennel).contains(wish.getString("breed")) || wish.getString("buyerId").equals(account.getString("id")))
                    throw new Call.Fail(404, "Пожелание закрыто или не подходит питомнику");
                if (offerOf(state, wish, kennel) != null) throw new Call.Fail(409, "Вы уже отправили предложение");
                String dogId = call.param("dogId");
                JSONObject dog = dogId.isEmpty() ? null : state.find("dogs", "id", dogId);
                if (!dogId.isEmpty() && (dog == null || !dog.getString("kennelId").equals(kennel.getString("id")) || !dog.getString("breed").equals(wish.getString("breed"))))
                    throw new Call.Fail(400, "Выберите собаку этой породы из своего питомника");
                Forms.Check check = new Forms.Check(call);
                String message = check.text("message", 1000, "Напишите сообщение покупателю");
                if (!check.ok()) throw new Call.Fail(400, check.fields.getString("message"), check.fields);
                JSONObject offer = state.add("wishOffers", new JSONObject().put("wishId", wish.getString("id")).put("kennelId", kennel.getString("id"))
                    .put("dogId", dogId).put("message", message).put("status", "SENT").put("createdAt", State.now()));
                return new JSONObject().put("ok", true).put("id", offer.getString("id"));
            }
            default: throw new Call.Fail(400, "Неизвестное действие");
        }
    }
}

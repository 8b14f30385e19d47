// Part of the stand-in server: the account's activity (/api/mobile/activity): service bookings,
// notifications, buyers' purchase requests as the kennel answers them, and mating requests between
// kennels. The screens take any 2xx as success, so a refusal is a 4xx {error, fields?}.
//
// State:
//   "bookings": {id, requestId (the app's idempotency key), slotId, offerId, providerId,
//     customerId, petName, cancelledBy ("" while active, CUSTOMER or PROVIDER), createdAt}. The slot
//     (see Services) gives its time and price; a cancelled booking frees it.
//   "notifications": {id, accountId, title, context, body, href (an in-app path), createdAt,
//     readAt (null while unread)}. Made by notify() when the other side does something: a booking
//     or its cancellation, a purchase request (Requests) and its answer, a mating request, its
//     answer, withdrawal and closing.
//   "matingRequests": {id, fromKennelId, toKennelId, dogId, targetDogId, message, responseMsg,
//     status PENDING|ACCEPTED|DECLINED|CANCELLED|COMPLETED, createdAt, updatedAt}. The receiver
//     (toKennel's owner) accepts or declines a PENDING one; the sender may withdraw it (CANCELLED);
//     either side closes an ACCEPTED one as COMPLETED or CANCELLED. Each has its conversation:
//     kind MATING, id the request's id, both owners; it closes when the request is declined or
//     cancelled.
//   "saleRequests": see Requests. Accepting one reserves the dog (its status RESERVED, see Dogs) and
//     declines the dog's other pending requests; a decline closes the request's conversation.
//
// GET by section (PAGE a page, newest first):
//   profiles&kind=kennel|provider → {items:[{id, name, city}], page, pages}: the caller's profiles
//     (a private seller's own kennel included: it answers its buyers too).
//   bookings[&providerId=P] → {items:[{id, offerName, cancelledBy, upcoming, time, priceRubles,
//     customerName, providerName, petName, address}], page, pages}: the caller's bookings, or with
//     providerId those of the caller's provider. The address is the provider's city and region.
//   schedule&slug=S&offerId=O → {offer:{name, providerName, city, address}, slots:[{id, time,
//     priceRubles}]}: the free future slots of a published offer.
//   notifications&unread=true|false → {unread, items:[{id, title, context, body, readAt}], page, pages}
//   sales&kennelId=K&id=(""|I) → {items:[{id, dog:{name}, status, message, buyer:{name}}], page,
//     pages} or {item:{…, buyer:{name, phone}, responseMsg}}
//   mating&kennelId=K&direction=incoming|outgoing → {items:[{id, dog:{name}, partner:{name}, status,
//     message}], page, pages}; mating&kennelId=K&id=I → {item:{id, status, fromKennel:{name},
//     dog:{name, breed:{name}}, toKennel:{name}, targetDog, message, responseMsg}, receiver}
//   options&kind=mine|kennels|partners&kennelId&dogId&toKennelId&q → {items:[{id, label}], page, pages}:
//     the kennel's published dogs available for breeding; published kennels of others with a
//     partner for that dog (same breed, other sex); that kennel's partners.
// POST by action → {ok} (openNotice → {ok, href}): book {slug, offerId, slotId, requestId, petName,
//   name, city, address (the offer as the customer saw it)}, cancelBooking {id, providerId}, openNotice
//   {id} (also reads it), readNotice {id}, readAllNotices, answerSale {kennelId, id, answer, responseMsg},
//   answerMating {kennelId, id, answer, responseMsg}, cancelMating {kennelId, id}, closeMating
//   {kennelId, id, outcome}, sendMating {kennelId, dogId, toKennelId, targetDogId, message}.
package ru.dorvinix.stub.server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves one route: a POST goes to action, which switches on the action parameter, and any other
 * request goes to section, which switches on the section parameter; both get the caller's account
 * from call.account(). Reads gather records from the shared State, mostly through newest, and hand
 * them to Forms.page with PAGE and a mapper that shapes each item. Each write action throws its
 * Call.Fail refusals before its first change to State, then changes records in place and ends by
 * calling notify for the other side. Sale and mating changes also post into and close
 * conversations through Chats, and accepting a sale reserves the dog.
 */
final class Activity {
    /**
     * Messages are limited in code points (MAX_MESSAGE) but pet names in UTF-16 chars (MAX_PET),
     * so an emoji counts once in a message and twice in a pet name.
     */
    private static final int PAGE = 10, MAX_MESSAGE = 1000, MAX_PET = 80;

    private Activity() {}

    static void register(Server server) {
        // A POST is an action and answers with ok; every other method reads a section.
        server.route("/api/mobile/activity", call -> call.post() ? action(call, call.account()) : section(call, call.account()));
    }

    /** A notice for the account about what the other side did. */
    static void notify(State state, String accountId, String title, String context, String body, String href) {
        // readAt starts as JSONObject.NULL, which the notifications section and the read actions
        // test with isNull to tell unread notices; the record gets from state.add the id that
        // newest later sorts on.
        state.add("notifications", new JSONObject().put("accountId", accountId).put("title", title).put("context", context)
            .put("body", body).put("href", href).put("createdAt", State.now()).put("readAt", JSONObject.NULL));
    }

    /**
     * An account that no longer exists, or has no name, shows as an empty name rather than failing
     * the list.
     */
    private static String name(State state, String accountId) {
        JSONObject account = state.find("accounts", "id", accountId);
        return account == null ? "" : account.optString("name");
    }

    /**
     * The length is counted in code points, so a surrogate pair counts once: 1000 emoji pass, 1001
     * characters of any kind fail, with a field error under the same key the text came from.
     */
    private static String message(Call call, String key) {
        String text = call.param(key);
        if (text.codePointCount(0, text.length()) > MAX_MESSAGE) throw new Call.Fail(400, "Сообщение — не длиннее 1000 символов.", Call.field(key, "Не длиннее 1000 символов"));
        return text;
    }

    /** Records of a list that match, newest (highest id) first. */
    private static List<JSONObject> newest(State state, String list, Predicate<JSONObject> which) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject record : state.records(list)) if (which.test(record)) out.add(record);
        out.sort(Comparator.comparingLong((JSONObject record) -> Long.parseLong(record.getString("id"))).reversed());
        return out;
    }

    private static Object section(Call call, JSONObject account) {
        State state = call.state;
        String me = account.getString("id");
        // One page number serves every list section below; options reads it again on its own.
        int page = call.number("page", 1);
        switch (call.param("section")) {
            case "profiles": {
                String list = Profiles.list(call.param("kind"));
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject profile : state.records(list)) if (profile.getString("ownerId").equals(me)) mine.add(profile);
                // Profiles are sorted by name in String order, not newest first: by code point and
                // case-sensitive, so capitals come before lower-case letters, Cyrillic ones
                // included.
                mine.sort(Comparator.comparing((JSONObject profile) -> profile.getString("name")));
                return Forms.page(mine, page, PAGE, profile -> new JSONObject().put("id", profile.getString("id"))
                    .put("name", profile.getString("name")).put("city", profile.optString("city")));
            }
            case "bookings": {
                String providerId = call.param("providerId");
                // With a providerId the caller must own that provider; the returned profile is not
                // used, only the check. Without one, the caller's own bookings as a customer are
                // listed.
                if (!providerId.isEmpty()) Profiles.own(state, account, "providers", providerId);
                List<JSONObject> found = newest(state, "bookings", booking -> providerId.isEmpty()
                    ? booking.getString("customerId").equals(me) : booking.getString("providerId").equals(providerId));
                return Forms.page(found, page, PAGE, booking -> {
                    JSONObject slot = state.find("slots", "id", booking.getString("slotId"));
                    JSONObject provider = state.find("providers", "id", booking.getString("providerId"));
                    // upcoming is worked out from the slot's start at each read, apart from
                    // cancelledBy, so a cancelled booking in the future still reports upcoming
                    // true.
                    return new JSONObject().put("id", booking.getString("id")).put("offerName", state.find("services", "id", booking.getString("offerId")).getString("name"))
                        .put("cancelledBy", booking.getString("cancelledBy")).put("upcoming", Services.start(slot).isAfter(Instant.now()))
                        .put("time", Services.time(slot)).put("priceRubles", slot.getLong("priceRubles"))
                        .put("customerName", name(state, booking.getString("customerId"))).put("providerName", provider.getString("name"))
                        .put("petName", booking.getString("petName")).put("address", address(provider));
                });
            }
            case "schedule": {
                // found holds the provider and then the offer; a missing or unpublished pair ends
                // the call with 404 before any slot is read.
                JSONObject[] found = bookable(state, call.param("slug"), call.param("offerId"));
                JSONArray slots = new JSONArray();
                // Only future slots of this offer for which Services.booking finds no booking are
                // offered.
                for (JSONObject slot : Services.future(state, found[1])) if (Services.booking(state, slot) == null)
                    slots.put(new JSONObject().put("id", slot.getString("id")).put("time", Services.time(slot)).put("priceRubles", slot.getLong("priceRubles")));
                return new JSONObject().put("offer", shownOffer(found[0], found[1])).put("slots", slots);
            }
            case "notifications": {
                // Any value but the exact text true lists read and unread notices alike.
                boolean unread = call.param("unread").equals("true");
                List<JSONObject> all = newest(state, "notifications", notice -> notice.getString("accountId").equals(me));
                // The unread count is taken over all the account's notices before filtering and
                // paging, so it is the same on every page: with 3 unread among 25, page 3 of the
                // full list still reports unread 3.
                long count = all.stream().filter(notice -> notice.isNull("readAt")).count();
                if (unread) all.removeIf(notice -> !notice.isNull("readAt"));
                return Forms.page(all, page, PAGE, notice -> new JSONObject().put("id", notice.getString("id")).put("title", notice.getString("title"))
                    .put("context", notice.getString("context")).put("body", notice.getString("body")).put("readAt", notice.get("readAt")))
                    .put("unread", count);
            }
            case "sales": {
                JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
                // An empty id asks for the kennel's list; any other id asks for one request in
                // detail.
                if (call.param("id").isEmpty())
                    return Forms.page(newest(state, "saleRequests", request -> request.getString("kennelId").equals(kennel.getString("id"))), page, PAGE, request -> sale(state, request));
                JSONObject request = state.find("saleRequests", "id", call.param("id"));
                // A request of another kennel gets the same 404 as an unknown id.
                if (request == null || !request.getString("kennelId").equals(kennel.getString("id"))) throw new Call.Fail(404, "Заявка не найдена");
                JSONObject item = sale(state, request).put("responseMsg", request.optString("responseMsg"));
                // The buyer's phone is added only in the detail view, read from the account record
                // at request time.
                item.getJSONObject("buyer").put("phone", state.find("accounts", "id", request.getString("buyerId")).optString("phone"));
                return new JSONObject().put("item", item);
            }
            case "mating": {
                JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
                String id = kennel.getString("id");
                if (!call.param("id").isEmpty()) {
                    JSONObject request = mating(state, id, call.param("id"));
                    JSONObject item = new JSONObject().put("id", request.getString("id")).put("status", request.getString("status"))
                        .put("fromKennel", named(state.find("kennels", "id", request.getString("fromKennelId"))))
                        .put("toKennel", named(state.find("kennels", "id", request.getString("toKennelId"))))
                        .put("dog", dog(state, request.getString("dogId"))).put("targetDog", dog(state, request.getString("targetDogId")))
                        .put("message", request.getString("message")).put("responseMsg", request.optString("responseMsg"));
                    // receiver is true when the caller's kennel received the request, the side
                    // changeMating lets answer; the sending side is the one allowed to withdraw.
                    return new JSONObject().put("item", item).put("receiver", request.getString("toKennelId").equals(id));
                }
                // Any direction but outgoing lists incoming requests.
                boolean outgoing = call.param("direction").equals("outgoing");
                // The dog shown is the listing kennel's own in both directions: dogId for requests
                // it sent, targetDogId for ones it received; the partner is the kennel at the
                // other end.
                return Forms.page(newest(state, "matingRequests", request -> request.getString(outgoing ? "fromKennelId" : "toKennelId").equals(id)), page, PAGE,
                    request -> new JSONObject().put("id", request.getString("id")).put("status", request.getString("status")).put("message", request.getString("message"))
                        .put("dog", named(state.find("dogs", "id", request.getString(outgoing ? "dogId" : "targetDogId"))))
                        .put("partner", named(state.find("kennels", "id", request.getString(outgoing ? "toKennelId" : "fromKennelId")))));
            }
            case "options": return options(call, account);
            default: throw new Call.Fail(400, "Неизвестный раздел");
        }
    }

    /**
     * A missing record gives an empty name, so a list still shows requests whose dog or kennel is
     * gone.
     */
    private static JSONObject named(JSONObject record) { return new JSONObject().put("name", record == null ? "" : record.getString("name")); }

    /**
     * Unlike named alone, a missing dog becomes JSON null here rather than an empty name.
     */
    private static Object dog(State state, String id) {
        JSONObject dog = state.find("dogs", "id", id);
        return dog == null ? JSONObject.NULL : named(dog).put("breed", new JSONObject().put("name", Catalog.breedName(state, dog.getString("breed"))));
    }

    /**
     * The address is the provider's region alone; this same value is shown in schedules and
     * bookings and compared when booking.
     */
    private static String address(JSONObject provider) { return provider.getString("region"); }

    /**
     * schedule sends this object and book rebuilds it to compare with what the customer echoes
     * back, so any field added here also becomes part of that check.
     */
    private static JSONObject shownOffer(JSONObject provider, JSONObject offer) {
        return new JSONObject().put("name", offer.getString("name")).put("providerName", provider.getString("name"))
            .put("city", provider.getString("city")).put("address", address(provider));
    }

    /** The published provider of that address and its published offer: {provider, offer}. */
    private static JSONObject[] bookable(State state, String slug, String offerId) {
        // One 404 covers an unknown slug or offer, either one unpublished, and an offer of a
        // different provider, so a slug cannot be used to book another provider's offer.
        JSONObject provider = state.find("providers", "slug", slug), offer = state.find("services", "id", offerId);
        if (provider == null || !provider.optBoolean("published") || offer == null || !offer.optBoolean("published")
            || !offer.getString("providerId").equals(provider.getString("id"))) throw new Call.Fail(404, "Услуга не найдена");
        return new JSONObject[]{provider, offer};
    }

    /**
     * Only the buyer's name goes into list items; the sales detail adds the phone and the seller's
     * reply.
     */
    private static JSONObject sale(State state, JSONObject request) {
        return new JSONObject().put("id", request.getString("id")).put("status", request.getString("status")).put("message", request.getString("message"))
            .put("dog", named(state.find("dogs", "id", request.getString("dogId"))))
            .put("buyer", new JSONObject().put("name", name(state, request.getString("buyerId"))));
    }

    /** A mating request the kennel sent or received; 404 for any other. */
    private static JSONObject mating(State state, String kennelId, String id) {
        // && binds tighter than ||, so this refuses a missing request or one whose sending and
        // receiving kennels both differ from the caller's.
        JSONObject request = state.find("matingRequests", "id", id);
        if (request == null || !request.getString("fromKennelId").equals(kennelId) && !request.getString("toKennelId").equals(kennelId))
            throw new Call.Fail(404, "Заявка не найдена");
        return request;
    }

    // ----- mating choices -----

    private static boolean breeding(State state, JSONObject dog) {
        // A dog can be offered for mating when the catalog shows it, its status is AVAILABLE and
        // its purpose is anything but FOR_SALE.
        return Catalog.visible(state, dog) && Dogs.status(dog).equals("AVAILABLE") && !dog.getString("purpose").equals("FOR_SALE");
    }

    private static boolean partners(JSONObject dog, JSONObject other) {
        // Same breed and different gender; the test is symmetric, so either dog may be passed
        // first.
        return dog.getString("breed").equals(other.getString("breed")) && !dog.getString("gender").equals(other.getString("gender"));
    }

    /** The kennel's dogs for breeding, or with a partner for the dog only those that suit it. */
    private static List<JSONObject> breedingDogs(State state, String kennelId, JSONObject partnerOf) {
        // With partnerOf null every breeding dog of the kennel is returned; otherwise only those
        // that pair with it.
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject dog : state.records("dogs"))
            if (dog.getString("kennelId").equals(kennelId) && breeding(state, dog) && (partnerOf == null || partners(partnerOf, dog))) out.add(dog);
        return out;
    }

    private static JSONObject ownBreedingDog(State state, JSONObject kennel, String dogId) {
        // A dog of another kennel, an unknown id, and an own dog that is reserved or for sale all
        // get the same 400.
        for (JSONObject dog : breedingDogs(state, kennel.getString("id"), null)) if (dog.getString("id").equals(dogId)) return dog;
        throw new Call.Fail(400, "Выберите свою собаку, доступную для вязки");
    }

    private static Object options(Call call, JSONObject account) {
        State state = call.state;
        // Every kind needs a kennel the caller owns; kennels and partners also need a dog of it
        // that can breed, chosen in the step before.
        JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
        String q = call.param("q");
        List<JSONObject> found = new ArrayList<>();
        switch (call.param("kind")) {
            case "mine":
                found.addAll(breedingDogs(state, kennel.getString("id"), null));
                break;
            case "kennels": {
                JSONObject dog = ownBreedingDog(state, kennel, call.param("dogId"));
                // A kennel qualifies when it is published, belongs to someone else and has at
                // least one breeding dog that pairs with the chosen one; each kennel's dogs are
                // scanned again for this.
                for (JSONObject other : state.records("kennels"))
                    if (other.optBoolean("published") && !other.getString("ownerId").equals(account.getString("id"))
                        && !breedingDogs(state, other.getString("id"), dog).isEmpty()) found.add(other);
                break;
            }
            case "partners": {
                JSONObject dog = ownBreedingDog(state, kennel, call.param("dogId"));
                found.addAll(breedingDogs(state, call.param("toKennelId"), dog));
                // toKennelId is not checked for ownership, so dogs in any kennel of the caller are
                // dropped here instead: with toKennelId naming the caller's second kennel the list
                // comes back empty.
                found.removeIf(other -> state.find("kennels", "id", other.getString("kennelId")).getString("ownerId").equals(account.getString("id")));
                break;
            }
            default: throw new Call.Fail(400, "Неизвестный шаг");
        }
        // Dog labels show the breed, kennel labels the city.
        boolean dogs = !call.param("kind").equals("kennels");
        // The search runs on names after the kind has picked its records; an empty q keeps them
        // all.
        found.removeIf(record -> !q.isEmpty() && !Catalog.contains(record.getString("name"), q));
        return Forms.page(found, call.number("page", 1), PAGE, record -> new JSONObject().put("id", record.getString("id")).put("label",
            record.getString("name") + " · " + (dogs ? Catalog.breedName(state, record.getString("breed")) : record.optString("city"))));
    }

    // ----- actions -----

    private static JSONObject action(Call call, JSONObject account) {
        State state = call.state;
        String me = account.getString("id");
        switch (call.param("action")) {
            case "book": return book(call, account);
            case "cancelBooking": {
                JSONObject booking = state.find("bookings", "id", call.param("id"));
                String providerId = call.param("providerId");
                if (!providerId.isEmpty()) Profiles.own(state, account, "providers", providerId);
                // With a providerId the booking is cancelled on the provider's side, otherwise on
                // the caller's own as a customer; a booking outside that scope gets the same 404
                // as an unknown id.
                if (booking == null || (providerId.isEmpty() ? !booking.getString("customerId").equals(me) : !booking.getString("providerId").equals(providerId)))
                    throw new Call.Fail(404, "Запись не найдена");
                JSONObject slot = state.find("slots", "id", booking.getString("slotId"));
                // Only an active booking whose slot starts strictly after now can be cancelled; a
                // second cancel, or one at the start time, gets 409.
                if (!booking.getString("cancelledBy").isEmpty() || !Services.start(slot).isAfter(Instant.now()))
                    throw new Call.Fail(409, "Отменить можно только предстоящую запись");
                // Who cancelled follows from whether providerId was sent, and the notice goes to
                // the other side: a customer's cancel tells the provider's owner, a provider's
                // cancel tells the customer.
                booking.put("cancelledBy", providerId.isEmpty() ? "CUSTOMER" : "PROVIDER");
                JSONObject provider = state.find("providers", "id", booking.getString("providerId"));
                String offer = state.find("services", "id", booking.getString("offerId")).getString("name");
                if (providerId.isEmpty()) notify(state, provider.getString("ownerId"), "Клиент отменил запись", provider.getString("name"),
                    name(state, me) + " отменил(а) запись «" + offer + "» на " + Services.time(slot), "/account/service-bookings?providerId=" + provider.getString("id"));
                else notify(state, booking.getString("customerId"), "Запись отменена поставщиком", provider.getString("name"),
                    "«" + offer + "» на " + Services.time(slot) + " не состоится", "/account/bookings");
                return new JSONObject().put("ok", true);
            }
            case "openNotice": case "readNotice": {
                JSONObject notice = state.find("notifications", "id", call.param("id"));
                if (notice == null || !notice.getString("accountId").equals(me)) throw new Call.Fail(404, "Уведомление не найдено");
                // readAt is set only the first time, so opening a notice already read keeps its
                // original read time.
                if (notice.isNull("readAt")) notice.put("readAt", State.now());
                // Both actions mark the notice read; only openNotice returns its href, readNotice
                // an empty one.
                return new JSONObject().put("ok", true).put("href", call.param("action").equals("openNotice") ? notice.getString("href") : "");
            }
            case "readAllNotices":
                // Marks every unread notice of the caller; with none it still answers ok.
                for (JSONObject notice : state.records("notifications"))
                    if (notice.getString("accountId").equals(me) && notice.isNull("readAt")) notice.put("readAt", State.now());
                return new JSONObject().put("ok", true);
            case "answerSale": return answerSale(call, account);
            case "sendMating": return sendMating(call, account);
            case "answerMating": case "cancelMating": case "closeMating": return changeMating(call, account);
            default: throw new Call.Fail(400, "Неизвестное действие");
        }
    }

    private static JSONObject book(Call call, JSONObject account) {
        State state = call.state;
        String me = account.getString("id");
        JSONObject[] found = bookable(state, call.param("slug"), call.param("offerId"));
        JSONObject provider = found[0], offer = found[1];
        String requestId = call.param("requestId");
        // The requestId is what the resend match below keys on, so a booking without one is
        // refused.
        if (requestId.isEmpty()) throw new Call.Fail(400, "Обновите страницу записи");
        // A repeated request (the app resends it after a lost answer) is the booking it made.
        for (JSONObject earlier : state.records("bookings"))
            if (earlier.getString("customerId").equals(me) && earlier.getString("requestId").equals(requestId)) {
                // Reusing a key for a different slot is refused rather than making a second
                // booking.
                if (!earlier.getString("slotId").equals(call.param("slotId"))) throw new Call.Fail(409, "Эта запись уже отправлена на другое время");
                return new JSONObject().put("ok", true).put("id", earlier.getString("id"));
            }
        // These checks come after the resend match, so a resend whose slot is now taken by its own
        // booking returns that booking instead of failing with 409 at the taken check.
        if (provider.getString("ownerId").equals(me)) throw new Call.Fail(400, "Нельзя записаться к своему профилю");
        JSONObject slot = state.find("slots", "id", call.param("slotId"));
        // The slot must belong to this offer and start after now, else 404; a valid slot that is
        // already booked gets 409 next.
        if (slot == null || !slot.getString("offerId").equals(offer.getString("id")) || !Services.start(slot).isAfter(Instant.now()))
            throw new Call.Fail(404, "Это время недоступно. Выберите другое.");
        if (Services.booking(state, slot) != null) throw new Call.Fail(409, "Это время уже заняли. Выберите другое.");
        JSONObject shown = shownOffer(provider, offer);
        // The customer echoes name, city and address as seen; any difference from the current
        // values, such as a provider whose region changed after the schedule loaded, refuses the
        // booking with 409.
        for (String key : new String[]{"name", "city", "address"})
            if (!shown.getString(key).equals(call.param(key))) throw new Call.Fail(409, "Данные услуги изменились. Обновите страницу и проверьте запись.");
        String pet = call.param("petName");
        // The pet name is checked after the slot, so a taken slot is reported before an empty
        // name.
        if (pet.isEmpty()) throw new Call.Fail(400, "Введите кличку питомца", Call.field("petName", "Введите кличку питомца"));
        if (pet.length() > MAX_PET) throw new Call.Fail(400, "Кличка — не длиннее 80 символов", Call.field("petName", "Не длиннее 80 символов"));
        // An empty cancelledBy marks the booking active; the slot's time and price are not copied
        // and stay with the slot.
        JSONObject booking = state.add("bookings", new JSONObject().put("requestId", requestId).put("slotId", slot.getString("id"))
            .put("offerId", offer.getString("id")).put("providerId", provider.getString("id")).put("customerId", me)
            .put("petName", pet).put("cancelledBy", "").put("createdAt", State.now()));
        // The provider's owner is told; the customer's name comes from the account and may be
        // empty.
        notify(state, provider.getString("ownerId"), "Новая запись", provider.getString("name"),
            account.optString("name") + " записал(а) питомца «" + pet + "» на «" + offer.getString("name") + "», " + Services.time(slot),
            "/account/service-bookings?providerId=" + provider.getString("id"));
        // The answer has the same shape as the resend branch, so the app gets the id either way.
        return new JSONObject().put("ok", true).put("id", booking.getString("id"));
    }

    private static JSONObject answerSale(Call call, JSONObject account) {
        State state = call.state;
        JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
        JSONObject request = state.find("saleRequests", "id", call.param("id"));
        // A request of another kennel gets the same 404 as an unknown one; only a PENDING one can
        // be answered.
        if (request == null || !request.getString("kennelId").equals(kennel.getString("id"))) throw new Call.Fail(404, "Заявка не найдена");
        if (!request.getString("status").equals("PENDING")) throw new Call.Fail(409, "На эту заявку уже ответили");
        // The reply is length-checked before the answer is validated, so an overlong reply fails
        // first even with an unknown answer.
        String answer = call.param("answer"), reply = message(call, "responseMsg");
        if (!answer.equals("ACCEPTED") && !answer.equals("DECLINED")) throw new Call.Fail(400, "Неизвестный ответ");
        JSONObject dog = state.find("dogs", "id", request.getString("dogId"));
        if (answer.equals("ACCEPTED")) {
            // Acceptance needs the dog AVAILABLE at answer time; otherwise 409 and nothing has
            // changed yet.
            if (!Dogs.status(dog).equals("AVAILABLE")) throw new Call.Fail(409, "Собака уже забронирована или продана");
            dog.put("status", "RESERVED");
            Forms.touch(dog);
            // Every other PENDING request for the same dog is declined with a fixed reply, so each
            // of those buyers gets that reply in their conversation, a closed conversation and a
            // notice.
            for (JSONObject other : state.records("saleRequests"))
                if (other != request && other.getString("dogId").equals(dog.getString("id")) && other.getString("status").equals("PENDING"))
                    answered(state, account, other, dog, "DECLINED", "Собака зарезервирована за другим покупателем.");
        }
        // The answered request is updated last, after the competing ones were declined.
        answered(state, account, request, dog, answer, reply);
        return new JSONObject().put("ok", true);
    }

    /** Records the seller's answer, posts a reply into the request's conversation and tells the buyer. */
    private static void answered(State state, JSONObject seller, JSONObject request, JSONObject dog, String answer, String reply) {
        // The reply is stored even when empty, but posted to the conversation only when it has
        // text.
        request.put("status", answer).put("responseMsg", reply).put("updatedAt", State.now());
        JSONObject chat = Chats.find(state, "SALE", request.getString("id"));
        if (chat != null && !reply.isEmpty()) Chats.post(state, chat, seller, reply);
        // Only a decline closes the conversation; after an acceptance it stays open.
        if (chat != null && answer.equals("DECLINED")) chat.put("open", false);
        // With no reply text the buyer gets a default body chosen by the answer.
        notify(state, request.getString("buyerId"), answer.equals("ACCEPTED") ? "Заявка на покупку принята" : "Заявка на покупку отклонена", dog.getString("name"),
            reply.isEmpty() ? (answer.equals("ACCEPTED") ? "Собака зарезервирована за вами." : "Продавец отклонил заявку.") : reply,
            "/dashboard/purchases/" + request.getString("id"));
    }

    private static JSONObject sendMating(Call call, JSONObject account) {
        State state = call.state;
        JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
        // The caller's dog must pass the same breeding test that is then applied to the partner's
        // dog.
        JSONObject dog = ownBreedingDog(state, kennel, call.param("dogId"));
        JSONObject partner = state.find("kennels", "id", call.param("toKennelId")), target = state.find("dogs", "id", call.param("targetDogId"));
        // One 404 covers an unknown or unpublished kennel, a kennel of the caller's own, a dog
        // outside that kennel and a dog that cannot breed now.
        if (partner == null || !partner.optBoolean("published") || partner.getString("ownerId").equals(account.getString("id"))
            || target == null || !target.getString("kennelId").equals(partner.getString("id")) || !breeding(state, target))
            throw new Call.Fail(404, "Собака-партнёр недоступна для вязки");
        // Two dogs that can both breed but do not form a pair get a 400 instead.
        if (!partners(dog, target)) throw new Call.Fail(400, "Для вязки нужна собака той же породы и другого пола");
        String text = message(call, "message");
        // Only a PENDING or ACCEPTED request with this dog as sender and this target blocks a new
        // one; once declined, cancelled or completed, the pair can be asked again.
        for (JSONObject earlier : state.records("matingRequests"))
            if (earlier.getString("dogId").equals(dog.getString("id")) && earlier.getString("targetDogId").equals(target.getString("id"))
                && (earlier.getString("status").equals("PENDING") || earlier.getString("status").equals("ACCEPTED")))
                throw new Call.Fail(409, "Заявка на эту пару уже отправлена");
        JSONObject request = state.add("matingRequests", new JSONObject().put("fromKennelId", kennel.getString("id")).put("toKennelId", partner.getString("id"))
            .put("dogId", dog.getString("id")).put("targetDogId", target.getString("id")).put("message", text).put("responseMsg", "")
            .put("status", "PENDING").put("createdAt", State.now()).put("updatedAt", State.now()));
        // The conversation between the two owners opens at once, keyed by the request's id, and
        // the sender's message, when given, becomes its first post.
        JSONObject chat = Chats.start(state, "MATING", request.getString("id"), "Вязка: " + dog.getString("name") + " и " + target.getString("name"),
            account.getString("id"), partner.getString("ownerId"));
        if (!text.isEmpty()) Chats.post(state, chat, account, text);
        notify(state, partner.getString("ownerId"), "Новая заявка на вязку", partner.getString("name"),
            "Питомник «" + kennel.getString("name") + "» предлагает вязку: " + dog.getString("name") + " и " + target.getString("name"),
            "/account/mating?kennelId=" + partner.getString("id") + "&id=" + request.getString("id"));
        return new JSONObject().put("ok", true).put("id", request.getString("id"));
    }

    private static JSONObject changeMating(Call call, JSONObject account) {
        State state = call.state;
        JSONObject kennel = Profiles.own(state, account, "kennels", call.param("kennelId"));
        JSONObject request = mating(state, kennel.getString("id"), call.param("id"));
        // mating has already limited the request to the caller's kennel, so receiver false means
        // the caller's kennel sent it.
        boolean receiver = request.getString("toKennelId").equals(kennel.getString("id"));
        String action = call.param("action"), status = request.getString("status"), next;
        String title, reply = "";
        if (action.equals("answerMating")) {
            // Answering: only the receiver, only while PENDING, and the reply is stored on the
            // request.
            if (!receiver) throw new Call.Fail(403, "Ответить может только получатель заявки");
            if (!status.equals("PENDING")) throw new Call.Fail(409, "На эту заявку уже ответили");
            next = call.param("answer");
            if (!next.equals("ACCEPTED") && !next.equals("DECLINED")) throw new Call.Fail(400, "Неизвестный ответ");
            reply = message(call, "responseMsg");
            request.put("responseMsg", reply);
            title = next.equals("ACCEPTED") ? "Заявка на вязку принята" : "Заявка на вязку отклонена";
        } else if (action.equals("cancelMating")) {
            // Withdrawing: only the sender, only while PENDING; no reply text is taken.
            if (receiver) throw new Call.Fail(403, "Отозвать может только отправитель заявки");
            if (!status.equals("PENDING")) throw new Call.Fail(409, "Отозвать можно только заявку, которая ждёт ответа");
            next = "CANCELLED";
            title = "Заявка на вязку отозвана";
        } else {
            // Closing: either side, only once ACCEPTED, with outcome COMPLETED or CANCELLED.
            if (!status.equals("ACCEPTED")) throw new Call.Fail(409, "Завершить можно только принятую заявку");
            next = call.param("outcome");
            if (!next.equals("COMPLETED") && !next.equals("CANCELLED")) throw new Call.Fail(400, "Неизвестный итог");
            title = next.equals("COMPLETED") ? "Вязка завершена" : "Вязка отменена";
        }
        // Every refusal above is thrown before this write, so a refused change leaves status and
        // updatedAt as they were.
        request.put("status", next).put("updatedAt", State.now());
        JSONObject chat = Chats.find(state, "MATING", request.getString("id"));
        // reply is set only when answering, so a withdrawal or a close posts nothing.
        if (chat != null && !reply.isEmpty()) Chats.post(state, chat, account, reply);
        // A decline, a withdrawal or a close as CANCELLED closes the conversation; ACCEPTED and
        // COMPLETED leave it open.
        if (chat != null && (next.equals("DECLINED") || next.equals("CANCELLED"))) chat.put("open", false);
        // The notice goes to the owner of the kennel at the other end from the caller's.
        JSONObject other = state.find("kennels", "id", request.getString(receiver ? "fromKennelId" : "toKennelId"));
        // A missing dog gives an empty name in the pair text rather than failing.
        String pair = named(state.find("dogs", "id", request.getString("dogId"))).getString("name") + " и "
            + named(state.find("dogs", "id", request.getString("targetDogId"))).getString("name");
        notify(state, other.getString("ownerId"), title, other.getString("name"), "Питомник «" + kennel.getString("name") + "», " + pair + (reply.isEmpty() ? "" : ": " + reply),
            "/account/mating?kennelId=" + other.getString("id") + "&id=" + request.getString("id"));
        return new JSONObject().put("ok", true);
    }
}

// Part of the stand-in server: a provider's own service offers, their editor and the booking
// schedule of an offer (/api/mobile/services). The screen takes any 2xx as success, so a refusal is
// a 4xx {error, fields?}; the field keys are the screen's own.
//
// State:
//   "services" (seed.json's list, the offers Catalog shows): {id, providerId, name, category (a
//     serviceCategories value), priceFrom (roubles or null), priceUnit (its shown text, e.g. "за
//     визит", "" for none; the editor offers them by the ids of UNITS), duration? (text), published,
//     deleted? (true for a deleted offer kept for its bookings' history; then not published)}
//   "slots": {id, offerId, providerId, startsAt (ISO instant), utcOffset (hours at the place of the
//     service), durationMinutes, priceRubles}. A slot is booked while an active booking names it
//     (see Activity); only GROOMER and TRAINING offers take a schedule, as the app shows.
//
// Endpoints (the caller's own provider only; 404 for any other):
//   GET ?providerId=P&page=N → {provider:{name}, items:[{id, name, description, priceFrom, category}], page, pages}
//   GET ?providerId=P&offerId=ID|new → {provider:{name}, item? {category, name, description, priceFrom,
//     priceUnit, duration}, categories:[{id, name}], priceUnits:[{id, name}]}
//   GET ?section=schedule&providerId=P&offerId=O → {offer:{name, priceFrom}, slots:[{id, time, priceRubles, booked}]}
//     (future slots, soonest first)
//   POST {action:"save", providerId, offerId ("" for new), category, name, description, priceFrom,
//     priceUnit, duration}; {action:"delete", providerId, offerId}: an offer with bookings stays as
//     history (deleted), its free slots go; {action:"addSlots", providerId, offerId, date, times
//     ("10:00, 11:30"), utcOffset (2..12), duration (15..240), priceRubles}: within the next
//     DAYS days, in the future, not twice at one time; {action:"removeSlot", providerId, offerId,
//     slotId}: free slots only. Each → {ok}.
package ru.dorvinix.stub.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Services {
    private static final int PAGE = 10, DAYS = 60;
    /** The price units: ids the editor sends, the texts the catalog shows. */
    private static final String[] UNITS = {"visit", "за визит", "hour", "за час", "day", "за сутки", "course", "за курс", "appointment", "за приём"};
    private static final List<String> SCHEDULED = Arrays.asList("GROOMER", "TRAINING");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private Services() {}

    static void register(Server server) {
        server.route("/api/mobile/services", call -> call.post() ? action(call) : read(call));
    }

    // ----- shared with Activity -----

    static Instant start(JSONObject slot) { return Instant.parse(slot.getString("startsAt")); }

    /** The slot's time as the place of the service reads it, e.g. "14.03.2026 10:00 (UTC+3)". */
    static String time(JSONObject slot) {
        return OffsetDateTime.ofInstant(start(slot), ZoneOffset.ofHours(slot.getInt("utcOffset"))).format(SHOWN) + " (UTC+" + slot.getInt("utcOffset") + ")";
    }

    /** The active booking of the slot, or null while it is free. */
    static JSONObject booking(State state, JSONObject slot) {
        for (JSONObject booking : state.records("bookings"))
            if (booking.getString("slotId").equals(slot.getString("id")) && booking.optString("cancelledBy").isEmpty()) return booking;
        return null;
    }

    /** The offer's future slots, soonest first. */
    static List<JSONObject> future(State state, JSONObject offer) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject slot : state.records("slots"))
            if (slot.getString("offerId").equals(offer.getString("id")) && start(slot).isAfter(Instant.now())) out.add(slot);
        out.sort(Comparator.comparing(Services::start));
        return out;
    }

    // ----- reading -----

    private static JSONObject offer(State state, JSONObject provider, String id) {
        JSONObject offer = state.find("services", "id", id);
        if (offer == null || !offer.getString("providerId").equals(provider.getString("id")) || offer.optBoolean("deleted"))
            throw new Call.Fail(404, "Услуга не найдена");
        return offer;
    }

    private static String unitId(String shown) {
        for (int i = 0; i < UNITS.length; i += 2) if (UNITS[i + 1].equals(shown)) return UNITS[i];
        return "";
    }

    private static Object read(Call call) {
        State state = call.state;
        JSONObject provider = Profiles.own(state, call.account(), "providers", call.param("providerId"));
        JSONObject named = new JSONObject().put("name", provider.getString("name"));
        if (call.param("section").equals("schedule")) {
            JSONObject offer = offer(state, provider, call.param("offerId"));
            JSONArray slots = new JSONArray();
            for (JSONObject slot : future(state, offer)) slots.put(new JSONObject().put("id", slot.getString("id")).put("time", time(slot))
                .put("priceRubles", slot.getLong("priceRubles")).put("booked", booking(state, slot) != null));
            return new JSONObject().put("offer", new JSONObject().put("name", offer.getString("name")).put("priceFrom", offer.opt("priceFrom"))).put("slots", slots);
        }
        String offerId = call.param("offerId");
        if (!offerId.isEmpty()) {
            JSONObject out = new JSONObject().put("provider", named).put("priceUnits", Forms.options(UNITS));
            JSONArray categories = new JSONArray();
            for (JSONObject category : state.records("serviceCategories")) categories.put(new JSONObject().put("id", category.getString("value")).put("name", category.getString("name")));
            out.put("categories", categories);
            if (offerId.equals("new")) return out;
            JSONObject offer = offer(state, provider, offerId);
            return out.put("item", new JSONObject().put("category", offer.getString("category")).put("name", offer.getString("name"))
                .put("description", offer.getString("description")).put("priceFrom", offer.opt("priceFrom"))
                .put("priceUnit", unitId(offer.optString("priceUnit"))).put("duration", offer.optString("duration")));
        }
        List<JSONObject> offers = new ArrayList<>();
        for (JSONObject offer : state.records("services"))
            if (offer.getString("providerId").equals(provider.getString("id")) && !offer.optBoolean("deleted")) offers.add(offer);
        offers.sort(Comparator.comparingLong((JSONObject offer) -> Long.parseLong(offer.getString("id"))).reversed());
        return Forms.page(offers, call.number("page", 1), PAGE, offer -> new JSONObject().put("id", offer.getString("id"))
            .put("name", offer.getString("name")).put("description", offer.getString("description"))
            .put("priceFrom", offer.opt("priceFrom")).put("category", offer.getString("category"))).put("provider", named);
    }

    // ----- changes -----

    private static JSONObject action(Call call) {
        State state = call.state;
        JSONObject provider = Profiles.own(state, call.account(), "providers", call.param("providerId"));
        switch (call.param("action")) {
            case "save": return save(call, provider);
            case "delete": {
                JSONObject offer = offer(state, provider, call.param("offerId"));
                for (JSONObject slot : state.records("slots"))
                    if (slot.getString("offerId").equals(offer.getString("id")) && booking(state, slot) == null) state.remove("slots", slot);
                if (state.find("bookings", "offerId", offer.getString("id")) != null) offer.put("deleted", true).put("published", false);
                else state.remove("services", offer);
                return new JSONObject().put("ok", true);
            }
            case "addSlots": return addSlots(call, offer(state, provider, call.param("offerId")));
            case "removeSlot": {
                JSONObject offer = offer(state, provider, call.param("offerId"));
                JSONObject slot = state.find("slots", "id", call.param("slotId"));
                if (slot == null || !slot.getString("offerId").equals(offer.getString("id"))) throw new Call.Fail(404, "Время не найдено");
                if (booking(state, slot) != null) throw new Call.Fail(409, "Это время уже занято клиентом");
                state.remove("slots", slot);
                return new JSONObject().put("ok", true);
            }
            default: throw new Call.Fail(400, "Неизвестное действие");
        }
    }

    private static JSONObject save(Call call, JSONObject provider) {
        State state = call.state;
        JSONObject offer = call.param("offerId").isEmpty() ? null : offer(state, provider, call.param("offerId"));
        Forms.Check check = new Forms.Check(call);
        List<String> categories = new ArrayList<>();
        for (JSONObject category : state.records("serviceCategories")) categories.add(category.getString("value"));
        String category = check.choice("category", categories, "Выберите категорию");
        String name = check.text("name", 120, "Введите название от двух символов");
        if (!name.isEmpty() && name.length() < 2) check.fail("name", "Введите название от двух символов");
        String description = check.text("description", 2000);
        Long price = check.number("priceFrom", 999_999_999, "Стоимость — целое число рублей");
        String unit = check.choice("priceUnit", Forms.ids(Forms.options(UNITS)), "Выберите единицу стоимости");
        String duration = check.text("duration", 60);
        if (!check.ok()) throw check.failure();
        if (offer == null) offer = state.add("services", new JSONObject().put("providerId", provider.getString("id")).put("published", true));
        offer.put("category", category).put("name", name).put("description", description).put("priceFrom", price == null ? JSONObject.NULL : price)
            .put("priceUnit", UNITS[Forms.ids(Forms.options(UNITS)).indexOf(unit) * 2 + 1]).put("duration", duration);
        return new JSONObject().put("ok", true).put("id", offer.getString("id"));
    }

    private static JSONObject addSlots(Call call, JSONObject offer) {
        State state = call.state;
        if (!SCHEDULED.contains(offer.getString("category"))) throw new Call.Fail(400, "Запись по времени есть только у груминга и дрессировки");
        Forms.Check check = new Forms.Check(call);
        LocalDate date = check.date("date", "Укажите дату записи");
        Long offset = check.number("utcOffset", 12, "Выберите часовой пояс");
        if (offset != null && offset < 2) check.fail("utcOffset", "Выберите часовой пояс");
        Long minutes = check.number("duration", 240, "Длительность — от 15 до 240 минут");
        if (minutes == null || minutes < 15) check.fail("duration", "Длительность — от 15 до 240 минут");
        Long price = check.number("priceRubles", 9_999_999, "Цена — целое число рублей");
        if (price == null) check.fail("priceRubles", "Укажите цену записи");
        List<Instant> starts = new ArrayList<>();
        if (call.param("times").isEmpty()) check.fail("times", "Укажите часы записи, например 10:00, 11:30");
        else for (String piece : call.param("times").split(",")) {
            String time = piece.trim();
            if (!time.matches("([01]?[0-9]|2[0-3]):[0-5][0-9]")) { check.fail("times", "Не удалось прочитать время «" + time + "»"); break; }
            if (date == null || offset == null) break;
            Instant at = OffsetDateTime.of(date, LocalTime.parse(time.length() == 4 ? "0" + time : time), ZoneOffset.ofHours(offset.intValue())).toInstant();
            if (!at.isAfter(Instant.now())) check.fail("times", "Это время уже прошло: " + time);
            if (starts.contains(at) || future(state, offer).stream().anyMatch(slot -> start(slot).equals(at))) check.fail("times", "Это время уже есть в расписании: " + time);
            starts.add(at);
        }
        if (date != null && offset != null && date.isAfter(LocalDate.now(ZoneOffset.ofHours(offset.intValue())).plusDays(DAYS)))
            check.fail("date", "Откройте запись не дальше чем на " + DAYS + " дней");
        if (!check.ok()) throw check.failure();
        for (Instant at : starts) state.add("slots", new JSONObject().put("offerId", offer.getString("id")).put("providerId", offer.getString("providerId"))
            .put("startsAt", at.toString()).put("utcOffset", offset.intValue()).put("durationMinutes", minutes.intValue()).put("priceRubles", price));
        return new JSONObject().put("ok", true).put("added", starts.size());
    }
}

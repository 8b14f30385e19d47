// Part of the stand-in server: service enquiries from customers to providers
// (/api/mobile/enquiries). The screens read ok, so a refused action is a 200 {ok:false, error,
// fields}; a detail the caller may not see is a 404.
//
// State: the "enquiries" list: {id, providerId, offerId ("" for none), customerId, subject, body,
// status OPEN|CLOSED, createdAt}. The provider's side is the provider's owner
// (providers[].ownerId). Each enquiry has its conversation: kind SERVICE, id the enquiry's id,
// customer and provider owner, the body first; closing the enquiry closes it and keeps its history.
//
//   GET ?page → items {id, subject, providerName, customerName, status} the caller sent or
//     received, newest first, PAGE a page, page, pages.
//   GET ?id → item {id, subject, providerName, providerSlug, customerName, body, status}.
//   GET ?section=new&providerId[&offerId] → profile {id, name, own}, offer {id, name} or null.
//   POST create {providerId, offerId, subject ≤ 120, body ≤ 3000} → {ok, id, redirectTo}.
//   POST close {id} → {ok}; either side, while OPEN.
//   POST open {providerId} → {ok, href}: the caller's newest open enquiry to the provider, or a new
//     one with an empty conversation for a first question.
package ru.dorvinix.stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Enquiries {
    private static final int PAGE = 10, MAX_SUBJECT = 120, MAX_BODY = 3000;

    private Enquiries() {}

    static void register(Server server) {
        server.route("/api/mobile/enquiries", call -> call.post() ? action(server.state, call) : read(server.state, call));
    }

    private static JSONObject refused(String error, JSONObject fields) {
        JSONObject out = new JSONObject().put("ok", false).put("error", error);
        return fields == null ? out : out.put("fields", fields);
    }

    /** A provider the public sees, or null. */
    private static JSONObject provider(State state, String id) {
        JSONObject provider = state.find("providers", "id", id);
        return provider != null && provider.optBoolean("published") ? provider : null;
    }

    private static JSONObject offer(State state, JSONObject provider, String id) {
        JSONObject offer = state.find("services", "id", id);
        return offer != null && offer.optBoolean("published") && offer.getString("providerId").equals(provider.getString("id")) ? offer : null;
    }

    private static boolean side(State state, JSONObject enquiry, String accountId) {
        JSONObject provider = state.find("providers", "id", enquiry.getString("providerId"));
        return enquiry.getString("customerId").equals(accountId) || provider != null && provider.getString("ownerId").equals(accountId);
    }

    private static String name(State state, String accountId) {
        JSONObject account = state.find("accounts", "id", accountId);
        return account == null ? "" : account.optString("name");
    }

    private static JSONObject read(State state, Call call) {
        String me = call.account().getString("id");
        if (call.param("section").equals("new")) {
            JSONObject provider = provider(state, call.param("providerId"));
            if (provider == null) throw new Call.Fail(404, "Исполнитель не найден.");
            JSONObject offer = call.param("offerId").isEmpty() ? null : offer(state, provider, call.param("offerId"));
            if (!call.param("offerId").isEmpty() && offer == null) throw new Call.Fail(404, "Услуга не найдена.");
            return new JSONObject().put("profile", new JSONObject().put("id", provider.getString("id")).put("name", provider.getString("name"))
                    .put("own", provider.getString("ownerId").equals(me)))
                .put("offer", offer == null ? JSONObject.NULL : new JSONObject().put("id", offer.getString("id")).put("name", offer.getString("name")));
        }
        if (!call.param("id").isEmpty()) {
            JSONObject enquiry = state.find("enquiries", "id", call.param("id"));
            if (enquiry == null || !side(state, enquiry, me)) throw new Call.Fail(404, "Запрос не найден.");
            JSONObject provider = state.find("providers", "id", enquiry.getString("providerId"));
            return new JSONObject().put("item", new JSONObject().put("id", enquiry.getString("id")).put("subject", enquiry.getString("subject"))
                .put("providerName", provider.getString("name")).put("providerSlug", provider.getString("slug"))
                .put("customerName", name(state, enquiry.getString("customerId"))).put("body", enquiry.getString("body"))
                .put("status", enquiry.getString("status")));
        }
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject enquiry : state.records("enquiries")) if (side(state, enquiry, me)) mine.add(enquiry);
        mine.sort(Comparator.comparing((JSONObject enquiry) -> Long.parseLong(enquiry.getString("id"))).reversed());
        int pages = Math.max(1, (mine.size() + PAGE - 1) / PAGE), page = Math.min(Math.max(1, call.number("page", 1)), pages);
        JSONArray items = new JSONArray();
        for (JSONObject enquiry : mine.subList((page - 1) * PAGE, Math.min(page * PAGE, mine.size()))) {
            JSONObject provider = state.find("providers", "id", enquiry.getString("providerId"));
            items.put(new JSONObject().put("id", enquiry.getString("id")).put("subject", enquiry.getString("subject"))
                .put("providerName", provider.getString("name")).put("customerName", name(state, enquiry.getString("customerId")))
                .put("status", enquiry.getString("status")));
        }
        return new JSONObject().put("items", items).put("page", page).put("pages", pages);
    }

    private static JSONObject action(State state, Call call) {
        JSONObject account = call.account();
        switch (call.param("action")) {
            case "create": return create(state, account, call);
            case "close": {
                JSONObject enquiry = state.find("enquiries", "id", call.param("id"));
                if (enquiry == null || !side(state, enquiry, account.getString("id"))) return refused("Запрос не найден.", null);
                if (enquiry.getString("status").equals("CLOSED")) return refused("Запрос уже закрыт.", null);
                enquiry.put("status", "CLOSED");
                JSONObject chat = Chats.find(state, "SERVICE", enquiry.getString("id"));
                if (chat != null) chat.put("open", false);
                return new JSONObject().put("ok", true);
            }
            case "open": {
                JSONObject provider = provider(state, call.param("providerId"));
                if (provider == null) return refused("Исполнитель не найден.", null);
                if (provider.getString("ownerId").equals(account.getString("id"))) return refused("Нельзя написать своему профилю.", null);
                JSONObject enquiry = null;
                for (JSONObject candidate : state.records("enquiries"))
                    if (candidate.getString("customerId").equals(account.getString("id")) && candidate.getString("providerId").equals(provider.getString("id"))
                        && candidate.getString("status").equals("OPEN")) enquiry = candidate;
                if (enquiry == null) enquiry = open(state, account, provider, "", "Вопрос исполнителю", "");
                return new JSONObject().put("ok", true).put("href", "/messages/SERVICE/" + enquiry.getString("id"));
            }
            default: return refused("Неизвестное действие.", null);
        }
    }

    private static JSONObject create(State state, JSONObject account, Call call) {
        JSONObject provider = provider(state, call.param("providerId"));
        if (provider == null) return refused("Исполнитель не найден.", null);
        if (provider.getString("ownerId").equals(account.getString("id"))) return refused("Нельзя отправить запрос своему профилю.", null);
        String offerId = call.param("offerId"), subject = call.param("subject"), body = call.param("body");
        if (!offerId.isEmpty() && offer(state, provider, offerId) == null) return refused("Услуга не найдена.", null);
        JSONObject fields = new JSONObject();
        if (subject.isEmpty()) fields.put("subject", "Укажите тему");
        else if (subject.codePointCount(0, subject.length()) > MAX_SUBJECT) fields.put("subject", "Не длиннее 120 символов");
        if (body.isEmpty()) fields.put("body", "Напишите сообщение");
        else if (body.codePointCount(0, body.length()) > MAX_BODY) fields.put("body", "Не длиннее 3000 символов");
        if (!fields.isEmpty()) return refused("Проверьте поля запроса.", fields);
        JSONObject enquiry = open(state, account, provider, offerId, subject, body);
        return new JSONObject().put("ok", true).put("id", enquiry.getString("id")).put("redirectTo", "/messages/SERVICE/" + enquiry.getString("id"));
    }

    /** A new open enquiry with its conversation; a non-empty body is its first message. */
    private static JSONObject open(State state, JSONObject account, JSONObject provider, String offerId, String subject, String body) {
        JSONObject enquiry = state.add("enquiries", new JSONObject().put("providerId", provider.getString("id")).put("offerId", offerId)
            .put("customerId", account.getString("id")).put("subject", subject).put("body", body).put("status", "OPEN").put("createdAt", State.now()));
        JSONObject chat = Chats.start(state, "SERVICE", enquiry.getString("id"), provider.getString("name") + ": " + subject,
            account.getString("id"), provider.getString("ownerId"));
        if (!body.isEmpty()) Chats.post(state, chat, account, body);
        Cabinet.contact(state, "provider", provider, account);
        return enquiry;
    }
}

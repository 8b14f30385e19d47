// Part of the stand-in server: the legal documents, the platform's contacts and the account's
// consents (/api/mobile/documents).
//
// State:
//   "documents": {id, kind RULES|PRIVACY|OFFER|DATA_CONSENT, version (an ISO date, so editions sort
//     as text), title, text}; the newest edition of a kind is the one in force.
//   "company": the platform's requisites {fullName, inn, kpp, ogrn, address, phone, email, bankName,
//     bankBik, settlementAccount, correspondentAccount}; invoices name it as their recipient.
//   accounts[].documents {RULES: version, PRIVACY: version}: the editions the account accepted (at
//     sign-up, see Auth, and here); accounts[].dataConsent: the optional consent is in force.
//   "legalEvents": {id, accountId, kind, version, action ACCEPT|ACKNOWLEDGE|GRANT|WITHDRAW|DECLINE,
//     requestId? (the confirmation it came from), createdAt}: the account's history.
//
// Endpoints (the app reads no POST reply, so refusals are 4xx {error}):
//   GET section=document&kind=K → {kind, version, title, text}, readable without a session.
//   GET section=contacts → {company}, readable without a session.
//   GET section=history&page= → {status:{rules, privacy}, consent:{granted}, version (the newest
//     edition of the three the account confirms), items:[{id, title, action, version}], page, pages}.
//   GET section=history&id=<event id> → {title, text} of the edition that event saw.
//   POST {action:"confirm", legalVersion, rulesAccepted, privacyRead, dataConsent, requestId} →
//     {ok}; a repeated requestId adds nothing. "no" for the consent leaves a granted one as it is
//     (withdrawing is its own action).
//   POST {action:"withdraw"} → {ok}; POST {action:"support"} → {href:"/messages/SUPPORT/<id>"},
//     the caller's support conversation (see Chats), made on first use.
package ru.dorvinix.stub.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

final class Documents {
    private static final String[] CONFIRMED = {"RULES", "PRIVACY", "DATA_CONSENT"};

    private Documents() {}

    static void register(Server server) {
        server.route("/api/mobile/documents", call -> call.post() ? action(server.state, call) : section(server.state, call));
    }

    /** The latest edition of a kind, or null. */
    static JSONObject newest(State state, String kind) {
        JSONObject best = null;
        for (JSONObject document : state.records("documents"))
            if (kind.equals(document.optString("kind")) && (best == null || document.getString("version").compareTo(best.getString("version")) > 0)) best = document;
        return best;
    }

    /** The edition in force of a kind, "" when there is none. */
    static String version(State state, String kind) {
        JSONObject document = newest(state, kind);
        return document == null ? "" : document.getString("version");
    }

    /** Whether the account accepted the rules and the privacy policy now in force. */
    static boolean confirmed(State state, JSONObject account, String kind) {
        return version(state, kind).equals(account.optJSONObject("documents", new JSONObject()).optString(kind));
    }

    static boolean confirmed(State state, JSONObject account) {
        return confirmed(state, account, "RULES") && confirmed(state, account, "PRIVACY");
    }

    /** The edition the consents page confirms: the newest of its documents. */
    private static String legalVersion(State state) {
        String newest = "";
        for (String kind : CONFIRMED) if (version(state, kind).compareTo(newest) > 0) newest = version(state, kind);
        return newest;
    }

    private static JSONObject section(State state, Call call) {
        switch (call.param("section")) {
            case "document": {
                JSONObject document = newest(state, call.param("kind"));
                if (document == null) throw new Call.Fail(404, "Документ не найден");
                return new JSONObject().put("ok", true).put("kind", document.getString("kind")).put("version", document.getString("version"))
                    .put("title", document.getString("title")).put("text", document.getString("text"));
            }
            case "contacts": return new JSONObject().put("company", state.data.getJSONObject("company"));
            case "history": return history(state, call, call.account());
            default: throw new Call.Fail(400, "Неизвестный раздел");
        }
    }

    private static JSONObject history(State state, Call call, JSONObject account) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject event : state.records("legalEvents")) if (event.getString("accountId").equals(account.getString("id"))) events.add(event);
        String id = call.param("id");
        if (!id.isEmpty()) {
            for (JSONObject event : events) if (event.getString("id").equals(id)) {
                for (JSONObject document : state.records("documents"))
                    if (document.getString("kind").equals(event.getString("kind")) && document.getString("version").equals(event.getString("version")))
                        return new JSONObject().put("title", document.getString("title") + ", редакция " + document.getString("version")).put("text", document.getString("text"));
            }
            throw new Call.Fail(404, "Подтверждение не найдено");
        }
        events.sort(Comparator.comparing((JSONObject event) -> Long.parseLong(event.getString("id"))).reversed());
        return Forms.page(events, call.number("page", 1), Profiles.PAGE, event -> new JSONObject().put("id", event.getString("id"))
                .put("title", titleOf(state, event.getString("kind"))).put("action", event.getString("action")).put("version", event.getString("version")))
            .put("status", new JSONObject().put("rules", confirmed(state, account, "RULES")).put("privacy", confirmed(state, account, "PRIVACY")))
            .put("consent", new JSONObject().put("granted", account.optBoolean("dataConsent"))).put("version", legalVersion(state));
    }

    private static String titleOf(State state, String kind) {
        JSONObject document = newest(state, kind);
        return document == null ? kind : document.getString("title");
    }

    static void event(State state, JSONObject account, String kind, String action, String requestId) {
        JSONObject event = new JSONObject().put("accountId", account.getString("id")).put("kind", kind).put("version", version(state, kind))
            .put("action", action).put("createdAt", State.now());
        if (requestId != null) event.put("requestId", requestId);
        state.add("legalEvents", event);
    }

    private static JSONObject action(State state, Call call) {
        JSONObject account = call.account();
        switch (call.param("action")) {
            case "confirm": {
                String requestId = call.param("requestId");
                for (JSONObject event : state.records("legalEvents"))
                    if (event.getString("accountId").equals(account.getString("id")) && requestId.equals(event.optString("requestId"))) return new JSONObject().put("ok", true);
                if (!legalVersion(state).equals(call.param("legalVersion"))) throw new Call.Fail(409, "Документы обновились. Обновите страницу и прочитайте новую редакцию.");
                if (!"yes".equals(call.param("rulesAccepted")) || !"yes".equals(call.param("privacyRead")))
                    throw new Call.Fail(400, "Примите правила сервиса и подтвердите ознакомление с политикой обработки данных.");
                account.put("documents", new JSONObject().put("RULES", version(state, "RULES")).put("PRIVACY", version(state, "PRIVACY")));
                event(state, account, "RULES", "ACCEPT", requestId);
                event(state, account, "PRIVACY", "ACKNOWLEDGE", requestId);
                if ("yes".equals(call.param("dataConsent"))) {
                    account.put("dataConsent", true);
                    event(state, account, "DATA_CONSENT", "GRANT", requestId);
                } else if (!account.optBoolean("dataConsent")) {
                    event(state, account, "DATA_CONSENT", "DECLINE", requestId);
                }
                return new JSONObject().put("ok", true);
            }
            case "withdraw": {
                if (!account.optBoolean("dataConsent")) throw new Call.Fail(409, "Дополнительное согласие уже не действует.");
                account.put("dataConsent", false);
                event(state, account, "DATA_CONSENT", "WITHDRAW", null);
                return new JSONObject().put("ok", true);
            }
            case "support": {
                JSONObject chat = null;
                for (JSONObject found : state.records("conversations"))
                    if (found.getString("kind").equals("SUPPORT") && Chats.participant(found, account)) chat = found;
                if (chat == null) {
                    // The staff answer support chats.
                    List<String> members = new ArrayList<>(List.of(account.getString("id")));
                    for (JSONObject other : state.records("accounts")) if (other.optBoolean("staff")) members.add(other.getString("id"));
                    chat = Chats.start(state, "SUPPORT", State.uuid(), "Поддержка", members.toArray(new String[0]));
                }
                return new JSONObject().put("ok", true).put("href", "/messages/SUPPORT/" + chat.getString("id"));
            }
            default: throw new Call.Fail(400, "Неизвестное действие");
        }
    }
}

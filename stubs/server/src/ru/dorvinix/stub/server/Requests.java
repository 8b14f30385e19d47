// Part of the stand-in server: a buyer's requests to other users (POST /api/mobile/requests):
// favourites, purchase requests and their cancellation. The screens treat any 2xx as done, so a
// refusal is a 4xx {error}.
//
// State:
//   "favorites": {id, accountId, kind: "dog"|"kennel", targetId, createdAt}; one per account, kind
//     and target.
//   "saleRequests": {id, dogId, kennelId, buyerId, sellerId (the kennel's owner), message,
//     status, responseMsg?, createdAt, updatedAt}. status: PENDING when sent (the seller gets a
//     notification, see Activity); ACCEPTED or DECLINED when the seller answers under "Заявки
//     покупателей" (Activity's answerSale); CANCELLED by the buyer while PENDING. Each request has
//     its conversation: kind SALE, id the request's id, buyer and seller, the message first;
//     cancelling closes it and keeps its history.
//
// Actions:
//   favorite {kind, id, favorite:"true"|"false"} → {ok}; a dog or kennel the public sees.
//   sale {dogId, message ≤ 1000} → {ok, id}; a published dog for sale, not the caller's own, and
//     not while the caller's earlier request for it is still PENDING.
//   cancelSale {id} → {ok}; the caller's own request, only while PENDING.
package ru.dorvinix.stub.server;

import org.json.JSONObject;

final class Requests {
    private static final int MAX_MESSAGE = 1000;

    private Requests() {}

    static void register(Server server) {
        server.route("/api/mobile/requests", call -> action(server.state, call));
    }

    private static JSONObject action(State state, Call call) {
        if (!call.post()) throw new Call.Fail(405, "Метод не поддерживается");
        JSONObject account = call.account();
        switch (call.param("action")) {
            case "favorite": return favorite(state, account, call);
            case "sale": return sale(state, account, call);
            case "cancelSale": return cancelSale(state, account, call.param("id"));
            default: throw new Call.Fail(400, "Неизвестное действие");
        }
    }

    private static JSONObject favorite(State state, JSONObject account, Call call) {
        String kind = call.param("kind"), id = call.param("id"), favorite = call.param("favorite");
        if (!kind.equals("dog") && !kind.equals("kennel")) throw new Call.Fail(400, "Неизвестный раздел избранного.");
        if (!favorite.equals("true") && !favorite.equals("false")) throw new Call.Fail(400, "Неверное значение.");
        JSONObject existing = null;
        for (JSONObject item : state.records("favorites"))
            if (item.getString("accountId").equals(account.getString("id")) && item.getString("kind").equals(kind) && item.getString("targetId").equals(id)) existing = item;
        if (favorite.equals("false")) {
            if (existing != null) state.remove("favorites", existing);
        } else if (existing == null) {
            if (Account.favoriteTarget(state, kind, id) == null) throw new Call.Fail(404, kind.equals("dog") ? "Собака не найдена." : "Питомник не найден.");
            state.add("favorites", new JSONObject().put("accountId", account.getString("id")).put("kind", kind).put("targetId", id).put("createdAt", State.now()));
        }
        return new JSONObject().put("ok", true);
    }

    private static JSONObject sale(State state, JSONObject account, Call call) {
        JSONObject dog = state.find("dogs", "id", call.param("dogId"));
        if (dog == null || !Catalog.visible(state, dog) || !Catalog.forSale(dog)) throw new Call.Fail(404, "Объявление о продаже не найдено.");
        JSONObject kennel = Catalog.kennelOf(state, dog);
        String buyer = account.getString("id"), seller = kennel.getString("ownerId"), message = call.param("message");
        if (seller.equals(buyer)) throw new Call.Fail(400, "Это ваше объявление.");
        if (message.codePointCount(0, message.length()) > MAX_MESSAGE) throw new Call.Fail(400, "Сообщение — не длиннее 1000 символов.", Call.field("message", "Не длиннее 1000 символов"));
        for (JSONObject earlier : state.records("saleRequests"))
            if (earlier.getString("buyerId").equals(buyer) && earlier.getString("dogId").equals(dog.getString("id")) && earlier.getString("status").equals("PENDING"))
                throw new Call.Fail(409, "Заявка на эту собаку уже отправлена и ждёт ответа.");
        JSONObject request = state.add("saleRequests", new JSONObject().put("dogId", dog.getString("id")).put("kennelId", kennel.getString("id"))
            .put("buyerId", buyer).put("sellerId", seller).put("message", message).put("status", "PENDING")
            .put("createdAt", State.now()).put("updatedAt", State.now()));
        JSONObject chat = Chats.start(state, "SALE", request.getString("id"), "Заявка на покупку: " + dog.getString("name"), buyer, seller);
        if (!message.isEmpty()) Chats.post(state, chat, account, message);
        Activity.notify(state, seller, "Новая заявка на покупку", kennel.getString("name"), account.optString("name") + " хочет купить «" + dog.getString("name") + "»",
            "/account/sales?kennelId=" + kennel.getString("id") + "&id=" + request.getString("id"));
        return new JSONObject().put("ok", true).put("id", request.getString("id"));
    }

    private static JSONObject cancelSale(State state, JSONObject account, String id) {
        JSONObject request = state.find("saleRequests", "id", id);
        // Another buyer's request is not told apart from a missing one.
        if (request == null || !request.getString("buyerId").equals(account.getString("id"))) throw new Call.Fail(404, "Заявка не найдена.");
        if (!request.getString("status").equals("PENDING")) throw new Call.Fail(409, "Отменить можно только заявку, которая ждёт ответа.");
        request.put("status", "CANCELLED").put("updatedAt", State.now());
        JSONObject chat = Chats.find(state, "SALE", id);
        if (chat != null) chat.put("open", false);
        return new JSONObject().put("ok", true);
    }
}

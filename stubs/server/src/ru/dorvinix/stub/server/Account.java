// Part of the stand-in server: a signed-in user's own records (GET /api/mobile/account?section=…):
// purchase requests, favourites and the wallet.
//
// State:
//   "wallets": {accountId, balanceKopecks, test, reviewRequired, entries: [{id, description,
//     amountKopecks (negative for a charge), createdAt (ISO instant)}]}; made on first use with a
//     zero balance and no entries. test is true because this stand-in moves no real money.
//     Billing changes balances by adding an entry and its amount to the balance together
//     (wallet() below gives the record); nothing here adds money.
//   "saleRequests" and "favorites": see Requests.
//
// Sections (PAGE a page, newest first):
//   purchases&page → items {id, status, message, createdAt, dog {id, name}}, page, pages.
//   purchase&id → item {id, status, createdAt, message, dog {id, name, breed {name}, price},
//     kennel {name, city, phone, slug}}; only the buyer's own, 404 otherwise.
//   favorites&page → dogs (catalog cards) and kennels (profile cards) of that page, page, pages;
//     favourites no longer public are left out.
//   wallet&page → balanceKopecks, test, reviewRequired, entries, page, pages.
package ru.dorvinix.stub.server;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class Account {
    private static final int PAGE = 10;

    private Account() {}

    static void register(Server server) {
        server.route("/api/mobile/account", call -> section(server.state, call));
    }

    /** The account's wallet, made empty on first use. */
    static JSONObject wallet(State state, String accountId) {
        JSONObject wallet = state.find("wallets", "accountId", accountId);
        if (wallet == null) {
            wallet = new JSONObject().put("accountId", accountId).put("balanceKopecks", 0L).put("test", true)
                .put("reviewRequired", false).put("entries", new JSONArray());
            state.list("wallets").put(wallet);
        }
        return wallet;
    }

    /** The dog or kennel a favourite names while the public sees it, or null. */
    static JSONObject favoriteTarget(State state, String kind, String id) {
        if (kind.equals("dog")) {
            JSONObject dog = state.find("dogs", "id", id);
            return dog != null && Catalog.visible(state, dog) ? dog : null;
        }
        JSONObject kennel = state.find("kennels", "id", id);
        return kennel != null && kennel.optBoolean("published") && !kennel.optBoolean("personal") ? kennel : null;
    }

    private static JSONObject section(State state, Call call) {
        JSONObject account = call.account();
        String me = account.getString("id");
        switch (call.param("section")) {
            case "purchases": {
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject request : state.records("saleRequests")) if (request.getString("buyerId").equals(me)) mine.add(request);
                mine.sort(Comparator.comparing((JSONObject request) -> Long.parseLong(request.getString("id"))).reversed());
                JSONObject out = new JSONObject();
                JSONArray items = new JSONArray();
                for (JSONObject request : page(call, mine, out)) {
                    JSONObject dog = state.find("dogs", "id", request.getString("dogId"));
                    items.put(new JSONObject().put("id", request.getString("id")).put("status", request.getString("status"))
                        .put("message", request.getString("message")).put("createdAt", request.getString("createdAt"))
                        .put("dog", new JSONObject().put("id", dog.getString("id")).put("name", dog.getString("name"))));
                }
                return out.put("items", items);
            }
            case "purchase": {
                JSONObject request = state.find("saleRequests", "id", call.param("id"));
                if (request == null || !request.getString("buyerId").equals(me)) throw new Call.Fail(404, "Заявка не найдена.");
                JSONObject dog = state.find("dogs", "id", request.getString("dogId")), kennel = state.find("kennels", "id", request.getString("kennelId"));
                return new JSONObject().put("item", new JSONObject().put("id", request.getString("id")).put("status", request.getString("status"))
                    .put("createdAt", request.getString("createdAt")).put("message", request.getString("message"))
                    .put("dog", new JSONObject().put("id", dog.getString("id")).put("name", dog.getString("name"))
                        .put("breed", new JSONObject().put("name", Catalog.breedName(state, dog.getString("breed")))).put("price", dog.opt("price")))
                    .put("kennel", new JSONObject().put("name", kennel.getString("name")).put("city", kennel.getString("city"))
                        .put("phone", kennel.getString("phone")).put("slug", kennel.getString("slug"))));
            }
            case "favorites": {
                List<JSONObject> mine = new ArrayList<>();
                for (JSONObject item : state.records("favorites"))
                    if (item.getString("accountId").equals(me) && favoriteTarget(state, item.getString("kind"), item.getString("targetId")) != null) mine.add(item);
                mine.sort(Comparator.comparing((JSONObject item) -> Long.parseLong(item.getString("id"))).reversed());
                JSONObject out = new JSONObject();
                JSONArray dogs = new JSONArray(), kennels = new JSONArray();
                for (JSONObject item : page(call, mine, out)) {
                    JSONObject target = favoriteTarget(state, item.getString("kind"), item.getString("targetId"));
                    if (item.getString("kind").equals("dog")) dogs.put(Catalog.dogCard(state, target, null));
                    else kennels.put(Catalog.profileCard(target, null));
                }
                return out.put("dogs", dogs).put("kennels", kennels);
            }
            case "wallet": {
                JSONObject wallet = wallet(state, me);
                List<JSONObject> entries = new ArrayList<>();
                for (Object entry : wallet.getJSONArray("entries")) entries.add((JSONObject) entry);
                entries.sort(Comparator.comparing((JSONObject entry) -> Instant.parse(entry.getString("createdAt"))).reversed());
                JSONObject out = new JSONObject().put("balanceKopecks", wallet.getLong("balanceKopecks")).put("test", wallet.getBoolean("test"))
                    .put("reviewRequired", wallet.getBoolean("reviewRequired"));
                JSONArray shown = new JSONArray();
                for (JSONObject entry : page(call, entries, out)) shown.put(new JSONObject().put("description", entry.getString("description"))
                    .put("amountKopecks", entry.getLong("amountKopecks")).put("createdAt", entry.getString("createdAt")));
                return out.put("entries", shown);
            }
            default:
                throw new Call.Fail(400, "Неизвестный раздел");
        }
    }

    /** The requested page of the records (clamped to the last one); puts page and pages into out. */
    private static List<JSONObject> page(Call call, List<JSONObject> all, JSONObject out) {
        int pages = Math.max(1, (all.size() + PAGE - 1) / PAGE), page = Math.min(Math.max(1, call.number("page", 1)), pages);
        out.put("page", page).put("pages", pages);
        return all.subList((page - 1) * PAGE, Math.min(page * PAGE, all.size()));
    }
}

// Part of the stand-in server: the caller's own review of a kennel or provider (/api/mobile/reviews).
// The review screen reads ok, so a refusal is a 200 {ok:false, error, fields?}; a profile the public
// cannot see is a 404.
//
// State: the "reviews" list of seed.json, the reviews Catalog shows on a profile's page and Cabinet
// lists for its owner: {id, kind kennel|provider, profileId, author (the name shown), rating 1..5,
// body, photoUrls [upload path…] (the seed's "photos" colours are drawn into them at start),
// createdAt; made here also: authorId, offerId ("" for the profile as a whole), updatedAt}. One
// review per author, profile and offer; saving again edits it and keeps its place (createdAt).
// A review needs some history with the profile: for a kennel a purchase request, a conversation
// about it or its dogs, or a mating request with it; for a provider a booking or an enquiry. Nobody
// reviews their own profile.
//
//   GET ?kind=K&profileId=ID&offerId=O → {name, href (the profile's public page), allowed, mine?:
//     {rating, body, photoUrls}}
//   POST {action:"save", kind, profileId, offerId, rating "1".."5", body ≤ 1500, photoUrls (JSON-array
//     text, up to 5 of the caller's uploads)} → {ok, message, href}; {action:"delete", kind,
//     profileId, offerId} → {ok, message}.
package ru.dorvinix.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

final class Reviews {
    private static final int MAX_BODY = 1500, MAX_PHOTOS = 5;

    private Reviews() {}

    static void register(Server server) {
        server.route("/api/mobile/reviews", Reviews::review);
    }

    private static JSONObject refused(String error) { return new JSONObject().put("ok", false).put("error", error); }

    /** Whether the account has dealt with the profile, as a review asks. */
    private static boolean allowed(State state, JSONObject account, String kind, JSONObject profile) {
        String id = profile.getString("id"), me = account.getString("id");
        if (profile.getString("ownerId").equals(me)) return false;
        if (kind.equals("provider")) {
            for (JSONObject booking : state.records("bookings")) if (booking.getString("providerId").equals(id) && booking.getString("customerId").equals(me)) return true;
            for (JSONObject enquiry : state.records("enquiries")) if (enquiry.getString("providerId").equals(id) && enquiry.getString("customerId").equals(me)) return true;
            return false;
        }
        for (JSONObject request : state.records("saleRequests")) if (request.getString("kennelId").equals(id) && request.getString("buyerId").equals(me)) return true;
        for (JSONObject request : state.records("matingRequests")) {
            String other = request.getString("fromKennelId").equals(id) ? request.getString("toKennelId") : request.getString("toKennelId").equals(id) ? request.getString("fromKennelId") : null;
            if (other != null && state.find("kennels", "id", other).getString("ownerId").equals(me)) return true;
        }
        for (JSONObject chat : state.records("conversations")) {
            if (!Chats.participant(chat, account)) continue;
            String subject = chat.optString("subject");
            JSONObject dog = chat.getString("kind").equals("DOG") ? state.find("dogs", "id", subject) : null;
            if (chat.getString("kind").equals("KENNEL") && subject.equals(id) || dog != null && dog.getString("kennelId").equals(id)) return true;
        }
        return false;
    }

    private static JSONObject mine(State state, String me, String kind, String profileId, String offerId) {
        for (JSONObject review : state.records("reviews"))
            if (me.equals(review.optString("authorId")) && review.getString("kind").equals(kind) && review.getString("profileId").equals(profileId)
                && review.optString("offerId").equals(offerId)) return review;
        return null;
    }

    private static Object review(Call call) {
        State state = call.state;
        JSONObject account = call.account();
        String me = account.getString("id"), kind = call.param("kind"), offerId = call.param("offerId");
        JSONObject profile = state.find(Profiles.list(kind), "id", call.param("profileId"));
        if (profile == null || !profile.optBoolean("published") || profile.optBoolean("personal")) throw new Call.Fail(404, "Профиль не найден");
        JSONObject offer = offerId.isEmpty() ? null : state.find("services", "id", offerId);
        if (!offerId.isEmpty() && (offer == null || !kind.equals("provider") || !offer.getString("providerId").equals(profile.getString("id"))))
            throw new Call.Fail(404, "Услуга не найдена");
        String href = (kind.equals("kennel") ? "/kennels/" : "/services/") + profile.getString("slug");
        boolean allowed = allowed(state, account, kind, profile);
        JSONObject review = mine(state, me, kind, profile.getString("id"), offerId);
        if (!call.post()) {
            JSONObject out = new JSONObject().put("name", profile.getString("name") + (offer == null ? "" : " · " + offer.getString("name")))
                .put("href", href).put("allowed", allowed);
            if (review != null) out.put("mine", new JSONObject().put("rating", review.getInt("rating")).put("body", review.getString("body"))
                .put("photoUrls", review.getJSONArray("photoUrls")));
            return out;
        }
        if (call.param("action").equals("delete")) {
            if (review == null) return refused("Вашего отзыва здесь нет.");
            state.remove("reviews", review);
            return new JSONObject().put("ok", true).put("message", "Отзыв удалён");
        }
        if (!call.param("action").equals("save")) return refused("Неизвестное действие.");
        if (!allowed) return refused("Отзыв доступен после заявки или общения в чате с этим профилем.");
        Forms.Check check = new Forms.Check(call);
        String rating = call.param("rating");
        if (!rating.matches("[1-5]")) check.fail("rating", "Поставьте оценку от 1 до 5");
        String body = check.text("body", MAX_BODY);
        JSONArray photos = check.photos("photoUrls", account, review == null ? new JSONArray() : review.getJSONArray("photoUrls"));
        if (photos.length() > MAX_PHOTOS) check.fail("photoUrls", "Не больше " + MAX_PHOTOS + " фотографий");
        if (!check.ok()) return check.refusal();
        boolean created = review == null;
        if (created) review = state.add("reviews", new JSONObject().put("kind", kind).put("profileId", profile.getString("id")).put("offerId", offerId)
            .put("authorId", me).put("createdAt", State.now()));
        review.put("author", account.optString("name")).put("rating", Integer.parseInt(rating)).put("body", body).put("photoUrls", photos).put("updatedAt", State.now());
        return new JSONObject().put("ok", true).put("message", created ? "Отзыв опубликован" : "Отзыв обновлён").put("href", href);
    }
}

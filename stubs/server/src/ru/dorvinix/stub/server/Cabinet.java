// Part of the stand-in server: the owner's cabinet of a kennel or provider profile
// (/api/mobile/cabinet): its summary, its statistics and its reviews. The caller's own profiles
// only; 404 for any other.
//
// State: "profileEvents": {id, kind kennel|provider, profileId, dogId ("" unless a dog's page was
// seen), type VIEW|CONTACT, viewerId ("" when nobody was signed in), at (ISO instant)}. Catalog
// records a VIEW for every page of a profile or of one of its dogs that it serves; Chats' contact
// and a new service enquiry (Enquiries) record a CONTACT. The owner's own looks are not counted.
// The plan is the profile's planTier while it lasts (Billing.tier; 0, absent or lapsed: the free "Базовый", whose
// statistics are locked).
//
//   GET ?section=overview&kind=K&profileId=ID → {kind, profileId, planName, notice? {reason,
//     status} (a rejected or blocked profile), counts, kennels: recentRequests [{id, fromKennelName,
//     dogName}] (pending incoming mating requests), latestDogs [{id, name}]; providers: rating
//     (text, or null without reviews)}. counts: kennels {dogs, forSale, incomingSale, incomingMating,
//     outgoingMating} (pending requests), providers {services, reviews}.
//   GET ?section=stats&kind&profileId → {name, locked} and, on a paid plan, stats {totalViews,
//     views7d, views30d, uniqueViewers (signed-in viewers), daily [{date yyyy-MM-dd, views,
//     contacts}] (the last DAYS days, oldest first), topDogs [{dogId, name, views}]}.
//   GET ?section=reviews&kind&profileId&page → {name, summary {total, average, counts [{score,
//     count}] (5 to 1)}, items [{author {name}, rating, offer {name}|null, body, createdAt,
//     photoUrls}], page, pages}.
package ru.dorvinix.stub.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Cabinet {
    private static final int PAGE = 10, DAYS = 30, LATEST = 5;

    private Cabinet() {}

    static void register(Server server) {
        server.route("/api/mobile/cabinet", Cabinet::cabinet);
    }

    // ----- recorded by Catalog, Chats and Enquiries -----

    private static void record(State state, String kind, JSONObject profile, String dogId, String type, JSONObject viewer) {
        if (profile == null || viewer != null && viewer.getString("id").equals(profile.getString("ownerId"))) return;
        state.add("profileEvents", new JSONObject().put("kind", kind).put("profileId", profile.getString("id")).put("dogId", dogId)
            .put("type", type).put("viewerId", viewer == null ? "" : viewer.getString("id")).put("at", State.now()));
    }

    /** A page of the profile, or of its dog (dogId, else ""), was served to the viewer (null: nobody signed in). */
    static void view(State state, String kind, JSONObject profile, String dogId, JSONObject viewer) { record(state, kind, profile, dogId, "VIEW", viewer); }

    /** The account got in touch with the profile. */
    static void contact(State state, String kind, JSONObject profile, JSONObject account) { record(state, kind, profile, "", "CONTACT", account); }

    /** The name of the plan in force, from the state's tariffs. */
    static String planName(State state, String kind, JSONObject profile) { return Billing.tariff(state, kind, Billing.tier(profile)).getString("name"); }

    // ----- the sections -----

    private static boolean pending(JSONObject request) { return request.getString("status").equals("PENDING"); }

    private static Object cabinet(Call call) {
        State state = call.state;
        String kind = call.param("kind");
        JSONObject profile = Profiles.own(state, call.account(), Profiles.list(kind), call.param("profileId"));
        String id = profile.getString("id");
        List<JSONObject> reviews = Catalog.reviewsOf(state, kind, profile);
        switch (call.param("section")) {
            case "overview": {
                JSONObject out = new JSONObject().put("kind", kind).put("profileId", id).put("planName", planName(state, kind, profile));
                String status = Profiles.status(profile);
                if (status.equals("REJECTED") || status.equals("BLOCKED")) out.put("notice", new JSONObject().put("reason", Forms.text(profile, "reason")).put("status", status));
                JSONObject counts = new JSONObject();
                if (kind.equals("kennel")) {
                    List<JSONObject> dogs = new ArrayList<>();
                    for (JSONObject dog : state.records("dogs")) if (dog.getString("kennelId").equals(id)) dogs.add(dog);
                    counts.put("dogs", dogs.size()).put("forSale", dogs.stream().filter(dog -> Catalog.visible(state, dog) && Catalog.forSale(dog)
                        && Dogs.status(dog).equals("AVAILABLE")).count())
                        .put("incomingSale", state.records("saleRequests").stream().filter(request -> request.getString("kennelId").equals(id) && pending(request)).count());
                    JSONArray recent = new JSONArray();
                    int incoming = 0, outgoing = 0;
                    for (JSONObject request : state.records("matingRequests")) {
                        if (!pending(request)) continue;
                        if (request.getString("fromKennelId").equals(id)) outgoing++;
                        if (!request.getString("toKennelId").equals(id)) continue;
                        incoming++;
                        recent.put(new JSONObject().put("id", request.getString("id"))
                            .put("fromKennelName", state.find("kennels", "id", request.getString("fromKennelId")).getString("name"))
                            .put("dogName", state.find("dogs", "id", request.getString("targetDogId")).getString("name")));
                    }
                    JSONArray latest = new JSONArray();
                    dogs.sort(Comparator.comparing((JSONObject dog) -> dog.getString("createdAt")).reversed());
                    for (JSONObject dog : dogs.subList(0, Math.min(LATEST, dogs.size()))) latest.put(new JSONObject().put("id", dog.getString("id")).put("name", dog.getString("name")));
                    // The newest requests first, a few of them.
                    JSONArray shown = new JSONArray();
                    for (int i = recent.length() - 1; i >= 0 && shown.length() < LATEST; i--) shown.put(recent.get(i));
                    counts.put("incomingMating", incoming).put("outgoingMating", outgoing);
                    out.put("recentRequests", shown).put("latestDogs", latest);
                } else {
                    long services = state.records("services").stream().filter(offer -> offer.getString("providerId").equals(id) && !offer.optBoolean("deleted")).count();
                    counts.put("services", services).put("reviews", reviews.size());
                    out.put("rating", reviews.isEmpty() ? JSONObject.NULL : String.format(Locale.forLanguageTag("ru"), "%.1f", average(reviews)));
                }
                return out.put("counts", counts);
            }
            case "stats": {
                JSONObject out = new JSONObject().put("name", profile.getString("name")).put("locked", Billing.tier(profile) <= 0);
                return out.getBoolean("locked") ? out : out.put("stats", stats(state, kind, id));
            }
            case "reviews": {
                JSONArray counts = new JSONArray();
                for (int score = 5; score >= 1; score--) {
                    int value = score;
                    counts.put(new JSONObject().put("score", score).put("count", reviews.stream().filter(review -> review.getInt("rating") == value).count()));
                }
                JSONObject summary = new JSONObject().put("total", reviews.size()).put("counts", counts);
                if (!reviews.isEmpty()) summary.put("average", average(reviews));
                return Forms.page(reviews, call.number("page", 1), PAGE, review -> {
                    JSONObject offer = review.optString("offerId").isEmpty() ? null : state.find("services", "id", review.getString("offerId"));
                    return new JSONObject().put("author", new JSONObject().put("name", review.getString("author"))).put("rating", review.getInt("rating"))
                        .put("offer", offer == null ? JSONObject.NULL : new JSONObject().put("name", offer.getString("name"))).put("body", review.getString("body"))
                        .put("createdAt", DateTimeFormatter.ofPattern("dd.MM.yyyy").format(Instant.parse(review.getString("createdAt")).atZone(ZoneOffset.UTC)))
                        .put("photoUrls", review.getJSONArray("photoUrls"));
                }).put("name", profile.getString("name")).put("summary", summary);
            }
            default: throw new Call.Fail(400, "Неизвестный раздел");
        }
    }

    private static double average(List<JSONObject> reviews) {
        return reviews.stream().mapToInt(review -> review.getInt("rating")).average().orElse(0);
    }

    private static JSONObject stats(State state, String kind, String id) {
        Instant now = Instant.now();
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Map<LocalDate, long[]> days = new LinkedHashMap<>();
        for (int back = DAYS - 1; back >= 0; back--) days.put(today.minusDays(back), new long[2]);
        Map<String, Long> dogViews = new LinkedHashMap<>();
        Set<String> viewers = new HashSet<>();
        long total = 0, week = 0, month = 0;
        for (JSONObject event : state.records("profileEvents")) {
            if (!event.getString("kind").equals(kind) || !event.getString("profileId").equals(id)) continue;
            Instant at = Instant.parse(event.getString("at"));
            long[] day = days.get(LocalDate.ofInstant(at, ZoneOffset.UTC));
            if (event.getString("type").equals("CONTACT")) { if (day != null) day[1]++; continue; }
            total++;
            if (at.isAfter(now.minus(7, ChronoUnit.DAYS))) week++;
            if (at.isAfter(now.minus(DAYS, ChronoUnit.DAYS))) month++;
            if (day != null) day[0]++;
            if (!event.getString("viewerId").isEmpty()) viewers.add(event.getString("viewerId"));
            if (!event.getString("dogId").isEmpty()) dogViews.merge(event.getString("dogId"), 1L, Long::sum);
        }
        JSONArray daily = new JSONArray();
        for (Map.Entry<LocalDate, long[]> day : days.entrySet())
            daily.put(new JSONObject().put("date", day.getKey().toString()).put("views", day.getValue()[0]).put("contacts", day.getValue()[1]));
        JSONArray top = new JSONArray();
        dogViews.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(LATEST).forEach(entry -> {
            JSONObject dog = state.find("dogs", "id", entry.getKey());
            if (dog != null) top.put(new JSONObject().put("dogId", entry.getKey()).put("name", dog.getString("name")).put("views", entry.getValue()));
        });
        return new JSONObject().put("totalViews", total).put("views7d", week).put("views30d", month).put("uniqueViewers", viewers.size())
            .put("daily", daily).put("topDogs", top);
    }
}

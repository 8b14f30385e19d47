// Stand-in for the shop's map search (the app's NativeMapActivity): the published kennels or
// service providers with their coordinates, filtered as the map's filter dialog asks, and the
// option lists that dialog offers. Computed from the same records and helpers as the catalog.
package ru.dorvinix.stub.server;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MapSearch {
    private MapSearch() {}

    static void register(Server server) {
        server.route("/api/mobile/map", MapSearch::search);
    }

    /** Only "1" turns a flag on; a link may carry other values. */
    private static boolean flag(Call call, String name) { return "1".equals(call.param(name)); }

    private static Object search(Call call) {
        State state = call.state;
        // Any view other than services is the kennels view, as in the app's filter dialog.
        boolean services = "services".equals(call.param("view"));
        String section = services ? "providers" : "kennels", kind = services ? "provider" : "kennel";
        String q = call.param("q").trim(), category = call.param("category");
        Set<String> regions = Catalog.values(call, "region");
        // The seed's breeds have no id apart from their slug, so the map's breed ids are slugs and
        // breedId and breed filter alike. Breeds do not apply to services.
        Set<String> breeds = new LinkedHashSet<>();
        if (!services) { breeds.addAll(Catalog.values(call, "breedId")); breeds.addAll(Catalog.values(call, "breed")); }
        boolean verified = flag(call, "verified"), sale = !services && flag(call, "sale");
        boolean reviews = services && flag(call, "reviews"), mobile = services && flag(call, "mobile"), breeders = services && flag(call, "breeders");
        // "Искать по всей России" lifts the nearby limit that a link's point and radius set.
        double[] place = flag(call, "global") ? null : Catalog.place(call);
        JSONArray items = new JSONArray();
        for (JSONObject profile : state.records(section)) {
            // A private owner's profile has no public page to open, so it has no placemark either.
            if (!profile.optBoolean("published") || profile.optBoolean("personal")) continue;
            if (!q.isEmpty() && !Catalog.contains(profile.getString("name") + " " + profile.getString("city"), q)) continue;
            if (!regions.isEmpty() && !regions.contains(profile.getString("region"))) continue;
            if (verified && !profile.optBoolean("verified")) continue;
            if (place != null && Catalog.distanceTo(place, profile) > place[2]) continue;
            if (services) {
                if (!category.isEmpty() && Catalog.servicesOf(state, profile).stream().noneMatch(service -> category.equals(service.getString("category")))) continue;
                if (reviews && Catalog.reviewsOf(state, kind, profile).isEmpty()) continue;
                if (mobile && !profile.optBoolean("mobile")) continue;
                if (breeders && !profile.optBoolean("forBreeders")) continue;
            } else {
                List<JSONObject> dogs = Catalog.dogsOf(state, profile);
                if (!breeds.isEmpty() && Catalog.breedsOf(profile, dogs).stream().noneMatch(breeds::contains)) continue;
                if (sale && dogs.stream().noneMatch(Catalog::forSale)) continue;
            }
            items.put(new JSONObject().put("id", profile.getString("id")).put("slug", profile.getString("slug"))
                .put("name", profile.getString("name")).put("city", profile.getString("city")).put("region", profile.getString("region"))
                .put("latitude", profile.getDouble("latitude")).put("longitude", profile.getDouble("longitude"))
                .put("isVerified", profile.optBoolean("verified")));
        }
        JSONArray breedOptions = new JSONArray(), scopes = new JSONArray();
        for (JSONObject breed : state.records("breeds")) breedOptions.put(new JSONObject().put("id", breed.getString("slug")).put("name", breed.getString("name")));
        for (JSONObject scope : state.records("serviceCategories")) scopes.put(new JSONObject().put("id", scope.getString("value")).put("name", scope.getString("name")));
        return new JSONObject().put("view", services ? "services" : "kennels").put("total", items.length()).put("items", items)
            .put("regions", state.list("regions")).put("breeds", breedOptions).put("scopes", scopes);
    }
}

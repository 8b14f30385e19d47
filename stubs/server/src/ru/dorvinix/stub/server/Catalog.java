// Stand-in for the shop's public catalog: dogs, kennels and service providers with their filters,
// paging and detail pages, and the pedigree document of a dog. Everything is computed from the
// records, seeded or made through the account editors (Profiles, Dogs, Litters); the photos the
// seed names by colour are drawn as small PNGs at start.
package ru.dorvinix.stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
    /** Small, so the seed alone shows several pages. */
    static final int PAGE_SIZE = 6;
    /** Litters and reviews on a detail page; small for the same reason. */
    static final int DETAIL_PAGE_SIZE = 2;
    private static final String UPLOADS = "/api/uploads/";

    private Catalog() {}

    static void register(Server server) throws Exception {
        drawPhotos(server.state);
        server.route("/api/mobile/catalog", call -> call.param("id").isEmpty() ? list(call) : detail(call));
        server.route("/api/mobile/pedigree", Catalog::pedigree);
    }

    // ----- photos -----

    private static void drawPhotos(State state) throws Exception {
        for (String list : new String[]{"kennels", "providers"}) for (JSONObject profile : state.records(list)) {
            String owner = profile.getString("ownerId");
            if (profile.has("logo")) profile.put("logoUrl", png(state, owner, profile.getString("logo")));
            if (profile.has("cover")) profile.put("coverUrl", png(state, owner, profile.getString("cover")));
        }
        for (JSONObject dog : state.records("dogs")) {
            String owner = state.find("kennels", "id", dog.getString("kennelId")).getString("ownerId");
            JSONArray urls = new JSONArray();
            for (Object colour : dog.optJSONArray("photos", new JSONArray())) urls.put(png(state, owner, (String) colour));
            dog.put("photoUrls", urls);
            if (dog.has("pedigree")) dog.put("pedigreeUrl", png(state, owner, dog.getString("pedigree")));
        }
        for (JSONObject review : state.records("reviews")) {
            JSONArray urls = new JSONArray();
            for (Object colour : review.optJSONArray("photos", new JSONArray())) urls.put(png(state, "", (String) colour));
            review.put("photoUrls", urls);
        }
    }

    /** A 320×240 PNG of one colour with a lighter disc, stored as an upload. */
    private static String png(State state, String owner, String colour) throws Exception {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D paint = image.createGraphics();
        Color base = Color.decode(colour);
        paint.setColor(base);
        paint.fillRect(0, 0, 320, 240);
        paint.setColor(base.brighter());
        paint.fillOval(110, 70, 100, 100);
        paint.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return StoredFiles.store(state, UPLOADS, "png", owner, "image/png", bytes.toByteArray());
    }

    // ----- the query -----

    private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    /** A parameter's values, comma-joined or repeated, in order, without empty pieces. */
    static Set<String> values(Call call, String name) {
        Set<String> out = new LinkedHashSet<>();
        String raw = call.exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at < 0 || !name.equals(decode(pair.substring(0, at)))) continue;
            for (String value : decode(pair.substring(at + 1)).split(",")) if (!value.trim().isEmpty()) out.add(value.trim());
        }
        return out;
    }

    private static Long price(Call call, String name) {
        String value = call.param(name).trim();
        if (value.isEmpty()) return null;
        if (!value.matches("[0-9]{1,10}") || Long.parseLong(value) > Integer.MAX_VALUE)
            throw new Call.Fail(400, "Проверьте цену", Call.field(name, "Введите цену от 0 до 2 147 483 647 ₽"));
        return Long.parseLong(value);
    }

    /** The point and radius of a nearby search, or null without both coordinates. */
    static double[] place(Call call) {
        if (call.param("lat").isEmpty() || call.param("lon").isEmpty()) return null;
        try {
            double lat = Double.parseDouble(call.param("lat")), lon = Double.parseDouble(call.param("lon"));
            double radius = call.param("radius").isEmpty() ? 25 : Double.parseDouble(call.param("radius"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || !(radius > 0)) throw new NumberFormatException();
            return new double[]{lat, lon, radius};
        } catch (NumberFormatException e) {
            throw new Call.Fail(400, "Неверные координаты поиска");
        }
    }

    /** Great-circle distance in kilometres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double distanceTo(double[] place, JSONObject profile) {
        // A profile without a map point (a private seller's) is never near.
        if (!profile.has("latitude")) return Double.POSITIVE_INFINITY;
        return Math.round(distance(place[0], place[1], profile.getDouble("latitude"), profile.getDouble("longitude")) * 10) / 10.0;
    }

    static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    // ----- shared lookups -----

    static String breedName(State state, String slug) {
        JSONObject breed = state.find("breeds", "slug", slug);
        return breed == null ? slug : breed.getString("name");
    }

    static JSONObject kennelOf(State state, JSONObject dog) { return state.find("kennels", "id", dog.getString("kennelId")); }

    /** A dog the public sees: published, on a published profile. */
    static boolean visible(State state, JSONObject dog) {
        JSONObject kennel = kennelOf(state, dog);
        return dog.optBoolean("published") && kennel != null && kennel.optBoolean("published");
    }

    static List<JSONObject> dogsOf(State state, JSONObject kennel) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject dog : state.records("dogs")) if (dog.getString("kennelId").equals(kennel.getString("id")) && visible(state, dog)) out.add(dog);
        return out;
    }

    /** A kennel's breeds (slugs): those its profile names, then its dogs' (dogsOf). */
    static Set<String> breedsOf(JSONObject kennel, List<JSONObject> dogs) {
        Set<String> out = new LinkedHashSet<>();
        for (Object breed : kennel.optJSONArray("breeds", new JSONArray())) out.add(String.valueOf(breed));
        for (JSONObject dog : dogs) out.add(dog.getString("breed"));
        return out;
    }

    static List<JSONObject> reviewsOf(State state, String kind, JSONObject profile) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject review : state.records("reviews"))
            if (kind.equals(review.getString("kind")) && profile.getString("id").equals(review.getString("profileId"))) out.add(review);
        out.sort(Comparator.comparing((JSONObject review) -> review.getString("createdAt")).reversed());
        return out;
    }

    private static double rating(State state, String kind, JSONObject profile) {
        List<JSONObject> reviews = reviewsOf(state, kind, profile);
        double sum = 0;
        for (JSONObject review : reviews) sum += review.getInt("rating");
        return reviews.isEmpty() ? 0 : sum / reviews.size();
    }

    static List<JSONObject> servicesOf(State state, JSONObject provider) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject service : state.records("services"))
            if (service.getString("providerId").equals(provider.getString("id")) && service.optBoolean("published")) out.add(service);
        return out;
    }

    static boolean forSale(JSONObject dog) {
        String purpose = dog.getString("purpose");
        return purpose.equals("FOR_SALE") || purpose.equals("BOTH");
    }

    private static boolean forBreeding(JSONObject dog) {
        String purpose = dog.getString("purpose");
        return purpose.equals("FOR_BREEDING") || purpose.equals("BOTH");
    }

    private static long months(JSONObject dog) {
        return Period.between(LocalDate.parse(dog.getString("birthDate")), LocalDate.now()).toTotalMonths();
    }

    // ----- shapes -----

    private static JSONArray photos(JSONObject dog) {
        JSONArray out = new JSONArray();
        for (Object url : dog.getJSONArray("photoUrls")) out.put(new JSONObject().put("url", url));
        return out;
    }

    static JSONObject dogCard(State state, JSONObject dog, double[] place) {
        JSONObject kennel = kennelOf(state, dog);
        JSONObject card = new JSONObject().put("id", dog.getString("id")).put("name", dog.getString("name"))
            .put("breed", breedName(state, dog.getString("breed"))).put("gender", dog.getString("gender"))
            .put("price", dog.opt("price")).put("purpose", dog.getString("purpose")).put("birthDate", dog.getString("birthDate"))
            .put("photos", photos(dog)).put("logoUrl", kennel.opt("logoUrl"))
            .put("profile", new JSONObject().put("city", kennel.getString("city")).put("region", kennel.getString("region")));
        if (place != null) card.put("distanceKm", distanceTo(place, kennel));
        return card;
    }

    static JSONObject profileCard(JSONObject profile, double[] place) {
        JSONObject card = new JSONObject().put("id", profile.getString("id")).put("slug", profile.getString("slug"))
            .put("name", profile.getString("name")).put("logoUrl", profile.opt("logoUrl"))
            .put("city", profile.getString("city")).put("region", profile.getString("region"))
            .put("isVerified", profile.optBoolean("verified")).put("isPersonal", profile.optBoolean("personal"));
        if (place != null) card.put("distanceKm", distanceTo(place, profile));
        return card;
    }

    private static JSONObject filterOptions(State state) {
        return new JSONObject().put("breeds", state.list("breeds")).put("regions", state.list("regions"))
            .put("categories", state.list("serviceCategories"));
    }

    // ----- the lists -----

    private static Object list(Call call) {
        State state = call.state;
        String section = call.param("section");
        String q = call.param("q").trim(), city = call.param("city").trim(), sort = call.param("sort");
        Set<String> breeds = values(call, "breed"), regions = values(call, "region");
        boolean verified = "1".equals(call.param("verified"));
        double[] place = place(call);
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> cards = new ArrayList<>();
        if (section.equals("dogs")) {
            Long from = price(call, "priceFrom"), to = price(call, "priceTo");
            if (from != null && to != null && from > to)
                throw new Call.Fail(400, "Проверьте цену", Call.field("priceFrom", "Цена от должна быть не больше цены до"));
            String purpose = call.param("purpose"), gender = call.param("gender"), age = call.param("age");
            for (JSONObject dog : state.records("dogs")) {
                if (!visible(state, dog)) continue;
                JSONObject kennel = kennelOf(state, dog);
                Object price = dog.opt("price");
                Long value = price instanceof Number ? ((Number) price).longValue() : null;
                if (!q.isEmpty() && !contains(dog.getString("name") + " " + breedName(state, dog.getString("breed")) + " "
                    + dog.getString("description") + " " + kennel.getString("name"), q)) continue;
                if (!city.isEmpty() && !kennel.getString("city").equalsIgnoreCase(city)) continue;
                if (purpose.equals("FOR_SALE") && !forSale(dog) || purpose.equals("FOR_BREEDING") && !forBreeding(dog)
                    || purpose.equals("BOTH") && !dog.getString("purpose").equals("BOTH")) continue;
                if (!breeds.isEmpty() && !breeds.contains(dog.getString("breed"))) continue;
                if (!regions.isEmpty() && !regions.contains(kennel.getString("region"))) continue;
                if (!gender.isEmpty() && !gender.equals(dog.getString("gender"))) continue;
                if (!age.isEmpty() && !ageMatches(age, months(dog))) continue;
                // A dog without a price matches no price bound.
                if (from != null && (value == null || value < from) || to != null && (value == null || value > to)) continue;
                if (verified && !kennel.optBoolean("verified")) continue;
                if (place != null && distanceTo(place, kennel) > place[2]) continue;
                found.add(dog);
            }
            Comparator<JSONObject> newest = Comparator.comparing((JSONObject dog) -> dog.getString("createdAt")).reversed();
            Comparator<JSONObject> byPrice = Comparator.comparing((JSONObject dog) -> dog.isNull("price") ? null : dog.getLong("price"),
                Comparator.nullsLast(sort.equals("price-desc") ? Comparator.<Long>reverseOrder() : Comparator.<Long>naturalOrder()));
            found.sort(sort.startsWith("price-") ? byPrice.thenComparing(newest) : newest);
            for (JSONObject dog : found) cards.add(dogCard(state, dog, place));
        } else if (section.equals("kennels") || section.equals("providers")) {
            boolean kennels = section.equals("kennels");
            String kind = kennels ? "kennel" : "provider", category = call.param("category");
            boolean sale = "1".equals(call.param("sale")), reviews = "1".equals(call.param("reviews")), breeders = "1".equals(call.param("breeders"));
            for (JSONObject profile : state.records(section)) {
                // A private owner's profile has no public page of its own.
                if (!profile.optBoolean("published") || profile.optBoolean("personal")) continue;
                if (!q.isEmpty() && !contains(profile.getString("name") + " " + profile.getString("description"), q)) continue;
                if (!city.isEmpty() && !profile.getString("city").equalsIgnoreCase(city)) continue;
                if (!regions.isEmpty() && !regions.contains(profile.getString("region"))) continue;
                if (verified && !profile.optBoolean("verified")) continue;
                if (place != null && distanceTo(place, profile) > place[2]) continue;
                if (kennels) {
                    List<JSONObject> dogs = dogsOf(state, profile);
                    if (!breeds.isEmpty() && breedsOf(profile, dogs).stream().noneMatch(breeds::contains)) continue;
                    if (sale && dogs.stream().noneMatch(Catalog::forSale)) continue;
                } else {
                    List<JSONObject> services = servicesOf(state, profile);
                    if (!category.isEmpty() && services.stream().noneMatch(service -> category.equals(service.getString("category")))) continue;
                    if (reviews && reviewsOf(state, kind, profile).isEmpty()) continue;
                    if (breeders && !profile.optBoolean("forBreeders")) continue;
                }
                found.add(profile);
            }
            Comparator<JSONObject> newest = Comparator.comparing((JSONObject profile) -> profile.getString("createdAt")).reversed();
            Comparator<JSONObject> order = sort.equals("rating")
                ? Comparator.comparingDouble((JSONObject profile) -> -rating(state, kind, profile)).thenComparing(newest)
                : sort.equals("dogs") && kennels ? Comparator.comparingInt((JSONObject profile) -> -dogsOf(state, profile).size()).thenComparing(newest)
                : sort.equals("services") && !kennels ? Comparator.comparingInt((JSONObject profile) -> -servicesOf(state, profile).size()).thenComparing(newest)
                : newest;
            found.sort(order);
            for (JSONObject profile : found) cards.add(profileCard(profile, place));
        } else {
            throw new Call.Fail(400, "Неизвестный раздел каталога");
        }
        int pages = Math.max(1, (cards.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.min(Math.max(1, call.number("page", 1)), pages);
        JSONArray items = new JSONArray();
        for (JSONObject card : cards.subList(Math.min((page - 1) * PAGE_SIZE, cards.size()), Math.min(page * PAGE_SIZE, cards.size()))) items.put(card);
        return new JSONObject().put("filterOptions", filterOptions(state)).put("total", cards.size())
            .put("items", items).put("page", page).put("pages", pages);
    }

    private static boolean ageMatches(String age, long months) {
        switch (age) {
            case "0-3": return months < 3;
            case "3-6": return months >= 3 && months < 6;
            case "6-12": return months >= 6 && months < 12;
            case "12-24": return months >= 12 && months < 24;
            case "24-": return months >= 24;
            default: throw new Call.Fail(400, "Неизвестный возраст");
        }
    }

    // ----- the detail pages -----

    /** One page of a nested list; the detail page's page number drives all of them. */
    private static <T> List<T> slice(List<T> all, int page) {
        int from = Math.min((page - 1) * DETAIL_PAGE_SIZE, all.size());
        return all.subList(from, Math.min(from + DETAIL_PAGE_SIZE, all.size()));
    }

    private static int pagesOf(List<?> all) { return Math.max(1, (all.size() + DETAIL_PAGE_SIZE - 1) / DETAIL_PAGE_SIZE); }

    /** The born litters that match, newest first; plans (see Litters) have no puppies yet. */
    private static List<JSONObject> litters(State state, Predicate<JSONObject> which) {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject litter : state.records("litters")) if (which.test(litter) && litter.optString("status", "born").equals("born")) all.add(litter);
        all.sort(Comparator.comparing((JSONObject litter) -> litter.getString("birthDate")).reversed());
        return all;
    }

    private static JSONArray litterCards(State state, List<JSONObject> litters) {
        JSONArray out = new JSONArray();
        for (JSONObject litter : litters) {
            JSONObject kennel = state.find("kennels", "id", litter.getString("kennelId"));
            out.put(new JSONObject().put("breedName", breedName(state, litter.getString("breed"))).put("birthDate", litter.getString("birthDate"))
                .put("puppiesM", litter.getInt("puppiesM")).put("puppiesF", litter.getInt("puppiesF"))
                .put("kennelName", kennel.getString("name")).put("kennelSlug", kennel.getString("slug")));
        }
        return out;
    }

    private static JSONArray reviews(List<JSONObject> all, int page) {
        JSONArray out = new JSONArray();
        for (JSONObject review : slice(all, page)) out.put(new JSONObject().put("author", review.getString("author"))
            .put("rating", review.getInt("rating")).put("body", review.getString("body")).put("photoUrls", review.getJSONArray("photoUrls")));
        return out;
    }

    private static Object detail(Call call) {
        State state = call.state;
        String section = call.param("section"), id = call.param("id");
        int requested = Math.max(1, call.number("page", 1));
        JSONObject out = new JSONObject();
        if (section.equals("dogs")) {
            JSONObject dog = state.find("dogs", "id", id);
            // The owner also sees an unpublished dog of their own.
            JSONObject viewer = call.accountOrNull();
            if (dog == null || !visible(state, dog) && (viewer == null || !viewer.getString("id").equals(kennelOf(state, dog).getString("ownerId"))))
                throw new Call.Fail(404, "Собака не найдена");
            JSONObject kennel = kennelOf(state, dog);
            Cabinet.view(state, "kennel", kennel, id, viewer);
            JSONObject item = dogCard(state, dog, null).put("description", dog.getString("description"))
                .put("city", kennel.getString("city")).put("region", kennel.getString("region"))
                .put("vaccinated", dog.optBoolean("vaccinated")).put("color", dog.getString("color"));
            JSONObject characteristics = new JSONObject(dog.getJSONObject("characteristics").toString())
                .put("pedigreeAvailable", dog.has("pedigreeUrl"));
            List<JSONObject> offspring = litters(state, litter -> id.equals(litter.getString("sireId")) || id.equals(litter.getString("damId")));
            int pages = pagesOf(offspring), page = Math.min(requested, pages);
            out.put("item", item).put("characteristics", characteristics).put("profile", profileCard(kennel, null))
                .put("offspring", litterCards(state, slice(offspring, page))).put("page", page).put("pages", pages);
            return out;
        }
        if (!section.equals("kennels") && !section.equals("providers")) throw new Call.Fail(400, "Неизвестный раздел каталога");
        boolean kennels = section.equals("kennels");
        String kind = kennels ? "kennel" : "provider";
        JSONObject profile = state.find(section, "slug", id);
        if (profile == null || !profile.optBoolean("published") || profile.optBoolean("personal"))
            throw new Call.Fail(404, kennels ? "Питомник не найден" : "Исполнитель не найден");
        Cabinet.view(state, kind, profile, "", call.accountOrNull());
        List<JSONObject> reviews = reviewsOf(state, kind, profile);
        JSONArray attributes = new JSONArray();
        if (profile.has("founded")) attributes.put(new JSONObject().put("label", "Год основания").put("value", profile.getString("founded")));
        JSONObject item = new JSONObject().put("id", profile.getString("id")).put("slug", profile.getString("slug"))
            .put("name", profile.getString("name")).put("logoUrl", profile.opt("logoUrl")).put("description", profile.getString("description"))
            .put("city", profile.getString("city")).put("region", profile.getString("region")).put("phone", profile.getString("phone"))
            .put("isVerified", profile.optBoolean("verified"));
        int pages;
        if (kennels) {
            List<JSONObject> dogs = dogsOf(state, profile);
            Set<String> breeds = new LinkedHashSet<>();
            for (String breed : breedsOf(profile, dogs)) breeds.add(breedName(state, breed));
            JSONArray forSale = new JSONArray(), breeding = new JSONArray();
            for (JSONObject dog : dogs) {
                if (forSale(dog)) forSale.put(dogCard(state, dog, null));
                if (forBreeding(dog)) breeding.put(dogCard(state, dog, null));
            }
            if (!breeds.isEmpty()) attributes.put(new JSONObject().put("label", "Породы").put("value", String.join(", ", breeds)));
            attributes.put(new JSONObject().put("label", "Собак в каталоге").put("value", String.valueOf(dogs.size())));
            List<JSONObject> offspring = litters(state, litter -> litter.getString("kennelId").equals(profile.getString("id")));
            pages = Math.max(pagesOf(offspring), pagesOf(reviews));
            out.put("dogs", forSale).put("breedingDogs", breeding).put("page", Math.min(requested, pages))
                .put("offspring", litterCards(state, slice(offspring, out.getInt("page"))));
        } else {
            JSONArray services = new JSONArray();
            Set<String> categories = new LinkedHashSet<>();
            for (JSONObject service : servicesOf(state, profile)) {
                JSONObject category = state.find("serviceCategories", "value", service.getString("category"));
                categories.add(category == null ? service.getString("category") : category.getString("name"));
                services.put(new JSONObject().put("id", service.getString("id")).put("name", service.getString("name"))
                    .put("category", service.getString("category")).put("priceFrom", service.opt("priceFrom"))
                    .put("priceUnit", service.getString("priceUnit")).put("description", service.getString("description")));
            }
            attributes.put(new JSONObject().put("label", "Услуги").put("value", String.join(", ", categories)));
            pages = pagesOf(reviews);
            out.put("services", services).put("page", Math.min(requested, pages));
        }
        if (!reviews.isEmpty()) attributes.put(new JSONObject().put("label", "Рейтинг")
            .put("value", String.format(Locale.forLanguageTag("ru"), "%.1f из 5", rating(state, kind, profile))));
        return out.put("item", item).put("information", new JSONObject().put("coverUrl", profile.opt("coverUrl")).put("attributes", attributes))
            .put("reviews", reviews(reviews, out.getInt("page"))).put("reviewsTotal", reviews.size()).put("pages", pages);
    }

    // ----- the pedigree -----

    /** The viewer fetches the document with the session, so only a signed-in user gets its path. */
    private static Object pedigree(Call call) {
        call.account();
        JSONObject dog = call.state.find("dogs", "id", call.param("id"));
        if (dog == null || !visible(call.state, dog) || !dog.has("pedigreeUrl")) throw new Call.Fail(404, "Родословная не найдена");
        return new JSONObject().put("path", dog.getString("pedigreeUrl"));
    }
}

/*
 * Rewrites relative web-style account links into the app's native screen paths, leaving absolute
 * links, links with an authority and unrecognised paths unchanged. It first finds the profile type
 * (kennel or provider), an optional id and the remaining path from one of three shapes: the
 * /account/kennels or /account/providers list, /account/{kennels|providers}/{id}/…, or /kennel/…
 * and /provider/… with the id in a query parameter. The remainder then selects a target screen.
 * The original query is copied in order and extended with kind, profileId, sub-item ids and
 * kennelId or providerId.
 */
package ru.dorvinix.app;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NativeRoutes {

    static String resolve(String source) {
        // A null link becomes an empty string rather than null.
        if (source == null) return "";
        Uri uri = Uri.parse(source);
        if (uri.isAbsolute() || uri.getAuthority() != null) return source;
        String path = uri.getPath();
        if (path == null) return source;
        if (path.equals("/")) return "/dogs";
        if (path.equals("/chats")) return "/messages";
        List<String> segments = uri.getPathSegments();

        String type = null;
        String id = null;
        String rest = "";

        // The list pages have no id and an empty remainder, so they map to /account/profile-info
        // with only kind added.
        if (path.equals("/account/kennels") || path.equals("/account/providers")) {
            type = path.endsWith("kennels") ? "kennel" : "provider";
        } else if (segments.size() >= 3 &&
                "account".equals(segments.get(0)) &&
                ("kennels".equals(segments.get(1)) || "providers".equals(segments.get(1))) &&
                segments.get(2).matches("[a-zA-Z0-9_-]+")) {
            type = "kennels".equals(segments.get(1)) ? "kennel" : "provider";
            id = segments.get(2);
            rest = String.join("/", segments.subList(3, segments.size()));
        } else if (!segments.isEmpty() && ("kennel".equals(segments.get(0)) ||
                "provider".equals(segments.get(0)))) {
            type = segments.get(0);
            rest = String.join("/", segments.subList(1, segments.size()));
            // For this shape the id comes only from the query and may be null.
            id = uri.getQueryParameter("kennel".equals(type) ? "kennelId" : "providerId");
        }
        if (type == null) return source;

        // Insertion order keeps the original parameters first; later puts on an existing key
        // replace its value but keep its position.
        LinkedHashMap<String, String> query = new LinkedHashMap<>();
        for (String key : uri.getQueryParameterNames()) query.put(key, uri.getQueryParameter(key));
        String idKey = "kennel".equals(type) ? "kennelId" : "providerId";
        String target = null;
        boolean kennel = "kennel".equals(type);
        if (rest.isEmpty() || rest.equals("edit") || rest.equals("delete") || rest.equals("register")) {
            // For example "/kennel/edit" with no kennelId has an empty id, so it lands on
            // /account/profile-info instead of the editor.
            target = rest.equals("edit") || rest.equals("register") ? "/account/profile-editor" : "/account/profile-info";
            if (!rest.isEmpty() && !rest.equals("register") && (id == null || id.isEmpty())) {
                target = "/account/profile-info";
            }
            query.put("kind", type);
            if (id != null && !id.isEmpty() && !rest.equals("register")) query.put("profileId", id);
        } else if (rest.equals("billing") || rest.equals("promo") ||
                rest.equals("reviews") || rest.equals("stats")) {
            target = rest.equals("billing") ? "/account/plan" :
                    rest.equals("promo") ? "/account/promotions" :
                            rest.equals("reviews") ? "/account/profile-reviews" : "/account/profile-stats";
            query.put("kind", type);
            if (id != null && !id.isEmpty()) query.put("profileId", id);
            // Without an id, reviews and stats fall back to profile-info, and any profileId copied
            // from the original query is dropped.
            if (id == null || id.isEmpty()) {
                target = rest.equals("billing") ? "/account/plan" :
                        rest.equals("promo") ? "/account/promotions" : "/account/profile-info";
                query.remove("profileId");
            }
        } else if (kennel && (rest.equals("dogs") || rest.equals("dogs/new") ||
                rest.matches("dogs/[a-zA-Z0-9_-]+/edit"))) {
            target = rest.equals("dogs") ? "/account/dogs" :
                    (rest.equals("dogs/new") ? "/account/dogs/new" : "/account/dog-editor");
            // For example "/account/kennels/k1/dogs/d7/edit?x=1" gives
            // "/account/dog-editor?x=1&dogId=d7&kennelId=k1".
            if (rest.endsWith("/edit")) query.put("dogId", rest.split("/")[1]);
        } else if (kennel && (rest.equals("litters") || rest.equals("litters/manage"))) {
            target = "/account/litters";
        } else if (kennel && rest.equals("wishes")) {
            target = "/account/demand";
        } else if (rest.equals("notifications")) {
            target = "/notifications";
        } else if (kennel && rest.equals("requests")) {
            // Only tab=sale selects sales; any other or missing tab selects mating.
            target = "sale".equals(query.get("tab")) ? "/account/sales" : "/account/mating";
        } else if (kennel && rest.matches("requests/(mating|sale)/[a-zA-Z0-9_-]+")) {
            String[] parts = rest.split("/");
            target = parts[1].equals("mating") ? "/account/mating" : "/account/sales";
            query.put("id", parts[2]);
        } else if (!kennel && (rest.equals("services") || rest.equals("services/new") ||
                rest.matches("services/[a-zA-Z0-9_-]+/edit"))) {
            target = "/account/services";
            if (rest.equals("services/new")) query.put("offerId", "new");
            else if (rest.endsWith("/edit")) query.put("offerId", rest.split("/")[1]);
        } else if (!kennel && (rest.equals("bookings") || rest.matches("bookings/[a-zA-Z0-9_-]+"))) {
            target = "/account/service-bookings";
        }
        if (target == null) {
            return source;
        }
        // Put last, so it overrides a kennelId or providerId already present in the query.
        if (id != null && !id.isEmpty()) query.put(idKey, id);
        Uri.Builder next = new Uri.Builder().path(target);
        for (Map.Entry<String, String> item : query.entrySet()) {
            // Entries with a null value are left out, so no empty parameter is written for them.
            if (item.getValue() != null) {
                next.appendQueryParameter(item.getKey(), item.getValue());
            }
        }
        return next.build().toString();
    }
}

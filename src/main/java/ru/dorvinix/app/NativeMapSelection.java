/*
 * Holds map filter state as a map of scalar values plus three ordered string sets, and parses it
 * from and writes it to a URL query. read starts from an empty state and keeps only the listed
 * keys, and only values and counts within the caps. append writes the state to a Uri builder and
 * leaves breeds out in the services view. query adds breeds back, so the stored string round-trips
 * through read.
 */
package ru.dorvinix.app;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class NativeMapSelection {
    /**
     * These caps are shared with the filter picker's tick limits.
     */
    static final int MAX_BREEDS = 450;
    static final int MAX_REGIONS = 100;
    private static final int MAX_VALUE = 100;
    /**
     * Only these scalar keys are read; other parameters are ignored.
     */
    private static final String[] KEYS = {"view", "q", "category",
            "verified", "sale", "reviews", "mobile", "breeders",
            "lat", "lon", "radius"};

    final Map<String, String> values = new LinkedHashMap<>();
    final LinkedHashSet<String> regions = new LinkedHashSet<>();
    final LinkedHashSet<String> breeds = new LinkedHashSet<>();
    final LinkedHashSet<String> breedSlugs = new LinkedHashSet<>();

    void clear() { values.clear(); regions.clear(); breeds.clear(); breedSlugs.clear(); }

    void read(String encodedQuery) {
        clear();
        // The fixed path prefix lets Uri parse a bare query string; the parameter getters return
        // decoded values.
        var uri = Uri.parse("/map?" + encodedQuery);
        for (String key : KEYS) {
            String value = uri.getQueryParameter(key);
            if (value != null && value.length() <= MAX_VALUE) values.put(key, value);
        }
        copy(regions, uri.getQueryParameters("region"), MAX_REGIONS);
        copy(breeds, uri.getQueryParameters("breedId"), MAX_BREEDS);
        copy(breedSlugs, uri.getQueryParameters("breed"), MAX_BREEDS);
    }

    private static void copy(Set<String> target, List<String> source, int max) {
        for (String value : source) {
            // Values are skipped rather than stopping the loop, so once the set is full the rest
            // are ignored; duplicates collapse, and 101 regions keep the first 100.
            if (value.isEmpty() || value.length() > MAX_VALUE || target.size() >= max) continue;
            target.add(value);
        }
    }

    void append(Uri.Builder builder) {
        for (var entry : values.entrySet()) {
            // Empty values, such as category in kennel view, produce no parameter.
            if (!entry.getValue().isEmpty()) builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        for (String value : regions) builder.appendQueryParameter("region", value);
        if (!"services".equals(values.get("view"))) {
            for (String value : breeds) builder.appendQueryParameter("breedId", value);
            for (String value : breedSlugs) builder.appendQueryParameter("breed", value);
        }
    }

    String query() {
        var builder = new Uri.Builder();
        append(builder);
        // The stored query keeps breed filters even in the services view.
        if ("services".equals(values.get("view"))) {
            for (String value : breeds) builder.appendQueryParameter("breedId", value);
            for (String value : breedSlugs) builder.appendQueryParameter("breed", value);
        }
        // With nothing appended the encoded query is null, which becomes "".
        String encoded = builder.build().getEncodedQuery();
        return encoded == null ? "" : encoded;
    }
}

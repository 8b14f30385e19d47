/*
 * Tests how NativeMapSelection reads a link query into values, regions and breeds, and how append
 * and query write them back. Each read replaces the earlier state, as the second and third reads
 * show. A services request drops the breed keys, while the stored query keeps them for a later
 * switch back to kennels.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map filters as read from a link, sent to the server and kept across recreation. */
@RunWith(RobolectricTestRunner.class)
public class NativeMapSelectionTest {
    private static String repeat(String key, int count) {
        StringBuilder out = new StringBuilder();
        // Builds "&key=v0&key=v1…", giving count distinct values so that only the limit trims
        // them.
        for (int i = 0; i < count; i++) out.append('&').append(key).append("=v").append(i);
        return out.toString();
    }

    @Test public void readsKnownKeysDecodedAndBounded() {
        NativeMapSelection selection = new NativeMapSelection();
        String longValue = "x".repeat(101);
        // Traced result: token and the 101-character category are dropped, regions lose the empty,
        // duplicate and overlong values, "breed=a,b" stays one slug, and the 460 breedIds are cut
        // to MAX_BREEDS.
        selection.read("view=kennels&q=%D0%9C%D0%BE%D1%81%D0%BA%D0%B2%D0%B0+1&sale=1&token=secret&category=" + longValue
                + "&region=A&region=&region=A&region=" + longValue + "&region=B&breed=a,b" + repeat("breedId", 460));
        assertEquals("{view=kennels, q=Москва 1, sale=1}", selection.values.toString());
        assertEquals("[A, B]", selection.regions.toString());
        assertEquals("[a,b]", selection.breedSlugs.toString());
        assertEquals(NativeMapSelection.MAX_BREEDS, selection.breeds.size());
        // Reading again starts fresh, so the earlier values are gone and the 120 regions are cut
        // to MAX_REGIONS.
        selection.read(repeat("region", 120));
        assertEquals(NativeMapSelection.MAX_REGIONS, selection.regions.size());
        assertEquals("{}", selection.values.toString());
        selection.read("");
        // An empty link yields an empty query string.
        assertEquals("", selection.query());
    }

    @Test public void servicesRequestsDropBreedsButTheStoredQueryKeepsThem() {
        NativeMapSelection selection = new NativeMapSelection();
        selection.read("view=services&category=&mobile=1&region=A&breedId=7&breed=pug");
        Uri.Builder request = new Uri.Builder();
        // For services the request leaves out breedId and breed, and the empty category is not
        // sent at all.
        selection.append(request);
        assertEquals("view=services&mobile=1&region=A", request.build().getEncodedQuery());
        String stored = selection.query();
        // The stored query keeps the breeds the request dropped.
        assertEquals("view=services&mobile=1&region=A&breedId=7&breed=pug", stored);

        NativeMapSelection restored = new NativeMapSelection();
        restored.read(stored);
        // Switching the view to kennels puts the kept breeds back into the request.
        restored.values.put("view", "kennels");
        Uri.Builder kennels = new Uri.Builder();
        restored.append(kennels);
        assertEquals("view=kennels&mobile=1&region=A&breedId=7&breed=pug", kennels.build().getEncodedQuery());
    }
}

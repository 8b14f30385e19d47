/*
 * Checks the shared catalog rules by direct calls, with no screens. It covers MarketplaceClient
 * turning error answers into Failure and refusing stale requests, and acceptCookies storing the
 * Set-Cookie values and calling back exactly once. It also covers MarketplaceDrafts trimming and
 * storing drafts, and MarketplaceImages accepting only upload paths. Every request needs a token
 * from begin(), and a later begin() makes earlier tokens stale.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The rules the catalog screens rest on: server errors, cookies, drafts and image paths. */
@RunWith(RobolectricTestRunner.class)
public class MarketplaceRulesTest {
    @Test public void errorAnswersBecomeFailuresWithTheServerTextAndFields() throws Exception {
        MarketplaceClient client = new MarketplaceClient();
        // "12a" is not a number, so the server answers 400; Failure exposes the status, the
        // message and a per-field error map.
        MarketplaceClient.Failure price = assertThrows(MarketplaceClient.Failure.class,
            () -> client.request("/api/mobile/catalog?section=dogs&priceFrom=12a", null, null, client.begin()));
        assertEquals(400, price.status);
        assertEquals("Проверьте цену", price.getMessage());
        assertEquals("Введите цену от 0 до 2 147 483 647 ₽", price.fields.getString("priceFrom"));
        // A private endpoint without a session ends it.
        assertEquals(401, assertThrows(MarketplaceClient.Failure.class,
            () -> client.request("/api/mobile/pedigree?id=301", null, null, client.begin())).status);
        // A newer begin() makes an older request stale before it is sent.
        long stale = client.begin();
        client.begin();
        // The first token is no longer current, so this request must fail with an IOException.
        assertThrows(IOException.class, () -> client.request("/api/mobile/catalog?section=dogs&", null, null, stale));
    }

    @Test public void cookiesThatCameWithAnAnswerAreStoredBeforeItIsRead() throws Exception {
        MarketplaceClient client = new MarketplaceClient();
        JSONObject answer = client.request("/api/mobile/auth", new JSONObject().put("action", "login")
            .put("email", "anna@mail.example").put("password", "pesik-2024"), null, client.begin());
        List<Boolean> calls = new ArrayList<>();
        MarketplaceClient.acceptCookies(answer, calls::add);
        // The callback is posted to the main looper, so it runs only after idling, and exactly
        // once.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true), calls);
        assertTrue(MarketplaceClient.cookie().contains("session="));
        // The carried Set-Cookie values are gone before the screen reads the answer.
        for (String key : answer.keySet()) assertFalse(key, key.toLowerCase().contains("cookie"));
        // Nothing to store still answers exactly once.
        calls.clear();
        MarketplaceClient.acceptCookies(new JSONObject(), calls::add);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true), calls);
    }

    @Test public void draftsAreTrimmedOldestFirstKeepingTheNewestScreen() {
        // Named third because three of these strings plus any other text go over BUDGET, while two
        // of them with short drafts stay within it, as the asserts below show.
        String third = "я".repeat(MarketplaceDrafts.BUDGET / 6);
        Map<String, String> drafts = new LinkedHashMap<>();
        drafts.put("/messages/SALE/1", third);
        drafts.put("/dogs#filter-q", "");
        drafts.put("/messages/SALE/2", third);
        // true means the map fits; nothing needs dropping yet.
        assertTrue(MarketplaceDrafts.trim(drafts));
        assertEquals(3, drafts.size());
        drafts.put("/account/dog-editor#name", "Рекс");
        drafts.put("/account/dog-editor#description", third);
        // The oldest entry, "/messages/SALE/1", is dropped, and the remaining entries keep their
        // insertion order.
        assertTrue(MarketplaceDrafts.trim(drafts));
        assertEquals(List.of("/dogs#filter-q", "/messages/SALE/2", "/account/dog-editor#name", "/account/dog-editor#description"),
            new ArrayList<>(drafts.keySet()));
        // A screen that alone exceeds the budget cannot be kept within it.
        drafts.put("/messages/SALE/3", third.repeat(4));
        // Every older entry is dropped and the newest still cannot fit, so trim returns false and
        // the newest stays alone.
        assertFalse(MarketplaceDrafts.trim(drafts));
        assertEquals(List.of("/messages/SALE/3"), new ArrayList<>(drafts.keySet()));
    }

    @Test public void draftsAreKeptPerAccountEncryptedAndInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Random suffixes keep each run's accounts distinct in the shared preferences.
        MarketplaceDrafts mine = new MarketplaceDrafts(context, "anna-" + UUID.randomUUID());
        MarketplaceDrafts other = new MarketplaceDrafts(context, "boris-" + UUID.randomUUID());
        Map<String, String> drafts = new LinkedHashMap<>();
        drafts.put("/messages/SALE/9", "Здравствуйте, щенок ещё свободен?");
        drafts.put("/dogs#filter-city", "Казань");
        mine.write(drafts);
        // Comparing entry lists checks the order as well as the content.
        assertEquals(new ArrayList<>(drafts.entrySet()), new ArrayList<>(mine.read().entrySet()));
        assertTrue(other.read().isEmpty());
        String stored = context.getSharedPreferences("marketplace-drafts", Context.MODE_PRIVATE).getAll().toString();
        // Neither the values nor the keys appear as plain text in the stored preferences.
        assertFalse(stored.contains("Казань") || stored.contains("filter-city"));
        mine.clear();
        assertTrue(mine.read().isEmpty());
    }

    @Test public void onlyStoredImagesOfTheShopAreLoaded() {
        String upload = "/api/uploads/0f8c2d1e-3b4a-4c5d-8e9f-a0b1c2d3e4f5";
        // A site-relative upload path comes back unchanged, and an absolute link to the shop host
        // is reduced to its path.
        assertEquals(upload + ".png", MarketplaceImages.publicPath(upload + ".png"));
        assertEquals(upload + ".webp", MarketplaceImages.publicPath("https://shop.example" + upload + ".webp"));
        // Refused inputs: null, empty, another extension, a query string, another host,
        // protocol-relative and plain-http links, and a path climbing out with "..".
        for (String refused : new String[]{null, "", upload + ".pdf", upload + ".png?size=512", "https://other.example" + upload + ".png",
                "//shop.example" + upload + ".jpg", "http://shop.example" + upload + ".jpg", "/api/uploads/../secret.png"}) {
            assertNull(refused, MarketplaceImages.publicPath(refused));
        }
    }
}

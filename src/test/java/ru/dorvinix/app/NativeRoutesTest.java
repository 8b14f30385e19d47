/*
 * Checks NativeRoutes.resolve, which rewrites web account links into native screen paths. Each
 * case pairs a link with its expected path, and the link also serves as the assertion message.
 * Links it does not handle come back unchanged, and the root and chat aliases are renamed. Profile
 * links gain kind, profileId and a kennelId or providerId taken from the path.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Web-style account links mapped to the native screens, with their query carried over. */
@RunWith(RobolectricTestRunner.class)
public class NativeRoutesTest {
    private static void check(String[][] cases) {
        // item[0] is the input and the failure message; item[1] is the expected route.
        for (String[] item : cases) assertEquals(item[0], item[1], NativeRoutes.resolve(item[0]));
    }

    @Test public void aliasesAndLinksItDoesNotOwn() {
        // null resolves to the empty string rather than throwing.
        assertEquals("", NativeRoutes.resolve(null));
        // The root drops its query; absolute and protocol-relative links, an id containing a dot,
        // and an unknown section come back as given.
        check(new String[][] {
                { "/", "/dogs" }, { "/?page=2", "/dogs" }, { "/chats", "/messages" },
                { "/dogs?purpose=FOR_SALE", "/dogs?purpose=FOR_SALE" },
                { "https://shop.example/account/kennels", "https://shop.example/account/kennels" },
                { "//shop.example/account/kennels", "//shop.example/account/kennels" },
                { "/account/kennels/a.b/edit", "/account/kennels/a.b/edit" },
                { "/account/kennels/k1/unknown", "/account/kennels/k1/unknown" },
                // Dog, litter and request pages belong to kennels; services and bookings to providers.
                { "/account/providers/p1/dogs", "/account/providers/p1/dogs" },
                { "/account/kennels/k1/services", "/account/kennels/k1/services" },
                { "/provider/requests", "/provider/requests" },
        });
    }

    @Test public void profilePagesCarryKindAndId() {
        // A repeated query key keeps its first value, and the id from the path overrides a query
        // kennelId; the query keys come first, then kind, profileId and the id.
        check(new String[][] {
                { "/account/kennels", "/account/profile-info?kind=kennel" },
                { "/account/providers?x=1&x=2", "/account/profile-info?x=1&kind=provider" },
                { "/account/kennels/k1", "/account/profile-info?kind=kennel&profileId=k1&kennelId=k1" },
                { "/account/kennels/k1/edit?kennelId=zzz", "/account/profile-editor?kennelId=k1&kind=kennel&profileId=k1" },
                { "/account/providers/p1/delete", "/account/profile-info?kind=provider&profileId=p1&providerId=p1" },
                { "/kennel/edit?kennelId=k1", "/account/profile-editor?kennelId=k1&kind=kennel&profileId=k1" },
                { "/kennel/edit", "/account/profile-info?kind=kennel" },
                { "/provider/register?providerId=p1", "/account/profile-editor?providerId=p1&kind=provider" },
                { "/account/providers/p1/billing", "/account/plan?kind=provider&profileId=p1&providerId=p1" },
                { "/account/kennels/k1/stats", "/account/profile-stats?kind=kennel&profileId=k1&kennelId=k1" },
                { "/account/kennels/k1/reviews", "/account/profile-reviews?kind=kennel&profileId=k1&kennelId=k1" },
                // Without an id, billing and promo keep their screens, reviews and stats fall back.
                { "/provider/promo", "/account/promotions?kind=provider" },
                { "/kennel/reviews", "/account/profile-info?kind=kennel" },
        });
    }

    /**
     * Ids from the path become dogId, id or offerId next to the profile id, and the request tab or
     * path segment picks mating or sales; the booking id is not carried over.
     */
    @Test public void sectionsOfEachKindGoToTheirScreens() {
        check(new String[][] {
                { "/account/kennels/abc/dogs/d1/edit", "/account/dog-editor?dogId=d1&kennelId=abc" },
                { "/account/kennels/k1/dogs", "/account/dogs?kennelId=k1" },
                { "/account/kennels/k1/dogs/new", "/account/dogs/new?kennelId=k1" },
                { "/account/kennels/k1/litters/manage", "/account/litters?kennelId=k1" },
                { "/account/kennels/k1/wishes", "/account/demand?kennelId=k1" },
                { "/account/kennels/k1/requests?tab=mating", "/account/mating?tab=mating&kennelId=k1" },
                { "/account/kennels/k1/requests?tab=sale", "/account/sales?tab=sale&kennelId=k1" },
                { "/account/kennels/k1/requests/mating/r1", "/account/mating?id=r1&kennelId=k1" },
                { "/account/kennels/k1/requests/sale/r1", "/account/sales?id=r1&kennelId=k1" },
                { "/account/providers/p1/services/new", "/account/services?offerId=new&providerId=p1" },
                { "/account/providers/p1/services/s1/edit", "/account/services?offerId=s1&providerId=p1" },
                { "/account/providers/p1/bookings/b1", "/account/service-bookings?providerId=p1" },
                { "/account/providers/p1/notifications", "/notifications?providerId=p1" },
        });
    }
}

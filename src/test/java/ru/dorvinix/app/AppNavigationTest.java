/*
 * Checks three static functions of AppNavigation against tables of cases: authMode maps exact
 * sign-in paths to a mode name, activeTab maps a path to a bottom-bar index, and trusted decides
 * on a scheme, host and port. Each case passes its input as the assertion message, so a failure
 * names the path.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which site paths open sign-in, which tab a path lights, and which links stay in the app. */
public class AppNavigationTest {
    @Test public void authPathsMapToModesExactly() {
        String[][] cases = {
                { "/login", "login" }, { "/verify-email", "login" }, { "/auth/common/start", "login" },
                { "/auth/common/callback", "login" }, { "/auth/common/error", "login" },
                { "/register", "register" }, { "/forgot-password", "forgot" }, { "/reset-password", "reset" },
        };
        for (String[] item : cases) assertEquals(item[0], item[1], AppNavigation.authMode(item[0]));
        // Near misses must all give null: a trailing slash, the parent of a callback path, an
        // extra letter, a non-sign-in path and null. Matching is therefore exact, not by prefix.
        for (String path : new String[] { "/login/", "/auth/common", "/registers", "/dogs", null }) {
            assertNull(path, AppNavigation.authMode(path));
        }
    }

    @Test public void tabsFollowPathPrefixes() {
        // Account pages give 0, kennels 2, dogs and breeds 3, and messages and requests 4; -1
        // lights no tab. "/kennel" alone gives -1 while "/kennel/edit" gives 0, and a query string
        // after the path still picks the tab.
        Object[][] cases = {
                { "/kennels", 2 }, { "/kennels/k1", 2 }, { "/dogs?purpose=FOR_SALE", 3 }, { "/breeds/pug", 3 },
                { "/messages/c1", 4 }, { "/service-requests", 4 }, { "/account/dogs", 0 }, { "/profile", 0 },
                { "/kennel/edit", 0 }, { "/provider/edit", 0 }, { "/dashboard/favorites", 0 },
                { "/kennel", -1 }, { "/services", -1 }, { "/map", -1 }, { "/", -1 }, { null, -1 },
        };
        // String.valueOf turns the null case into the message "null", and the cast passes null
        // through.
        for (Object[] item : cases) assertEquals(String.valueOf(item[0]), item[1], AppNavigation.activeTab((String) item[0]));
    }

    @Test public void onlyTheShopOriginIsTrusted() {
        // Only https on the exact host, with the port unset (-1) or 443, passes. http, another
        // port, a subdomain and a host that merely starts with that name all fail.
        assertTrue(AppNavigation.trusted("https", "shop.example", -1));
        assertTrue(AppNavigation.trusted("https", "shop.example", 443));
        assertFalse(AppNavigation.trusted("http", "shop.example", -1));
        assertFalse(AppNavigation.trusted("https", "shop.example", 8443));
        assertFalse(AppNavigation.trusted("https", "m.shop.example", -1));
        assertFalse(AppNavigation.trusted("https", "shop.example.evil", -1));
    }
}

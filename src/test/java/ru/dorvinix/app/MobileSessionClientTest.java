/*
 * Checks MobileSessionClient.account, which asks the server who owns a session cookie. After a
 * real login through MarketplaceClient it names the account, and a cookie the server does not
 * know, or no cookie at all, gives null. Any other error status, or a token replaced by a newer
 * begin(), throws instead.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity's session check: who the cookie belongs to, null only when signed out. */
@RunWith(RobolectricTestRunner.class)
public class MobileSessionClientTest {
    @Test public void namesTheAccountOfASessionAndNullWhenSignedOut() throws Exception {
        MarketplaceClient client = new MarketplaceClient();
        JSONObject reply = client.request("/api/mobile/auth", new JSONObject().put("action", "login")
                .put("email", "anna@mail.example").put("password", "pesik-2024"), null, client.begin());
        boolean[] stored = { false };
        // The cookie must be stored before the session client reads it; the callback runs only
        // once the main looper is idled.
        MarketplaceClient.acceptCookies(reply, saved -> stored[0] = saved);
        ShadowLooper.idleMainLooper();
        assertEquals(true, stored[0]);
        MobileSessionClient session = new MobileSessionClient();
        // The seeded server reports this account's id as "8".
        assertEquals("8", session.account(MarketplaceClient.cookie(), session.begin()));
        // A well-formed cookie the server does not know counts as signed out and gives null.
        assertNull(session.account("session=0123456789abcdef", session.begin()));
        assertNull(session.account(null, session.begin()));
    }

    @Test public void throwsOnAnyOtherFailure() {
        // An error status other than 401: the server answers 404 for a path it does not serve.
        MobileSessionClient missing = new MobileSessionClient() {
            // Overriding the package-private open() sends the same request to a path the server
            // does not serve.
            @Override HttpsURLConnection open(String apiPath) throws IOException { return super.open(apiPath + "/missing"); }
        };
        MarketplaceClient.Failure failure = assertThrows(MarketplaceClient.Failure.class, () -> missing.account(null, missing.begin()));
        assertEquals(404, failure.status);
        // A request already replaced by a newer one.
        MobileSessionClient session = new MobileSessionClient();
        long stale = session.begin();
        session.begin();
        // Only the last begin()'s token is current, so the first one fails with an IOException.
        assertThrows(IOException.class, () -> session.account(null, stale));
    }
}

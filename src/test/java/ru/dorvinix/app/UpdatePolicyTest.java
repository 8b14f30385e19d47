/*
 * Tests that UpdatePolicy's constructor accepts a valid release manifest and throws for every
 * malformed one, and that available decides when a release is offered. The manifest helper builds
 * a valid baseline. Each case changes one field of it and hands the result to rejects, so a case
 * that is accepted fails the test and names itself. The accepting test also pins the limits from
 * the inside, each one paired with a rejection just past it.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

/** The release manifest: the accepted shape, each class of rejection, and when an update is offered. */
public class UpdatePolicyTest {
    /**
     * Sixty-four lowercase hex digits, the form of a SHA-256 digest; the uppercase copy and the
     * 63-digit copy of it are both rejected.
     */
    private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Built fresh on each call, so a case can change its copy freely; the apk URL names the same
     * 1.3.21 as "version", and the 1.3.20 URL case depends on that.
     */
    private static JSONObject manifest() throws Exception {
        return new JSONObject().put("apiVersion", 1).put("channel", "website").put("packageName", "ru.dorvinix.app")
                .put("versionCode", 37).put("minSdk", 26).put("version", "1.3.21")
                .put("apk", new JSONObject().put("bytes", 1000).put("sha256", SHA)
                        .put("url", "https://shop.example/downloads/example-shop-1.3.21.apk"));
    }

    /**
     * Any Exception counts as a rejection; fail throws an AssertionError, which is an Error and so
     * is not caught here.
     */
    private static void rejects(String why, JSONObject value) {
        try {
            new UpdatePolicy(value);
            fail("accepted " + why + ": " + value);
        } catch (Exception expected) {
        }
    }

    @Test public void acceptsTheShapeAtItsLimitsAndOffersOnlyNewerReleases() throws Exception {
        UpdatePolicy policy = new UpdatePolicy(manifest());
        assertEquals(37, policy.code);
        assertEquals(1000L, policy.bytes);
        // With versionCode 37 and minSdk 26, the release is offered for the pair 36, 26 but not
        // for 37, 35; with minSdk 30 it is not offered for 36, 29.
        assertTrue(policy.available(36, 26));
        assertFalse(policy.available(37, 35));
        assertFalse(new UpdatePolicy(manifest().put("minSdk", 30)).available(36, 29));

        // Each value sits at an accepted limit: code Integer.MAX_VALUE, minSdk 1000, four parts of
        // up to four digits, bytes MAX_APK, and the explicit default port 443.
        JSONObject edge = manifest().put("versionCode", Integer.MAX_VALUE).put("minSdk", 1000).put("version", "9999.0.0.1");
        edge.getJSONObject("apk").put("bytes", UpdatePolicy.MAX_APK).put("url", "https://shop.example:443/downloads/example-shop-9999.0.0.1.apk");
        assertEquals(Integer.MAX_VALUE, new UpdatePolicy(edge).code);
        // 37.0 is accepted as the whole number 37, while 37.5 is rejected.
        assertEquals(37, new UpdatePolicy(manifest().put("versionCode", 37.0)).code);
    }

    @Test public void rejectsNumbersThatAreNotWholeJsonNumbers() throws Exception {
        rejects("quoted apiVersion", manifest().put("apiVersion", "1"));
        rejects("fractional versionCode", manifest().put("versionCode", 37.5));
        // org.json's put with null removes the key, so minSdk is absent here.
        rejects("missing minSdk", manifest().put("minSdk", null));
        JSONObject quotedBytes = manifest();
        quotedBytes.getJSONObject("apk").put("bytes", "1000");
        rejects("quoted bytes", quotedBytes);
    }

    @Test public void rejectsOtherApisChannelsPackagesAndVersions() throws Exception {
        rejects("api 2", manifest().put("apiVersion", 2));
        rejects("beta channel", manifest().put("channel", "beta"));
        rejects("other package", manifest().put("packageName", "ru.dorvinix.other"));
        rejects("code 0", manifest().put("versionCode", 0));
        // 2147483648 is Integer.MAX_VALUE + 1.
        rejects("code past int", manifest().put("versionCode", 2147483648L));
        rejects("minSdk 25", manifest().put("minSdk", 25));
        rejects("minSdk 1001", manifest().put("minSdk", 1001));
        rejects("one-part version", manifest().put("version", "1"));
        rejects("five-part version", manifest().put("version", "1.2.3.4.5"));
        rejects("five-digit part", manifest().put("version", "10000.1"));
    }

    @Test public void rejectsApksOfWrongSizeDigestOrAddress() throws Exception {
        // The URLs vary, in turn, the scheme, host, host suffix, port, user info, query, fragment,
        // the file's version, and a dot segment in the path.
        Object[][] cases = {
                { "bytes", 0 }, { "bytes", UpdatePolicy.MAX_APK + 1 },
                { "sha256", SHA.toUpperCase() }, { "sha256", SHA.substring(1) },
                { "url", "http://shop.example/downloads/example-shop-1.3.21.apk" },
                { "url", "https://evil.example/downloads/example-shop-1.3.21.apk" },
                { "url", "https://shop.example.evil.example/downloads/example-shop-1.3.21.apk" },
                { "url", "https://shop.example:8443/downloads/example-shop-1.3.21.apk" },
                { "url", "https://user@shop.example/downloads/example-shop-1.3.21.apk" },
                { "url", "https://shop.example/downloads/example-shop-1.3.21.apk?x=1" },
                { "url", "https://shop.example/downloads/example-shop-1.3.21.apk#x" },
                { "url", "https://shop.example/downloads/example-shop-1.3.20.apk" },
                { "url", "https://shop.example/downloads/../example-shop-1.3.21.apk" },
        };
        for (Object[] item : cases) {
            JSONObject value = manifest();
            value.getJSONObject("apk").put((String) item[0], item[1]);
            rejects(item[0] + "=" + item[1], value);
        }
    }
}

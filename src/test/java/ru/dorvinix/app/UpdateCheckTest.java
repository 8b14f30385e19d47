package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update check against the stand-in server: a newer release is offered and downloads whole. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test public void offersAndDownloadsTheServedRelease() throws Exception {
        WebsiteUpdateClient client = new WebsiteUpdateClient();
        UpdatePolicy policy = client.latest();
        assertTrue(policy.available(BuildConfig.VERSION_CODE, 35));
        File target = File.createTempFile("update", ".apk");
        int[] last = { -1 };
        client.download(policy, target, percent -> last[0] = percent);
        assertEquals(policy.bytes, target.length());
        assertEquals(100, last[0]);
        assertEquals(policy.sha256, WebsiteUpdateClient.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(target.toPath()))));
    }
}

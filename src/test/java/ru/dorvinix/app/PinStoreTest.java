/*
 * Checks PinStore. write encrypts the lock-state JSON into the "state" entry of the "device-lock"
 * preferences as two parts joined by ':'. read decrypts that entry and refuses altered bytes, and
 * clear removes it. create builds a fresh state for an account and PIN, with a random 32-byte
 * salt, zero attempts and biometrics off.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lock state kept encrypted under the keystore key. */
@RunWith(RobolectricTestRunner.class)
public class PinStoreTest {
    @Test public void storesTheStateEncryptedAndRejectsTampering() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("device-lock", Context.MODE_PRIVATE);
        // With nothing stored, read gives null rather than throwing.
        assertNull(new PinStore(context).read());

        JSONObject state = PinStore.create("acc-store", "4321");
        new PinStore(context).write(state);
        String first = prefs.getString("state", null);
        // The account id must not appear in the stored text.
        assertFalse(first.contains("acc-store"));
        JSONObject read = new PinStore(context).read();
        assertEquals(state.toString(), read.toString());
        // Each write takes a fresh IV, so equal states never give equal ciphertexts.
        new PinStore(context).write(state);
        assertNotEquals(first, prefs.getString("state", null));

        // A limit of 2 keeps any later ':' inside the body part.
        String[] parts = first.split(":", 2);
        byte[] body = PinStore.decode(parts[1]);
        // Flipping one bit of the encrypted body must make read throw instead of returning an
        // altered state.
        body[0] ^= 1;
        // commit() writes synchronously, so the next read sees the altered entry.
        prefs.edit().putString("state", parts[0] + ":" + PinStore.encode(body)).commit();
        try {
            new PinStore(context).read();
            fail("tampered state was read");
        } catch (Exception expected) {
        }
        new PinStore(context).clear();
        assertNull(new PinStore(context).read());
    }

    @Test public void createdStateChecksItsPinOnly() throws Exception {
        JSONObject state = PinStore.create("acc-pin", "0007");
        assertEquals(0, state.getInt("attempts"));
        assertFalse(state.getBoolean("biometric"));
        assertEquals(32, PinStore.decode(state.getString("salt")).length);
        assertTrue(PinStore.matches(state, "0007"));
        assertFalse(PinStore.matches(state, "0008"));
        // Each create draws a new salt, so the same PIN gives different states.
        assertNotEquals(state.getString("salt"), PinStore.create("acc-pin", "0007").getString("salt"));
        try {
            // create checks the PIN's shape and refuses a one-digit PIN.
            PinStore.create("acc-pin", "7");
            fail("short PIN accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}

/*
 * Checks PinRules. valid accepts exactly four ASCII digits. derive computes PBKDF2-HMAC-SHA256 at
 * 120000 rounds into 32 bytes and rejects a bad PIN or a 15-byte salt. matches re-derives the hash
 * and compares it.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The PIN shape and its PBKDF2 hash. */
public class PinRulesTest {
    /**
     * Fixed salt bytes 0 to 15 make the derived hash reproducible; 16 bytes are accepted, while 15
     * are refused below.
     */
    private static final byte[] SALT = new byte[16];
    static { for (int i = 0; i < 16; i++) SALT[i] = (byte) i; }

    @Test public void onlyFourAsciiDigitsAreAPin() {
        assertTrue(PinRules.valid("0123"));
        // Arabic-Indic digits are digits but not ASCII, so they must fail like letters and spaces.
        for (String value : new String[] { null, "", "123", "12345", "12a4", "12 4", "١٢٣٤" }) {
            assertFalse(String.valueOf(value), PinRules.valid(value));
        }
    }

    @Test public void derivesPbkdf2Sha256At120000Rounds() throws Exception {
        // Computed independently: PBKDF2-HMAC-SHA256("1234", bytes 0..15, 120000, 32 bytes).
        assertArrayEquals(hex("5070321ca34dbdafe9b25371d1c0f83bcafe073fbae1f2274f00a6d6c68e9899"), PinRules.derive("1234", SALT));
        // Both a 15-byte salt and a three-digit PIN must throw IllegalArgumentException.
        for (Object[] bad : new Object[][] { { "1234", new byte[15] }, { "123", SALT } }) {
            try {
                PinRules.derive((String) bad[0], (byte[]) bad[1]);
                fail("derived from " + bad[0] + " with a " + ((byte[]) bad[1]).length + "-byte salt");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test public void matchesOnlyTheSamePin() throws Exception {
        byte[] hash = PinRules.derive("1234", SALT);
        assertTrue(PinRules.matches("1234", SALT, hash));
        assertFalse(PinRules.matches("1235", SALT, hash));
        // A five-digit PIN gives false rather than throwing.
        assertFalse(PinRules.matches("12345", SALT, hash));
    }

    static byte[] hex(String value) {
        byte[] out = new byte[value.length() / 2];
        // Each pair of hex characters, parsed in base 16, becomes one byte, so the input must have
        // an even length.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}

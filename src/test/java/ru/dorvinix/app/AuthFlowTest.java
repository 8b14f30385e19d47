/*
 * Tests AuthFlow as a state machine with no activity: accept takes a server reply, the requested
 * action, a resend flag, the current time and an amount added to the resend delay. It sets screen,
 * email, clearCode, resendAfter and the enrollment fields, and returns an Effect. open jumps to a
 * screen by key, and backScreen tells where back leads. Several checks rely on what earlier
 * replies on the same flow object left behind, so the order of calls within a test matters.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The sign-in state machine: which screen, code wipe and resend delay each server answer leads to. */
public class AuthFlowTest {
    private static JSONObject ok(String state) throws Exception {
        return new JSONObject().put("ok", true).put("state", state);
    }

    @Test public void opensKnownScreensAndFallsBackToLogin() {
        AuthFlow flow = new AuthFlow();
        // Known keys select their screens. Back from correctEmail leads to VERIFY and from
        // enrollTotp to LOGIN, while an unknown key or null falls back to login.
        flow.open("correctEmail");
        assertEquals(AuthFlow.Screen.CORRECT_EMAIL, flow.screen);
        assertEquals(AuthFlow.Screen.VERIFY, flow.backScreen());
        flow.open("enrollTotp");
        assertEquals(AuthFlow.Screen.ENROLL_TOTP, flow.screen);
        assertEquals(AuthFlow.Screen.LOGIN, flow.backScreen());
        flow.open("admin");
        assertEquals(AuthFlow.Screen.LOGIN, flow.screen);
        flow.open(null);
        assertEquals("login", flow.key());
    }

    @Test public void verificationWipesCodeOnlyForNewCodesAndClampsResend() throws Exception {
        AuthFlow flow = new AuthFlow();
        JSONObject first = ok("verification").put("verificationUserId", "u1").put("email", "a@b.ru")
                .put("resendAvailableAt", 1_045_000L);
        // 1_045_000 − 1_000_000 leaves 45_000, and adding 5_000 gives 50_000.
        assertEquals(AuthFlow.Effect.SCREEN, flow.accept(first, "login", false, 1_000_000L, 5_000L));
        assertEquals(AuthFlow.Screen.VERIFY, flow.screen);
        assertTrue(flow.clearCode);
        assertEquals(50_000L, flow.resendAfter);

        // The same challenge after a wrong code keeps what was typed; the email is kept when omitted.
        JSONObject again = ok("verification").put("verificationUserId", "u1");
        // A repeat after "verify" is not a new code, so typed digits are kept. Without a resend
        // flag or a time, the delay stays as it was.
        flow.accept(again, "verify", false, 0, 0);
        assertFalse(flow.clearCode);
        assertEquals("a@b.ru", flow.email);
        assertEquals(50_000L, flow.resendAfter);
        // Resend, register and correctEmail each bring a new code, so the code is wiped.
        for (String requested : new String[] { "resend", "register", "correctEmail" }) {
            flow.accept(again, requested, false, 0, 0);
            assertTrue(requested, flow.clearCode);
        }

        // 900 is before the time 1_000, so the wait is clamped to 0 and only the 7 remains.
        flow.accept(again.put("resendAvailableAt", 900L), "resend", true, 1_000L, 7L);
        assertEquals(7L, flow.resendAfter);
        // 90_000 ahead is capped at 60_000, plus 7 gives 60_007.
        flow.accept(again.put("resendAvailableAt", 91_000L), "resend", true, 1_000L, 7L);
        assertEquals(60_007L, flow.resendAfter);
        again.remove("resendAvailableAt");
        // A resend with no time given takes the full 60_000, plus 100.
        flow.accept(again, "resend", true, 0, 100L);
        assertEquals(60_100L, flow.resendAfter);
        // A reply that is not a resend and gives no time leaves the delay unchanged.
        flow.accept(again, "verify", false, 0, 999_999L);
        assertEquals(60_100L, flow.resendAfter);
    }

    @Test public void totpTermsAndResetStatesPickTheirScreens() throws Exception {
        AuthFlow flow = new AuthFlow();
        // Without an algorithm in the reply, SHA1 is assumed; the period is taken from the reply.
        assertEquals(AuthFlow.Effect.SCREEN, flow.accept(ok("enrollTotp").put("secret", "ABC").put("period", 60), "login", false, 0, 0));
        assertEquals(AuthFlow.Screen.ENROLL_TOTP, flow.screen);
        assertEquals("ABC", flow.enrollmentSecret);
        assertEquals("SHA1", flow.enrollmentAlgorithm);
        assertEquals(60, flow.enrollmentPeriod);
        assertTrue(flow.clearCode);

        // Leaving enrollment empties the secret and leaves clearCode false.
        flow.accept(ok("platformTerms"), "enrollTotp", false, 0, 0);
        assertEquals(AuthFlow.Screen.PLATFORM_TERMS, flow.screen);
        assertEquals("", flow.enrollmentSecret);
        assertFalse(flow.clearCode);

        flow.accept(ok("staffTotp").put("email", "s@b.ru"), "login", false, 0, 0);
        assertEquals(AuthFlow.Screen.STAFF_TOTP, flow.screen);
        assertEquals("s@b.ru", flow.email);

        flow.accept(ok("reset").put("email", "r@b.ru"), "forgot", false, 0, 0);
        assertEquals(AuthFlow.Screen.RESET, flow.screen);
        assertEquals("r@b.ru", flow.email);
        // A finished password reset returns to login with the code wiped.
        flow.accept(ok("passwordReset"), "reset", false, 0, 0);
        assertEquals(AuthFlow.Screen.LOGIN, flow.screen);
        assertTrue(flow.clearCode);
        assertEquals(AuthFlow.Effect.AUTHENTICATED, flow.accept(ok("authenticated"), "login", false, 0, 0));
    }

    @Test public void errorsAndUnknownStates() throws Exception {
        AuthFlow flow = new AuthFlow();
        flow.accept(ok("enrollTotp").put("secret", "ABC"), "login", false, 0, 0);
        // A plain error stays on the screen and keeps the secret.
        assertEquals(AuthFlow.Effect.ERROR, flow.accept(new JSONObject().put("state", "authenticated"), "enrollTotp", false, 0, 0));
        assertEquals(AuthFlow.Screen.ENROLL_TOTP, flow.screen);
        assertEquals("ABC", flow.enrollmentSecret);
        assertFalse(flow.clearCode);
        // A forced restart goes back to login and forgets the secret.
        assertEquals(AuthFlow.Effect.ERROR, flow.accept(new JSONObject().put("ok", false).put("restartLogin", true), "enrollTotp", false, 0, 0));
        assertEquals(AuthFlow.Screen.LOGIN, flow.screen);
        assertEquals("", flow.enrollmentSecret);
        assertTrue(flow.clearCode);

        flow.open("forgot");
        // "sent" is a message that keeps the screen, and an empty state changes nothing.
        assertEquals(AuthFlow.Effect.MESSAGE, flow.accept(ok("sent"), "forgot", false, 0, 0));
        assertEquals(AuthFlow.Screen.FORGOT, flow.screen);
        assertEquals(AuthFlow.Effect.NONE, flow.accept(ok(""), "login", false, 0, 0));
        assertEquals(AuthFlow.Screen.FORGOT, flow.screen);
        flow.open("reset");
        // "done" after a reset is a screen change to login.
        assertEquals(AuthFlow.Effect.SCREEN, flow.accept(ok("done"), "reset", false, 0, 0));
        assertEquals(AuthFlow.Screen.LOGIN, flow.screen);
    }
}

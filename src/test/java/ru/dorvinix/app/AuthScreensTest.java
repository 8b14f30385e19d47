/*
 * Renders each sign-in screen through AuthScreens.render into a recording implementation of
 * AuthScreens.Ui, then compares the field keys and action names it collected with fixed lists. The
 * recorder runs each button's action as soon as the screen declares the button, so the actions
 * list follows the order in which the screen declares its buttons and detail blocks. Code fields
 * are checked on the real EditText objects the recorder hands back. Help text is checked directly
 * through AuthScreens.help.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What each sign-in screen submits or opens, and how its code field takes input. */
@RunWith(RobolectricTestRunner.class)
public class AuthScreensTest {
    /** Records fields and presses every button, so the list holds what each button leads to. */
    static final class Recorder implements AuthScreens.Ui {
        /**
         * Field keys in the order the screen asks for them; a trailing asterisk marks a password
         * field, so password true on key "password" is recorded as "password*".
         */
        final List<String> fields = new ArrayList<>();
        /**
         * Entries in call order: detail blocks by name, submits prefixed "submit ", navigation
         * prefixed "open ", plus "resend" and "cancel".
         */
        final List<String> actions = new ArrayList<>();
        /**
         * Only the last field keyed "code" is kept; it stays null on screens without one, and the
         * code-field test would then fail with a null dereference.
         */
        EditText code;

        /**
         * Returns a real EditText on the Robolectric application, so the input type, length filter
         * and autofill settings that the screen applies can be read back afterwards.
         */
        @Override public EditText field(String key, String label, boolean password) {
            fields.add(key + (password ? "*" : ""));
            EditText text = new EditText(RuntimeEnvironment.getApplication());
            if ("code".equals(key)) code = text;
            return text;
        }
        @Override public void identityDocuments() { actions.add("identityDocuments"); }
        @Override public void enrollmentDetails() { actions.add("enrollmentDetails"); }
        @Override public void registrationDocuments() { actions.add("registrationDocuments"); }
        /**
         * Runs the action at once instead of drawing anything, so each button is pressed exactly
         * once, in declaration order; the label and the primary flag are ignored.
         */
        @Override public void button(String label, boolean primary, Runnable action) { action.run(); }
        @Override public void submit(String action) { actions.add("submit " + action); }
        @Override public void open(String screen) { actions.add("open " + screen); }
        @Override public void resend() { actions.add("resend"); }
        @Override public void cancelTotp() { actions.add("cancel"); }
    }

    /**
     * A fresh Recorder per call keeps one screen's fields and actions out of another's lists.
     */
    private static Recorder render(AuthFlow.Screen screen) {
        Recorder ui = new Recorder();
        AuthScreens.render(screen, ui);
        return ui;
    }

    @Test public void screensSubmitTheirActionAndOpenTheirNeighbours() {
        // LOGIN declares its submit before the register and forgot links.
        assertEquals("[submit login, open register, open forgot]", render(AuthFlow.Screen.LOGIN).actions.toString());
        Recorder register = render(AuthFlow.Screen.REGISTER);
        assertEquals("[name, email, password*, passwordRepeat*]", register.fields.toString());
        // The identity documents block is declared before the register submit, and the link back
        // to login comes last.
        assertEquals("[identityDocuments, submit register, open login]", register.actions.toString());
        assertEquals("[submit verify, resend, open login]", render(AuthFlow.Screen.VERIFY).actions.toString());
        assertEquals("[submit correctEmail, open verify]", render(AuthFlow.Screen.CORRECT_EMAIL).actions.toString());
        assertEquals("[submit forgot, open login]", render(AuthFlow.Screen.FORGOT).actions.toString());
        Recorder reset = render(AuthFlow.Screen.RESET);
        assertEquals("[code, password*, passwordRepeat*]", reset.fields.toString());
        assertEquals("[submit reset]", reset.actions.toString());
        // Both TOTP screens and the terms screen end with cancelTotp, which the recorder writes as
        // "cancel".
        assertEquals("[submit staffTotp, cancel]", render(AuthFlow.Screen.STAFF_TOTP).actions.toString());
        assertEquals("[enrollmentDetails, submit enrollTotp, cancel]", render(AuthFlow.Screen.ENROLL_TOTP).actions.toString());
        assertEquals("[registrationDocuments, submit completeProfile, cancel]", render(AuthFlow.Screen.PLATFORM_TERMS).actions.toString());
    }

    @Test public void codeFieldsTakeSixDigitsAndOnlyTheMailedCodeIsAutofilled() {
        // Each of these four screens must declare a field keyed "code".
        for (AuthFlow.Screen screen : new AuthFlow.Screen[] { AuthFlow.Screen.VERIFY, AuthFlow.Screen.RESET,
                AuthFlow.Screen.STAFF_TOTP, AuthFlow.Screen.ENROLL_TOTP }) {
            EditText code = render(screen).code;
            // The input type must equal TYPE_CLASS_NUMBER exactly, with no variation or flag bits
            // set.
            assertEquals(screen.name(), InputType.TYPE_CLASS_NUMBER, code.getInputType());
            // Eight typed digits are cut to six, so "12345678" becomes "123456"; this holds only
            // if the field limits its length to six.
            code.setText("12345678");
            assertEquals(screen.name(), "123456", code.getText().toString());
        }
        // Only the verify screen's field carries the "smsOTPCode" autofill hint.
        assertEquals("smsOTPCode", render(AuthFlow.Screen.VERIFY).code.getAutofillHints()[0]);
        for (AuthFlow.Screen screen : new AuthFlow.Screen[] { AuthFlow.Screen.STAFF_TOTP, AuthFlow.Screen.ENROLL_TOTP }) {
            EditText code = render(screen).code;
            // On the TOTP screens the code field must be excluded from autofill and must carry no
            // hints at all.
            assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, code.getImportantForAutofill());
            assertTrue(code.getAutofillHints() == null);
        }
    }

    @Test public void verifyAndTotpHelpNameTheEmail() {
        // The help text for both screens must contain the given address verbatim.
        assertTrue(AuthScreens.help(AuthFlow.Screen.VERIFY, "a@b.ru").contains("a@b.ru"));
        assertTrue(AuthScreens.help(AuthFlow.Screen.STAFF_TOTP, "a@b.ru").contains("a@b.ru"));
    }
}

/*
 * Checks CareRules directly. The class covers how a reminder's nth occurrence is computed from its
 * start and repeat kind, how completion picks the next occurrence index, and how text input is
 * trimmed and length-checked. Invalid input is expected to surface as IllegalArgumentException.
 */
package ru.dorvinix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.time.LocalDateTime;

import org.junit.Test;

/** Reminder repetition and the text rule of the care notebook. */
public class CareRulesTest {
    private static LocalDateTime at(String value) { return LocalDateTime.parse(value); }

    /**
     * Expects IllegalArgumentException only; any other exception propagates and fails the test,
     * and a normal return fails with the repeat and index.
     */
    private static void rejects(String repeat, int index) {
        try {
            CareRules.occurrence("2024-01-01T09:00", repeat, index);
            fail(repeat + " #" + index);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test public void occurrencesCountFromTheStart() {
        assertEquals(at("2024-01-01T09:00"), CareRules.occurrence("2024-01-01T09:00", "NONE", 0));
        // DAY with index 3 is the start plus 3 days: January 4.
        assertEquals(at("2024-01-04T09:00"), CareRules.occurrence("2024-01-01T09:00", "DAY", 3));
        assertEquals(at("2024-01-15T09:00"), CareRules.occurrence("2024-01-01T09:00", "WEEK", 2));
        assertEquals(at("2027-01-01T09:00"), CareRules.occurrence("2024-01-01T09:00", "YEAR", 3));
        // Month-end starts clamp per occurrence and do not drift.
        assertEquals(at("2024-02-29T09:00"), CareRules.occurrence("2024-01-31T09:00", "MONTH", 1));
        // Index 2 is computed from the January 31 start, giving March 31, not from the clamped
        // February 29, which would give March 29.
        assertEquals(at("2024-03-31T09:00"), CareRules.occurrence("2024-01-31T09:00", "MONTH", 2));
        // A NONE reminder has only occurrence 0.
        rejects("NONE", 1);
        rejects("", 0);
        rejects("HOUR", 0);
        rejects("DAY", -1);
        // 100000 is the highest index accepted; 100001 is refused, and the bound check comes
        // before any date arithmetic.
        rejects("DAY", 100_001);
        assertEquals(at("2024-01-01T09:00").plusDays(100_000), CareRules.occurrence("2024-01-01T09:00", "DAY", 100_000));
    }

    @Test public void nextOccurrenceIsTheFirstStrictlyAfterCompletion() {
        // Occurrences 0 to 2 (January 1 to 3 at 09:00) are not after January 3 10:00, so the
        // answer is 3.
        assertEquals(3, CareRules.nextOccurrence("2024-01-01T09:00", "DAY", 0, at("2024-01-03T10:00")));
        // Completing exactly at an occurrence skips it.
        assertEquals(3, CareRules.nextOccurrence("2024-01-01T09:00", "DAY", 0, at("2024-01-03T09:00")));
        // Completing early still moves on by one.
        assertEquals(2, CareRules.nextOccurrence("2024-01-01T09:00", "WEEK", 1, at("2023-12-01T00:00")));
        // A NONE reminder has no next occurrence and yields -1.
        assertEquals(-1, CareRules.nextOccurrence("2024-01-01T09:00", "NONE", 0, at("2025-01-01T00:00")));
    }

    @Test public void textIsTrimmedThenChecked() {
        // The value is trimmed to "Рекс" before the 4-character limit is checked; null with the
        // flag false gives "".
        assertEquals("Рекс", CareRules.text("  Рекс \n", 4, true));
        assertEquals("", CareRules.text(null, 4, false));
        // Blank text is refused when required, and "Рекс" plus two letters (6 characters) exceeds
        // the limit of 4.
        for (String[] bad : new String[][] { { "   ", "true" }, { "Рексик", "false" } }) {
            try {
                CareRules.text(bad[0], 4, Boolean.parseBoolean(bad[1]));
                fail("accepted '" + bad[0] + "'");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}

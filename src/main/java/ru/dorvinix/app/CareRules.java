/*
 * Pure rules for reminder occurrence times, the index that follows a completion, and trimming and
 * length checks on input text.
 */
package ru.dorvinix.app;

import java.time.LocalDateTime;

final class CareRules {
    static LocalDateTime occurrence(String first, String repeat, int index) {
        if (index < 0 || index > 100_000) {
            throw new IllegalArgumentException("Invalid occurrence");
        }
        // Each occurrence is offset from the first start, not the previous one, so month-end
        // clamping never accumulates: day 31 gives a shorter month's last day, then day 31 again.
        LocalDateTime start = LocalDateTime.parse(first);
        switch (repeat) {
            // A one-off event has only occurrence 0; any other index falls through to the
            // invalid-repeat error.
            case "NONE":
                if (index == 0) {
                    return start;
                }
                break;
            case "DAY":
                return start.plusDays(index);
            case "WEEK":
                return start.plusWeeks(index);
            case "MONTH":
                return start.plusMonths(index);
            case "YEAR":
                return start.plusYears(index);
        }
        throw new IllegalArgumentException("Invalid repeat");
    }

    static int nextOccurrence(String first, String repeat, int current, LocalDateTime completedAt) {
        if ("NONE".equals(repeat)) {
            return -1;
        }
        int index = current;
        do {
            index++;
        } while (!occurrence(first, repeat, index).isAfter(completedAt));
        return index;
    }

    static String text(String value, int maximum, boolean required) {
        String clean = value == null ? "" : value.trim();
        // null counts as empty; required text must be non-blank after trimming, and the limit
        // applies to the trimmed length.
        if (required && clean.isEmpty() || clean.length() > maximum) {
            throw new IllegalArgumentException("Invalid text");
        }
        return clean;
    }
}

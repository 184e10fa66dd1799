/*
 * Lists the two claim-timing models and parses the claim-mode setting into one of them.
 */
package com.priretia.rewardslite;

import java.util.Locale;

/** Configuration-selectable eligibility model for daily reward claims. */
public enum ClaimEligibilityMode {
    /** Rolling elapsed-time cooldown; the default mode. */
    COOLDOWN,
    /** Logical calendar-day reset. */
    CALENDAR_DAY;

    public static final ClaimEligibilityMode DEFAULT = COOLDOWN;

    /**
     * Parses a configured value. A missing value uses the default; blank and unknown values throw.
     */
    public static ClaimEligibilityMode parse(Object configured) {
        if (configured == null) return DEFAULT;
        // String.valueOf lets non-string configuration values be parsed by their text.
        String value = String.valueOf(configured).trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(
                    "Invalid settings.timing.claim-mode '' (expected COOLDOWN or CALENDAR_DAY)");
        }
        try {
            // Uppercasing with Locale.ROOT lets "calendar_day" match whatever the JVM's default
            // locale is.
            return ClaimEligibilityMode.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Invalid settings.timing.claim-mode '" + value
                    + "' (expected COOLDOWN or CALENDAR_DAY)", ex);
        }
    }

    /**
     * Runs parse and turns its exception into false, so validation follows the same rules.
     */
    public static boolean isValid(Object configured) {
        try {
            parse(configured);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}

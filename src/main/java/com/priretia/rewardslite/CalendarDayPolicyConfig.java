/*
 * Turns the timezone and reset-time strings from the daily-rewards settings into a ZoneId and a
 * LocalTime, and throws IllegalArgumentException with a readable message on bad input. The isValid
 * methods run the same parsing and return false instead of throwing, so validation and use cannot
 * disagree.
 */
package com.priretia.rewardslite;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/**
 * Canonical validation and parsing of calendar-day eligibility settings.
 */
public final class CalendarDayPolicyConfig {

    public static final String TIMEZONE_PATH = "daily-rewards.timezone";
    public static final String RESET_TIME_PATH = "daily-rewards.daily-reset-time";
    public static final String DEFAULT_TIMEZONE = "server";
    public static final String DEFAULT_RESET_TIME = "04:00";

    /**
     * STRICT resolution makes out-of-range values such as 24:00 or 12:60 fail to parse instead of
     * being adjusted.
     */
    private static final DateTimeFormatter RESET_TIME_FORMAT =
            DateTimeFormatter.ofPattern("HH:mm").withResolverStyle(ResolverStyle.STRICT);

    private CalendarDayPolicyConfig() {}

    /**
     * Resolves the configured timezone. A missing value and {@code server} use the JVM default.
     *
     * @throws IllegalArgumentException when the value is blank, malformed or unknown.
     */
    public static ZoneId resolveZoneId(String configured) {
        String value = normalized(configured, DEFAULT_TIMEZONE);
        // "server" is matched case-insensitively, and it also covers a missing value.
        if (value.equalsIgnoreCase(DEFAULT_TIMEZONE)) return ZoneId.systemDefault();
        if (value.equalsIgnoreCase("utc")) return ZoneOffset.UTC;
        try {
            // ZoneId.of accepts region IDs and offsets such as "+02:00"; blank text fails here and
            // is reported as an invalid timezone.
            return ZoneId.of(value);
        } catch (DateTimeException ex) {
            throw new IllegalArgumentException(
                    "Invalid DailyRewards timezone '" + value + "'", ex);
        }
    }

    /**
     * Parses a strict 24-hour {@code HH:mm} reset time. A missing value uses
     * {@link #DEFAULT_RESET_TIME}.
     *
     * @throws IllegalArgumentException when the value is blank, malformed or out of range.
     */
    public static LocalTime parseResetTime(String configured) {
        String value = normalized(configured, DEFAULT_RESET_TIME);
        // Exactly two digits are required on each side, so "4:00" and "04:00:00" are rejected
        // before parsing.
        if (!value.matches("\\d{2}:\\d{2}")) {
            throw new IllegalArgumentException(
                    "Invalid DailyRewards daily reset time '" + value + "' (expected HH:mm)");
        }
        try {
            return LocalTime.parse(value, RESET_TIME_FORMAT);
        } catch (DateTimeParseException ex) {
            throw new IllegalArgumentException(
                    "Invalid DailyRewards daily reset time '" + value + "' (expected HH:mm)", ex);
        }
    }

    public static boolean isValidZoneId(String configured) {
        try {
            resolveZoneId(configured);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static boolean isValidResetTime(String configured) {
        try {
            parseResetTime(configured);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static String normalized(String configured, String defaultValue) {
        // Only null selects the default; blank or whitespace-only input becomes empty text, which
        // both parsers reject.
        if (configured == null) return defaultValue;
        String trimmed = configured.trim();
        return trimmed.isEmpty() ? "" : trimmed;
    }
}

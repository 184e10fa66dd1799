/*
 * Recognizes two command shapes, give <target> <item> <amount> and xp|experience add <target>
 * <amount> points|levels, optionally namespaced like minecraft:give, and rewrites only the amount.
 * scale and isStrictlyScalable share the same trimming, slash stripping and patterns, while
 * looksLikeSupportedRoot inspects only the first word.
 */
package com.priretia.rewardslite;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies a multiplier to the amount of known amount-bearing console commands.
 *
 * <p>Only commands matching an exact grammar are scalable.</p>
 */
public final class RewardCommandScaler {

    /**
     * Optional lowercase namespace ending in a colon; because both patterns are case-insensitive,
     * uppercase namespaces match too.
     */
    private static final String ROOT_NAMESPACE = "(?:[a-z0-9_.-]+:)?";

    private static final Pattern GIVE_PATTERN = Pattern.compile(
            "^(?<prefix>" + ROOT_NAMESPACE + "give\\s+\\S+\\s+\\S+\\s+)(?<amount>[1-9]\\d*)$",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern EXPERIENCE_PATTERN = Pattern.compile(
            "^(?<prefix>" + ROOT_NAMESPACE + "(?:xp|experience)\\s+add\\s+\\S+\\s+)"
                    + "(?<amount>[1-9]\\d*)"
                    + "(?<suffix>\\s+(?:points|levels))$",
            Pattern.CASE_INSENSITIVE);

    private RewardCommandScaler() {
    }

    /**
     * Returns the command with its amount scaled when its grammar is known.
     *
     * <p>Commands that don't match, unparsable amounts, and multipliers at or below 1.0
     * return the command unchanged. Scaled amounts are rounded up and capped at
     * {@link Integer#MAX_VALUE}.</p>
     */
    public static String scale(String command, double multiplier) {
        if (command == null || command.isBlank() || !Double.isFinite(multiplier) || multiplier <= 1D) {
            return command;
        }

        // Matching runs on the trimmed, slash-free form, but every unchanged return hands back the
        // original command.
        String normalized = stripLeadingSlash(command.trim());
        Matcher matcher = GIVE_PATTERN.matcher(normalized);
        if (!matcher.matches()) {
            matcher = EXPERIENCE_PATTERN.matcher(normalized);
        }
        if (!matcher.matches()) {
            return command;
        }

        final int base;
        try {
            // Digit strings beyond the int range, such as 3000000000, fail to parse and leave the
            // command unchanged.
            base = Integer.parseInt(matcher.group("amount"));
        } catch (NumberFormatException ignored) {
            return command;
        }

        int scaled = scalePositiveAmount(base, multiplier);
        // Equality only happens when the amount is already at the cap; the normalized form is
        // returned then, not the original.
        if (scaled == base) return normalized;

        // Splices the new amount into the normalized text, e.g. "give @p diamond 3" × 1.5 = 4.5
        // rounds up to "give @p diamond 5".
        return normalized.substring(0, matcher.start("amount"))
                + scaled
                + normalized.substring(matcher.end("amount"));
    }

    /**
     * Returns true when the command matches a grammar that {@link #scale(String, double)} can adjust.
     */
    public static boolean isStrictlyScalable(String command) {
        if (command == null || command.isBlank()) return false;
        String normalized = stripLeadingSlash(command.trim());
        return GIVE_PATTERN.matcher(normalized).matches()
                || EXPERIENCE_PATTERN.matcher(normalized).matches();
    }

    /**
     * Returns true when the dispatched root matches one this class can recognize, even if
     * the rest of the grammar is malformed or intentionally not scaled.
     */
    public static boolean looksLikeSupportedRoot(String command) {
        if (command == null || command.isBlank()) return false;
        String normalized = stripLeadingSlash(command.trim());
        // The root is the first whitespace-separated token, lower-cased with everything up to the
        // first colon dropped, so "/Minecraft:GIVE stone" counts.
        String root = normalized.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        int namespaceSeparator = root.indexOf(':');
        if (namespaceSeparator >= 0) root = root.substring(namespaceSeparator + 1);
        return root.equals("give") || root.equals("xp") || root.equals("experience");
    }

    private static int scalePositiveAmount(int base, double multiplier) {
        if (base < 1 || !Double.isFinite(multiplier) || multiplier <= 1D) return base;

        // CEILING means any fractional gain rounds up, e.g. 10 × 1.01 = 10.1 becomes 11; results
        // above Integer.MAX_VALUE are clamped to it.
        BigDecimal scaled = BigDecimal.valueOf(base)
                .multiply(BigDecimal.valueOf(multiplier))
                .setScale(0, RoundingMode.CEILING);
        if (scaled.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) return Integer.MAX_VALUE;
        return scaled.intValueExact();
    }

    private static String stripLeadingSlash(String command) {
        // Only one leading slash is removed, and the text is trimmed again, so "/ give @p stone 2"
        // still matches.
        return command.startsWith("/") ? command.substring(1).trim() : command;
    }
}

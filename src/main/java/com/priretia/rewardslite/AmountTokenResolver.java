/*
 * Validates and substitutes {amount:N} tokens inside reward command strings and leaves all other
 * text as it is. validateDeclarations visits every occurrence of the prefix and reports the first
 * one that is malformed, zero or above the limit. resolve replaces each well-formed token with a
 * value from RewardAmountScaler, and applies the multiplier only under the automatic policy.
 * literals lists the raw numbers. The class holds no state, so its methods can be called in any
 * order.
 */
package com.priretia.rewardslite;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server-side resolver for explicit amount tokens in command rewards.
 *
 * <p>This resolver only understands {@code {amount:<positive-number>}}. It does not replace any
 * other tokens and never interprets the surrounding command text.</p>
 */
final class AmountTokenResolver {
    /**
     * The bare prefix, not the full pattern, marks a declaration, so text such as "{amount:abc}"
     * still counts as one and is reported by validateDeclarations.
     */
    static final String DECLARATION_PREFIX = "{amount:";

    /**
     * Maximum accepted configured amount before runtime scaling and rounding.
     */
    static final BigDecimal MAX_CONFIGURED_AMOUNT = new BigDecimal("1000000000000000");

    /**
     * Group 1 admits only unsigned digits with an optional fractional part, so signs, exponents
     * and whitespace never match.
     */
    private static final Pattern TOKEN_PATTERN =
            Pattern.compile("\\{amount:(\\d+(?:\\.\\d+)?)\\}");

    private AmountTokenResolver() {
    }

    static boolean containsAmountDeclaration(String command) {
        return command != null && command.contains(DECLARATION_PREFIX);
    }

    /**
     * Validates every {@code {amount:...}} declaration in a command.
     *
     * @return a description of the first invalid declaration, or empty when all are valid.
     */
    static Optional<String> validateDeclarations(String command) {
        if (!containsAmountDeclaration(command)) return Optional.empty();
        int cursor = 0;
        while (true) {
            // Searching for the prefix instead of calling find() means declarations the pattern
            // cannot match are still visited and reported, not skipped.
            int prefixIndex = command.indexOf(DECLARATION_PREFIX, cursor);
            if (prefixIndex < 0) break;
            Matcher matcher = TOKEN_PATTERN.matcher(command);
            // Limiting the region and using lookingAt anchors the match at the prefix itself;
            // "{amount:5x}" fails here because the closing brace must follow the digits.
            matcher.region(prefixIndex, command.length());
            if (!matcher.lookingAt()) {
                return Optional.of("contains malformed amount token starting at '"
                        + command.substring(prefixIndex) + "'");
            }
            String literal = matcher.group(1);
            BigDecimal amount;
            try {
                amount = new BigDecimal(literal);
            } catch (NumberFormatException e) {
                return Optional.of("contains non-numeric amount token '{amount:"
                        + literal + "}'");
            }
            // The pattern admits no sign, so in practice this rejects zero values such as
            // "{amount:0}" or "{amount:0.000}".
            if (amount.signum() <= 0) {
                return Optional.of("contains non-positive amount token '{amount:"
                        + literal + "}'");
            }
            BigDecimal magnitude = amount.abs();
            if (magnitude.compareTo(MAX_CONFIGURED_AMOUNT) > 0) {
                return Optional.of("contains amount token '{amount:" + literal
                        + "}' above the supported configuration limit of "
                        + MAX_CONFIGURED_AMOUNT.toPlainString());
            }
            // end() lies past the closing brace of the matched token, so the next search starts
            // after it and the loop always advances.
            cursor = matcher.end();
        }
        return Optional.empty();
    }

    /**
     * Substitutes {@code {amount:X}} tokens with scaled values. The multiplier is applied only
     * under {@link RewardScalingPolicy#AUTOMATIC}.
     */
    static String resolve(
            String command,
            RewardScalingPolicy scalingPolicy,
            double multiplier,
            RoundingMode roundingMode) {
        // Returning before the null checks means a null policy or rounding mode only throws when
        // the command actually holds the prefix.
        if (command == null || command.isEmpty() || !containsAmountDeclaration(command)) {
            return command;
        }
        Objects.requireNonNull(scalingPolicy, "scalingPolicy");
        Objects.requireNonNull(roundingMode, "roundingMode");
        Matcher matcher = TOKEN_PATTERN.matcher(command);
        StringBuffer resolved = new StringBuffer(command.length());
        // A token skipped by continue is not lost: the next appendReplacement or appendTail copies
        // all text since the last replacement, that token included.
        while (matcher.find()) {
            String literal = matcher.group(1);
            BigDecimal configured;
            try {
                configured = new BigDecimal(literal);
            } catch (NumberFormatException e) {
                // Leave an unparsable token untouched.
                continue;
            }
            // Other policies still pass the value to the scaler, with a multiplier of 1.0 and the
            // same rounding mode.
            double effectiveMultiplier = scalingPolicy == RewardScalingPolicy.AUTOMATIC
                    ? multiplier : 1.0D;
            BigDecimal scaled = RewardAmountScaler.scale(
                    configured, effectiveMultiplier, roundingMode);
            // toPlainString avoids exponent forms such as 1E+3, and quoteReplacement keeps any
            // backslash or dollar sign from being read as a group reference.
            matcher.appendReplacement(
                    resolved,
                    Matcher.quoteReplacement(scaled.toPlainString()));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    /**
     * Returns literal amount tokens in command order, without substitution.
     */
    static List<String> literals(String command) {
        if (command == null || command.isEmpty()) return List.of();
        List<String> values = new ArrayList<>();
        Matcher matcher = TOKEN_PATTERN.matcher(command);
        while (matcher.find()) values.add(matcher.group(1));
        // The list is unmodifiable and holds one entry per well-formed token, duplicates included;
        // malformed declarations are absent.
        return List.copyOf(values);
    }
}

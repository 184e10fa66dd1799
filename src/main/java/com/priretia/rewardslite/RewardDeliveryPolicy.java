/*
 * Names how delivery success is judged from three CommandExecutionResult stages: base reward,
 * reward groups and streak bonus. parse and isRecognized normalize config text the same way, by
 * trimming, upper-casing and turning hyphens into underscores, so "all-dispatched" selects
 * ALL_DISPATCHED. isRecognized is true exactly for the inputs that parse does not replace with
 * DEFAULT.
 */
package com.priretia.rewardslite;

import java.util.Locale;

/**
 * Defines when a reward's dispatched stages count as successfully delivered.
 */
public enum RewardDeliveryPolicy {

    /** Any dispatched stage or command is sufficient. */
    ANY_SUCCESS,

    /**
     * Requires a successful base-reward stage. Reward-group success is
     * accepted instead when the base attempted nothing.
     */
    BASE_REQUIRED,

    /** Requires everything dispatched to succeed. */
    ALL_DISPATCHED;

    /** Policy used when none is configured or the value is unrecognized. */
    public static final RewardDeliveryPolicy DEFAULT = BASE_REQUIRED;

    /**
     * Non-String values such as numbers or booleans, and blank strings, fall back to DEFAULT.
     */
    public static RewardDeliveryPolicy parse(Object raw) {
        if (!(raw instanceof String value) || value.isBlank()) {
            return DEFAULT;
        }

        try {
            return RewardDeliveryPolicy.valueOf(
                    value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException ignored) {
            return DEFAULT;
        }
    }

    /**
     * Returns whether the supplied value names a supported policy.
     */
    public static boolean isRecognized(Object raw) {
        if (!(raw instanceof String value) || value.isBlank()) {
            return false;
        }

        try {
            RewardDeliveryPolicy.valueOf(
                    value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public boolean isSatisfied(CommandExecutionResult configuredBase,
                               CommandExecutionResult configuredGroups,
                               CommandExecutionResult streakBonus) {
        // A null stage is treated as CommandExecutionResult.empty() before the three are merged
        // for the whole-reward policies.
        CommandExecutionResult base = configuredBase == null ? CommandExecutionResult.empty() : configuredBase;
        CommandExecutionResult groups = configuredGroups == null ? CommandExecutionResult.empty() : configuredGroups;
        CommandExecutionResult bonus = streakBonus == null ? CommandExecutionResult.empty() : streakBonus;
        CommandExecutionResult total = base.merge(groups).merge(bonus);

        return switch (this) {
            case ANY_SUCCESS -> total.anySucceeded();
            case ALL_DISPATCHED -> total.allDispatched();
            // Ignores the streak bonus entirely; if the base attempted two commands and both
            // failed, the result is false even when groups succeeded, and only when the base
            // attempted nothing do the groups decide.
            case BASE_REQUIRED -> base.attempted() > 0
                    ? base.anySucceeded()
                    : groups.anySucceeded();
        };
    }
}

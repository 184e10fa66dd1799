/*
 * Immutable pair of command rewards and item rewards that never holds null lists. One shared EMPTY
 * instance backs empty(), and isEmpty is true only when both lists are empty.
 */
package com.priretia.rewardslite;

import java.util.List;
import java.util.Objects;

/**
 * Ordered reward operations available from an executable configuration context.
 *
 * @param commands command rewards, in configured order
 * @param items item rewards, delivered before commands when both are present
 */
public record RewardPlan(List<String> commands, List<ItemReward> items) {

    private static final RewardPlan EMPTY = new RewardPlan(List.of(), List.of());

    /**
     * Null lists become empty ones, and List.copyOf takes an unmodifiable copy that also rejects
     * null elements.
     */
    public RewardPlan {
        commands = List.copyOf(Objects.requireNonNullElse(commands, List.of()));
        items = List.copyOf(Objects.requireNonNullElse(items, List.of()));
    }

    /** Returns a shared immutable empty reward plan. */
    public static RewardPlan empty() {
        return EMPTY;
    }

    /** Builds a plan from command-only configuration. */
    public static RewardPlan commandsOnly(List<String> commands) {
        return new RewardPlan(commands, List.of());
    }

    /** Returns true when neither commands nor items are configured. */
    public boolean isEmpty() {
        return commands.isEmpty() && items.isEmpty();
    }
}

/*
 * Carries the player, day, streak and multiplier for one reward execution; only the player is
 * checked, so a null player fails at construction.
 */
package com.priretia.rewardslite;

import java.util.Objects;

import org.bukkit.entity.Player;

/**
 * Immutable context for executing a reward.
 */
public record RewardExecutionContext(Player player,
                                     int day,
                                     int streak,
                                     double multiplier) {

    public RewardExecutionContext {
        Objects.requireNonNull(player, "player");
    }

}

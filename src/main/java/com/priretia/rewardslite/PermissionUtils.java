/*
 * Checks a permission node and, if the player lacks it, retries with the other of the two accepted
 * prefixes. For example, "dailyrewards.claim" falls back to "rewardslite.claim", and the reverse
 * also applies.
 */
package com.priretia.rewardslite;

import java.util.Locale;
import java.util.Objects;

import org.bukkit.entity.Player;

/**
 * Keeps existing DailyRewards permissions while accepting the equivalent RewardsLite names.
 */
public final class PermissionUtils {

    private static final String CURRENT_PREFIX = "dailyrewards.";
    private static final String LEGACY_PREFIX = "rewardslite.";

    private PermissionUtils() {
    }

    public static boolean hasCompatiblePermission(Player player, String permission) {
        Objects.requireNonNull(player, "player");
        // Null or blank nodes are always denied.
        if (permission == null || permission.isBlank()) {
            return false;
        }

        String trimmed = permission.trim();
        if (player.hasPermission(trimmed)) {
            return true;
        }

        // Prefixes are matched case-insensitively, but the suffix keeps its original case when it
        // is joined to the other prefix.
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith(CURRENT_PREFIX)) {
            return player.hasPermission(LEGACY_PREFIX + trimmed.substring(CURRENT_PREFIX.length()));
        }
        if (lower.startsWith(LEGACY_PREFIX)) {
            return player.hasPermission(CURRENT_PREFIX + trimmed.substring(LEGACY_PREFIX.length()));
        }

        return false;
    }
}

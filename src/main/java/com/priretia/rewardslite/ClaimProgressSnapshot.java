/*
 * The progress one claim leaves for a player in data.yml. The claim journal stores it as the
 * claim's target, and applyTo writes it with plain sets, so applying it again after a crash gives
 * the same result. Marking data dirty is left to the callers.
 */
package com.priretia.rewardslite;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

public record ClaimProgressSnapshot(
        UUID playerId,
        long lastClaim,
        int nextDay,
        int streak,
        int bestStreak,
        int totalClaims,
        String streakLastDate,
        List<Integer> streakBonuses,
        int streakProtections,
        boolean clearCycleBackup
) {
    public ClaimProgressSnapshot {
        Objects.requireNonNull(playerId, "playerId");
        streakBonuses = streakBonuses == null ? List.of() : List.copyOf(streakBonuses);
    }

    /** Returns a copy that differs only in its recorded streak-bonus milestones. */
    public ClaimProgressSnapshot withStreakBonuses(List<Integer> bonuses) {
        return new ClaimProgressSnapshot(playerId, lastClaim, nextDay, streak, bestStreak, totalClaims,
                streakLastDate, bonuses, streakProtections, clearCycleBackup);
    }

    /**
     * Writes every field under the player's UUID. A claim in a 7-day cycle also drops the legacy
     * 14-day cycle-backup, which that claim makes stale.
     */
    public void applyTo(ConfigurationSection data) {
        String base = playerId.toString();
        data.set(base + ".last-claim", lastClaim);
        data.set(base + ".next-day", nextDay);
        data.set(base + ".streak", streak);
        data.set(base + ".best-streak", bestStreak);
        data.set(base + ".total-claims", totalClaims);
        data.set(base + ".streak-last-date", streakLastDate);
        data.set(base + ".streak-bonuses", new ArrayList<>(streakBonuses));
        data.set(base + ".streak-protections", streakProtections);
        if (clearCycleBackup) {
            data.set(base + ".cycle-backup", null);
        }
    }
}

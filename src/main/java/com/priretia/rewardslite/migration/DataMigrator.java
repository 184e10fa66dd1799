/*
 * Rewrites each player's stored next reward day when the configured reward cycle length differs
 * from the one recorded in the data file. migrate reads the previous length from the _meta
 * markers. For every root key that parses as a UUID, it folds in a cycle-backup subsection,
 * records a per-cycle snapshot of next-day, total-claims and last-claim, and then remaps next-day
 * into the new cycle. When the lengths match, ensureMarker only refreshes the markers and runs a
 * one-time sweep of cycle-backup entries; both paths save through the plugin and report a failed
 * save as false.
 */
package com.priretia.rewardslite.migration;

import com.priretia.rewardslite.RewardLimits;
import com.priretia.rewardslite.RewardsLite;

import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;

public final class DataMigrator {

    /**
     * Written after every migration and read first by resolvePreviousCycle, so the next start
     * compares against the length the data was last adapted to.
     */
    private static final String ACTIVE_CYCLE_MARKER = "_meta.active-cycle-length";

    // Legacy marker; a stored value of 14 is taken as the previous cycle length
    // when no active-cycle marker exists.
    private static final String LEGACY_FIXED_BUILD_MARKER = "_meta.reward-cycle-days";
    private static final String LEGACY_BACKUP_SWEEP_MARKER = "_meta.legacy-backup-swept";
    private static final String SNAPSHOT_ROOT = "cycle-snapshots";

    private final RewardsLite plugin;

    public DataMigrator(RewardsLite plugin) {
        this.plugin = plugin;
    }

    public boolean migrate() {
        FileConfiguration data = plugin.getData();
        if (data == null) return false;

        int currentCycle = plugin.getCycleLength();
        int previousCycle = resolvePreviousCycle(data);
        if (previousCycle == currentCycle) {
            return ensureMarker(data, currentCycle);
        }

        int exactRestores = 0;
        int conservativeMappings = 0;
        int snapshotsCaptured = 0;

        for (String rootKey : data.getKeys(false)) {
            UUID uuid = parseUuid(rootKey);
            if (uuid == null) continue;

            String base = uuid.toString();
            // The stored day is first wrapped into the previous cycle, so an out-of-range value
            // never reaches the snapshot; e.g. 9 with a previous cycle of 7 becomes ((9 - 1) % 7)
            // + 1 = 2.
            int nextDay = normalizeDay(data.getInt(base + ".next-day", 1), previousCycle);
            int totalClaims = Math.max(0, data.getInt(base + ".total-claims", 0));
            long lastClaim = Math.max(0L, data.getLong(base + ".last-claim", 0L));

            // Runs before captureSnapshot, so when the previous cycle is 14 the snapshot of the
            // live position overwrites any snapshot built from the backup.
            importLegacyFourteenDayBackup(data, base, totalClaims, lastClaim);

            // Save the old position before touching it. Enabling 14 later can then
            // restore the exact day if this player progressed identically before.
            captureSnapshot(data, base, previousCycle, nextDay, totalClaims, lastClaim);
            snapshotsCaptured++;

            int convertedNextDay;
            // Only a 7 to 14 switch tries an exact restore, and only when total-claims and
            // last-claim still equal the 14-day snapshot, i.e. no claim happened since. Example:
            // day 12 of 14 with 30 claims was mapped to day 5 of 7; with 30 claims and the same
            // last-claim, next-day goes back to 12 instead of staying 5.
            if (previousCycle == 7 && currentCycle == 14) {
                CycleSnapshot fourteenDaySnapshot = readSnapshot(data, base, 14);
                if (fourteenDaySnapshot != null
                    && fourteenDaySnapshot.totalClaims == totalClaims
                    && fourteenDaySnapshot.lastClaim == lastClaim) {
                    convertedNextDay = normalizeDay(fourteenDaySnapshot.nextDay, 14);
                    exactRestores++;
                } else {
                    convertedNextDay = normalizeDay(nextDay, currentCycle);
                    conservativeMappings++;
                }
            } else {
                // Map the current slot into the new cycle, e.g. day 12 of a
                // 14-day cycle becomes day 5 of a 7-day cycle.
                convertedNextDay = normalizeDay(nextDay, currentCycle);
                conservativeMappings++;
            }

            data.set(base + ".next-day", convertedNextDay);

            // The legacy nested backup has been handled above; drop it.
            data.set(base + ".cycle-backup", null);
        }

        // The active marker sends the next start down the equal-length path, removing the other
        // marker stops resolvePreviousCycle falling back to it, and the sweep flag stops
        // ensureMarker scanning again.
        data.set(ACTIVE_CYCLE_MARKER, currentCycle);
        data.set(LEGACY_FIXED_BUILD_MARKER, null);
        data.set(LEGACY_BACKUP_SWEEP_MARKER, true);
        plugin.markDataDirty();

        if (!plugin.saveDataIfDirty()) {
            plugin.getLogger().severe("Could not persist player progress migration for the "
                + previousCycle + " -> " + currentCycle + " day cycle change.");
            return false;
        }

        plugin.getLogger().info("Player data adapted to cycle change "
            + previousCycle + " -> " + currentCycle + " days. Snapshots captured: "
            + snapshotsCaptured + "; exact prior-cycle restores: " + exactRestores
            + "; conservative position mappings: " + conservativeMappings + ".");
        return true;
    }

    /**
     * Returns true whenever a well-formed cycle-backup was found and removed, whether or not it
     * produced a snapshot.
     */
    private boolean importLegacyFourteenDayBackup(FileConfiguration data, String playerBase,
                                                  int totalClaims, long lastClaim) {
        String legacy = playerBase + ".cycle-backup";

        // Legacy backups stored cycle-backup.14-next-day and cycle-backup.total-claims.
        // Treat them as one more verified 14-day snapshot rather than blindly trusting them.
        int backedUpDay = data.getInt(legacy + ".14-next-day", 0);
        int claimsAtBackup = data.getInt(legacy + ".total-claims", -1);

        // A day outside 1 to 14 or a missing claim count (default -1) rejects the backup and
        // leaves it in place here; migrate removes it afterwards regardless.
        if (backedUpDay < 1 || backedUpDay > 14 || claimsAtBackup < 0) return false;

        if (claimsAtBackup == totalClaims) {
            // When progress has not moved since the backup was written, the backed-up
            // 14-day position is the best known state.
            captureSnapshot(data, playerBase, 14, backedUpDay, totalClaims, lastClaim);
        }

        // The legacy backup is removed whether or not it matched current progress.
        data.set(legacy, null);
        return true;
    }

    /**
     * One snapshot per cycle length under <uuid>.cycle-snapshots.<cycle>, replacing any earlier
     * one; captured-at is written but never read back in this class.
     */
    private void captureSnapshot(FileConfiguration data, String playerBase, int cycle,
                                 int nextDay, int totalClaims, long lastClaim) {
        String path = playerBase + "." + SNAPSHOT_ROOT + "." + cycle;
        data.set(path + ".next-day", normalizeDay(nextDay, cycle));
        data.set(path + ".total-claims", totalClaims);
        data.set(path + ".last-claim", lastClaim);
        data.set(path + ".captured-at", System.currentTimeMillis());
    }

    /**
     * Null unless all three values are in the file itself (ignoreDefault true) and in range: day 1
     * to cycle, claims and last-claim not negative.
     */
    private CycleSnapshot readSnapshot(FileConfiguration data, String playerBase, int cycle) {
        String path = playerBase + "." + SNAPSHOT_ROOT + "." + cycle;
        if (!data.contains(path + ".next-day", true)
            || !data.contains(path + ".total-claims", true)
            || !data.contains(path + ".last-claim", true)) {
            return null;
        }

        int nextDay = data.getInt(path + ".next-day", 0);
        int totalClaims = data.getInt(path + ".total-claims", -1);
        long lastClaim = data.getLong(path + ".last-claim", -1L);

        if (nextDay < 1 || nextDay > cycle || totalClaims < 0 || lastClaim < 0L) {
            return null;
        }

        return new CycleSnapshot(nextDay, totalClaims, lastClaim);
    }

    /**
     * Unsupported cycle lengths are treated as 7 and days below 1 become 1; e.g. day 20 in a 7-day
     * cycle gives ((20 - 1) % 7) + 1 = 6.
     */
    private int normalizeDay(int day, int cycle) {
        int safeCycle = RewardLimits.isSupportedCycleLength(cycle)
            ? cycle
            : 7;
        if (day < 1) return 1;

        // Wrap large values into the active cycle instead of resetting them to 1.
        return ((day - 1) % safeCycle) + 1;
    }

    /**
     * Order of trust: a supported active-cycle marker, then the other marker only when it holds
     * 14, then 7.
     */
    private int resolvePreviousCycle(FileConfiguration data) {
        int storedCycle = data.getInt(ACTIVE_CYCLE_MARKER, 0);
        if (RewardLimits.isSupportedCycleLength(storedCycle)) return storedCycle;

        if (data.getInt(LEGACY_FIXED_BUILD_MARKER, 0) == 14) return 14;

        // Without any usable marker, assume the 7-day cycle.
        return 7;
    }

    /**
     * Returns true without saving when nothing changed; otherwise marks the data dirty and saves,
     * returning false on a failed save.
     */
    private boolean ensureMarker(FileConfiguration data, int currentCycle) {
        boolean changed = false;

        if (data.getInt(ACTIVE_CYCLE_MARKER, 0) != currentCycle) {
            data.set(ACTIVE_CYCLE_MARKER, currentCycle);
            changed = true;
        }

        if (data.contains(LEGACY_FIXED_BUILD_MARKER, true)) {
            data.set(LEGACY_FIXED_BUILD_MARKER, null);
            changed = true;
        }

        // The flag is set even when no player had a backup, so the scan over all root keys runs
        // once per data file.
        if (!data.getBoolean(LEGACY_BACKUP_SWEEP_MARKER, false)) {
            // One-time sweep of legacy cycle backups.
            for (String rootKey : data.getKeys(false)) {
                UUID uuid = parseUuid(rootKey);
                if (uuid == null) continue;
                String base = uuid.toString();
                int totalClaims = Math.max(0, data.getInt(base + ".total-claims", 0));
                long lastClaim = Math.max(0L, data.getLong(base + ".last-claim", 0L));
                changed |= importLegacyFourteenDayBackup(data, base, totalClaims, lastClaim);
            }
            data.set(LEGACY_BACKUP_SWEEP_MARKER, true);
            changed = true;
        }

        if (!changed) return true;

        plugin.markDataDirty();

        if (!plugin.saveDataIfDirty()) {
            plugin.getLogger().severe("Could not persist the active reward cycle marker or snapshot upgrade.");
            return false;
        }

        return true;
    }

    /**
     * Non-UUID root keys such as _meta yield null and are skipped by both loops.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private record CycleSnapshot(int nextDay, int totalClaims, long lastClaim) {
    }
}

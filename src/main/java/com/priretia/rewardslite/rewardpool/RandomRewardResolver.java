/*
 * Turns "pool:<name>" command references into one reward plan, picked at random by entry weight
 * from a fixed set of named pools. Pool names are matched case-insensitively after trimming, with
 * an optional leading slash on the reference. Every failure returns empty and logs at most one
 * warning per pool key for the life of this resolver.
 */
package com.priretia.rewardslite.rewardpool;

import com.priretia.rewardslite.RewardPlan;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

public final class RandomRewardResolver {

    public static final String POOL_PREFIX = "pool:";
    public static final int MAX_NESTED_POOL_DEPTH = 16;

    private final Logger logger;
    private final boolean enabled;
    private final Map<String, RandomRewardPool> pools;
    /**
     * The set is synchronized so concurrent resolve calls can share it; only the call whose add
     * returns true logs, so each key warns once.
     */
    private final Set<String> warnedPoolsThisLoad = Collections.synchronizedSet(new HashSet<>());

    public RandomRewardResolver(
            Logger logger,
            boolean enabled,
            Map<String, RandomRewardPool> pools
    ) {
        this.logger = logger;
        this.enabled = enabled;
        this.pools = Map.copyOf(pools);
    }

    public static boolean isPoolReference(String command) {
        if (command == null) {
            return false;
        }

        String normalized = command.trim();

        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }

        // For example, " /POOL: Gems " matches: it is trimmed, the slash is removed, and the
        // prefix is compared ignoring case.
        return normalized.regionMatches(true, 0, POOL_PREFIX, 0, POOL_PREFIX.length());
    }

    public Optional<RewardPlan> resolve(String reference) {
        String poolName = extractPoolName(reference);
        String normalizedPoolName = normalizePoolName(poolName);

        if (!enabled) {
            warnOnce(normalizedPoolName, "Reward pools are disabled, so reference '"
                    + safeReference(reference) + "' was skipped.");
            return Optional.empty();
        }

        // Reached when the reference lacks the prefix or names nothing after it, because
        // extractPoolName returns an empty string in both cases.
        if (normalizedPoolName.isEmpty()) {
            warnOnce("<empty>", "Invalid empty reward pool reference '"
                    + safeReference(reference) + "' was skipped.");
            return Optional.empty();
        }

        RandomRewardPool pool = pools.get(normalizedPoolName);

        if (pool == null) {
            warnOnce(normalizedPoolName, "Reward pool '" + poolName + "' is unavailable and was skipped.");
            return Optional.empty();
        }

        // Weighted pick: with weights 3 and 1 and a total of 4, roll runs from 0 to 3. Rolls 0 to
        // 2 fall below the first cumulative value of 3, and roll 3 falls below 4, which picks the
        // second entry.
        long roll = ThreadLocalRandom.current().nextLong(pool.totalWeight());
        long cumulative = 0L;

        for (RandomRewardEntry entry : pool.entries()) {
            cumulative += entry.weight();

            if (roll < cumulative) {
                return Optional.of(entry.plan());
            }
        }

        // Reached only when the roll is not below the sum of the entry weights.
        warnOnce(normalizedPoolName, "Reward pool '" + pool.name() + "' could not select a valid entry and was skipped.");
        return Optional.empty();
    }

    public int getPoolCount() {
        return pools.size();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public static String extractPoolName(String reference) {
        if (reference == null) {
            return "";
        }

        String normalized = reference.trim();

        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }

        if (!normalized.regionMatches(true, 0, POOL_PREFIX, 0, POOL_PREFIX.length())) {
            return "";
        }

        return normalized.substring(POOL_PREFIX.length()).trim();
    }

    public static String normalizePoolName(String poolName) {
        return poolName == null ? "" : poolName.trim().toLowerCase(Locale.ROOT);
    }

    private void warnOnce(String poolKey, String message) {
        // Blank keys share one bucket, so every warning that has an empty or missing pool name
        // collapses into a single message.
        String safeKey = poolKey == null || poolKey.isBlank() ? "<empty>" : poolKey;

        if (warnedPoolsThisLoad.add(safeKey)) {
            logger.warning(message);
        }
    }

    private String safeReference(String reference) {
        return reference == null ? "null" : reference.trim();
    }
}

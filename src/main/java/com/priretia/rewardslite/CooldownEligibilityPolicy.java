/*
 * Decides claim timing from the millisecond gap since the last claim. The reward unlocks after
 * cooldownMs, and the streak expires once streakGraceMs has also passed. Negative settings are
 * clamped to zero, and additions saturate rather than overflow.
 */
package com.priretia.rewardslite;

/**
 * A reward is available once the cooldown has elapsed since the last claim.
 * The streak stays valid until the grace period after that point has passed.
 */
public final class CooldownEligibilityPolicy implements ClaimEligibilityPolicy {
    private final long cooldownMs;
    private final long streakGraceMs;

    public CooldownEligibilityPolicy(long cooldownMs, long streakGraceMs) {
        this.cooldownMs = Math.max(0L, cooldownMs);
        this.streakGraceMs = Math.max(0L, streakGraceMs);
    }

    @Override public ClaimTiming evaluate(long lastClaim, long now) {
        // A lastClaim of zero or less is treated as never claimed: available now, with a valid
        // streak.
        if (lastClaim <= 0L) return new ClaimTiming(true, 0L, StreakContinuity.VALID);

        // With lastClaim 1000, cooldown 500 and grace 200, eligibleAt is 1500 and expiresAt is
        // 1700. At now 1600 the reward is available and the streak valid; at now 1800 the streak
        // is expired.
        long eligibleAt = safeAddMillis(lastClaim, cooldownMs);
        boolean available = now >= eligibleAt;
        long millisUntilAvailable = available ? 0L : eligibleAt - now;

        long expiresAt = safeAddMillis(eligibleAt, streakGraceMs);
        StreakContinuity continuity = now > expiresAt ? StreakContinuity.EXPIRED : StreakContinuity.VALID;

        return new ClaimTiming(available, millisUntilAvailable, continuity);
    }

    @Override public boolean isSameLogicalDay(long lastClaim, long now) {
        // There is no calendar-day boundary here, so this is always false.
        return false;
    }

    @Override public long streakContinuationAnchor(long now) {
        // The result is floored at zero, so a small now never gives a negative anchor.
        return Math.max(0L, now - cooldownMs);
    }

    private static long safeAddMillis(long base, long extra) {
        if (base < 0L) base = 0L;
        // A negative base is clamped to zero, and a sum past Long.MAX_VALUE saturates there.
        if (extra <= 0L) return base;
        if (base > Long.MAX_VALUE - extra) return Long.MAX_VALUE;
        return base + extra;
    }
}

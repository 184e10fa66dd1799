/*
 * Runs the daily reward claim flow and answers per-player progress queries from the plugin's data
 * store, where each value is read and written under a "<uuid>.<field>" path. loadSettings turns
 * the runtime config into timing, streak-protection, delivery-policy and effect fields, and every
 * query and claim reads those fields. A claim is checked for eligibility, then journaled through
 * the claim transaction manager with a precomputed progress snapshot. After that the day reward
 * and any streak bonus run, the snapshot is written, and the journal entry is committed or marked
 * partial before feedback is sent. A per-UUID in-progress set lets each player have only one claim
 * running at a time, and it also makes administrative edits wait until that claim ends.
 */
package com.priretia.rewardslite;

import com.priretia.rewardslite.rewardgroup.RewardGroup;
import com.priretia.rewardslite.rewardgroup.RewardGroupResolver;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class RewardManager {

    private final RewardsLite plugin;
    private final RewardExecutionService executionService;
    /**
     * Holds the UUIDs of players with a claim inside giveRewardInternal. Set.add returns false
     * when the UUID is already present, so it works as an atomic test-and-set that rejects a
     * second concurrent claim for the same player. prepareAdministrativePlayerMutation refuses to
     * edit a player while an entry exists. Entries are removed only in the claim's finally block.
     */
    private final Set<UUID> claimingInProgress = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Keys of effect failures that have already been logged, so each failing sound, particle,
     * title or action bar warns once. loadSettings clears the set so that reconfigured effects can
     * warn again after a reload.
     */
    private final Set<String> warnedEffectFailures = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * One hour in milliseconds (60 * 60 * 1000), used to convert the configured hour values.
     */
    private static final long MILLIS_PER_HOUR = 3_600_000L;

    /**
     * Set by loadSettings: at least one hour, and used both by the cooldown policy and as the
     * getTimeLeft answer when no data store is loaded.
     */
    private long cooldownMs;
    /**
     * Zero or more milliseconds. It is passed to whichever eligibility policy is built, in either
     * claim mode.
     */
    private long streakGraceMs;
    private ClaimEligibilityPolicy claimEligibilityPolicy;
    private boolean streakProtectionEnabled;
    /**
     * Field defaults only matter before loadSettings runs. loadSettings keeps earn-every at 1 or
     * more and maximum-stored at 0 or more.
     */
    private int streakProtectionEarnEvery = 7;
    private int streakProtectionMaximumStored = 2;
    /**
     * Replaced by the parsed config value on every load. It decides whether a claim whose
     * operations partly failed is committed or marked partial.
     */
    private RewardDeliveryPolicy deliveryPolicy = RewardDeliveryPolicy.DEFAULT;
    private String configuredClaimSound = "";
    private Sound claimSound;
    private String configuredClaimParticle = "";
    private Particle claimParticle;
    /**
     * True when the resolved particle needs a data argument, which the no-data spawnParticle call
     * cannot provide. playClaimParticle then skips the particle and warns once instead of spawning
     * it.
     */
    private boolean claimParticleRequiresData;
    /**
     * Both dependencies are required. Settings are loaded immediately, so the policy and effect
     * fields are never null by the time queries run.
     */
    public RewardManager(RewardsLite plugin, RewardExecutionService executionService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.executionService = Objects.requireNonNull(executionService, "executionService");
        loadSettings();
    }

    /**
     * Can be called again on reload. It resets the execution service's transient warnings and this
     * class's effect-warning set first, so warnings reflect the new configuration.
     */
    public final void loadSettings() {
        FileConfiguration config = plugin.getRuntimeConfig();
        executionService.resetTransientWarnings();
        warnedEffectFailures.clear();

        long cooldownHours = config.getLong("settings.timing.cooldown-hours", 24L);
        // Cooldown values below one hour, such as 0 or -5, become 1, so COOLDOWN mode never
        // reopens claims instantly.
        if (cooldownHours < 1L) {
            cooldownHours = 1L;
        }

        long streakGraceHours = config.getLong("settings.timing.streak-grace-hours", 24L);
        if (streakGraceHours < 0L) {
            streakGraceHours = 0L;
        }
        // This works out to about 2.56 trillion hours. Clamping both values here means the hour
        // figures logged below match the milliseconds actually used, and the multiplication in
        // hoursToMillis cannot overflow.
        long maxSafeHours = Long.MAX_VALUE / MILLIS_PER_HOUR;
        if (cooldownHours > maxSafeHours) {
            cooldownHours = maxSafeHours;
        }
        if (streakGraceHours > maxSafeHours) {
            streakGraceHours = maxSafeHours;
        }

        this.cooldownMs = hoursToMillis(cooldownHours);
        this.streakGraceMs = hoursToMillis(streakGraceHours);
        this.streakProtectionEnabled = config.getBoolean("settings.streak-protection.enabled", true);
        // Earn-every is kept at 1 or more because it is used as a modulus divisor in
        // resolveStreakContinuity. A maximum-stored value of 0 is allowed and means protections
        // can never be held.
        this.streakProtectionEarnEvery = Math.max(1, config.getInt("settings.streak-protection.earn-every-streak-days", 7));
        this.streakProtectionMaximumStored = Math.max(0, config.getInt("settings.streak-protection.maximum-stored", 2));


        ClaimEligibilityMode claimMode;
        try {
            // The raw object is passed so that parse can reject wrong types as well as unknown
            // names. On IllegalArgumentException the runtime falls back to
            // ClaimEligibilityMode.DEFAULT and logs the parser's message at severe level.
            claimMode = ClaimEligibilityMode.parse(config.get("settings.timing.claim-mode"));
        } catch (IllegalArgumentException exception) {
            claimMode = ClaimEligibilityMode.DEFAULT;
            plugin.getLogger().severe(exception.getMessage()
                    + ". Runtime is using COOLDOWN while FAIL-SAFE blocks claims.");
        }

        ZoneId zoneId = null;
        LocalTime resetTime = null;
        // Timezone and reset time are read only in CALENDAR_DAY mode. Each invalid value falls
        // back on its own, to the server default zone or 04:00 with a severe log, so one bad
        // setting does not discard the other.
        if (claimMode == ClaimEligibilityMode.CALENDAR_DAY) {
            String configuredTimezone = config.getString("daily-rewards.timezone", "server");
            String configuredResetTime = config.getString("daily-rewards.daily-reset-time", "04:00");
            try {
                zoneId = CalendarDayPolicyConfig.resolveZoneId(configuredTimezone);
            } catch (IllegalArgumentException exception) {
                zoneId = ZoneId.systemDefault();
                plugin.getLogger().severe(exception.getMessage()
                        + ". Runtime is using server timezone while FAIL-SAFE blocks claims.");
            }
            try {
                resetTime = CalendarDayPolicyConfig.parseResetTime(configuredResetTime);
            } catch (IllegalArgumentException exception) {
                resetTime = CalendarDayPolicyConfig.parseResetTime("04:00");
                plugin.getLogger().severe(exception.getMessage()
                        + ". Runtime is using 04:00 while FAIL-SAFE blocks claims.");
            }
            // In this mode claim timing comes only from the zone, reset time and grace period.
            // cooldownMs is still kept for the getTimeLeft fallback.
            claimEligibilityPolicy = new CalendarDayEligibilityPolicy(zoneId, resetTime, streakGraceMs);
        } else {
            claimEligibilityPolicy = new CooldownEligibilityPolicy(cooldownMs, streakGraceMs);
        }

        // Unlike the claim mode, the delivery policy is parsed without a try block here, so its
        // parse call decides how unknown values are handled.
        deliveryPolicy = RewardDeliveryPolicy.parse(config.get("settings.command-delivery.success-policy"));
        configuredClaimSound = config.getString("settings.effects.sound", "");
        claimSound = CompatUtils.getSound(configuredClaimSound);
        configuredClaimParticle = config.getString("settings.effects.particle", "");
        claimParticle = CompatUtils.getParticle(configuredClaimParticle);
        // Void.class as the data type means the particle takes no extra data; any other type needs
        // a data object.
        claimParticleRequiresData = claimParticle != null && claimParticle.getDataType() != Void.class;
        // zoneId and resetTime are always assigned in the CALENDAR_DAY branch above, so
        // dereferencing them here cannot hit null.
        if (claimMode == ClaimEligibilityMode.CALENDAR_DAY) {
            plugin.getLogger().info("Timing loaded: claimMode=CALENDAR_DAY"
                    + ", timezone=" + zoneId.getId()
                    + ", reset=" + resetTime
                    + ", streakGrace=" + streakGraceHours + "h");
        } else {
            plugin.getLogger().info("Timing loaded: claimMode=COOLDOWN"
                    + ", cooldown=" + cooldownHours + "h"
                    + ", streakGrace=" + streakGraceHours + "h");
            // In cooldown mode every valid claim adds one to the streak, so a 12-hour cooldown can
            // add two streak days per calendar day; the warning tells admins about this.
            if (cooldownHours < 24L) {
                plugin.getLogger().warning("settings.timing.cooldown-hours is lower than 24. Each valid claim increases the "
                        + "streak, so streaks and streak bonuses may progress faster than real calendar days.");
            }
        }
        plugin.getLogger().info("Command delivery policy loaded: " + deliveryPolicy.name());
    }

    /**
     * A stored value outside 1..cycle length reads as day 1. For example, with a 7-day cycle a
     * stored 9 or 0 both give 1, so shrinking the cycle restarts affected players at day 1.
     */
    public int getNextDay(UUID uuid) {
        if (plugin.getData() == null) {
            return 1;
        }
        int stored = plugin.getData().getInt(uuid + ".next-day", 1);
        int maxDays = getCycleLength();
        return (stored < 1 || stored > maxDays) ? 1 : stored;
    }

    /**
     * With no data store loaded, nobody can claim. Otherwise the policy decides, using the current
     * time and the stored last-claim timestamp (0 when absent).
     */
    public boolean canClaim(UUID uuid) {
        if (plugin.getData() == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        long last = getLastClaim(uuid);
        return claimEligibilityPolicy.evaluate(last, now).available();
    }

    public int getStreak(UUID uuid) {
        if (plugin.getData() == null) {
            return 0;
        }
        return plugin.getData().getInt(uuid + ".streak", 0);
    }

    /**
     * Protections count only when streak protection is enabled and calendar-day mode is active.
     * Stored counts above the configured cap are reported as the cap (stored 5, cap 2 gives 2).
     * The stored value is not rewritten here; a protected claim in giveRewardInternal normalizes
     * it.
     */
    public int getStreakProtections(UUID uuid) {
        if (!isStreakProtectionActive()) {
            return 0;
        }
        return Math.min(getStoredStreakProtections(uuid), streakProtectionMaximumStored);
    }

    private int getStoredStreakProtections(UUID uuid) {
        if (plugin.getData() == null) {
            return 0;
        }
        // Negative stored values read as 0, so later arithmetic never starts from a negative
        // count.
        return Math.max(0, plugin.getData().getInt(uuid + ".streak-protections", 0));
    }

    public int getStreakProtectionMaximumStored() {
        return isStreakProtectionActive() ? streakProtectionMaximumStored : 0;
    }

    /**
     * Returned even when protection is inactive, unlike getStreakProtectionMaximumStored, which
     * reports 0 in that case.
     */
    public int getStreakProtectionEarnEvery() {
        return streakProtectionEarnEvery;
    }

    public int getBestStreak(UUID uuid) {
        if (plugin.getData() == null) {
            return 0;
        }
        return plugin.getData().getInt(uuid + ".best-streak", 0);
    }

    public int getTotalClaims(UUID uuid) {
        if (plugin.getData() == null) {
            return 0;
        }
        return plugin.getData().getInt(uuid + ".total-claims", 0);
    }

    /**
     * Without a data store this reports the full cooldown. Otherwise it returns the policy's
     * remaining milliseconds for the stored last claim.
     */
    public long getTimeLeft(UUID uuid) {
        if (plugin.getData() == null) {
            return cooldownMs;
        }
        long now = System.currentTimeMillis();

        long last = getLastClaim(uuid);
        return claimEligibilityPolicy.evaluate(last, now).millisUntilAvailable();
    }

    public String getFormattedTime(UUID uuid) {
        // Milliseconds become whole seconds by integer division, so 59,999 ms shows as 59 seconds.
        return TimeUtils.format(getTimeLeft(uuid) / 1000);
    }

    /**
     * The fail-safe and eligibility checks here only produce the right message early.
     * giveRewardInternal repeats both while holding the per-player claim guard, and that later
     * check is the one that counts.
     */
    public void claimNextReward(Player player) {
        if (player == null) return;
        if (plugin.isFailSafe()) {
            player.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
            return;
        }
        UUID uuid = player.getUniqueId();
        if (!canClaim(uuid)) {
            player.sendMessage(getCooldownMessage(player));
            return;
        }
        giveReward(player, getNextDay(uuid));
    }

    /**
     * Returns the streak as it would appear right now: what the next claim would produce if one is
     * available, the stored value while still waiting, or 0 once the streak is lost.
     */
    public int getEffectiveStreak(UUID uuid) {
        if (plugin.getData() == null) {
            return 0;
        }
        int current = Math.max(0, getStreak(uuid));
        if (current <= 0) {
            return 0;
        }

        long now = System.currentTimeMillis();
        long previousLastClaim = getLastClaim(uuid);
        // A positive streak with no recorded last claim still counts as continuing, so a stored
        // streak of 3 previews as 4.
        if (previousLastClaim <= 0L) {
            return calculateStreakAfterClaim(uuid, previousLastClaim, now);
        }

        ClaimTiming timing = claimEligibilityPolicy.evaluate(previousLastClaim, now);

        // With protection active, a single missed window still shows a streak if a protection is
        // held. For example, a stored 5 with one protection and a claim available previews as 6.
        if (isStreakProtectionActive()) {
            return projectedEffectiveStreakForPreview(timing, current, getStreakProtections(uuid));
        }

        if (timing.streakWindowExpired()) {
            return 0;
        }

        if (timing.available()) {
            return calculateStreakAfterClaim(uuid, previousLastClaim, now);
        }

        return current;
    }

    /**
     * Gives the streak a normal claim would store. A player with no streak starts at 1, and a
     * stored streak with no last claim is incremented. Otherwise the streak continues (+1) only
     * when the policy says a claim is available and the streak window has not expired; any other
     * case restarts at 1.
     */
    private int calculateStreakAfterClaim(UUID uuid, long previousLastClaim, long now) {
        int current = Math.max(0, getStreak(uuid));
        if (current <= 0) {
            return 1;
        }

        if (previousLastClaim <= 0L) {
            return safeIncrementStreak(current);
        }

        ClaimTiming timing = claimEligibilityPolicy.evaluate(previousLastClaim, now);
        if (!timing.available() || timing.streakWindowExpired()) {
            return 1;
        }

        return safeIncrementStreak(current);
    }

    /**
     * Result of applying streak protection to one claim: the new streak and protection count, plus
     * flags that drive logging and player messages.
     */
    record ProtectionResolution(
            int resultingStreak,
            int resultingProtections,
            boolean protectionConsumed,
            boolean protectionEarned,
            boolean earnBlockedByCap) {
    }

    /**
     * Pure function over its arguments, so it can be exercised without plugin state. Worked
     * example with ONE_WINDOW_MISSED, streak 6, 1 protection, earnEvery 7, max 2: a protection is
     * consumed, the streak becomes 7, the count drops to 0, 7 % 7 == 0 earns one back, and the
     * result is streak 7 with 1 protection.
     */
    static ProtectionResolution resolveStreakContinuity(StreakContinuity continuity,
                                                        int currentStreak,
                                                        int currentProtections,
                                                        int earnEvery,
                                                        int maxStored) {
        Objects.requireNonNull(continuity, "continuity");
        int safeStreak = Math.max(0, currentStreak);
        int safeMaxStored = Math.max(0, maxStored);
        // Protections are clamped to 0..maxStored before use, so a stored count above the cap can
        // never be spent beyond the cap.
        int safeProtections = Math.min(Math.max(0, currentProtections), safeMaxStored);
        int safeEarnEvery = Math.max(1, earnEvery);
        // A missed window consumes a protection only when one is held. With none held the streak
        // restarts at 1 below, and the EXPIRED case always restarts regardless of protections.
        boolean consumed = continuity == StreakContinuity.ONE_WINDOW_MISSED && safeProtections > 0;
        int resultingStreak = switch (continuity) {
            case VALID -> safeIncrementStreak(safeStreak);
            case ONE_WINDOW_MISSED -> consumed ? safeIncrementStreak(safeStreak) : 1;
            case EXPIRED -> 1;
        };
        int afterConsume = consumed ? safeProtections - 1 : safeProtections;
        // An earn is blocked when a milestone is reached while the count is already at the cap.
        // For example, streak 13 to 14 with earnEvery 7 and 2 of 2 stored sets blockedByCap, and
        // the count stays 2.
        boolean milestoneReached = resultingStreak > 0 && resultingStreak % safeEarnEvery == 0;
        boolean earned = milestoneReached && afterConsume < safeMaxStored;
        boolean blockedByCap = milestoneReached && !earned;
        int resultingProtections = earned ? afterConsume + 1 : afterConsume;
        return new ProtectionResolution(
                resultingStreak,
                resultingProtections,
                consumed,
                earned,
                blockedByCap);
    }

    /**
     * Shows the stored streak while it still survives: always for VALID, for ONE_WINDOW_MISSED
     * only when a protection is available, and never for EXPIRED. The count is not capped here;
     * callers pass the already capped value from getStreakProtections.
     */
    static int effectiveStreakForPreview(StreakContinuity continuity,
                                         int storedStreak,
                                         int currentProtections) {
        Objects.requireNonNull(continuity, "continuity");
        int safeStoredStreak = Math.max(0, storedStreak);
        int safeProtections = Math.max(0, currentProtections);
        return switch (continuity) {
            case VALID -> safeStoredStreak;
            case ONE_WINDOW_MISSED -> safeProtections > 0 ? safeStoredStreak : 0;
            case EXPIRED -> 0;
        };
    }

    /**
     * Adds the claim that is currently possible to the surviving streak. VALID with stored 4 and a
     * claim available gives 5; the same state while still waiting gives 4. A lost streak stays 0
     * instead of restarting at 1.
     */
    static int projectedEffectiveStreakForPreview(ClaimTiming timing,
                                                  int storedStreak,
                                                  int currentProtections) {
        Objects.requireNonNull(timing, "timing");
        int preview = effectiveStreakForPreview(
                timing.streakContinuity(),
                storedStreak,
                currentProtections);
        if (preview == 0) {
            return 0;
        }
        return timing.available() ? safeIncrementStreak(preview) : preview;
    }

    /**
     * Protection applies only under the calendar-day policy, so in cooldown mode the enabled flag
     * has no effect.
     */
    private boolean isStreakProtectionActive() {
        return streakProtectionEnabled && claimEligibilityPolicy instanceof CalendarDayEligibilityPolicy;
    }


    /**
     * Streak rule for forced claims, which skip the cooldown and ignore protections. A second
     * forced claim in the same logical day keeps the streak unchanged instead of inflating it. A
     * later day increments it unless the window has expired. For example, streak 5 and last claim
     * yesterday within the window gives 6.
     */
    private int calculateStreakAfterForcedClaim(UUID uuid,
                                                long previousLastClaim,
                                                long now) {
        int current = Math.max(0, getStreak(uuid));
        if (current <= 0 || previousLastClaim <= 0L) {
            return calculateStreakAfterClaim(uuid, previousLastClaim, now);
        }

        ClaimTiming timing = claimEligibilityPolicy.evaluate(previousLastClaim, now);
        if (claimEligibilityPolicy.isSameLogicalDay(previousLastClaim, now)) {
            return current;
        }
        return timing.streakWindowExpired() ? 1 : safeIncrementStreak(current);
    }

    /**
     * True only when a positive stored streak would be shown as lost now. The protection-aware
     * preview is used when protection is active, and plain window expiry otherwise. No stored
     * streak or no last claim means nothing to lose.
     */
    public boolean hasLostStoredStreak(UUID uuid) {
        if (plugin.getData() == null) {
            return false;
        }

        if (getStreak(uuid) <= 0) {
            return false;
        }

        long previousLastClaim = getLastClaim(uuid);
        if (previousLastClaim <= 0L) {
            return false;
        }

        ClaimTiming timing = claimEligibilityPolicy.evaluate(previousLastClaim, System.currentTimeMillis());
        if (isStreakProtectionActive()) {
            return effectiveStreakForPreview(
                    timing.streakContinuity(),
                    getStreak(uuid),
                    getStreakProtections(uuid)) == 0;
        }
        return timing.streakWindowExpired();
    }

    public boolean shouldNotifyStreakLoss(UUID uuid) {
        if (plugin.getData() == null) {
            return false;
        }
        if (!hasLostStoredStreak(uuid)) {
            return false;
        }
        long previousLastClaim = getLastClaim(uuid);
        if (previousLastClaim <= 0L) {
            return false;
        }

        // The last-claim timestamp identifies the lost streak. Storing it under
        // streak-loss-notified-for means each loss is announced once, and a later claim changes
        // the timestamp so a future loss is announced again.
        String lossKey = String.valueOf(previousLastClaim);
        String path = uuid + ".streak-loss-notified-for";
        return !lossKey.equals(plugin.getData().getString(path));
    }

    /**
     * Returns true when the loss was already recorded as notified. Otherwise it writes the marker,
     * flags the data dirty and returns whether the asynchronous save was queued.
     */
    public boolean markStreakLossNotified(UUID uuid) {
        if (plugin.getData() == null) {
            return false;
        }
        if (!hasLostStoredStreak(uuid)) {
            return false;
        }
        long previousLastClaim = getLastClaim(uuid);
        if (previousLastClaim <= 0L) {
            return false;
        }

        String lossKey = String.valueOf(previousLastClaim);
        String path = uuid + ".streak-loss-notified-for";
        if (lossKey.equals(plugin.getData().getString(path))) {
            return true;
        }

        plugin.getData().set(path, lossKey);
        plugin.markDataDirty();
        return plugin.queueDataSave();
    }

    /**
     * Returns the largest factor among multiplier entries whose permission the player holds.
     * Factors that are non-numeric, non-finite or below 1.0 are ignored, so the result is never
     * below 1.0. For example, held entries with factors 1.5 and 2.0 give 2.0. The amount-rounding
     * key sits beside the entries and is skipped.
     */
    public double getMultiplier(Player player) {
        ConfigurationSection section = plugin.getRuntimeConfig().getConfigurationSection("multipliers");
        if (section == null) {
            return 1.0;
        }
        if (player == null) {
            return 1.0;
        }

        double best = 1.0;
        // Only direct child keys are visited; each must carry its own permission and factor
        // values.
        for (String key : section.getKeys(false)) {
            if (key.equalsIgnoreCase("amount-rounding")) {
                continue;
            }

            String permission = section.getString(key + ".permission");
            if (permission == null || permission.isBlank()) {
                continue;
            }

            if (hasMultiplierPermission(player, permission)) {
                Object rawFactor = section.get(key + ".factor");
                if (rawFactor instanceof Number number) {
                    double factor = number.doubleValue();
                    if (Double.isFinite(factor) && factor >= 1.0) {
                        best = Math.max(best, factor);
                    }
                }
            }
        }
        return best;
    }

    private boolean hasMultiplierPermission(Player player, String permission) {
        return PermissionUtils.hasCompatiblePermission(player, permission);
    }

    public List<RewardGroup> getApplicableRewardGroups(Player player, int day) {
        if (player == null) {
            return List.of();
        }
        RewardGroupResolver resolver = plugin.getRewardGroupResolver();
        if (resolver == null) {
            return List.of();
        }
        return resolver.resolve(player, day);
    }

    /**
     * Display names are color-translated and joined with a gray comma separator that resets
     * formatting before each name; with no groups the result is an empty string.
     */
    public String getApplicableRewardGroupNames(Player player, int day) {
        return getApplicableRewardGroups(player, day).stream()
                .map(RewardGroup::displayName)
                .map(ColorUtils::color)
                .reduce((left, right) -> left + ColorUtils.color("&7, &r") + right)
                .orElse("");
    }

    /**
     * Lists every group configured for the day regardless of player, using the same joining as
     * getApplicableRewardGroupNames.
     */
    public String getConfiguredRewardGroupNames(int day) {
        RewardGroupResolver resolver = plugin.getRewardGroupResolver();
        if (resolver == null) {
            return "";
        }
        return resolver.getConfiguredGroups(day).stream()
                .map(RewardGroup::displayName)
                .map(ColorUtils::color)
                .reduce((left, right) -> left + ColorUtils.color("&7, &r") + right)
                .orElse("");
    }


    /**
     * PROGRESS_ADVANCED means the claim's journal entry was finalized and player progress moved
     * forward, even if later saving or messaging failed.
     */
    private enum ClaimExecutionOutcome {
        ABORTED,
        PROGRESS_ADVANCED
    }

    /**
     * Normal claim path that respects the cooldown; the outcome is discarded.
     */
    public void giveReward(Player player, int day) {
        giveRewardInternal(player, day, false);
    }

    /**
     * Skips the cooldown check and uses the forced-claim streak rule. It returns true only when
     * progress actually advanced, so callers can tell a completed force from an abort.
     */
    public boolean forceClaim(Player player) {
        if (player == null) return false;
        if (plugin.isFailSafe()) {
            player.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
            return false;
        }
        int day = getNextDay(player.getUniqueId());
        return giveRewardInternal(player, day, true)
                == ClaimExecutionOutcome.PROGRESS_ADVANCED;
    }


    /**
     * Evaluates the policy with an empty bonus result, for callers that only have base and group
     * results.
     */
    public boolean isDeliverySatisfied(CommandExecutionResult base, CommandExecutionResult groups) {
        return deliveryPolicy.isSatisfied(base, groups, CommandExecutionResult.empty());
    }

    /**
     * Performs one claim in a fixed order: take the per-player guard, check eligibility, storage
     * and journal, compute the target state, begin the journal entry, run the rewards, run any
     * streak bonus, write data, and finalize the journal. Any early return before finalization
     * leaves stored progress unchanged.
     */
    private ClaimExecutionOutcome giveRewardInternal(Player player, int day, boolean bypassCooldown) {
        if (player == null) {
            return ClaimExecutionOutcome.ABORTED;
        }
        UUID uuid = player.getUniqueId();
        if (plugin.isFailSafe()) {
            player.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
            return ClaimExecutionOutcome.ABORTED;
        }

        // A second concurrent claim for the same player returns here silently. It is placed before
        // the try block so that the finally block only removes a guard this call actually added.
        if (!claimingInProgress.add(uuid)) {
            return ClaimExecutionOutcome.ABORTED;
        }

        boolean progressAdvanced = false;
        try {
            int maxDays = getCycleLength();
            // An out-of-range requested day, such as 0 or a day past the cycle, is treated as day
            // 1.
            if (day < 1 || day > maxDays) {
                day = 1;
            }

            // Eligibility is rechecked while the guard is held, so two near-simultaneous claims
            // cannot both pass it.
            if (!bypassCooldown && !canClaim(uuid)) {
                player.sendMessage(getCooldownMessage(player));
                return ClaimExecutionOutcome.ABORTED;
            }

            // Storage and journal readiness are confirmed before any reward runs. A missing or
            // unready journal switches the plugin into fail-safe mode instead of granting rewards
            // without a record.
            if (!plugin.ensureDataStorageOrEnterFailSafe()) {
                player.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
                return ClaimExecutionOutcome.ABORTED;
            }
            ClaimTransactionManager transactionManager = plugin.getClaimTransactionManager();
            if (transactionManager == null || !transactionManager.isReady()) {
                plugin.enterFailSafeMode(FailSafeCause.TRANSACTION,
                        "Claim transaction journal is unavailable");
                player.sendMessage(ColorUtils.getMsg(plugin, "fail-safe-active"));
                return ClaimExecutionOutcome.ABORTED;
            }

            plugin.rememberPlayer(player);

            double multiplier = getMultiplier(player);
            long now = System.currentTimeMillis();
            // Stored state is read once here, and every derived value below comes from this single
            // view of it.
            long previousLastClaim = getLastClaim(uuid);
            int previousStreak = Math.max(0, getStreak(uuid));
            int storedProtections = getStoredStreakProtections(uuid);
            // usableProtections caps the stored count. normalizationRequired marks a protected
            // claim that will write the capped value back. Forced and unprotected claims carry the
            // raw stored count forward, so they do not rewrite it.
            int usableProtections = Math.min(
                    storedProtections,
                    streakProtectionMaximumStored);
            boolean protectionActiveForClaim = !bypassCooldown && isStreakProtectionActive();
            boolean normalizationRequired = protectionActiveForClaim
                    && storedProtections > usableProtections;
            int protectionsAfterClaim = protectionActiveForClaim
                    ? usableProtections
                    : storedProtections;
            ProtectionResolution protectionResolution = null;

            int streakAfterClaim;
            if (bypassCooldown) {
                streakAfterClaim = calculateStreakAfterForcedClaim(uuid, previousLastClaim, now);
            } else if (protectionActiveForClaim && previousStreak > 0 && previousLastClaim > 0L) {
                ClaimTiming timing = claimEligibilityPolicy.evaluate(previousLastClaim, now);
                protectionResolution = resolveStreakContinuity(
                        timing.streakContinuity(),
                        previousStreak,
                        usableProtections,
                        streakProtectionEarnEvery,
                        streakProtectionMaximumStored);
                streakAfterClaim = protectionResolution.resultingStreak();
                protectionsAfterClaim = protectionResolution.resultingProtections();
            } else {
                streakAfterClaim = calculateStreakAfterClaim(uuid, previousLastClaim, now);
            }

            String name = executionService.getSafePlayerName(player);
            // Resolving the reward before the journal entry begins means a day with nothing to
            // deliver aborts without leaving any transaction behind.
            ResolvedDayReward resolvedReward = executionService.resolveDayReward(player, day);


            if (!resolvedReward.hasPotentialReward()) {
                if (resolvedReward.isGroupOnlyWithNothingToDeliver()) {
                    player.sendMessage(ColorUtils.getMsg(plugin, "no-applicable-reward-group"));
                } else {
                    player.sendMessage(ColorUtils.getMsg(plugin, "reward-error"));
                }
                return ClaimExecutionOutcome.ABORTED;
            }

            // The target is computed before execution so the journal records the intended end
            // state while commands run.
            ClaimProgressSnapshot target = createClaimTarget(
                    uuid, day, maxDays, now, previousStreak, streakAfterClaim, protectionsAfterClaim);
            Optional<ClaimTransactionManager.ClaimTransaction> executing =
                    transactionManager.beginExecuting(uuid, player.getName(), day, target);
            // If the journal entry cannot be started, the claim aborts before any command or item
            // is delivered.
            if (executing.isEmpty()) {
                player.sendMessage(ColorUtils.getMsg(plugin, "data-save-error"));
                return ClaimExecutionOutcome.ABORTED;
            }
            ClaimTransactionManager.ClaimTransaction transaction = executing.get();

            RewardExecutionContext executionContext =
                    new RewardExecutionContext(player, day, streakAfterClaim, multiplier);
            DayRewardExecutionResult dayExecution =
                    executionService.executeDayReward(executionContext, resolvedReward);

            CommandExecutionResult baseResult = dayExecution.baseResult();
            CommandExecutionResult groupResult = dayExecution.groupResult();
            CommandExecutionResult bonusResult = CommandExecutionResult.empty();
            List<RewardGroup> executedGroups = dayExecution.executedGroups();
            CommandExecutionResult mainResult = dayExecution.combinedResult();

            // When no operation succeeded, the transaction is aborted and progress is left
            // untouched so the player can retry. A failed abort is reported as a data-save error
            // instead of the reward message.
            if (!mainResult.anySucceeded()) {

                if (!transactionManager.abort(transaction)) {
                    player.sendMessage(ColorUtils.getMsg(plugin, "data-save-error"));
                } else if (resolvedReward.isGroupOnlyWithNothingToDeliver()) {
                    player.sendMessage(ColorUtils.getMsg(plugin, "no-applicable-reward-group"));
                } else {
                    player.sendMessage(ColorUtils.getMsg(plugin, "reward-error"));
                }
                return ClaimExecutionOutcome.ABORTED;
            }

            boolean bonusReceived = false;
            // The bonus is checked against the target's bonus list, which createClaimTarget
            // empties when the streak restarts, so a restarted streak can earn milestones again.
            RewardPlan bonusPlan = resolveStreakBonusCommands(target, streakAfterClaim);

            if (!bonusPlan.isEmpty()) {
                // The bonus is recorded in the journal target before its commands run, so an
                // interruption mid-bonus leaves it recorded as granted rather than repeated. If
                // every bonus operation fails, the target is rolled back to the version without
                // it.
                List<Integer> reservedBonuses = new ArrayList<>(target.streakBonuses());
                reservedBonuses.add(streakAfterClaim);
                ClaimProgressSnapshot reservedTarget = target.withStreakBonuses(reservedBonuses);

                if (!transactionManager.updateTarget(transaction, reservedTarget)) {
                    player.sendMessage(ColorUtils.getMsg(plugin, "data-save-error"));
                    return ClaimExecutionOutcome.ABORTED;
                }

                bonusResult = executionService.executeStreakBonus(executionContext, bonusPlan);

                if (bonusResult.anySucceeded()) {
                    target = reservedTarget;
                    bonusReceived = true;
                } else {

                    plugin.getLogger().warning("Streak bonus " + streakAfterClaim
                            + " reached by " + player.getName()
                            + ", but no bonus reward operation completed successfully.");
                    if (!transactionManager.updateTarget(transaction, target)) {
                        player.sendMessage(ColorUtils.getMsg(plugin, "data-save-error"));
                        return ClaimExecutionOutcome.ABORTED;
                    }
                }
            }

            CommandExecutionResult totalResult = mainResult.merge(bonusResult);
            // The delivery policy judges base, group and bonus results separately. An unsatisfied
            // policy still advances progress but finalizes the journal as partial.
            boolean policySatisfied = deliveryPolicy.isSatisfied(baseResult, groupResult, bonusResult);
            boolean partialClaim = !policySatisfied;

            // Data is written from the target before the journal is finalized. If finalization
            // fails the method still aborts, but the in-memory data already holds the new values.
            target.applyTo(plugin.getData());
            plugin.markDataDirty();
            boolean journalFinalized = partialClaim
                    ? transactionManager.markPartial(transaction)
                    : transactionManager.commit(transaction);

            if (!journalFinalized) {
                player.sendMessage(ColorUtils.getMsg(plugin, "data-save-error"));
                return ClaimExecutionOutcome.ABORTED;
            }

            // From here on the claim counts as done; later failures still report
            // PROGRESS_ADVANCED.
            progressAdvanced = true;

            if (normalizationRequired) {
                emitStreakProtectionNormalizationAudit(
                        player,
                        storedProtections,
                        usableProtections);
            }

            if (protectionResolution != null) {
                emitStreakProtectionObservability(
                        player,
                        previousStreak,
                        usableProtections,
                        protectionResolution);
            }

            // If the save cannot be scheduled, the player is warned and the delivery log, effects
            // and success messages are skipped.
            if (!plugin.scheduleClaimDataSave()) {
                player.sendMessage(ColorUtils.getMsg(plugin, "data-save-error"));
                return ClaimExecutionOutcome.PROGRESS_ADVANCED;
            }
            logDeliveryOutcome(player, day, totalResult, partialClaim);

            // Partial claims send only the partial summary, with no effects, success message or
            // group notifications.
            if (partialClaim) {
                sendPartialClaimMessage(player, day, totalResult);
                return ClaimExecutionOutcome.PROGRESS_ADVANCED;
            }

            playClaimEffects(player, day, streakAfterClaim, multiplier);
            player.sendMessage(ColorUtils.getMsg(plugin, "claimed").replace("%d%", String.valueOf(day)));
            if (bonusReceived) {
                player.sendMessage(ColorUtils.getMsg(plugin, "bonus-received"));
            }
            for (RewardGroup group : executedGroups) {
                sendRewardGroupNotification(player, group, name, day, streakAfterClaim, multiplier);
            }
            if (day == getCycleLength()) {
                String cycleCompleted = ColorUtils.getMsg(plugin, "cycle-completed");
                // Messages containing the "Message missing:" marker are treated as absent, which
                // makes the cycle-completed and multiplier messages optional.
                if (!cycleCompleted.contains("Message missing:")) {
                    PlaceholderHandler placeholderHandler = plugin.getPlaceholderHandler();
                    if (placeholderHandler != null) {
                        cycleCompleted = placeholderHandler.apply(player, cycleCompleted);
                    }
                    player.sendMessage(cycleCompleted);
                }
            }

            if (multiplier > 1.0) {
                String multiplierMessage = ColorUtils.getMsg(plugin, "multiplier-active");
                if (!multiplierMessage.contains("Message missing:")) {
                    PlaceholderHandler placeholderHandler = plugin.getPlaceholderHandler();
                    if (placeholderHandler != null) {
                        multiplierMessage = placeholderHandler.apply(player, multiplierMessage);
                    }
                    player.sendMessage(multiplierMessage);
                }
            }
        } finally {
            // Always releases the per-player guard, including on exceptions, so a failed claim
            // cannot block that player's later claims or administrative edits.
            claimingInProgress.remove(uuid);
        }
        return progressAdvanced
                ? ClaimExecutionOutcome.PROGRESS_ADVANCED
                : ClaimExecutionOutcome.ABORTED;
    }


    /**
     * Logged when a protected claim lowered a stored protection count that exceeded the configured
     * cap.
     */
    private void emitStreakProtectionNormalizationAudit(Player player,
                                                        int storedProtections,
                                                        int usableProtections) {
        plugin.getLogger().info("[StreakProtection] NORMALIZED_TO_CAP player="
                + player.getName()
                + " protections=" + storedProtections + "->" + usableProtections
                + " maximum=" + streakProtectionMaximumStored
                + " reason=CONFIG_CAP");
    }

    /**
     * Stays silent when nothing protection-related happened. A consume and an earn can both occur
     * in one claim, and each is logged and messaged. A blocked earn is only logged.
     */
    private void emitStreakProtectionObservability(Player player,
                                                    int previousStreak,
                                                    int previousProtections,
                                                    ProtectionResolution resolution) {
        if (!resolution.protectionConsumed()
                && !resolution.protectionEarned()
                && !resolution.earnBlockedByCap()) {
            return;
        }
        String playerName = player.getName();
        int resultingStreak = resolution.resultingStreak();
        int resultingProtections = resolution.resultingProtections();
        // Recomputes the intermediate count the same way resolveStreakContinuity does, so the log
        // shows the before and after of each step.
        int afterConsume = resolution.protectionConsumed()
                ? Math.max(0, previousProtections - 1)
                : previousProtections;

        if (resolution.protectionConsumed()) {
            plugin.getLogger().info("[StreakProtection] CONSUME player=" + playerName
                    + " streak=" + previousStreak + "->" + resultingStreak
                    + " protections=" + previousProtections + "->" + afterConsume
                    + " reason=ONE_WINDOW_MISSED");
            player.sendMessage(applyProtectionMessage(
                    player,
                    ColorUtils.getMsg(plugin, "streak-protection-consumed"),
                    resultingProtections));
        }

        if (resolution.protectionEarned()) {
            plugin.getLogger().info("[StreakProtection] EARN player=" + playerName
                    + " streak=" + previousStreak + "->" + resultingStreak
                    + " protections=" + afterConsume + "->" + resultingProtections
                    + " milestone=" + resultingStreak);
            player.sendMessage(applyProtectionMessage(
                    player,
                    ColorUtils.getMsg(plugin, "streak-protection-earned"),
                    resultingProtections));
        } else if (resolution.earnBlockedByCap()) {
            plugin.getLogger().info("[StreakProtection] EARN_BLOCKED_BY_CAP player=" + playerName
                    + " streak=" + previousStreak + "->" + resultingStreak
                    + " protections=" + previousProtections + "->" + resultingProtections
                    + " maximum=" + streakProtectionMaximumStored);
        }
    }

    /**
     * Fills the protection placeholders with the post-claim count and the configured cap before
     * general placeholder expansion.
     */
    private String applyProtectionMessage(Player player,
                                          String message,
                                          int currentProtections) {
        String result = message
                .replace("%protections%", String.valueOf(currentProtections))
                .replace("%max_protections%", String.valueOf(streakProtectionMaximumStored));
        PlaceholderHandler placeholderHandler = plugin.getPlaceholderHandler();
        return placeholderHandler == null ? result : placeholderHandler.apply(player, result);
    }

    /**
     * Builds the progress to store after this claim. The next day wraps to 1 after the last day,
     * so day 7 of 7 gives 1 and day 3 gives 4. Total claims stop at Integer.MAX_VALUE instead of
     * wrapping negative, and the best streak never decreases. The date string comes from
     * LocalDate.now() in the JVM default zone.
     */
    private ClaimProgressSnapshot createClaimTarget(UUID uuid,
                                                    int day,
                                                    int maxDays,
                                                    long now,
                                                    int previousStreak,
                                                    int newStreak,
                                                    int newProtections) {
        List<Integer> claimedBonuses = sanitizeClaimedBonusesSnapshot(
                plugin.getData().getIntegerList(uuid + ".streak-bonuses"));
        // A streak that starts fresh clears previously claimed bonus milestones so they can be
        // earned again.
        if (previousStreak <= 0 || newStreak <= 1) {
            claimedBonuses = new ArrayList<>();
        }

        int totalClaims = Math.max(0, getTotalClaims(uuid));
        if (totalClaims < Integer.MAX_VALUE) {
            totalClaims++;
        }

        return new ClaimProgressSnapshot(
                uuid,
                now,
                day >= maxDays ? 1 : day + 1,
                newStreak,
                Math.max(newStreak, getBestStreak(uuid)),
                totalClaims,
                LocalDate.now().toString(),
                claimedBonuses,
                newProtections,
                maxDays == 7);
    }

    /**
     * Removes duplicates while keeping first-seen order, and drops nulls and values outside 1..30.
     * For example, [3, 3, 45, null, 7] becomes [3, 7].
     */
    private List<Integer> sanitizeClaimedBonusesSnapshot(List<Integer> claimed) {
        Set<Integer> unique = new LinkedHashSet<>(claimed == null ? List.of() : claimed);
        unique.removeIf(value -> value == null || value < 1 || value > RewardLimits.MAX_STREAK_DAY);
        return new ArrayList<>(unique);
    }

    /**
     * Returns an empty plan when bonuses are disabled, the streak is outside 1..30, the milestone
     * is already recorded in the target, or the streak has no configured entry. Otherwise it
     * returns the entry's commands and parsed items.
     */
    private RewardPlan resolveStreakBonusCommands(ClaimProgressSnapshot target, int streak) {
        FileConfiguration config = plugin.getRuntimeConfig();
        if (!config.getBoolean("streak-bonuses.enabled", true)) {
            return RewardPlan.empty();
        }
        if (streak < 1 || streak > RewardLimits.MAX_STREAK_DAY) {
            return RewardPlan.empty();
        }
        if (target.streakBonuses().contains(streak)) {
            return RewardPlan.empty();
        }

        ConfigurationSection bonuses = config.getConfigurationSection("streak-bonuses.bonuses");
        if (bonuses == null || !bonuses.contains(String.valueOf(streak))) {
            return RewardPlan.empty();
        }

        String itemPath = "streak-bonuses.bonuses." + streak + ".items";
        // Parse issues are logged as warnings, and the items that did parse are still delivered.
        ItemRewardParser.ParsedItems parsedItems = ItemRewardParser.parseItems(config, itemPath);
        for (ItemRewardParser.ItemParseIssue issue : parsedItems.issues()) {
            plugin.getLogger().warning(issue.detail());
        }

        return new RewardPlan(bonuses.getStringList(streak + ".commands"), parsedItems.items());
    }
    /**
     * Notification for one executed reward group. Disabled groups are skipped. A custom message is
     * color-translated with the configured prefix, while default-message groups use the shared
     * group-bonus-received text.
     */
    private void sendRewardGroupNotification(Player player, RewardGroup group, String safeName, int day, int streak, double multiplier) {
        if (group.isNotificationDisabled()) {
            return;
        }

        String message;
        if (group.usesDefaultMessage()) {
            message = ColorUtils.getMsg(plugin, "group-bonus-received");
        } else {
            String prefix = ColorUtils.getMsg(plugin, "prefix");
            message = ColorUtils.translate(group.message(), prefix);
        }

        // An empty message, or one still carrying the missing-message marker, means nothing is
        // sent.
        if (message.isEmpty() || message.contains("Message missing:")) {
            return;
        }

        // The multiplier is formatted with Locale.US and one decimal, so 1.5 always appears as
        // "1.5" whatever the server locale.
        message = message
                .replace("%group%", ColorUtils.color(group.displayName()))
                .replace("%player%", safeName)
                .replace("%day%", String.valueOf(day))
                .replace("%streak%", String.valueOf(streak))
                .replace("%multiplier%", String.format(Locale.US, "%.1f", multiplier));

        PlaceholderHandler placeholderHandler = plugin.getPlaceholderHandler();
        if (placeholderHandler != null) {
            message = placeholderHandler.apply(player, message);
        }
        player.sendMessage(message);
    }

    /**
     * Logs only when something failed or the claim was partial, so fully successful claims add
     * nothing to the log.
     */
    private void logDeliveryOutcome(Player player, int day, CommandExecutionResult result, boolean partialClaim) {
        if (result.failed() < 1 && !partialClaim) {
            return;
        }
        plugin.getLogger().warning("Claim delivery result for " + player.getName() + " on Day " + day
                + ": state=" + (partialClaim ? "PARTIAL" : "COMMITTED")
                + ", policy=" + deliveryPolicy.name()
                + ", attempted=" + result.attempted()
                + ", succeeded=" + result.succeeded()
                + ", failed=" + result.failed()
                + (partialClaim ? ". (succeeded/failed may overlap for partial deliveries)" : "."));
    }

    /**
     * Fills the partial-claim counts and the policy name. A blank or missing message is not sent.
     */
    private void sendPartialClaimMessage(Player player, int day, CommandExecutionResult result) {
        String message = ColorUtils.getMsg(plugin, "reward-partial")
                .replace("%d%", String.valueOf(day))
                .replace("%attempted%", String.valueOf(result.attempted()))
                .replace("%successful%", String.valueOf(result.succeeded()))
                .replace("%failed%", String.valueOf(result.failed()))
                .replace("%policy%", deliveryPolicy.name());
        PlaceholderHandler placeholderHandler = plugin.getPlaceholderHandler();
        if (placeholderHandler != null) {
            message = placeholderHandler.apply(player, message);
        }
        if (!message.isEmpty() && !message.contains("Message missing:")) {
            player.sendMessage(message);
        }
    }

    /**
     * Prefers claim-not-ready. Only when that key is missing does it use cooldown-active with the
     * formatted remaining time in %time%.
     */
    private String getCooldownMessage(Player player) {
        String message = ColorUtils.getMsg(plugin, "claim-not-ready");
        if (message.contains("Message missing:")) {
            message = ColorUtils.getMsg(plugin, "cooldown-active").replace("%time%", getFormattedTime(player.getUniqueId()));
        }
        PlaceholderHandler placeholderHandler = plugin.getPlaceholderHandler();
        if (placeholderHandler != null) {
            message = placeholderHandler.apply(player, message);
        }
        return message;
    }

    /**
     * Returns a copy of the stored list, so callers can change it without touching the data store.
     */
    private List<Integer> getClaimedBonuses(UUID uuid) {
        return new ArrayList<>(plugin.getData().getIntegerList(uuid + ".streak-bonuses"));
    }

    /**
     * Uses the same checks as resolveStreakBonusCommands, but against the stored bonus list
     * instead of a pending claim target.
     */
    public boolean canReceiveStreakBonus(UUID uuid, int streak) {
        FileConfiguration cfg = plugin.getRuntimeConfig();
        if (!cfg.getBoolean("streak-bonuses.enabled", true)) return false;
        if (streak < 1 || streak > RewardLimits.MAX_STREAK_DAY) return false;

        ConfigurationSection bonuses = cfg.getConfigurationSection("streak-bonuses.bonuses");
        if (bonuses == null || !bonuses.contains(String.valueOf(streak))) return false;

        return !getClaimedBonuses(uuid).contains(streak);
    }


    /**
     * Each effect catches its own failures, so one broken effect does not stop the others or the
     * claim messages that follow.
     */
    private void playClaimEffects(Player player, int day, int streak, double multiplier) {
        playClaimSound(player);
        playClaimParticle(player);
        sendClaimTitle(player, day, streak, multiplier);
        sendClaimActionBar(player, day, streak, multiplier);
    }

    private void playClaimSound(Player player) {
        try {
            if (claimSound != null) {
                player.playSound(player.getLocation(), claimSound, 1.0f, 1f);
            }
        } catch (RuntimeException | LinkageError exception) {
            warnEffectFailureOnce("sound:" + configuredClaimSound,
                    "sound", configuredClaimSound, exception);
        }
    }

    private void playClaimParticle(Player player) {
        try {
            if (claimParticle == null) {
                return;
            }
            // Particles that need data are skipped with a one-time warning keyed by the configured
            // name instead of being spawned.
            if (claimParticleRequiresData) {
                warnEffectFailureOnce("particle-data:" + configuredClaimParticle,
                        "particle",
                        configuredClaimParticle,
                        new IllegalArgumentException("Particle requires data type "
                                + claimParticle.getDataType().getSimpleName()));
                return;
            }
            // Spawns 20 particles one block above the player's feet, spread 0.4/0.6/0.4 on x/y/z
            // with extra speed 0.02.
            player.getWorld().spawnParticle(
                    claimParticle,
                    player.getLocation().add(0, 1, 0),
                    20,
                    0.4,
                    0.6,
                    0.4,
                    0.02);
        } catch (RuntimeException | LinkageError exception) {
            warnEffectFailureOnce("particle:" + configuredClaimParticle,
                    "particle",
                    configuredClaimParticle,
                    exception);
        }
    }

    private void sendClaimTitle(Player player, int day, int streak, double multiplier) {
        try {
            // Titles are on by default. When both title and subtitle render blank, nothing is
            // sent.
            if (!plugin.getRuntimeConfig().getBoolean("settings.effects.title.enabled", true)) {
                return;
            }

            String title = formatClaimFeedbackMessage(
                    player, "claim-title", day, streak, multiplier);
            String subtitle = formatClaimFeedbackMessage(
                    player, "claim-subtitle", day, streak, multiplier);
            if (title.isBlank() && subtitle.isBlank()) {
                return;
            }

            // Tick settings that are missing, fractional, negative or too large fall back to
            // 10/40/10.
            int fadeIn = readNonNegativeIntSetting("settings.effects.title.fade-in-ticks", 10);
            int stay = readNonNegativeIntSetting("settings.effects.title.stay-ticks", 40);
            int fadeOut = readNonNegativeIntSetting("settings.effects.title.fade-out-ticks", 10);
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        } catch (RuntimeException | LinkageError exception) {
            warnEffectFailureOnce("title", "title",
                    "claim-title / claim-subtitle", exception);
        }
    }

    private void sendClaimActionBar(Player player, int day, int streak, double multiplier) {
        try {
            // The action bar is off by default, unlike the title.
            if (!plugin.getRuntimeConfig()
                    .getBoolean("settings.effects.actionbar.enabled", false)) {
                return;
            }

            String message = formatClaimFeedbackMessage(
                    player, "claim-actionbar", day, streak, multiplier);
            if (message.isBlank()) {
                return;
            }

            // fromLegacyText turns the legacy color codes in the message into chat components for
            // the action bar.
            player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(message));
        } catch (RuntimeException | LinkageError exception) {
            warnEffectFailureOnce("actionbar", "action bar",
                    "claim-actionbar", exception);
        }
    }

    /**
     * Fills both %d% and %day% with the day, then applies the external placeholder handler when
     * one is loaded.
     */
    private String formatClaimFeedbackMessage(Player player,
                                              String messageKey,
                                              int day,
                                              int streak,
                                              double multiplier) {
        String message = ColorUtils.getMsg(plugin, messageKey)
                .replace("%player%", executionService.getSafePlayerName(player))
                .replace("%d%", String.valueOf(day))
                .replace("%day%", String.valueOf(day))
                .replace("%streak%", String.valueOf(streak))
                .replace("%multiplier%", String.format(Locale.US, "%.1f", multiplier));

        PlaceholderHandler placeholderHandler = plugin.getPlaceholderHandler();
        return placeholderHandler == null
                ? message
                : placeholderHandler.apply(player, message);
    }

    /**
     * Accepts only whole, non-negative numbers that fit in an int. For example, 40 gives 40, while
     * 2.5, -1 and the string "40" all give the fallback.
     */
    private int readNonNegativeIntSetting(String path, int fallback) {
        Object raw = plugin.getRuntimeConfig().get(path);
        if (!(raw instanceof Number number)) {
            return fallback;
        }

        double decimalValue = number.doubleValue();
        long integerValue = number.longValue();
        if (!Double.isFinite(decimalValue)
                || decimalValue != integerValue
                || integerValue < 0L
                || integerValue > Integer.MAX_VALUE) {
            return fallback;
        }

        return (int) integerValue;
    }

    /**
     * The first failure per key is logged with its stack trace, and later failures for the same
     * key are dropped until the next reload. A blank configured name is shown as <empty>.
     */
    private void warnEffectFailureOnce(String warningKey,
                                        String effectType,
                                        String configuredName,
                                        Throwable exception) {
        if (!warnedEffectFailures.add(warningKey)) {
            return;
        }

        String safeName = configuredName == null || configuredName.isBlank()
                ? "<empty>"
                : configuredName;
        plugin.getLogger().log(Level.WARNING, "Claim " + effectType + " '" + safeName
                + "' could not be delivered and was skipped safely.", exception);
    }

    public int getCycleLength() {
        return plugin.getCycleLength();
    }

    /**
     * Groups the next day into seven-day weeks. For example, next day 9 gives week ((9-1)/7)+1 = 2
     * and weekday ((9-1)%7)+1 = 2.
     */
    public int getCycleWeek(UUID uuid) {
        return ((getNextDay(uuid) - 1) / RewardLimits.DAYS_PER_WEEK) + 1;
    }

    public int getCycleWeekDay(UUID uuid) {
        return ((getNextDay(uuid) - 1) % RewardLimits.DAYS_PER_WEEK) + 1;
    }

    /**
     * Counts completed days in the cycle, so next day 1 of 7 shows "0/7" and next day 7 shows
     * "6/7".
     */
    public String getCycleProgress(UUID uuid) {
        return (getNextDay(uuid) - 1) + "/" + getCycleLength();
    }

    /**
     * Negative stored timestamps read as 0, which callers treat as no recorded claim.
     */
    private long getLastClaim(UUID uuid) {
        if (plugin.getData() == null) {
            return 0L;
        }

        return Math.max(0L, plugin.getData().getLong(uuid + ".last-claim", 0L));
    }

    /**
     * Zero or negative hours give 0, and values past the overflow limit give Long.MAX_VALUE;
     * otherwise it is hours times 3,600,000.
     */
    private long hoursToMillis(long hours) {
        if (hours <= 0L) {
            return 0L;
        }

        long maxSafeHours = Long.MAX_VALUE / MILLIS_PER_HOUR;
        if (hours > maxSafeHours) {
            return Long.MAX_VALUE;
        }
        return hours * MILLIS_PER_HOUR;
    }

    /**
     * Stops at Integer.MAX_VALUE instead of wrapping to a negative streak.
     */
    private static int safeIncrementStreak(int current) {
        if (current >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return current + 1;
    }

    /**
     * Gates administrative edits: no claim in progress, a ready journal, no pending transaction,
     * dirty data saved and the journal durability barrier flushed. The claim and
     * pending-transaction checks are repeated at the end because a claim can start while the save
     * and flush run.
     */
    private boolean prepareAdministrativePlayerMutation(UUID uuid) {
        if (uuid == null || claimingInProgress.contains(uuid)) {
            return false;
        }
        ClaimTransactionManager transactionManager = plugin.getClaimTransactionManager();
        if (transactionManager == null || !transactionManager.isReady()) {
            plugin.enterFailSafeMode(FailSafeCause.TRANSACTION,
                    "Claim transaction journal is unavailable for administrative mutation");
            return false;
        }
        if (transactionManager.hasPendingTransaction(uuid)) {
            plugin.getLogger().warning("Administrative mutation refused for " + uuid
                    + " because a claim transaction is still pending.");
            return false;
        }
        if (!plugin.saveDataIfDirty()) {
            return false;
        }
        if (!transactionManager.flushDurabilityBarrier()) {
            return false;
        }
        return !claimingInProgress.contains(uuid)
                && !transactionManager.hasPendingTransaction(uuid);
    }


    public boolean setStreak(UUID uuid, int streak) {
        return setStreak(uuid, streak, System.currentTimeMillis());
    }

    /**
     * The time parameter is taken from the caller here, while the public overload supplies the
     * current time.
     */
    boolean setStreak(UUID uuid, int streak, long now) {
        if (uuid == null || plugin.getData() == null) return false;
        if (!plugin.ensureDataStorageOrEnterFailSafe()) {
            return false;
        }
        if (!prepareAdministrativePlayerMutation(uuid)) {
            return false;
        }
        // Clamps the requested streak to 0..30, so 45 becomes 30 and -2 becomes 0, and raises the
        // best streak if needed.
        int safeStreak = Math.max(0, Math.min(RewardLimits.MAX_STREAK_DAY, streak));
        plugin.getData().set(uuid + ".streak", safeStreak);
        plugin.getData().set(uuid + ".best-streak", Math.max(safeStreak, getBestStreak(uuid)));
        // Clearing to zero also drops the streak date and claimed bonuses, so milestones can be
        // earned again.
        if (safeStreak <= 0) {
            plugin.getData().set(uuid + ".streak-last-date", null);
            plugin.getData().set(uuid + ".streak-bonuses", new ArrayList<>());
        } else {
            // When no claim is recorded or a claim is already available, last-claim moves to the
            // policy's continuation anchor so the set streak does not expire immediately. During
            // an active cooldown the existing timestamp is kept.
            long previousLastClaim = getLastClaim(uuid);
            if (previousLastClaim <= 0L
                    || claimEligibilityPolicy.evaluate(previousLastClaim, now).available()) {
                plugin.getData().set(uuid + ".last-claim",
                        claimEligibilityPolicy.streakContinuationAnchor(now));
            }
            plugin.getData().set(uuid + ".streak-last-date", LocalDate.now().toString());
        }
        // Clearing the loss marker lets a later loss of this streak be announced again. The change
        // is saved synchronously and the save result is returned.
        plugin.getData().set(uuid + ".streak-loss-notified-for", null);
        plugin.markDataDirty();
        return plugin.saveDataIfDirty();
    }

    /**
     * Returns every tracked field to its starting value and removes the cycle backup and snapshot
     * entries. The data is saved before returning, under the same administrative gate as
     * setStreak.
     */
    public boolean resetPlayer(UUID uuid) {
        if (uuid == null || plugin.getData() == null) return false;
        if (!plugin.ensureDataStorageOrEnterFailSafe()) {
            return false;
        }
        if (!prepareAdministrativePlayerMutation(uuid)) {
            return false;
        }
        plugin.getData().set(uuid + ".next-day", 1);
        plugin.getData().set(uuid + ".streak", 0);
        plugin.getData().set(uuid + ".best-streak", 0);
        plugin.getData().set(uuid + ".last-claim", 0);
        plugin.getData().set(uuid + ".streak-last-date", null);
        plugin.getData().set(uuid + ".streak-bonuses", new ArrayList<>());
        plugin.getData().set(uuid + ".streak-protections", 0);
        plugin.getData().set(uuid + ".streak-loss-notified-for", null);
        plugin.getData().set(uuid + ".total-claims", 0);
        plugin.getData().set(uuid + ".cycle-backup", null);
        plugin.getData().set(uuid + ".cycle-snapshots", null);
        plugin.markDataDirty();
        return plugin.saveDataIfDirty();
    }
}

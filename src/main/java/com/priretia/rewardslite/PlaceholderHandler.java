/*
 * Expands placeholder tokens in a message for one player, where each token can be written as
 * %dailyrewards_<name>% or %rewardslite_<name>%, plus a bare {prefix} token. apply runs a fixed
 * series of checks. For each token family, containsPlaceholder first tests whether any spelling is
 * present; only then is the reward manager or localized text queried, and replaceBoth substitutes
 * both prefixed forms. Most families accept an underscored and a joined spelling, such as
 * current_streak and currentstreak. The uuid token is handled before the reward manager and
 * messages are checked, so it resolves even when those are unavailable.
 */
package com.priretia.rewardslite;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class PlaceholderHandler {

    /**
     * Source of the reward manager and message configuration; both are fetched again on every
     * apply call rather than stored here.
     */
    private final RewardsLite plugin;

    public PlaceholderHandler(RewardsLite plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns "" for null text and the text unchanged for a null player, because every value below
     * is keyed by the player or the player's UUID.
     */
    public String apply(Player player, String text) {
        if (text == null) return "";
        if (player == null) return text;
        // Every token contains '%' except {prefix}, so text with neither is returned without any
        // reward lookups.
        if (text.indexOf('%') < 0 && !text.contains("{prefix}")) return text;

        UUID uuid = player.getUniqueId();
        if (containsPlaceholder(text, "uuid")) {
            text = replaceBoth(text, "uuid", uuid.toString());
        }

        RewardManager rm = plugin.getRewardManager();
        FileConfiguration msgs = plugin.getMessages();
        // Without a reward manager or messages, only the uuid token gets expanded and all other
        // tokens stay literal.
        if (rm == null || msgs == null) return text;

        // The prefix is inserted before the other tokens are handled, so tokens written inside the
        // localized prefix are expanded by the later checks, apart from uuid, which has already
        // run.
        if (text.contains("{prefix}") || containsPlaceholder(text, "prefix")) {
            String prefix = ColorUtils.getLocalized(plugin, "prefix", "&6DailyRewards &8» &r");
            text = text.replace("{prefix}", prefix);
            text = replaceBoth(text, "prefix", prefix);
        }

        // streak uses getEffectiveStreak while current_streak uses getStreak, so the two tokens
        // can show different numbers.
        if (containsPlaceholder(text, "streak")) {
            text = replaceBoth(text, "streak", String.valueOf(rm.getEffectiveStreak(uuid)));
        }
        if (containsPlaceholder(text, "current_streak", "currentstreak")) {
            String currentStreak = String.valueOf(rm.getStreak(uuid));
            text = replaceBoth(text, "current_streak", currentStreak);
            text = replaceBoth(text, "currentstreak", currentStreak);
        }
        if (containsPlaceholder(text, "best_streak", "beststreak")) {
            String bestStreak = String.valueOf(rm.getBestStreak(uuid));
            text = replaceBoth(text, "best_streak", bestStreak);
            text = replaceBoth(text, "beststreak", bestStreak);
        }
        if (containsPlaceholder(text, "streak_protections", "streakprotections")) {
            String streakProtections = String.valueOf(rm.getStreakProtections(uuid));
            text = replaceBoth(text, "streak_protections", streakProtections);
            text = replaceBoth(text, "streakprotections", streakProtections);
        }
        if (containsPlaceholder(text, "streak_protection_max", "streakprotectionmax")) {
            String streakProtectionMax = String.valueOf(rm.getStreakProtectionMaximumStored());
            text = replaceBoth(text, "streak_protection_max", streakProtectionMax);
            text = replaceBoth(text, "streakprotectionmax", streakProtectionMax);
        }

        // The next day is fetched once and shared by the day, next_reward and reward_groups
        // tokens; the fallback 1 is never shown, because none of those tokens is present when it
        // is used.
        boolean needsNextDay = containsPlaceholder(text, "day", "next_day", "nextday",
                "next_reward", "nextreward", "reward_groups", "rewardgroups");
        int nextDay = needsNextDay ? rm.getNextDay(uuid) : 1;

        if (containsPlaceholder(text, "day", "next_day", "nextday")) {
            String nextDayValue = String.valueOf(nextDay);
            text = replaceBoth(text, "day", nextDayValue);
            text = replaceBoth(text, "next_day", nextDayValue);
            text = replaceBoth(text, "nextday", nextDayValue);
        }
        if (containsPlaceholder(text, "cycle_length", "cyclelength")) {
            String cycleLength = String.valueOf(rm.getCycleLength());
            text = replaceBoth(text, "cycle_length", cycleLength);
            text = replaceBoth(text, "cyclelength", cycleLength);
        }
        if (containsPlaceholder(text, "cycle_progress", "cycleprogress")) {
            String cycleProgress = rm.getCycleProgress(uuid);
            text = replaceBoth(text, "cycle_progress", cycleProgress);
            text = replaceBoth(text, "cycleprogress", cycleProgress);
        }
        if (containsPlaceholder(text, "week")) {
            text = replaceBoth(text, "week", String.valueOf(rm.getCycleWeek(uuid)));
        }
        if (containsPlaceholder(text, "week_day", "weekday")) {
            String cycleWeekDay = String.valueOf(rm.getCycleWeekDay(uuid));
            text = replaceBoth(text, "week_day", cycleWeekDay);
            text = replaceBoth(text, "weekday", cycleWeekDay);
        }

        // One canClaim lookup feeds every claim-state token: on_cooldown and claimed_today are
        // both its negation, shown as localized yes/no text, and the _raw variants print true or
        // false.
        if (containsPlaceholder(text,
                "can_claim", "canclaim",
                "on_cooldown", "oncooldown",
                "claimed_today", "claimedtoday",
                "can_claim_raw", "canclaimraw",
                "on_cooldown_raw", "oncooldownraw",
                "claimed_today_raw", "claimedtodayraw")) {
            boolean canClaim = rm.canClaim(uuid);
            boolean onCooldown = !canClaim;
            String yes = ColorUtils.getLocalized(plugin, "yes", "&aYES");
            String no = ColorUtils.getLocalized(plugin, "no", "&cNO");
            String canClaimText = canClaim ? yes : no;
            String onCooldownText = onCooldown ? yes : no;
            text = replaceBoth(text, "can_claim", canClaimText);
            text = replaceBoth(text, "canclaim", canClaimText);
            text = replaceBoth(text, "on_cooldown", onCooldownText);
            text = replaceBoth(text, "oncooldown", onCooldownText);
            text = replaceBoth(text, "claimed_today", onCooldownText);
            text = replaceBoth(text, "claimedtoday", onCooldownText);

            String canClaimRaw = String.valueOf(canClaim);
            String onCooldownRaw = String.valueOf(onCooldown);
            text = replaceBoth(text, "can_claim_raw", canClaimRaw);
            text = replaceBoth(text, "canclaimraw", canClaimRaw);
            text = replaceBoth(text, "on_cooldown_raw", onCooldownRaw);
            text = replaceBoth(text, "oncooldownraw", onCooldownRaw);
            text = replaceBoth(text, "claimed_today_raw", onCooldownRaw);
            text = replaceBoth(text, "claimedtodayraw", onCooldownRaw);
        }

        if (containsPlaceholder(text, "time_left", "timeleft")) {
            // The time left is divided by 1000 with truncation before formatting, so 90500 becomes
            // 90.
            String timeLeft = TimeUtils.format(rm.getTimeLeft(uuid) / 1000L);
            text = replaceBoth(text, "time_left", timeLeft);
            text = replaceBoth(text, "timeleft", timeLeft);
        }
        if (containsPlaceholder(text, "multiplier")) {
            // Locale.US keeps a dot as the decimal separator, and one decimal place is kept, so
            // 2.04 prints as 2.0.
            text = replaceBoth(text, "multiplier", String.format(Locale.US, "%.1f", rm.getMultiplier(player)));
        }
        if (containsPlaceholder(text, "next_reward", "nextreward")) {
            // The %d% marker in the localized day-name is replaced by the next day, e.g. day 3
            // with the default text gives &eDay 3.
            String dayName = ColorUtils.getLocalized(plugin, "day-name", "&eDay %d%")
                    .replace("%d%", String.valueOf(nextDay));
            text = replaceBoth(text, "next_reward", dayName);
            text = replaceBoth(text, "nextreward", dayName);
        }
        if (containsPlaceholder(text, "total_claims", "totalclaims")) {
            String totalClaims = String.valueOf(rm.getTotalClaims(uuid));
            text = replaceBoth(text, "total_claims", totalClaims);
            text = replaceBoth(text, "totalclaims", totalClaims);
        }
        if (containsPlaceholder(text, "reward_groups", "rewardgroups")) {
            String groups = rm.getApplicableRewardGroupNames(player, nextDay);
            // An empty group list shows the localized reward-groups-none message instead of a
            // blank.
            if (groups.isEmpty()) groups = ColorUtils.getMsg(plugin, "reward-groups-none");
            text = replaceBoth(text, "reward_groups", groups);
            text = replaceBoth(text, "rewardgroups", groups);
        }
        return text;
    }

    /**
     * True if any listed name appears under either prefix; matching is exact and case-sensitive,
     * so %DailyRewards_streak% is not recognized.
     */
    private boolean containsPlaceholder(String text, String... names) {
        for (String name : names) {
            if (text.contains("%dailyrewards_" + name + "%")
                    || text.contains("%rewardslite_" + name + "%")) return true;
        }
        return false;
    }

    /**
     * Replaces every occurrence of both prefixed spellings of one name.
     */
    private String replaceBoth(String text, String name, String value) {
        text = text.replace("%dailyrewards_" + name + "%", value);
        return text.replace("%rewardslite_" + name + "%", value);
    }
}

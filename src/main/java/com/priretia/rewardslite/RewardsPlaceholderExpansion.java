/*
 * Exposes a player's reward state to PlaceholderAPI under an identifier chosen by the caller. Each
 * request lower-cases the placeholder name and answers from the reward manager, and most keys
 * accept both an underscore spelling and a joined spelling. Yes/no answers use localized text,
 * while the raw variants return true or false. Unknown keys, a null player, or a manager or
 * message set that is not loaded all yield an empty string.
 */
package com.priretia.rewardslite;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class RewardsPlaceholderExpansion extends PlaceholderExpansion {

    private final RewardsLite plugin;
    private final String identifier;

    public RewardsPlaceholderExpansion(RewardsLite plugin, String identifier) {
        this.plugin = plugin;
        this.identifier = identifier;
    }

    @Override public @NotNull String getIdentifier() { return identifier; }
    @Override public @NotNull String getAuthor() {
        // Uses a placeholder author name when the plugin descriptor lists no authors; otherwise
        // the authors are comma-joined.
        if (plugin.getDescription().getAuthors().isEmpty()) return "ExampleAuthor";
        return String.join(", ", plugin.getDescription().getAuthors());
    }
    @Override public @NotNull String getVersion() { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }
    /**
     * Ties the expansion to a plugin with this plugin's name being present.
     */
    @Override public String getRequiredPlugin() { return plugin.getName(); }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // A Player is an OfflinePlayer, so online requests share the same handling as onRequest.
        return onRequest(player, params);
    }

    @Override
    public String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
        if (offlinePlayer == null) return "";

        // Both checks run before any lookup, so placeholders resolve to empty text while the
        // manager or the messages are not loaded.
        if (plugin.getRewardManager() == null) return "";
        if (plugin.getMessages() == null) return "";

        RewardManager rewardManager = plugin.getRewardManager();
        UUID uuid = offlinePlayer.getUniqueId();
        String yes = ColorUtils.getLocalized(plugin, "yes", "&aYES");
        String no = ColorUtils.getLocalized(plugin, "no", "&cNO");

        // Lower-casing with Locale.ROOT makes "Streak" and "STREAK" reach the same case.
        String id = params.toLowerCase(Locale.ROOT);
        switch (id) {
            case "uuid":
                return uuid.toString();

            case "streak":
                // streak reports getEffectiveStreak, while current_streak reports getStreak.
                return String.valueOf(rewardManager.getEffectiveStreak(uuid));

            case "current_streak":
            case "currentstreak":
                return String.valueOf(rewardManager.getStreak(uuid));

            case "best_streak":
            case "beststreak":
                return String.valueOf(rewardManager.getBestStreak(uuid));

            case "streak_protections":
            case "streakprotections":
                return String.valueOf(rewardManager.getStreakProtections(uuid));

            case "streak_protection_max":
            case "streakprotectionmax":
                return String.valueOf(rewardManager.getStreakProtectionMaximumStored());

            case "day":
            case "next_day":
            case "nextday":
                return String.valueOf(rewardManager.getNextDay(uuid));

            case "cycle_length":
            case "cyclelength":
                return String.valueOf(rewardManager.getCycleLength());

            case "cycle_progress":
            case "cycleprogress":
                return rewardManager.getCycleProgress(uuid);

            case "week":
                return String.valueOf(rewardManager.getCycleWeek(uuid));

            case "week_day":
            case "weekday":
                return String.valueOf(rewardManager.getCycleWeekDay(uuid));

            case "can_claim":
            case "canclaim":
                return rewardManager.canClaim(uuid) ? yes : no;

            // on_cooldown and claimed_today both invert canClaim, so they always give the same
            // answer.
            case "on_cooldown":
            case "oncooldown":
                return rewardManager.canClaim(uuid) ? no : yes;

            case "claimed_today":
            case "claimedtoday":
                return rewardManager.canClaim(uuid) ? no : yes;

            case "can_claim_raw":
            case "canclaimraw":
                return String.valueOf(rewardManager.canClaim(uuid));

            case "on_cooldown_raw":
            case "oncooldownraw":
                return String.valueOf(!rewardManager.canClaim(uuid));

            case "claimed_today_raw":
            case "claimedtodayraw":
                // Yields "false" when the player can claim and "true" otherwise, the same as
                // on_cooldown_raw.
                return String.valueOf(!rewardManager.canClaim(uuid));

            case "multiplier": {
                // Multiplier requires an online player.
                Player onlinePlayer = resolveOnlinePlayer(offlinePlayer);
                // The multiplier needs a live Player, so offline players get an empty string.
                if (onlinePlayer == null) return "";
                // Use Locale.US so the decimal separator is always a dot (e.g. "1.5", not "1,5").
                // %.1f without Locale.US uses the JVM default locale: es-ES/de-DE produce "1,5".
                return String.format(Locale.US, "%.1f", rewardManager.getMultiplier(onlinePlayer));
            }

            case "time_left":
            case "timeleft": {
                long timeLeftMs = rewardManager.getTimeLeft(uuid);
                // Milliseconds become whole seconds through integer division, so 1999 ms is
                // formatted as 1 second.
                return TimeUtils.format(timeLeftMs / 1000L);
            }

            case "next_reward":
            case "nextreward": {
                String dayName = ColorUtils.getLocalized(plugin, "day-name", "&eDay %d%");
                int nextDay = rewardManager.getNextDay(uuid);
                // Substitutes the next day into the localized name; with the default text and day
                // 3 this gives "&eDay 3".
                return dayName.replace("%d%", String.valueOf(nextDay));
            }

            case "total_claims":
            case "totalclaims":
                return String.valueOf(rewardManager.getTotalClaims(uuid));

            case "reward_groups":
            case "rewardgroups": {
                Player onlinePlayer = resolveOnlinePlayer(offlinePlayer);
                // Groups are matched against the online player for the next day, and an empty name
                // list is replaced with the localized none message.
                if (onlinePlayer == null) return "";
                String groups = rewardManager.getApplicableRewardGroupNames(
                        onlinePlayer,
                        rewardManager.getNextDay(uuid)
                );
                return groups.isEmpty()
                        ? ColorUtils.getMsg(plugin, "reward-groups-none")
                        : groups;
            }

            case "prefix":
                return ColorUtils.getLocalized(plugin, "prefix", "&6DailyRewards &8\u00bb &r");

            default:
                // Unrecognized placeholder names resolve to an empty string.
                return "";
        }
    }

    /** Returns a non-null Player only when the offline lookup refers to an online account. */
    private Player resolveOnlinePlayer(OfflinePlayer offlinePlayer) {
        // A null or offline lookup returns null.
        return offlinePlayer != null && offlinePlayer.isOnline()
                ? offlinePlayer.getPlayer()
                : null;
    }
}

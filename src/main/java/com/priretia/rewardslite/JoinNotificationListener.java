/*
 * Handles player joins by sending at most one of two delayed chat notices: a streak-lost message,
 * or a reminder that a reward can be claimed. onPlayerJoin first records the player with the
 * plugin. It stops when the plugin is in fail-safe mode or there is no reward manager. If a
 * streak-loss notice is scheduled, the claim reminder is skipped. The scheduled task re-checks
 * every condition when it runs, and if the streak message turns out to be unusable it falls back
 * to the claim reminder.
 */
package com.priretia.rewardslite;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class JoinNotificationListener implements Listener {

    private final RewardsLite plugin;
    private final RewardManager rewardManager;

    public JoinNotificationListener(RewardsLite plugin, RewardManager rewardManager) {
        this.plugin = plugin;
        this.rewardManager = rewardManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The player is remembered even when fail-safe mode stops the notifications below.
        plugin.rememberPlayer(player);

        if (plugin.isFailSafe() || rewardManager == null) {
            return;
        }

        if (maybeNotifyStreakLost(player)) {
            return;
        }

        maybeNotifyRewardAvailable(player);
    }

    /**
     * Returns true only when a streak-loss task was actually scheduled, which tells the caller to
     * skip the immediate claim reminder. Delays are in server ticks, and negative values are
     * clamped to 0.
     */
    private boolean maybeNotifyStreakLost(Player player) {
        if (!plugin.getRuntimeConfig().getBoolean("settings.streak-loss-notification.enabled", true)) {
            return false;
        }

        if (!rewardManager.shouldNotifyStreakLoss(player.getUniqueId())) {
            return false;
        }

        String initialMessage = ClaimAvailabilityNotifier.buildMessage(plugin, player, "streak-lost");
        if (!ClaimAvailabilityNotifier.isUsableMessage(initialMessage)) {
            return false;
        }

        long delay = Math.max(0L, plugin.getRuntimeConfig().getLong("settings.streak-loss-notification.delay", 60L));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline() || plugin.isFailSafe()) {
                return;
            }

            // Config or streak state may have changed during the delay, so the checks are
            // repeated. If the message no longer applies, the player gets the claim reminder
            // instead of nothing.
            if (!plugin.getRuntimeConfig().getBoolean("settings.streak-loss-notification.enabled", true)
                    || !rewardManager.shouldNotifyStreakLoss(player.getUniqueId())) {
                maybeNotifyRewardAvailable(player);
                return;
            }

            String message = ClaimAvailabilityNotifier.buildMessage(plugin, player, "streak-lost");
            if (!ClaimAvailabilityNotifier.isUsableMessage(message)) {
                maybeNotifyRewardAvailable(player);
                return;
            }

            player.sendMessage(message);
            // Marking happens only after the message is sent, so a player who left or got an
            // unusable message is notified again on a later join.
            rewardManager.markStreakLossNotified(player.getUniqueId());
        }, delay);
        return true;
    }

    private void maybeNotifyRewardAvailable(Player player) {
        if (!plugin.getRuntimeConfig().getBoolean("settings.join-notification.enabled", true)) {
            return;
        }

        long delay = Math.max(0L, plugin.getRuntimeConfig().getLong("settings.join-notification.delay", 40L));
        Bukkit.getScheduler().runTaskLater(plugin, () -> ClaimAvailabilityNotifier.notifyIfClaimable(plugin, rewardManager, player, "join-reminder"), delay);
    }
}

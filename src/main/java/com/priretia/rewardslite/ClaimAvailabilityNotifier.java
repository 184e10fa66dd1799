/*
 * Sends a configured reminder message to a player who can claim right now, and returns whether
 * anything was sent.
 */
package com.priretia.rewardslite;

import org.bukkit.entity.Player;

/**
 * Small helper for optional availability reminders.
 *
 * <p>Behavior:
 * <ul>
 *   <li>messages are sent only when the player can currently claim</li>
 *   <li>fail-safe and offline players are skipped safely</li>
 * </ul>
 */
final class ClaimAvailabilityNotifier {

    private ClaimAvailabilityNotifier() {}

    static boolean notifyIfClaimable(
            RewardsLite plugin, RewardManager rewardManager, Player player, String configKey) {
        // The checks run before the message is built, so no placeholder work is done for offline
        // players, while fail-safe is active, or for players who cannot claim.
        if (plugin == null || rewardManager == null || player == null) return false;
        if (!player.isOnline() || plugin.isFailSafe()) return false;
        if (!rewardManager.canClaim(player.getUniqueId())) return false;

        String text = buildMessage(plugin, player, configKey);
        if (!isUsableMessage(text)) return false;

        player.sendMessage(text);
        return true;
    }

    static String buildMessage(RewardsLite plugin, Player player, String configKey) {
        String message = ColorUtils.getMsg(plugin, configKey);
        PlaceholderHandler placeholders = plugin.getPlaceholderHandler();
        if (placeholders != null) {
            message = placeholders.apply(player, message);
        }
        return message;
    }

    /**
     * Null, empty text and text containing "Message missing:" are all unusable, so such strings
     * never reach the player.
     */
    static boolean isUsableMessage(String message) {
        return message != null
                && !message.isEmpty()
                && !message.contains("Message missing:");
    }
}

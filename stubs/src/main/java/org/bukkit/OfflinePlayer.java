/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * OfflinePlayer: a player known by UUID who may or may not be online.
 */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    /** The last known name, or null when the server never saw this player. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null when offline. */
    Player getPlayer();
}

/*
 * Stand-in for PlaceholderAPI, for running and testing the plug-in without a real server.
 * PlaceholderExpansion: answers %identifier_params% placeholders; register() adds it to the
 * stand-in registry under its lower-cased identifier.
 */
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import stubserver.PlaceholderRegistry;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** Name of a plug-in that must be present, or null. */
    public String getRequiredPlugin() {
        return null;
    }

    /** Answer for an online player (may be null); null means "not handled". */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Answer for any player; by default passes the online player on to onPlaceholderRequest. */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player == null ? null : player.getPlayer();
        return onPlaceholderRequest(online, params);
    }

    /** Registers this expansion; false when its identifier is already taken. */
    public boolean register() {
        return PlaceholderRegistry.register(this);
    }

    /** Removes this expansion from the registry; false when it was not registered. */
    public boolean unregister() {
        return PlaceholderRegistry.unregister(this);
    }
}

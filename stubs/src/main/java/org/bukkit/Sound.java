/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Sound: the handful of sounds the plug-in's configs name; the console prints the constant name.
 */
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    BLOCK_NOTE_BLOCK_PLING,
    UI_BUTTON_CLICK,
    ENTITY_VILLAGER_YES
}

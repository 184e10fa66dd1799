/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Sound: the two sounds the plug-in's config and tests name (ENTITY_PLAYER_LEVELUP and
 * BLOCK_NOTE_BLOCK_PLING); the console prints the constant name.
 */
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP,
    BLOCK_NOTE_BLOCK_PLING
}

/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Listener: marker for objects whose @EventHandler methods receive events.
 */
package org.bukkit.event;

public interface Listener {
}

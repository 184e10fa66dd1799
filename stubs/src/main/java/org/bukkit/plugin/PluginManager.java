/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * PluginManager: registers event listeners and looks up installed plug-ins by name.
 */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    /** The installed plug-in with that name, or null. */
    Plugin getPlugin(String name);
}

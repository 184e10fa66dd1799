/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Plugin: a loaded plug-in as other code sees it.
 */
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    Logger getLogger();
}

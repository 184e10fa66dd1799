/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * BukkitScheduler: runs tasks on the main thread after a delay in ticks (20 ticks = 1 second),
 * once or repeatedly.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}

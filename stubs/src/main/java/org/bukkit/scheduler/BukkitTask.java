/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * BukkitTask: a scheduled task that can be cancelled.
 */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}

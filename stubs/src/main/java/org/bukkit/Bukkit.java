/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Bukkit: the static entry point the plug-in calls; every method delegates to the running
 * stand-in server (stubserver.StubServer), which the console program installs on start.
 */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import stubserver.StubServer;

public final class Bukkit {
    private static StubServer server;

    private Bukkit() {
    }

    /** Installs the stand-in server (null uninstalls it). Called by the console program. */
    public static void setServer(StubServer newServer) {
        server = newServer;
    }

    private static StubServer server() {
        if (server == null) {
            throw new IllegalStateException("No stand-in server is running");
        }
        return server;
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server().getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server().getOnlinePlayers();
    }

    public static Player getPlayerExact(String name) {
        return server().getPlayerExact(name);
    }

    public static Player getPlayer(UUID id) {
        return server().getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return server().getOfflinePlayer(id);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return server().createInventory(holder, size, title);
    }

    public static PluginCommand getPluginCommand(String name) {
        return server().getPluginCommand(name);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return server().dispatchCommand(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().getConsoleSender();
    }
}

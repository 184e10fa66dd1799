/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * CommandExecutor: runs a command; false makes the server show the command's usage.
 */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}

/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * ConsoleCommandSender: the server console as a command sender (it holds every permission).
 */
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}

/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * TabCompleter: suggests completions for the last argument of a command.
 */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}

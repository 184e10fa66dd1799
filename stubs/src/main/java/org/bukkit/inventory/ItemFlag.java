/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * ItemFlag: flags that hide parts of an item's tooltip.
 */
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}

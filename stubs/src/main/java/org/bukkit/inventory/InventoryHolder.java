/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * InventoryHolder: the owner of an inventory (plug-ins use it to tag their own windows).
 */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}

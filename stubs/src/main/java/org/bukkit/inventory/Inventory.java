/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * Inventory: a fixed number of item slots; an empty slot holds null.
 */
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    /** The item in the slot, or null when the slot is empty. */
    ItemStack getItem(int slot);

    /** Puts an item into the slot; null or AIR empties it. */
    void setItem(int slot, ItemStack item);

    InventoryHolder getHolder();
}

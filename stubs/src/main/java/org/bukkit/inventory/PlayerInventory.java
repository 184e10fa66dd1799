/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * PlayerInventory: a player's 36 storage slots (hotbar 0-8, then 9-35).
 */
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory extends Inventory {
    /**
     * Adds the items: first into similar stacks up to the maximum stack size, then into empty
     * slots. Returns what did not fit, keyed by the index of the argument it came from.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** A copy of the storage slots; empty slots are null. */
    ItemStack[] getStorageContents();
}

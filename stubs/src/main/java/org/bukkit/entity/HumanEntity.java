/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * HumanEntity: a human in the world, with an inventory and possibly an open inventory window.
 */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    PlayerInventory getInventory();

    /** Opens the inventory as the top part of a window (closing any other window first). */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}

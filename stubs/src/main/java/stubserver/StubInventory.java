/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * StubInventory: a chest-like inventory with a title and holder; setItem stores a copy.
 */
package stubserver;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StubInventory implements Inventory {
    private final InventoryHolder holder;
    private final String title;
    protected final ItemStack[] slots;

    StubInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        slots[slot] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}

/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * ItemStack: a material, an amount and optional item meta. getItemMeta hands out a copy and
 * setItemMeta stores a copy; stacks are similar when type and meta match.
 */
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import stubserver.StubItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of the meta (a fresh empty one when none is set), or null for AIR and non-items. */
    public ItemMeta getItemMeta() {
        if (type.isAir() || !type.isItem()) {
            return null;
        }
        return meta == null ? new StubItemMeta() : meta.clone();
    }

    /** Stores a copy of the meta; null clears it. */
    public boolean setItemMeta(ItemMeta newMeta) {
        if (type.isAir() || !type.isItem()) {
            return false;
        }
        meta = newMeta == null ? null : newMeta.clone();
        return true;
    }

    /** Same type and equal meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return type == other.type && Objects.equals(effectiveMeta(), other.effectiveMeta());
    }

    private ItemMeta effectiveMeta() {
        return meta == null ? new StubItemMeta() : meta;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }
}

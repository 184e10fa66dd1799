/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * ItemMeta: an item's display name, lore, custom model data, enchantments, flags and the
 * unbreakable flag. ItemStack hands out copies of it; two metas are equal when all fields are.
 */
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore, or null when there is none. */
    List<String> getLore();

    void setLore(List<String> lore);

    void setCustomModelData(Integer data);

    boolean hasEnchants();

    /**
     * Adds an enchantment. Unless ignoreLevelRestriction is true, a level outside 1..max is
     * refused. Returns whether the meta changed.
     */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    void setUnbreakable(boolean unbreakable);

    ItemMeta clone();
}

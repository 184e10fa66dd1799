/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * StubItemMeta: the plain field-holding implementation of ItemMeta used by ItemStack.
 */
package stubserver;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

public class StubItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> newLore) {
        lore = newLore == null ? null : new ArrayList<>(newLore);
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Objects.requireNonNull(enchantment, "enchantment");
        // The lower bound is fixed at 1 here, where CraftBukkit checks the level against the
        // enchantment's start level.
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) {
            return false;
        }
        Integer previous = enchants.put(enchantment, level);
        return previous == null || previous != level;
    }

    @Override
    public void addItemFlags(ItemFlag... newFlags) {
        for (ItemFlag flag : newFlags) {
            flags.add(flag);
        }
    }

    @Override
    public void setUnbreakable(boolean value) {
        unbreakable = value;
    }

    @Override
    public StubItemMeta clone() {
        try {
            StubItemMeta copy = (StubItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StubItemMeta meta)) {
            return false;
        }
        // Only these six fields are compared, since the stub holds no other item data;
        // CraftBukkit's item meta also compares things such as attribute modifiers and persistent
        // data.
        return unbreakable == meta.unbreakable
                && Objects.equals(displayName, meta.displayName)
                && Objects.equals(normalLore(), meta.normalLore())
                && Objects.equals(customModelData, meta.customModelData)
                && enchants.equals(meta.enchants)
                && flags.equals(meta.flags);
    }

    /** Treats "no lore" and "empty lore" alike. */
    private List<String> normalLore() {
        return lore == null ? List.of() : lore;
    }
}

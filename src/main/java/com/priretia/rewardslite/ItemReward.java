/*
 * Holds one item reward as an immutable record, normalising its fields when it is built.
 */
package com.priretia.rewardslite;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;

public record ItemReward(
        Material material,
        int amount,
        String displayName,
        List<String> lore,
        Map<Enchantment, Integer> enchantments,
        boolean unbreakable,
        int customModelData
) {

    /**
     * A null material or a non-positive amount throws. A blank name becomes null, null lore and
     * enchantments become empty immutable copies, and any negative customModelData becomes -1, so
     * -1 always means none.
     */
    public ItemReward {
        material = Objects.requireNonNull(material, "material");

        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be positive");
        }

        if (displayName != null && displayName.isBlank()) {
            displayName = null;
        }

        lore = List.copyOf(Objects.requireNonNullElse(lore, List.of()));

        enchantments = Map.copyOf(Objects.requireNonNullElse(enchantments, Map.of()));

        if (customModelData < 0) {
            customModelData = -1;
        }
    }
}

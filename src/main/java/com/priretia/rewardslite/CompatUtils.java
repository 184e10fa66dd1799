/*
 * Looks up server materials, sounds, particles and enchantments by the names written in
 * config.yml. Names are accepted in constant style (ENTITY_PLAYER_LEVELUP) or key style
 * (minecraft:entity.player.levelup), and names from older server versions are mapped to their
 * current constants. Every lookup returns null for a blank or unknown name and never throws.
 */
package com.priretia.rewardslite;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;

public final class CompatUtils {

    /** Names used before the 1.20.5 renames, mapped to the names used now. */
    private static final Map<String, String> LEGACY_PARTICLES = Map.of(
            "VILLAGER_HAPPY", "HAPPY_VILLAGER",
            "TOTEM", "TOTEM_OF_UNDYING",
            "FIREWORKS_SPARK", "FIREWORK",
            "REDSTONE", "DUST",
            "ENCHANTMENT_TABLE", "ENCHANT");
    private static final Map<String, String> LEGACY_ENCHANTMENTS = Map.of(
            "DAMAGE_ALL", "SHARPNESS",
            "DURABILITY", "UNBREAKING",
            "DIG_SPEED", "EFFICIENCY",
            "LOOT_BONUS_BLOCKS", "FORTUNE",
            "LOOT_BONUS_MOBS", "LOOTING",
            "PROTECTION_ENVIRONMENTAL", "PROTECTION",
            "ARROW_DAMAGE", "POWER",
            "LUCK", "LUCK_OF_THE_SEA");

    /** An enchantment together with the highest level the server allows for it. */
    public record EnchantmentResolution(Enchantment enchantment, int maxLevel) {
    }

    private CompatUtils() {
    }

    public static Material getMaterial(String name) {
        if (name == null || name.isBlank()) return null;
        return Material.matchMaterial(name.trim());
    }

    public static Sound getSound(String name) {
        String constant = toConstantName(name);
        if (constant == null) return null;
        try {
            return Sound.valueOf(constant);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static Particle getParticle(String name) {
        String constant = toConstantName(name);
        if (constant == null) return null;
        try {
            return Particle.valueOf(LEGACY_PARTICLES.getOrDefault(constant, constant));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /** The enchantment that makes an item glow; unbreaking is on every server version. */
    public static Enchantment getGlowEnchantment() {
        EnchantmentResolution resolution = resolveEnchantment("UNBREAKING");
        return resolution == null ? null : resolution.enchantment();
    }

    public static EnchantmentResolution resolveEnchantment(String name) {
        String constant = toConstantName(name);
        if (constant == null) return null;
        Enchantment enchantment = Enchantment.getByName(LEGACY_ENCHANTMENTS.getOrDefault(constant, constant));
        return enchantment == null ? null : new EnchantmentResolution(enchantment, enchantment.getMaxLevel());
    }

    /** "minecraft:entity.player.levelup" and "Entity_Player_Levelup" both become ENTITY_PLAYER_LEVELUP. */
    private static String toConstantName(String name) {
        if (name == null || name.isBlank()) return null;
        String trimmed = name.trim().toUpperCase(Locale.ROOT);
        if (trimmed.startsWith("MINECRAFT:")) {
            trimmed = trimmed.substring("MINECRAFT:".length());
        }
        return trimmed.replace('.', '_').replace('-', '_').replace(' ', '_');
    }
}

/*
 * Turns raw configuration maps into ItemReward values and collects a readable ItemParseIssue for
 * every problem, instead of throwing. parseItem reads one section as a single entry, and
 * parseItems reads a list of entries. Both delegate to parseMap, which validates each key and
 * records issues. It then keeps or drops the entry depending on whether any issue was fatal.
 * parseWholeInt and readCustomModelData hold the number rules shared by the key checks.
 */
package com.priretia.rewardslite;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;

/**
 * Parses item reward configuration (section or list) into {@link ItemReward} recipes.
 */
public final class ItemRewardParser {

    private ItemRewardParser() {
    }

    /**
     * The whole section is treated as entry 1 under the path "items". A null section is parsed as
     * an empty map, so it yields a material-missing issue and no item.
     */
    public static ParsedItem parseItem(ConfigurationSection section) {
        if (section == null) {
            return parseMap(Map.of(), 1, "items");
        }
        return parseMap(section.getValues(false), 1, "items");
    }

    public static ParsedItems parseItems(ConfigurationSection section, String path) {
        // A missing, blank or absent path gives an empty result with no issues. The check passes
        // true to contains, so only values set in the section itself count, not defaults.
        if (section == null || path == null || path.isBlank() || !section.contains(path, true)) {
            return new ParsedItems(List.of(), List.of());
        }

        // A non-list value at the path is also skipped silently, with no issue reported.
        if (!section.isList(path)) {
            return new ParsedItems(List.of(), List.of());
        }

        List<?> rawItems = section.getList(path, List.of());
        List<ItemReward> items = new ArrayList<>();
        List<ItemParseIssue> issues = new ArrayList<>();

        for (int i = 0; i < rawItems.size(); i++) {
            Object raw = rawItems.get(i);
            // Non-map list elements are parsed as an empty map, so they surface as a
            // material-missing issue rather than being ignored. Entry numbers in messages start at
            // 1.
            Map<?, ?> values = raw instanceof Map<?, ?> map ? map : Map.of();
            ParsedItem parsed = parseMap(values, i + 1, path);
            issues.addAll(parsed.issues());
            if (parsed.item() != null) {
                items.add(parsed.item());
            }
        }
        return new ParsedItems(items, issues);
    }

    /**
     * Every key is checked even after a fatal problem, so one pass reports all issues for the
     * entry. Material, amount, lore and enchantment problems are fatal and drop the item.
     * Unbreakable and custom-model-data problems only add an issue and fall back to defaults.
     */
    private static ParsedItem parseMap(Map<?, ?> values, int index, String path) {
        List<ItemParseIssue> issues = new ArrayList<>();
        boolean fatal = false;

        Object rawMaterial = values.get("material");
        // A non-string material, such as a number, is treated like a missing one.
        String materialName = rawMaterial instanceof String text ? text.trim() : "";
        Material material = null;
        if (materialName.isEmpty()) {
            issues.add(issue(
                    "items.entry.material-missing",
                    "Item reward entry " + index + " in '" + path + "' is missing a 'material' value."
            ));
            fatal = true;
        } else {
            material = CompatUtils.getMaterial(materialName);
            // A name that resolves to AIR or to a non-item material is rejected the same way as an
            // unresolved one.
            if (material == null || material == Material.AIR || !material.isItem()) {
                issues.add(issue(
                        "items.entry.material-invalid",
                        "Item reward entry " + index + " in '" + path + "' has unknown material '"
                                + materialName + "'."
                ));
                fatal = true;
            }
        }

        // Amount defaults to 1 when the key is absent. A present value must be a positive whole
        // number: 3 or "3" is accepted, while 0, 2.5 or "abc" are fatal.
        int amount = 1;
        if (values.containsKey("amount")) {
            Integer parsedAmount = parseWholeInt(values.get("amount"));
            if (parsedAmount == null || parsedAmount <= 0) {
                issues.add(issue(
                        "items.entry.amount-invalid",
                        "Item reward entry " + index + " in '" + path
                                + "' has amount '" + values.get("amount")
                                + "', which must be a positive whole number."
                ));
                fatal = true;
            } else {
                amount = parsedAmount;
            }
        }

        String displayName = null;
        Object rawName = values.get("name");
        // A blank or non-string name is ignored without any issue, leaving the item's default
        // name.
        if (rawName instanceof String nameText && !nameText.isBlank()) {
            displayName = nameText;
        }

        List<String> lore = List.of();
        if (values.containsKey("lore")) {
            Object rawLore = values.get("lore");
            // Every lore element must already be a string. A single string or a list holding a
            // number is rejected as a whole.
            if (rawLore instanceof List<?> list
                    && list.stream().allMatch(String.class::isInstance)) {
                lore = list.stream().map(String.class::cast).toList();
            } else {
                issues.add(issue(
                        "items.entry.lore-invalid",
                        "Item reward entry " + index + " in '" + path
                                + "' has a 'lore' value that is not a list of lines."
                ));
                fatal = true;
            }
        }

        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        Object rawEnchantments = values.get("enchantments");
        // A section read through parseItem holds a nested enchantments map as a subsection.
        if (rawEnchantments instanceof ConfigurationSection enchantmentSection) {
            rawEnchantments = enchantmentSection.getValues(false);
        }
        // The map's insertion order is kept. If two keys resolve to the same enchantment, the
        // later level replaces the earlier one.
        if (rawEnchantments instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String enchantmentName = String.valueOf(entry.getKey()).trim();
                CompatUtils.EnchantmentResolution resolution =
                        CompatUtils.resolveEnchantment(enchantmentName);
                if (resolution == null) {
                    issues.add(issue(
                            "items.entry.enchantment-unknown",
                            "Item reward entry " + index + " in '" + path
                                    + "' references unknown enchantment '"
                                    + enchantmentName + "'."
                    ));
                    fatal = true;
                    continue;
                }
                Integer level = parseWholeInt(entry.getValue());
                // Levels must fall between 1 and the resolved maxLevel. For example, with maxLevel
                // 5, level 6 or 0 is fatal for the whole entry.
                if (level == null
                        || level < 1
                        || level > resolution.maxLevel()) {
                    issues.add(issue(
                            "items.entry.enchantment-level-invalid",
                            "Item reward entry " + index + " in '" + path
                                    + "' enchantment '" + enchantmentName
                                    + "' has invalid level " + entry.getValue()
                                    + " (must be between 1 and "
                                    + resolution.maxLevel() + ")."
                    ));
                    fatal = true;
                    continue;
                }
                enchantments.put(resolution.enchantment(), level);
            }
        } else if (rawEnchantments != null) {
            issues.add(issue(
                    "items.entry.enchantment-unknown",
                    "Item reward entry " + index + " in '" + path
                            + "' references unknown enchantment '" + rawEnchantments + "'."
            ));
            fatal = true;
        }

        boolean unbreakable = false;
        if (values.containsKey("unbreakable")) {
            Object raw = values.get("unbreakable");
            if (raw instanceof Boolean bool) {
                unbreakable = bool;
            } else {
                issues.add(issue(
                        "items.entry.unbreakable-invalid",
                        "Item reward entry " + index + " in '" + path
                                + "' unbreakable must be true or false. Value will be ignored"
                                + " (treated as false)."
                ));
            }
        }

        // -1 means no custom model data. createPrototype only applies values of 0 or more.
        int customModelData = -1;
        if (values.containsKey("custom-model-data")) {
            CustomModelDataRead read = readCustomModelData(values.get("custom-model-data"));
            customModelData = read.value();
            if (!read.valid()) {
                issues.add(issue(
                        "items.entry.custom-model-data-invalid",
                        "Item reward entry " + index + " in '" + path
                                + "' custom-model-data must be an integer, -1 to disable it,"
                                + " or omitted. Value will be ignored."
                ));
            }
        }

        // The material check repeats the fatal rule so that ItemReward is never built with a null
        // material.
        if (fatal || material == null) {
            return new ParsedItem(null, issues);
        }

        return new ParsedItem(
                new ItemReward(
                        material,
                        amount,
                        displayName,
                        lore,
                        enchantments,
                        unbreakable,
                        customModelData
                ),
                issues
        );
    }

    /**
     * Accepts only whole numbers that fit in an int. The Number 2.0 becomes 2, while 2.5, NaN and
     * values beyond int range give null. Strings go through Integer.valueOf after trimming, so
     * "2.0" gives null.
     */
    private static Integer parseWholeInt(Object raw) {
        if (raw instanceof Number number) {
            double decimal = number.doubleValue();
            long integer = number.longValue();
            return Double.isFinite(decimal)
                    && decimal == integer
                    && integer >= Integer.MIN_VALUE
                    && integer <= Integer.MAX_VALUE
                    ? (int) integer
                    : null;
        }
        if (raw instanceof String text) {
            try {
                return Integer.valueOf(text.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only numeric values are read. Any negative whole number becomes -1 and counts as valid,
     * meaning disabled. Fractions, values above int range and non-numbers such as strings are
     * invalid and also read as -1.
     */
    private static CustomModelDataRead readCustomModelData(Object raw) {
        if (raw instanceof Number number) {
            double decimal = number.doubleValue();
            long integer = number.longValue();
            if (Double.isFinite(decimal)
                    && decimal == integer
                    && integer <= Integer.MAX_VALUE) {
                return integer < 0
                        ? new CustomModelDataRead(-1, true)
                        : new CustomModelDataRead((int) integer, true);
            }
            return new CustomModelDataRead(-1, false);
        }
        return new CustomModelDataRead(-1, false);
    }

    private static ItemParseIssue issue(String code, String detail) {
        return new ItemParseIssue(code, detail);
    }

    private record CustomModelDataRead(int value, boolean valid) {
    }

    public record ParsedItem(ItemReward item, List<ItemParseIssue> issues) {
        /**
         * Null issue lists become empty, and the list is copied so later changes to the caller's
         * list do not show through.
         */
        public ParsedItem {
            issues = List.copyOf(issues == null ? List.of() : issues);
        }
    }

    public record ParsedItems(List<ItemReward> items, List<ItemParseIssue> issues) {
        public ParsedItems {
            // Both lists are copied and nulls become empty lists, so callers can always iterate
            // them.
            items = List.copyOf(items == null ? List.of() : items);
            issues = List.copyOf(issues == null ? List.of() : issues);
        }
    }

    public record ItemParseIssue(String code, String detail) {
    }
}

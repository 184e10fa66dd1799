/*
 * Rebuilds a configuration from the bundled template while keeping the administrator's values and
 * comments. It parses a comment-preserving clone of the template, replaces each admin-owned root
 * with the user's exact content, and overlays every other user leaf value, so user values win and
 * template keys the user lacks keep their defaults. It then reapplies the template's header,
 * footer and per-key comments, plus the user's comments on keys the template does not define. A
 * new object is returned; user is only read.
 */
package com.priretia.rewardslite.migration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** Restores the authoritative template comments without deleting administrator-owned content. */
final class ConfigTemplateRefresher {
    private static final String VERSION_PATH = "config-version";
    /**
     * Trees copied wholesale from the user; any template content under them is discarded, even
     * where the user lacks it.
     */
    private static final List<String> ADMIN_OWNED_ROOTS = List.of(
            "days", "reward-pools", "multipliers", "streak-bonuses", "fallback-reward");

    private ConfigTemplateRefresher() {
    }

    static YamlConfiguration refresh(YamlConfiguration user, FileConfiguration bundledTemplate) {
        if (user == null || bundledTemplate == null) {
            throw new IllegalArgumentException("user and bundledTemplate are required");
        }
        // The admin-owned roots are replaced first, so the later overlay loop can skip every path
        // beneath them.
        YamlConfiguration refreshed = cloneTemplate(bundledTemplate);
        for (String root : ADMIN_OWNED_ROOTS) {
            replaceRootExactly(user, refreshed, root);
        }
        // getKeys(true) lists every nested path, sections included; leaves are copied, while
        // sections are covered by their own leaves, except an empty custom section, which is
        // recreated so it survives. config-version is skipped, so the template's value stays until
        // migrate stamps the version.
        for (String path : user.getKeys(true)) {
            if (VERSION_PATH.equals(path) || isUnderAdminOwnedRoot(path)) {
                continue;
            }
            if (user.isConfigurationSection(path)) {
                ConfigurationSection section = user.getConfigurationSection(path);
                if (section != null && section.getKeys(false).isEmpty() && !bundledTemplate.contains(path, true)) {
                    refreshed.createSection(path);
                }
            } else {
                refreshed.set(path, copyValue(user.get(path)));
            }
        }
        restoreTemplateComments(bundledTemplate, refreshed);
        restoreCustomUserComments(user, bundledTemplate, refreshed);
        return refreshed;
    }

    /**
     * The save-and-reload round trip gives an independent copy that keeps comments; a failure
     * becomes IllegalStateException, which migrate treats as a failed migration.
     */
    private static YamlConfiguration cloneTemplate(FileConfiguration template) {
        YamlConfiguration clone = new YamlConfiguration();
        clone.options().parseComments(true);
        try {
            clone.loadFromString(template.saveToString());
            return clone;
        } catch (InvalidConfigurationException exception) {
            throw new IllegalStateException("Bundled config.yml could not be cloned", exception);
        }
    }

    /**
     * If the user lacks the root, it is deleted from the target; for example, template days 1 to 7
     * with user days 1 to 3 leave only days 1 to 3.
     */
    private static void replaceRootExactly(YamlConfiguration source, YamlConfiguration target, String root) {
        if (!source.contains(root, true)) {
            target.set(root, null);
            return;
        }
        if (!source.isConfigurationSection(root)) {
            target.set(root, copyValue(source.get(root)));
            return;
        }
        ConfigurationSection sourceSection = source.getConfigurationSection(root);
        if (sourceSection == null) {
            target.set(root, null);
            return;
        }
        ConfigurationSection targetSection = target.getConfigurationSection(root);
        if (targetSection == null) {
            targetSection = target.createSection(root);
        } else {
            // Existing template keys are cleared over a copied key list before the user's content
            // is copied in.
            for (String key : new ArrayList<>(targetSection.getKeys(false))) {
                targetSection.set(key, null);
            }
        }
        copySectionExactly(sourceSection, targetSection);
    }

    /**
     * Recurses into subsections, creating each one in the target, and deep-copies leaf values.
     */
    private static void copySectionExactly(ConfigurationSection source, ConfigurationSection target) {
        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
                ConfigurationSection child = source.getConfigurationSection(key);
                if (child != null) {
                    copySectionExactly(child, target.createSection(key));
                }
            } else {
                target.set(key, copyValue(source.get(key)));
            }
        }
    }

    private static boolean isUnderAdminOwnedRoot(String path) {
        for (String root : ADMIN_OWNED_ROOTS) {
            // Matching on the root plus a dot keeps a key such as "days-extra" from counting as
            // under "days".
            if (path.equals(root) || path.startsWith(root + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Template comments are applied only to paths that still exist in the target, and they replace
     * whatever comments are there.
     */
    private static void restoreTemplateComments(FileConfiguration template, YamlConfiguration target) {
        target.options().setHeader(new ArrayList<>(template.options().getHeader()));
        target.options().setFooter(new ArrayList<>(template.options().getFooter()));
        for (String path : template.getKeys(true)) {
            if (!target.contains(path, true)) {
                continue;
            }
            target.setComments(path, new ArrayList<>(template.getComments(path)));
            target.setInlineComments(path, new ArrayList<>(template.getInlineComments(path)));
        }
    }

    private static void restoreCustomUserComments(YamlConfiguration user, FileConfiguration template,
            YamlConfiguration target) {
        for (String path : user.getKeys(true)) {
            // User comments are kept only on paths the template does not know; on shared paths the
            // template's comments win.
            if (target.contains(path, true) && !template.contains(path, true)) {
                target.setComments(path, new ArrayList<>(user.getComments(path)));
                target.setInlineComments(path, new ArrayList<>(user.getInlineComments(path)));
            }
        }
    }

    /**
     * Unlike ConfigMigrator.copyValue, this recurses, so nested lists and maps are copied as well.
     */
    private static Object copyValue(Object value) {
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object entry : list) {
                copy.add(copyValue(entry));
            }
            return copy;
        }
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                copy.put(entry.getKey(), copyValue(entry.getValue()));
            }
            return copy;
        }
        return value;
    }
}

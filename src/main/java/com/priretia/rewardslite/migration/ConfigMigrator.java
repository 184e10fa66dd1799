/*
 * Brings the server's config.yml up to schema CURRENT_CONFIG_VERSION by running one step per
 * version in strict order on an in-memory copy, and writes to disk only after every step has
 * succeeded and the content actually differs. migrate loads the file strictly, reads
 * config-version, and runs the steps 0→1→…→8, stamping the version after each. It then compares
 * value snapshots and header lines from before and after. When something changed, it first backs
 * up the original bytes and then saves atomically. Every failure path enters fail-safe mode and
 * leaves the file on disk as it was, and MigrationStats gathers per-step counts for a single
 * summary log.
 */
package com.priretia.rewardslite.migration;

import com.priretia.rewardslite.AtomicYamlStorage;
import com.priretia.rewardslite.FailSafeCause;
import com.priretia.rewardslite.RewardsLite;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** Applies schema migrations to config.yml while preserving administrator-owned reward content. */
public final class ConfigMigrator {
    /**
     * Upper bound of the step loop in migrate; raising it without adding a matching switch case
     * makes the default branch throw, which migrate turns into fail-safe mode.
     */
    public static final int CURRENT_CONFIG_VERSION = 8;

    private static final String VERSION_PATH = "config-version";
    /**
     * Passed to AtomicYamlStorage.saveAtomic as its backup count, separate from the one-off schema
     * backup written by MigrationFileSupport.writeBackup.
     */
    private static final int CONFIG_BACKUP_COUNT = 3;

    /** Settings added when missing, or replaced when they still hold the old bundled default. */
    private static final List<String> SAFE_GLOBAL_PATHS = List.of(
        "settings.default-language",
        "settings.gui-title",
        "settings.gui.filler.enabled",
        "settings.gui.filler.material",
        "settings.gui.filler.name",
        "settings.gui.filler.custom-model-data",
        "settings.gui.close-button.enabled",
        "settings.gui.close-button.material",
        "settings.gui.close-button.custom-model-data",
        "settings.timing.cooldown-hours",
        "settings.timing.streak-grace-hours",
        "settings.autosave.enabled",
        "settings.autosave.interval-minutes",
        "settings.join-notification.enabled",
        "settings.join-notification.delay",
        "settings.streak-loss-notification.enabled",
        "settings.streak-loss-notification.delay",
        "settings.effects.sound",
        "settings.effects.particle",
        "settings.effects.title.enabled",
        "settings.effects.title.fade-in-ticks",
        "settings.effects.title.stay-ticks",
        "settings.effects.title.fade-out-ticks",
        "settings.effects.actionbar.enabled"
    );

    /**
     * Keys copied into day sections the admin already has, and only when missing; day sections
     * themselves are never created here.
     */
    private static final Set<String> SAFE_EXISTING_DAY_KEYS = Set.of("custom-model-data");

    /**
     * Command lists that are patched only when they exactly match the old bundled defaults;
     * customized commands are preserved.
     */
    private static final List<String> HISTORICAL_COMMAND_PATHS = List.of(
        "days.1.commands",
        "days.2.commands",
        "days.3.commands",
        "days.4.commands",
        "days.5.commands",
        "days.6.commands",
        "days.7.commands"
    );

    private final RewardsLite plugin;

    /**
     * A null plugin fails here with NullPointerException instead of later inside migrate.
     */
    public ConfigMigrator(RewardsLite plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /** Returns whether config.yml is current after the migration attempt. */
    public boolean migrate() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        // The previous bundled defaults are what let the legacy step tell an untouched default
        // apart from an administrator's edit.
        FileConfiguration oldDefaults = plugin.getOldConfig();
        FileConfiguration newDefaults = plugin.loadInternalYaml("config.yml");
        // Checked before the user file is touched, so missing bundled resources never lead to a
        // partial migration.
        if (oldDefaults == null || newDefaults == null) {
            plugin.getLogger().severe("Config migration aborted: bundled migration resources are missing.");
            plugin.enterFailSafeMode(FailSafeCause.MIGRATION, "Bundled config migration resources are missing");
            return false;
        }

        byte[] originalContents;
        YamlConfiguration user;
        try {
            // The raw bytes are kept so the backup is the exact original file rather than
            // re-serialized YAML.
            originalContents = MigrationFileSupport.readExistingFile(configFile);
            // Malformed YAML surfaces as InvalidConfigurationException, so migration never runs on
            // a partially parsed file.
            user = AtomicYamlStorage.loadStrict(configFile);
        } catch (InvalidConfigurationException exception) {
            plugin.getLogger().log(Level.SEVERE, "config.yml is malformed; migration was not attempted", exception);
            plugin.enterFailSafeMode(FailSafeCause.CONFIG, "Malformed config.yml");
            return false;
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not load config.yml for migration", exception);
            plugin.enterFailSafeMode(FailSafeCause.CONFIG, "Could not load config.yml for migration");
            return false;
        }

        // A missing key counts as legacy schema 0; null signals a present but unusable value such
        // as a string, a negative number or a fraction.
        Integer detectedVersion = readVersion(user);
        if (detectedVersion == null) {
            plugin.enterFailSafeMode(FailSafeCause.MIGRATION,
                    "config-version must be a non-negative integer");
            return false;
        }
        // A newer schema is refused outright, because downgrading it could drop settings this
        // build does not know.
        if (detectedVersion > CURRENT_CONFIG_VERSION) {
            plugin.getLogger().severe("config.yml uses schema " + detectedVersion + ", but this build supports up to "
                    + CURRENT_CONFIG_VERSION + ". The file was preserved unchanged.");
            plugin.enterFailSafeMode(FailSafeCause.UNSUPPORTED_CONFIG_VERSION,
                    "Unsupported future config-version " + detectedVersion);
            return false;
        }

        // Both the value snapshot and the header lines are compared after the steps to decide
        // whether a write is needed at all.
        Map<String, Object> before = MigrationFileSupport.snapshot(user);
        List<String> oldHeader = MigrationFileSupport.headerLines(user);
        MigrationStats stats = new MigrationStats(detectedVersion);
        int version = detectedVersion;
        try {
            // Each case returns the next version, so the steps chain; for example, a detected
            // version of 5 runs cases 5, 6 and 7 and stops at 8.
            while (version < CURRENT_CONFIG_VERSION) {
                switch (version) {
                    case 0 -> {
                        version = migrateLegacyToV1(user, oldDefaults, newDefaults, stats);
                    }
                    case 1 -> {
                        version = migrateV1ToV2(user, newDefaults, stats);
                    }
                    case 2 -> {
                        version = migrateV2ToV3(user, newDefaults, stats);
                    }
                    case 3 -> {
                        version = migrateV3ToV4(user, stats);
                    }
                    case 4 -> {
                        version = migrateV4ToV5(user, newDefaults, stats);
                    }
                    case 5 -> {
                        version = migrateV5ToV6(user, newDefaults, stats);
                    }
                    // Steps 6 and 7 build a new YamlConfiguration instead of mutating, so user
                    // must be reassigned; the version stamp, header sync and snapshot below all
                    // apply to the refreshed object.
                    case 6 -> {
                        user = migrateV6ToV7(user, newDefaults, stats);
                        version = 7;
                    }
                    case 7 -> {
                        user = migrateV7ToV8(user, newDefaults, stats);
                        version = 8;
                    }
                    // Reached only if a version between 0 and CURRENT_CONFIG_VERSION has no case;
                    // the exception is caught below.
                    default -> throw new IllegalStateException("No migration step for config-version " + version);
                }
                // Stamping after every step keeps the in-memory config's version equal to the last
                // completed step.
                user.set(VERSION_PATH, version);
            }
            // The header is synced only when at least one step ran; an already-current file keeps
            // its own header.
            if (detectedVersion < CURRENT_CONFIG_VERSION) {
                stats.headerUpdated = MigrationFileSupport.syncHeader(user, newDefaults);
            }
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Config migration failed before saving. config.yml remains unchanged on disk.",
                    exception);
            plugin.enterFailSafeMode(FailSafeCause.MIGRATION, "Config migration failed");
            return false;
        }

        Map<String, Object> after = MigrationFileSupport.snapshot(user);
        boolean valuesChanged = !before.equals(after);
        boolean headerChanged = stats.headerUpdated || !Objects.equals(oldHeader, MigrationFileSupport.headerLines(user));
        // With nothing to change there is no backup and no write, but the schema has still been
        // validated, so the MIGRATION fail-safe cause is cleared.
        if (!valuesChanged && !headerChanged) {
            plugin.clearFailSafeCause(FailSafeCause.MIGRATION, "config schema validation");
            return true;
        }

        try {
            // The backup is labelled with the version span, for example schema-0-to-8, and is
            // written before the save; if it fails, the save is never attempted.
            MigrationFileSupport.writeBackup(plugin, "config.yml", originalContents,
                    "schema-" + detectedVersion + "-to-" + version);
            AtomicYamlStorage.saveAtomic(user, configFile, CONFIG_BACKUP_COUNT, plugin.getLogger());
        } catch (IOException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save migrated config.yml atomically", exception);
            plugin.enterFailSafeMode(FailSafeCause.MIGRATION, "Could not save migrated config.yml");
            return false;
        }
        // The summary is logged and fail-safe cleared only after a successful save.
        logMigrationSummary(stats, version);
        plugin.clearFailSafeCause(FailSafeCause.MIGRATION, "config migration");
        return true;
    }

    /**
     * The legacy step updates safe global settings, infers a cycle length, fills day metadata and
     * patches untouched default command lists, then reports version 1.
     */
    private int migrateLegacyToV1(YamlConfiguration user, FileConfiguration oldDefaults,
            FileConfiguration newDefaults, MigrationStats stats) {
        for (String path : SAFE_GLOBAL_PATHS) {
            if (migrateSafeValue(user, oldDefaults, newDefaults, path)) {
                stats.safeValuesUpdated++;
            }
        }
        // An existing cycle-length is never overridden; only a missing one is inferred.
        if (!user.contains("settings.cycle-length", true)) {
            int inferredCycle = inferLegacyCycleLength(user);
            user.set("settings.cycle-length", inferredCycle);
            stats.cycleLengthInferred = inferredCycle;
        }
        stats.safeDayValuesAdded += addSafeMetadataToExistingDays(user, newDefaults);
        stats.historicalCommandListsPatched += patchExactHistoricalCommandLists(user, oldDefaults, newDefaults);
        return 1;
    }

    private int migrateV1ToV2(YamlConfiguration user, FileConfiguration newDefaults, MigrationStats stats) {
        String path = "settings.command-delivery.success-policy";
        // Adds the setting only when the user lacks it and the bundled file has it; an existing
        // value is never overwritten.
        if (!user.contains(path, true) && newDefaults.contains(path, true)) {
            user.set(path, copyValue(newDefaults.get(path)));
            stats.safeValuesUpdated++;
        }
        return 2;
    }

    private int migrateV2ToV3(YamlConfiguration user, FileConfiguration newDefaults, MigrationStats stats) {
        List<String> feedbackPaths = List.of(
            "settings.effects.title.enabled",
            "settings.effects.title.fade-in-ticks",
            "settings.effects.title.stay-ticks",
            "settings.effects.title.fade-out-ticks",
            "settings.effects.actionbar.enabled"
        );
        // These paths also appear in SAFE_GLOBAL_PATHS, so configs that came through the legacy
        // step usually already have them; this fills them for files that started at version 1 or
        // 2.
        for (String path : feedbackPaths) {
            if (!user.contains(path, true) && newDefaults.contains(path, true)) {
                user.set(path, copyValue(newDefaults.get(path)));
                stats.safeValuesUpdated++;
            }
        }
        return 3;
    }

    private int migrateV3ToV4(YamlConfiguration user, MigrationStats stats) {
        // Removes the obsolete plugin-id, then drops the bstats section whenever it is left empty,
        // even if it held no plugin-id to begin with.
        if (user.contains("bstats.plugin-id", true)) {
            user.set("bstats.plugin-id", null);
            stats.obsoleteValuesRemoved++;
        }
        ConfigurationSection bstats = user.getConfigurationSection("bstats");
        if (bstats != null && bstats.getKeys(false).isEmpty()) {
            user.set("bstats", null);
        }
        return 4;
    }

    private int migrateV4ToV5(YamlConfiguration user, FileConfiguration newDefaults, MigrationStats stats) {
        String path = "multipliers.amount-rounding";
        // The default is added only when a multipliers section already exists, so a config without
        // multipliers is not given one.
        if (user.isConfigurationSection("multipliers") && !user.contains(path, true)
                && newDefaults.contains(path, true)) {
            user.set(path, copyValue(newDefaults.get(path)));
            stats.safeValuesUpdated++;
        }
        return 5;
    }

    private int migrateV5ToV6(YamlConfiguration user, FileConfiguration newDefaults, MigrationStats stats) {
        for (String path : List.of("settings.timing.claim-mode", "daily-rewards.timezone",
                "daily-rewards.daily-reset-time")) {
            // Each of the three paths is filled from the bundled defaults only when absent from
            // the user file.
            if (!user.contains(path, true) && newDefaults.contains(path, true)) {
                user.set(path, copyValue(newDefaults.get(path)));
                stats.safeValuesUpdated++;
            }
        }
        return 6;
    }

    private YamlConfiguration migrateV6ToV7(YamlConfiguration user, FileConfiguration newDefaults,
            MigrationStats stats) {
        // Steps 6→7 and 7→8 both perform the same full template refresh, which rebuilds the file
        // around the current bundled template.
        YamlConfiguration refreshed = ConfigTemplateRefresher.refresh(user, newDefaults);
        stats.templateRefreshed = true;
        return refreshed;
    }

    private YamlConfiguration migrateV7ToV8(YamlConfiguration user, FileConfiguration newDefaults, MigrationStats stats) {
        YamlConfiguration refreshed = ConfigTemplateRefresher.refresh(user, newDefaults);
        stats.templateRefreshed = true;
        return refreshed;
    }

    /**
     * Returns 0 when the key is absent, the integer value when valid, and null otherwise.
     */
    private Integer readVersion(YamlConfiguration user) {
        if (!user.contains(VERSION_PATH, true)) {
            return 0;
        }
        Object raw = user.get(VERSION_PATH);
        if (raw instanceof Number number) {
            long value = number.longValue();
            // The double comparison rejects fractions: 2.5 has a longValue of 2, but 2.5 != 2.0,
            // so it yields null; a quoted "8" is not a Number and also yields null.
            if (value < 0L || value > Integer.MAX_VALUE || number.doubleValue() != value) {
                return null;
            }
            return (int) value;
        }
        return null;
    }

    /**
     * A missing path gets the new default, and a value still equal to the old default is upgraded;
     * for example, with an old bundled value of 24 and a new one of 22, a user value of 24 becomes
     * 22, while 30 is kept. Returns whether anything was set.
     */
    private boolean migrateSafeValue(YamlConfiguration user, FileConfiguration oldDefaults,
            FileConfiguration newDefaults, String path) {
        if (!newDefaults.contains(path, true)) {
            return false;
        }
        Object newValue = copyValue(newDefaults.get(path));
        if (!user.contains(path, true)) {
            user.set(path, newValue);
            return true;
        }
        // Without an old default there is no proof the value is untouched, so an existing value is
        // kept.
        if (!oldDefaults.contains(path, true)) {
            return false;
        }
        Object current = user.get(path);
        Object oldValue = oldDefaults.get(path);
        // The second check keeps an old default that equals the new one from being counted as an
        // update.
        if (Objects.equals(current, oldValue) && !Objects.equals(current, newValue)) {
            user.set(path, newValue);
            return true;
        }
        return false;
    }

    /**
     * Returns 14 if any day key from 8 to 14 exists, otherwise 7; with no days section it also
     * returns 7. For example, days 1 to 10 give 14, and days 1 to 7 plus 20 give 7.
     */
    private int inferLegacyCycleLength(YamlConfiguration user) {
        ConfigurationSection days = user.getConfigurationSection("days");
        if (days == null) {
            return 7;
        }
        for (int day = 8; day <= 14; day++) {
            if (days.contains(String.valueOf(day), true)) {
                return 14;
            }
        }
        return 7;
    }

    private int addSafeMetadataToExistingDays(YamlConfiguration user, FileConfiguration newDefaults) {
        ConfigurationSection userDays = user.getConfigurationSection("days");
        ConfigurationSection bundledDays = newDefaults.getConfigurationSection("days");
        if (userDays == null || bundledDays == null) {
            return 0;
        }
        int changed = 0;
        // Only numeric day keys that are sections in both the user file and the bundled file are
        // considered, iterating over a copied key list.
        for (String dayKey : new ArrayList<>(userDays.getKeys(false))) {
            if (!dayKey.matches("\\d+") || !userDays.isConfigurationSection(dayKey)) {
                continue;
            }
            ConfigurationSection userDay = userDays.getConfigurationSection(dayKey);
            ConfigurationSection bundledDay = bundledDays.getConfigurationSection(dayKey);
            if (userDay == null || bundledDay == null) {
                continue;
            }
            for (String key : SAFE_EXISTING_DAY_KEYS) {
                if (!userDay.contains(key, true) && bundledDay.contains(key, true)) {
                    userDay.set(key, copyValue(bundledDay.get(key)));
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Replaces a command list only when it matches the old default after normalization; for
     * example, " /Say hi" and "say hi" count as equal. The replacement is written exactly as
     * bundled, not normalized.
     */
    private int patchExactHistoricalCommandLists(YamlConfiguration user, FileConfiguration oldDefaults,
            FileConfiguration newDefaults) {
        int changed = 0;
        for (String path : HISTORICAL_COMMAND_PATHS) {
            if (!user.contains(path, true) || !user.isList(path) || !oldDefaults.isList(path)
                    || !newDefaults.isList(path)) {
                continue;
            }
            List<String> configured = normalizeCommands(user.getStringList(path));
            List<String> historical = normalizeCommands(oldDefaults.getStringList(path));
            if (!configured.equals(historical)) {
                continue;
            }
            List<String> replacement = new ArrayList<>(newDefaults.getStringList(path));
            // Skips a patch when the new default differs only in case, whitespace or a leading
            // slash, so nothing changes and nothing is counted.
            if (normalizeCommands(replacement).equals(configured)) {
                continue;
            }
            user.set(path, replacement);
            changed++;
        }
        return changed;
    }

    private List<String> normalizeCommands(List<String> commands) {
        // A null list gives an empty list, and null entries become empty strings, so comparisons
        // never throw.
        List<String> normalized = new ArrayList<>(commands == null ? 0 : commands.size());
        if (commands == null) {
            return normalized;
        }
        for (String command : commands) {
            String value = command == null ? "" : command.trim();
            if (value.startsWith("/")) {
                // One leading slash is removed and the rest trimmed again; for example, " / Eco
                // Give " becomes "eco give".
                value = value.substring(1).trim();
            }
            normalized.add(value.toLowerCase(Locale.ROOT));
        }
        return normalized;
    }

    /**
     * A shallow copy, so the user config gets its own List or Map instance while nested elements
     * stay shared.
     */
    private Object copyValue(Object value) {
        if (value instanceof List<?> list) {
            return new ArrayList<>(list);
        }
        if (value instanceof Map<?, ?> map) {
            return new LinkedHashMap<>(map);
        }
        return value;
    }

    private void logMigrationSummary(MigrationStats stats, int finalVersion) {
        List<String> details = new ArrayList<>();
        details.add("schema " + stats.initialVersion + " -> " + finalVersion);
        if (stats.safeValuesUpdated > 0) {
            details.add(stats.safeValuesUpdated + " safe setting(s)");
        }
        if (stats.safeDayValuesAdded > 0) {
            details.add(stats.safeDayValuesAdded + " safe day metadata value(s)");
        }
        if (stats.historicalCommandListsPatched > 0) {
            details.add(stats.historicalCommandListsPatched + " exact historical command list(s)");
        }
        // Zero means no inference happened, since inference always yields 7 or 14.
        if (stats.cycleLengthInferred > 0) {
            details.add("cycle inferred as " + stats.cycleLengthInferred + " days");
        }
        if (stats.obsoleteValuesRemoved > 0) {
            details.add(stats.obsoleteValuesRemoved + " obsolete setting(s) removed");
        }
        if (stats.headerUpdated) {
            details.add("header updated");
        }
        if (stats.templateRefreshed) {
            details.add("current config template restored");
        }
        plugin.getLogger().info("Config migration applied: " + String.join(", ", details) + ".");
        plugin.getLogger().info("Administrator-owned reward content was preserved: missing days, commands, pools, "
                + "multipliers, groups, bonuses and fallback rewards were not recreated.");
    }

    /**
     * Per-run counters filled in by the step methods and read only by logMigrationSummary.
     */
    private static final class MigrationStats {
        private final int initialVersion;
        private int safeValuesUpdated;
        private int safeDayValuesAdded;
        private int historicalCommandListsPatched;
        private int cycleLengthInferred;
        private int obsoleteValuesRemoved;
        private boolean headerUpdated;
        private boolean templateRefreshed;

        private MigrationStats(int initialVersion) {
            this.initialVersion = initialVersion;
        }
    }
}

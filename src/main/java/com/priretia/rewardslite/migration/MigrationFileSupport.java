/*
 * Helpers shared by the migrators: reading original file bytes, taking detached leaf snapshots for
 * before and after comparison, comparing and copying the YAML header, and writing timestamped
 * backups through a temporary file.
 */
package com.priretia.rewardslite.migration;

import com.priretia.rewardslite.RewardsLite;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Shared, conservative file-preservation helpers for configuration migrators.
 */
final class MigrationFileSupport {

    private static final DateTimeFormatter BACKUP_TIMESTAMP =
        DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private MigrationFileSupport() {
    }

    /**
     * Null for a missing path or a directory; writeBackup treats null as nothing to back up.
     */
    static byte[] readExistingFile(File file) throws IOException {
        if (file == null || !file.isFile()) return null;
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Returns a recursively detached snapshot of all leaf values, so later
     * changes to the live configuration do not affect it.
     */
    static Map<String, Object> snapshot(ConfigurationSection root) {
        Map<String, Object> snapshot = new LinkedHashMap<>();
        if (root == null) return snapshot;

        // getKeys(true) returns every nested path; section paths are skipped so only leaf values
        // enter the comparison.
        for (String path : root.getKeys(true)) {
            if (root.isConfigurationSection(path)) continue;
            snapshot.put(path, copyValue(root.get(path)));
        }
        return snapshot;
    }

    static List<String> headerLines(FileConfiguration configuration) {
        if (configuration == null) return List.of();
        return normalizeHeader(configuration.options().getHeader());
    }

    /**
     * Only the YAML comment block above the first key is managed. Existing user
     * values are left untouched.
     */
    static boolean syncHeader(FileConfiguration user, FileConfiguration bundledDefaults) {
        List<String> bundled = headerLines(bundledDefaults);
        // An empty bundled header never clears the user's header, and an equal one reports no
        // change.
        if (bundled.isEmpty() || headerLines(user).equals(bundled)) return false;

        user.options().setHeader(new ArrayList<>(bundled));
        return true;
    }

    /**
     * Example: ["# a", "", null] becomes ["# a"]; the result is unmodifiable, and null or empty
     * input gives an empty list. A null entry is a blank line and is kept inside the header.
     */
    private static List<String> normalizeHeader(List<String> lines) {
        if (lines == null || lines.isEmpty()) return List.of();

        List<String> normalized = new ArrayList<>(lines);
        // Trailing empty or blank lines are ignored so header comparisons stay stable.
        while (!normalized.isEmpty() && (normalized.get(normalized.size() - 1) == null
            || normalized.get(normalized.size() - 1).isEmpty())) {
            normalized.remove(normalized.size() - 1);
        }
        return Collections.unmodifiableList(normalized);
    }

    /**
     * Creates a unique backups/<name>-before-<reason>-<timestamp>.yml copy.
     * Existing backup files are never overwritten.
     */
    static void writeBackup(RewardsLite plugin,
                            String sourceFileName,
                            byte[] originalContents,
                            String reason) throws IOException {
        // Null means no file existed, so not even the backups directory is created.
        if (originalContents == null) return;

        Path backupDirectory = plugin.getDataFolder().toPath().resolve("backups");
        Files.createDirectories(backupDirectory);

        String safeReason = sanitize(reason);
        // The timestamp has one-second resolution, so two backups of one file in the same second
        // are told apart by the -1, -2 suffixes added below.
        String timestamp = BACKUP_TIMESTAMP.format(LocalDateTime.now());
        String baseName = sourceFileName.endsWith(".yml")
            ? sourceFileName.substring(0, sourceFileName.length() - 4)
            : sourceFileName;

        Path target = backupDirectory.resolve(
            baseName + "-before-" + safeReason + "-" + timestamp + ".yml"
        );
        int duplicate = 1;
        while (Files.exists(target)) {
            target = backupDirectory.resolve(
                baseName + "-before-" + safeReason + "-" + timestamp + "-" + duplicate++ + ".yml"
            );
        }

        // Written under a .tmp name and then moved; the atomic move does not replace, while the
        // fallback does.
        Path temporary = backupDirectory.resolve(target.getFileName() + ".tmp");
        Files.write(temporary, originalContents);
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicMoveFailure) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }

        plugin.getLogger().info("Created migration backup: backups/" + target.getFileName());
    }

    /**
     * Lists and maps are copied recursively; any other value, including strings and numbers, is
     * returned as the same object.
     */
    private static Object copyValue(Object value) {
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>(list.size());
            for (Object entry : list) copy.add(copyValue(entry));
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

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes a hyphen, e.g.
     * "a b/c" gives "a-b-c"; a null or blank reason becomes migration.
     */
    private static String sanitize(String value) {
        if (value == null || value.isBlank()) return "migration";
        return value.replaceAll("[^A-Za-z0-9._-]", "-");
    }
}

/*
 * Copies the bundled config_guide.yml and messages_guide.yml into the plugin's data folder
 * whenever the file there is missing or differs byte for byte, logging a warning instead of
 * throwing on any I/O failure.
 */
package com.priretia.rewardslite.migration;

import com.priretia.rewardslite.RewardsLite;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Keeps the plugin-owned YAML guide files byte-identical to their bundled
 * versions.
 */
public final class ManagedResourceUpdater {

    private ManagedResourceUpdater() {
    }

    public static void refreshGuides(RewardsLite plugin) {
        refresh(plugin, "config_guide.yml");
        refresh(plugin, "messages_guide.yml");
    }

    private static void refresh(RewardsLite plugin, String resourceName) {
        try (InputStream input = plugin.getResource(resourceName)) {
            if (input == null) {
                plugin.getLogger().warning("Bundled guide is missing: " + resourceName);
                return;
            }

            byte[] bundled = input.readAllBytes();
            Path target = plugin.getDataFolder().toPath().resolve(resourceName);
            // An identical file is left alone, so unchanged guides are not rewritten or logged on
            // every start.
            if (Files.isRegularFile(target) && Arrays.equals(Files.readAllBytes(target), bundled)) return;

            Files.createDirectories(plugin.getDataFolder().toPath());
            // The bytes go to a .tmp sibling first and are then moved over the target, atomically
            // where the file system allows, so the guide is never seen half written; a plain
            // replacing move is used when the atomic one fails.
            Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
            Files.write(temporary, bundled);
            try {
                Files.move(temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException atomicMoveFailure) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
            plugin.getLogger().info("Updated managed guide: " + resourceName);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not refresh managed guide "
                + resourceName + ": " + exception.getMessage());
        }
    }
}

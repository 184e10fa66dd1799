/*
 * Writes YAML so that the target file holds either the old or the new complete document, and keeps
 * numbered backups. saveAtomic stages the bytes in a temporary sibling file and forces it to disk.
 * It then rotates the .bak.N copies of the current target, moves the staged file over the target
 * and syncs the directory. loadStrict reads a file without repair, and preserveCorruptCopy keeps a
 * timestamped copy of an unreadable file.
 */
package com.priretia.rewardslite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Crash-safe YAML persistence primitives.
 *
 * <p>The entire serialized document is written to a temporary file in the target's parent
 * directory, fully written and forced to disk, then moved over the target, atomically where
 * supported. Backup generations are also replaced through temporary files.</p>
 */
public final class AtomicYamlStorage {

    private AtomicYamlStorage() {}

    /**
     * Loads YAML without any bundled-resource repair.
     *
     * @throws InvalidConfigurationException when YAML syntax is malformed. Missing files yield an
     *         empty configuration and are not treated as corruption.
     */
    public static YamlConfiguration loadStrict(File file)
            throws IOException, InvalidConfigurationException {
        Objects.requireNonNull(file, "file");
        YamlConfiguration configuration = new YamlConfiguration();
        if (file.exists()) configuration.load(file);
        return configuration;
    }

    /**
     * Serializes {@code yaml} and atomically persists it.
     */
    public static void saveAtomic(YamlConfiguration yaml, File target, int backupCount, Logger logger)
            throws IOException {
        Objects.requireNonNull(yaml, "yaml");
        saveAtomic(yaml.saveToString(), target, backupCount, logger);
    }

    /**
     * Atomically persists already-serialized YAML.
     *
     * <p>Temporary files are created in the exact destination directory so that
     * {@link Files#move} can use an atomic replace where the operating system supports it. A
     * failing parent-directory fsync is only logged.</p>
     */
    public static void saveAtomic(String serializedYaml, File target, int backupCount, Logger logger)
            throws IOException {
        Objects.requireNonNull(serializedYaml, "serializedYaml");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(logger, "logger");

        // Resolving to an absolute path first means a bare name such as "data.yml" still gets a
        // parent, the working directory.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent == null) throw new IOException("Target has no parent directory: " + target);
        if (!parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create directory: " + parent);
        }
        if (!parent.isDirectory()) throw new IOException("Parent is not a directory: " + parent);

        Path targetPath = target.toPath();
        // The staging file, named like "data.yml.<random>.tmp", sits beside the target, so the
        // later move stays on one filesystem.
        Path temporary = Files.createTempFile(parent.toPath(), target.getName() + ".", ".tmp");
        boolean published = false;
        try {
            byte[] bytes = serializedYaml.getBytes(StandardCharsets.UTF_8);
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                // Passing true also forces file metadata, so the contents are durable before the
                // rename publishes them.
                channel.force(true);
            }

            // Rotation runs before the move, so .bak.1 receives the content being replaced; a
            // failure here leaves the target untouched, and the staged file is deleted.
            if (Files.exists(targetPath) && Files.isRegularFile(targetPath) && backupCount > 0) {
                rotateBackups(targetPath, backupCount, logger);
            }
            moveReplacing(temporary, targetPath);
            // After the move the staging name no longer exists, so cleanup is skipped; any failure
            // before this point deletes the staged file.
            published = true;
            // Runs after publishing and only logs on failure, so a directory that cannot be synced
            // never turns a finished save into an error.
            forceDirectory(parent.toPath(), logger);
        } finally {
            if (!published) Files.deleteIfExists(temporary);
        }
    }

    /**
     * Copies a malformed file next to the original under a timestamped name.
     *
     * @return the copy, or {@code null} when the source is not a file or copying failed.
     */
    public static File preserveCorruptCopy(File source, Logger logger) {
        if (source == null || !source.isFile()) return null;
        // The suffix is the current epoch milliseconds, so copies made at different moments get
        // distinct names.
        File backup = new File(source.getParentFile(),
                source.getName() + ".corrupt-" + Instant.now().toEpochMilli());
        try {
            try { Files.copy(source.toPath(), backup.toPath(), StandardCopyOption.COPY_ATTRIBUTES); }
            catch (IOException metadataFailure) { Files.copy(source.toPath(), backup.toPath()); }
            return backup;
        } catch (IOException failure) {
            logger.log(Level.SEVERE, "Could not preserve corrupt file " + source.getName(), failure);
            return null;
        }
    }

    private static void rotateBackups(Path target, int backupCount, Logger logger) throws IOException {
        // Shifts generations from the oldest down: with a count of 3, .bak.2 replaces .bak.3 and
        // then .bak.1 replaces .bak.2, and missing generations are skipped. Whatever was in the
        // last generation is overwritten.
        for (int index = backupCount; index >= 2; index--) {
            Path source = backupPath(target, index - 1);
            Path destination = backupPath(target, index);
            if (Files.exists(source)) moveReplacing(source, destination);
        }

        Path firstBackup = backupPath(target, 1);
        Path temporaryBackup = Files.createTempFile(target.getParent(),
                target.getFileName().toString() + ".backup.", ".tmp");
        boolean moved = false;
        try {
            // The target is copied, not moved, so it stays in place until the new file replaces
            // it.
            Files.copy(target, temporaryBackup, StandardCopyOption.REPLACE_EXISTING);
            try (FileChannel channel = FileChannel.open(temporaryBackup, StandardOpenOption.WRITE)) {
                // The file is opened again only to force the copied bytes to disk; a failing sync
                // is logged at FINE and rotation carries on.
                channel.force(true);
            } catch (IOException fsyncUnavailable) {
                logger.log(Level.FINE, "Could not fsync YAML backup staging file", fsyncUnavailable);
            }
            moveReplacing(temporaryBackup, firstBackup);
            moved = true;
        } finally {
            if (!moved) Files.deleteIfExists(temporaryBackup);
        }
    }

    private static Path backupPath(Path target, int generation) {
        return target.resolveSibling(target.getFileName().toString() + ".bak." + generation);
    }

    private static void moveReplacing(Path source, Path destination) throws IOException {
        try {
            Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            // Some filesystems cannot move atomically; the fallback still replaces the
            // destination, but without that guarantee.
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void forceDirectory(Path directory, Logger logger) {
        // Opening a directory as a channel fails on some platforms, so any exception is caught and
        // logged at FINEST.
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (Exception unavailable) {
            logger.log(Level.FINEST, "Directory fsync is not supported for " + directory, unavailable);
        }
    }
}

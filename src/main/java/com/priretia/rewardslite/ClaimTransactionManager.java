/*
 * Keeps a YAML journal of claim transactions so that an interrupted claim can be finished or
 * discarded after a restart. A new claim is journaled as EXECUTING with its target progress
 * snapshot, and it is written to disk before the caller goes on. commit and markPartial change
 * only memory and raise a revision counter; later flushes write the whole map when that revision
 * is above the last persisted one. On load, PREPARED entries are aborted, while EXECUTING entries
 * and finished entries not yet checkpointed have their target applied to player data, which is
 * saved before the journal is rewritten. The instance monitor guards all shared state, a flag
 * makes write-through calls run one at a time, and any failure sets the TRANSACTION fail-safe,
 * which blocks further write-through calls.
 */
package com.priretia.rewardslite;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ClaimTransactionManager {
    /**
     * Written into every snapshot, so a journal loaded at version 1 or 2 is rewritten as version 3
     * on its next save; readTransactions accepts versions from MIN_SUPPORTED_SCHEMA_VERSION up to
     * this value.
     */
    private static final int SCHEMA_VERSION = 3;
    private static final int MIN_SUPPORTED_SCHEMA_VERSION = 1;
    private static final int BACKUP_COUNT = 0;
    /**
     * Upper bound on kept history: pruneHistory keeps the newest 200 finished entries by
     * updatedAt.
     */
    private static final int MAX_HISTORY = 200;
    /**
     * Seven days, which is 604,800,000 ms; history older than this is dropped however few entries
     * there are.
     */
    private static final long HISTORY_RETENTION_MS = Duration.ofDays(7).toMillis();
    /**
     * How long beginSynchronousWrite waits for another write-through to finish before it enters
     * fail-safe mode.
     */
    private static final Duration JOURNAL_WRITER_TIMEOUT = Duration.ofSeconds(30);

    private final RewardsLite plugin;
    private final File journalFile;

    /**
     * PREPARED and EXECUTING count as pending, while COMMITTED, PARTIAL and ABORTED are final;
     * isLegalTransition allows moves only out of the two pending states.
     */
    public enum State {
        PREPARED,
        EXECUTING,
        COMMITTED,
        PARTIAL,
        ABORTED
    }

    /**
     * One journal entry. The manager changes its mutable fields only while holding its own
     * monitor, and callers hand the instance back so that it can be looked up again by id.
     */
    public static final class ClaimTransaction {
        private final String id;
        private final UUID playerId;
        private final String playerName;
        private final int day;
        private final long createdAt;
        /**
         * Orders history for pruning and measures its age against HISTORY_RETENTION_MS.
         */
        private long updatedAt;
        private State state;
        private ClaimProgressSnapshot target;
        /**
         * Set when loadAndRecover aborted this entry or applied its target again.
         */
        private boolean recovered;
        /**
         * True once the entry's effect no longer needs applying again; COMMITTED or PARTIAL
         * entries without it are applied again on load and are never pruned.
         */
        private boolean checkpointed;

        private ClaimTransaction(
                String id,
                UUID playerId,
                String playerName,
                int day,
                long createdAt,
                long updatedAt,
                State state,
                ClaimProgressSnapshot target,
                boolean recovered,
                boolean checkpointed) {
            this.id = id;
            this.playerId = playerId;
            this.playerName = playerName;
            this.day = day;
            this.createdAt = createdAt;
            this.updatedAt = updatedAt;
            this.state = state;
            this.target = target;
            this.recovered = recovered;
            this.checkpointed = checkpointed;
        }

        public String id() {
            return id;
        }

        public UUID playerId() {
            return playerId;
        }

        public State state() {
            return state;
        }

        public ClaimProgressSnapshot target() {
            return target;
        }
    }

    /**
     * Serialized journal text paired with the revision it was captured at, so a save records
     * exactly which in-memory state reached disk.
     */
    private record JournalSnapshot(String serializedYaml, long revision) {}

    /**
     * Keyed by transaction id; insertion order keeps entries in a stable order in the written
     * YAML.
     */
    private final Map<String, ClaimTransaction> transactions = new LinkedHashMap<>();
    /**
     * False until a journal has been read; isReadyLocked and flushDeferredState refuse to work
     * while it is false.
     */
    private boolean loaded;

    /**
     * At most one write-through operation holds this at a time; the monitor guards it, and
     * finishSynchronousWrite wakes waiters with notifyAll.
     */
    private boolean synchronousWriteInProgress;

    /**
     * Raised on every in-memory change; the journal has unsaved changes whenever this is above
     * persistedJournalStateRevision.
     */
    private long journalStateRevision;
    /**
     * Highest revision known to have been written to disk.
     */
    private long persistedJournalStateRevision;

    public ClaimTransactionManager(RewardsLite plugin) {
        this.plugin = plugin;
        this.journalFile = new File(plugin.getDataFolder(), "claim-transactions.yml");
    }

    public boolean loadAndRecover() {
        // On a reload, unsaved deferred changes are written first so they are not lost when the
        // map is cleared below; when the transaction fail-safe is already set this flush is
        // skipped and the copy on disk wins.
        if (loaded && !plugin.hasFailSafeCause(FailSafeCause.TRANSACTION) && !flushDeferredState()) {
            return false;
        }
        YamlConfiguration config;
        try {
            ensureParentDirectory();
            config = AtomicYamlStorage.loadStrict(journalFile);
        } catch (InvalidConfigurationException e) {
            // A malformed file is kept aside for inspection; a null result only shortens the
            // fail-safe message.
            File invalidFile = AtomicYamlStorage.preserveCorruptCopy(journalFile, plugin.getLogger());
            plugin.getLogger().log(Level.SEVERE, "claim-transactions.yml is malformed", e);
            String reason = invalidFile == null
                    ? "Malformed claim-transactions.yml"
                    : "Malformed claim-transactions.yml; preserved as " + invalidFile.getName();
            plugin.enterFailSafeMode(FailSafeCause.TRANSACTION, reason);
            return false;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not load claim-transactions.yml", e);
            plugin.enterFailSafeMode(FailSafeCause.TRANSACTION, "Could not load claim transaction journal");
            return false;
        }

        int abortedPrepared = 0;
        int committedExecuting = 0;
        boolean dataChanged = false;
        long now = System.currentTimeMillis();

        // State is reset under the lock before parsing, so a failed parse leaves loaded false and
        // the manager refusing work. A write-through still saving on another thread is let finish
        // first, so neither its revision nor its writer flag outlives the reset.
        synchronized (this) {
            while (synchronousWriteInProgress) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    plugin.enterFailSafeMode(
                            FailSafeCause.TRANSACTION,
                            "Interrupted while waiting for claim journal durability barrier");
                    return false;
                }
            }
            transactions.clear();
            loaded = false;
            journalStateRevision = 0L;
            persistedJournalStateRevision = 0L;

            try {
                readTransactions(config);
                loaded = true;
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not validate claim-transactions.yml", e);
                plugin.enterFailSafeMode(FailSafeCause.TRANSACTION, "Invalid claim transaction journal");
                return false;
            }

            // Recovery rules: PREPARED never touched data, so it is aborted; EXECUTING may have
            // been half applied, so its target is applied and it becomes COMMITTED; finished
            // entries that are not checkpointed may not have reached saved data, so their target
            // is applied again.
            for (ClaimTransaction transaction : transactions.values()) {
                if (transaction.state == State.PREPARED) {
                    transaction.state = State.ABORTED;
                    transaction.updatedAt = now;
                    transaction.recovered = true;
                    transaction.checkpointed = true;
                    abortedPrepared++;
                } else if (transaction.state == State.EXECUTING) {
                    transaction.target.applyTo(plugin.getData());
                    transaction.state = State.COMMITTED;
                    transaction.updatedAt = now;
                    transaction.recovered = true;
                    // Left uncheckpointed so it is applied again on later loads until
                    // markCheckpointed confirms it.
                    transaction.checkpointed = false;
                    dataChanged = true;
                    committedExecuting++;
                } else if ((transaction.state == State.COMMITTED || transaction.state == State.PARTIAL)
                        && !transaction.checkpointed) {
                    transaction.target.applyTo(plugin.getData());
                    transaction.recovered = true;
                    dataChanged = true;
                }
            }
        }

        // Player data is saved before the journal is rewritten; if that save fails, the journal on
        // disk still holds the old states and the next load repeats the same recovery.
        if (dataChanged) {
            plugin.markDataDirty();
            if (!plugin.saveDataIfDirty()) {
                plugin.enterFailSafeMode(FailSafeCause.TRANSACTION, "Could not persist recovery of interrupted claims");
                return false;
            }
        }

        JournalSnapshot rewritten;
        synchronized (this) {
            pruneHistory(now);
            // Marking dirty forces a rewrite even when nothing changed, which brings the file to
            // the current schema with explicit checkpointed flags and drops pruned history.
            markJournalDirtyLocked();
            rewritten = captureSnapshotLocked();
        }
        if (!saveSnapshotSynchronously(rewritten)) {
            return false;
        }
        plugin.clearFailSafeCause(FailSafeCause.TRANSACTION, "claim transaction journal validation");
        // Example: a journal with one PREPARED entry and two EXECUTING entries logs 1 discarded
        // and 2 completed.
        if (abortedPrepared > 0 || committedExecuting > 0) {
            plugin.getLogger().warning("Claim journal recovery completed. Discarded legacy prepared claims: "
                    + abortedPrepared + "; conservatively completed executing claims: " + committedExecuting + ".");
        }
        return true;
    }

    /**
     * Records a new EXECUTING claim and writes it to disk before returning it; an empty result
     * means the caller must not go on with the claim.
     */
    public Optional<ClaimTransaction> beginExecuting(
            UUID playerId,
            String playerName,
            int day,
            ClaimProgressSnapshot target) {
        if (!beginSynchronousWrite()) {
            return Optional.empty();
        }
        ClaimTransaction transaction = null;
        JournalSnapshot snapshot = null;
        try {
            synchronized (this) {
                if (!isReadyLocked()) {
                    return Optional.empty();
                }
                // The snapshot must belong to the same player as the transaction; a mismatch
                // enters fail-safe mode rather than only returning empty.
                if (playerId == null || target == null || !playerId.equals(target.playerId())) {
                    plugin.enterFailSafeMode(FailSafeCause.TRANSACTION, "Invalid claim transaction identity");
                    return Optional.empty();
                }
                // At most one pending claim per player; readTransactions applies the same rule on
                // load.
                if (hasPendingTransactionLocked(playerId)) {
                    plugin.enterFailSafeMode(
                            FailSafeCause.TRANSACTION,
                            "Player " + playerId + " already has a pending claim transaction");
                    return Optional.empty();
                }
                long now = System.currentTimeMillis();
                transaction = new ClaimTransaction(
                        UUID.randomUUID().toString(),
                        playerId,
                        playerName == null ? "" : playerName,
                        day,
                        now,
                        now,
                        State.EXECUTING,
                        target,
                        false,
                        false);
                transactions.put(transaction.id, transaction);
                markJournalDirtyLocked();
                snapshot = captureSnapshotLocked();
            }
            // The disk write runs outside the lock so readers are not blocked during I/O; the
            // synchronous-write flag holds other write-through calls off instead.
            if (!saveSnapshotSynchronously(snapshot)) {
                synchronized (this) {
                    // The entry is removed only if the map still holds this exact object, so an
                    // entry rebuilt in the meantime by loadAndRecover is left alone.
                    if (transaction == transactions.get(transaction.id)) {
                        transactions.remove(transaction.id);
                    }
                }
                return Optional.empty();
            }
            return Optional.of(transaction);
        } finally {
            finishSynchronousWrite();
        }
    }

    /**
     * Replaces the target of an EXECUTING claim and writes it through; if the write fails, the
     * previous target and timestamp are restored in memory.
     */
    public boolean updateTarget(ClaimTransaction transaction, ClaimProgressSnapshot target) {
        if (!beginSynchronousWrite()) {
            return false;
        }
        ClaimTransaction current = null;
        ClaimProgressSnapshot previousTarget = null;
        long previousUpdatedAt = 0L;
        JournalSnapshot snapshot = null;
        try {
            synchronized (this) {
                current = current(transaction);
                if (current == null || current.state != State.EXECUTING || target == null
                        || !current.playerId.equals(target.playerId())) {
                    plugin.enterFailSafeMode(FailSafeCause.TRANSACTION, "Invalid claim target update");
                    return false;
                }
                previousTarget = current.target;
                previousUpdatedAt = current.updatedAt;
                current.target = target;
                current.updatedAt = System.currentTimeMillis();
                markJournalDirtyLocked();
                snapshot = captureSnapshotLocked();
            }
            if (saveSnapshotSynchronously(snapshot)) {
                return true;
            }

            synchronized (this) {
                ClaimTransaction currentCleanup = current(transaction);
                // Rolled back only if nothing else changed the entry since: same object, still
                // EXECUTING and still holding this call's target.
                if (currentCleanup == current
                        && currentCleanup.state == State.EXECUTING
                        && currentCleanup.target == target) {
                    currentCleanup.target = previousTarget;
                    currentCleanup.updatedAt = previousUpdatedAt;
                }
                return false;
            }
        } finally {
            finishSynchronousWrite();
        }
    }

    /**
     * Deferred: only memory and the revision change; COMMITTED reaches disk on the next
     * flushDurabilityBarrier, shutdown, reload or other write-through, because each snapshot holds
     * the whole map.
     */
    public boolean commit(ClaimTransaction transaction) {
        return updateStateDeferred(transaction, State.COMMITTED);
    }

    public boolean markPartial(ClaimTransaction transaction) {
        return updateStateDeferred(transaction, State.PARTIAL);
    }

    /**
     * Unlike commit, abort is written through at once; it is allowed only from PREPARED or
     * EXECUTING, and a failed write restores the old state, timestamp and checkpoint flag.
     */
    public boolean abort(ClaimTransaction transaction) {
        if (!beginSynchronousWrite()) {
            return false;
        }
        State previousState = null;
        long previousUpdatedAt = 0L;
        boolean previousCheckpointed = false;
        ClaimTransaction current = null;
        JournalSnapshot snapshot = null;
        try {
            synchronized (this) {
                current = current(transaction);
                if (current == null || !isLegalTransition(current.state, State.ABORTED)) {
                    plugin.enterFailSafeMode(FailSafeCause.TRANSACTION, "Invalid claim transaction abort");
                    return false;
                }
                previousState = current.state;
                previousUpdatedAt = current.updatedAt;
                previousCheckpointed = current.checkpointed;
                current.state = State.ABORTED;
                current.updatedAt = System.currentTimeMillis();
                // Aborted entries never need applying again, so they are checkpointed at once and
                // become prunable history.
                current.checkpointed = true;
                markJournalDirtyLocked();
                snapshot = captureSnapshotLocked();
            }
            if (saveSnapshotSynchronously(snapshot)) {
                return true;
            }

            synchronized (this) {
                ClaimTransaction currentCleanup = current(transaction);
                if (currentCleanup == current && currentCleanup.state == State.ABORTED) {
                    currentCleanup.state = previousState;
                    currentCleanup.updatedAt = previousUpdatedAt;
                    currentCleanup.checkpointed = previousCheckpointed;
                }
                return false;
            }
        } finally {
            finishSynchronousWrite();
        }
    }

    public synchronized boolean hasPendingTransaction(UUID playerId) {
        return hasPendingTransactionLocked(playerId);
    }

    public synchronized boolean isReady() {
        return isReadyLocked();
    }

    /**
     * Ids of finished entries whose data is not yet confirmed; returned as an unmodifiable copy so
     * the caller can keep it outside the lock.
     */
    public synchronized Set<String> snapshotCheckpointCandidates() {
        Set<String> result = new HashSet<>();
        for (ClaimTransaction transaction : transactions.values()) {
            if (!transaction.checkpointed
                    && (transaction.state == State.COMMITTED || transaction.state == State.PARTIAL)) {
                result.add(transaction.id);
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Marks the given ids checkpointed in memory only. Ids that were removed, are already
     * checkpointed, or are no longer COMMITTED or PARTIAL are skipped, so a stale candidate set
     * does no harm. Always returns true.
     */
    public boolean markCheckpointed(Set<String> transactionIds) {
        if (transactionIds == null || transactionIds.isEmpty()) {
            return true;
        }
        synchronized (this) {
            boolean changed = false;
            for (String id : transactionIds) {
                ClaimTransaction transaction = transactions.get(id);
                if (transaction == null
                        || transaction.checkpointed
                        || (transaction.state != State.COMMITTED && transaction.state != State.PARTIAL)) {
                    continue;
                }
                transaction.checkpointed = true;
                changed = true;
            }
            // The revision moves only when an entry actually changed, so a call that skips
            // everything leaves nothing to flush.
            if (changed) {
                markJournalDirtyLocked();
            }
        }
        return true;
    }

    /**
     * Writes any journal changes not yet saved to disk.
     */
    public boolean flushDurabilityBarrier() {
        if (!beginSynchronousWrite()) {
            return false;
        }
        try {
            JournalSnapshot snapshot;
            synchronized (this) {
                if (!isReadyLocked()) {
                    return false;
                }
                // Nothing unsaved means success without touching disk. Example: revision 12 with
                // 12 persisted returns true, while 13 with 12 persisted writes a snapshot.
                if (journalStateRevision <= persistedJournalStateRevision) {
                    return true;
                }
                snapshot = captureSnapshotLocked();
            }
            return saveSnapshotSynchronously(snapshot);
        } finally {
            finishSynchronousWrite();
        }
    }

    /**
     * Refuses to write while the transaction fail-safe is set, so a journal in a suspect state is
     * not overwritten at shutdown.
     */
    public boolean shutdown() {
        if (plugin.hasFailSafeCause(FailSafeCause.TRANSACTION)) {
            return false;
        }
        return flushDeferredState();
    }

    private boolean updateStateDeferred(ClaimTransaction transaction, State newState) {
        synchronized (this) {
            ClaimTransaction current = current(transaction);
            if (current == null) {
                plugin.enterFailSafeMode(FailSafeCause.TRANSACTION, "Unknown claim transaction");
                return false;
            }
            // isLegalTransition alone would also accept ABORTED and EXECUTING; the second test
            // limits this deferred path to COMMITTED and PARTIAL, so abort keeps its write-through
            // path.
            if (!isLegalTransition(current.state, newState)
                    || (newState != State.COMMITTED && newState != State.PARTIAL)) {
                plugin.enterFailSafeMode(
                        FailSafeCause.TRANSACTION,
                        "Illegal claim transaction transition: " + current.state + " -> " + newState);
                return false;
            }
            current.state = newState;
            current.updatedAt = System.currentTimeMillis();
            // Cleared so that the entry becomes a checkpoint candidate and is applied again on
            // load until it is checkpointed.
            current.checkpointed = false;
            markJournalDirtyLocked();
            return true;
        }
    }

    /**
     * Waits for any other write-through to finish and then claims the flag; on timeout, on
     * interrupt, or when not ready it returns false without claiming the flag.
     */
    private boolean beginSynchronousWrite() {
        long deadline = System.nanoTime() + JOURNAL_WRITER_TIMEOUT.toNanos();
        synchronized (this) {
            while (synchronousWriteInProgress) {
                long rem = deadline - System.nanoTime();
                if (rem <= 0L) {
                    plugin.enterFailSafeMode(
                            FailSafeCause.TRANSACTION,
                            "Timed out waiting for another claim journal durability barrier");
                    return false;
                }
                try {
                    // wait releases the monitor so the current writer can finish, and the loop
                    // checks again after any wakeup. The millisecond value is truncated and held
                    // at no less than 1 because wait(0) would wait with no time limit. Example:
                    // 400,000 ns left gives 0 ms, which is raised to 1.
                    wait(Math.max(1L, Duration.ofNanos(rem).toMillis()));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that callers further up can still see it.
                    Thread.currentThread().interrupt();
                    plugin.enterFailSafeMode(
                            FailSafeCause.TRANSACTION,
                            "Interrupted while waiting for claim journal durability barrier");
                    return false;
                }
            }
            // Readiness is checked after the wait because the manager may have entered fail-safe
            // mode while this thread waited.
            if (!isReadyLocked()) {
                return false;
            }
            synchronousWriteInProgress = true;
            return true;
        }
    }

    /**
     * Must run after every successful beginSynchronousWrite, hence the finally blocks; notifyAll
     * wakes every waiter, and each one checks the flag again.
     */
    private void finishSynchronousWrite() {
        synchronized (this) {
            synchronousWriteInProgress = false;
            notifyAll();
        }
    }

    /**
     * Writes pending deferred changes without taking the synchronous-write flag and without
     * checking the fail-safe; returns true when nothing is loaded or nothing is unsaved.
     */
    private boolean flushDeferredState() {
        JournalSnapshot snapshot;
        synchronized (this) {
            if (!loaded || journalStateRevision <= persistedJournalStateRevision) {
                return true;
            }
            snapshot = captureSnapshotLocked();
        }
        return saveSnapshotSynchronously(snapshot);
    }

    private boolean saveSnapshotSynchronously(JournalSnapshot snapshot) {
        if (snapshot == null || snapshot.serializedYaml() == null) {
            plugin.enterFailSafeMode(FailSafeCause.TRANSACTION, "Claim journal snapshot is unavailable");
            return false;
        }
        // Only a fail-safe already set when the write began can be lifted by it; one set by
        // another thread while the write is in flight stays.
        boolean failSafeBeforeWrite = plugin.hasFailSafeCause(FailSafeCause.TRANSACTION);
        try {
            AtomicYamlStorage.saveAtomic(
                    snapshot.serializedYaml(),
                    journalFile,
                    BACKUP_COUNT,
                    plugin.getLogger());
            // max keeps the persisted revision from moving backwards if an older snapshot's write
            // finishes after a newer one. Example: revision 7 finishing before revision 5 leaves
            // 7.
            synchronized (this) {
                persistedJournalStateRevision = Math.max(
                        persistedJournalStateRevision,
                        snapshot.revision());
            }
            // A successful write lifts a transaction fail-safe set by an earlier failed write.
            if (failSafeBeforeWrite) {
                plugin.clearFailSafeCause(FailSafeCause.TRANSACTION, "claim transaction journal write");
            }
            return true;
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save claim-transactions.yml", e);
            plugin.enterFailSafeMode(FailSafeCause.TRANSACTION, "Could not save claim transaction journal");
            return false;
        }
    }

    /**
     * The caller must hold the monitor. History is pruned first so dropped entries are not
     * written, and the revision is read under the same lock so the text and the number describe
     * the same state.
     */
    private JournalSnapshot captureSnapshotLocked() {
        pruneHistory(System.currentTimeMillis());
        YamlConfiguration config = new YamlConfiguration();
        config.set("schema-version", SCHEMA_VERSION);
        for (ClaimTransaction transaction : transactions.values()) {
            String base = "transactions." + transaction.id;
            config.set(base + ".state", transaction.state.name());
            config.set(base + ".player", transaction.playerId.toString());
            config.set(base + ".player-name", transaction.playerName);
            config.set(base + ".day", transaction.day);
            config.set(base + ".created-at", transaction.createdAt);
            config.set(base + ".updated-at", transaction.updatedAt);
            config.set(base + ".recovered", transaction.recovered);
            config.set(base + ".checkpointed", transaction.checkpointed);
            ClaimProgressSnapshot target = transaction.target;
            config.set(base + ".target.last-claim", target.lastClaim());
            config.set(base + ".target.next-day", target.nextDay());
            config.set(base + ".target.streak", target.streak());
            config.set(base + ".target.best-streak", target.bestStreak());
            config.set(base + ".target.total-claims", target.totalClaims());
            config.set(base + ".target.streak-last-date", target.streakLastDate());
            // Copied into a plain ArrayList so that the YAML gets an ordinary list.
            config.set(base + ".target.streak-bonuses", new ArrayList<>(target.streakBonuses()));
            config.set(base + ".target.streak-protections", target.streakProtections());
            config.set(base + ".target.clear-cycle-backup", target.clearCycleBackup());
        }
        return new JournalSnapshot(config.saveToString(), journalStateRevision);
    }

    /**
     * Stops at Long.MAX_VALUE instead of wrapping to a negative value, which would make every
     * state look already persisted.
     */
    private void markJournalDirtyLocked() {
        if (journalStateRevision < Long.MAX_VALUE) {
            journalStateRevision++;
        }
    }

    /**
     * Pending means PREPARED or EXECUTING; finished entries for the same player do not block a new
     * claim.
     */
    private boolean hasPendingTransactionLocked(UUID playerId) {
        if (playerId == null) {
            return false;
        }
        return transactions.values().stream().anyMatch(transaction -> transaction.playerId.equals(playerId)
                && (transaction.state == State.PREPARED || transaction.state == State.EXECUTING));
    }

    private boolean isReadyLocked() {
        return loaded && !plugin.hasFailSafeCause(FailSafeCause.TRANSACTION);
    }

    /**
     * COMMITTED, PARTIAL and ABORTED are terminal, so every move out of them is refused.
     */
    private boolean isLegalTransition(State current, State next) {
        if (current == State.PREPARED) {
            return next == State.EXECUTING || next == State.ABORTED;
        }
        if (current == State.EXECUTING) {
            return next == State.COMMITTED || next == State.PARTIAL || next == State.ABORTED;
        }
        return false;
    }

    /**
     * Resolves a caller's instance to the map's current entry by id; after a reload this may be a
     * different object, or null if the id is gone.
     */
    private ClaimTransaction current(ClaimTransaction transaction) {
        if (transaction == null) {
            return null;
        }
        return transactions.get(transaction.id);
    }

    private void ensureParentDirectory() throws IOException {
        File parent = journalFile.getAbsoluteFile().getParentFile();
        // mkdirs is tried only when the directory is missing; its failure becomes an IOException,
        // so loadAndRecover enters fail-safe mode.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create plugin data directory");
        }
        // A directory or other non-file at the journal path is rejected before loading.
        if (journalFile.exists() && !journalFile.isFile()) {
            throw new IOException("claim-transactions.yml exists but is not a file");
        }
    }

    private void readTransactions(YamlConfiguration config) throws IOException {
        // A non-empty file must name its schema; a file with no keys defaults to the current
        // version and loads as an empty journal.
        if (!config.getKeys(false).isEmpty() && !config.contains("schema-version")) {
            throw new IOException("Missing claim journal schema-version");
        }
        int schemaVersion = config.getInt("schema-version", SCHEMA_VERSION);
        if (schemaVersion < MIN_SUPPORTED_SCHEMA_VERSION || schemaVersion > SCHEMA_VERSION) {
            throw new IOException("Unsupported claim journal schema: " + schemaVersion);
        }
        ConfigurationSection section = config.getConfigurationSection("transactions");
        if (section == null) {
            return;
        }
        Set<UUID> activePlayers = new HashSet<>();
        for (String transactionId : section.getKeys(false)) {
            String base = "transactions." + transactionId;
            try {
                UUID playerId = UUID.fromString(requireString(config, base + ".player"));
                String playerName = config.getString(base + ".player-name", "");
                // Values are clamped: day 0 becomes 1, a negative created-at becomes 0, and
                // updated-at 500 with created-at 1000 becomes 1000.
                int day = Math.max(1, config.getInt(base + ".day", 1));
                long createdAt = Math.max(0L, config.getLong(base + ".created-at", 0L));
                long updatedAt = Math.max(createdAt, config.getLong(base + ".updated-at", createdAt));
                // The state name is read case-insensitively, so committed becomes COMMITTED; an
                // unknown name throws and is wrapped below with the entry's id.
                State state = State.valueOf(requireString(config, base + ".state").toUpperCase(Locale.ROOT));
                boolean recovered = config.getBoolean(base + ".recovered", false);
                // Version 1 files have no checkpointed flag, so every finished entry is taken as
                // checkpointed; later versions read the flag and default to true only for ABORTED.
                boolean checkpointed = schemaVersion == 1
                        ? state == State.COMMITTED || state == State.PARTIAL || state == State.ABORTED
                        : config.getBoolean(base + ".checkpointed", state == State.ABORTED);

                // Two pending entries for one player fail the whole load, keeping the
                // one-pending-claim rule that beginExecuting relies on.
                if (state == State.PREPARED || state == State.EXECUTING) {
                    if (!activePlayers.add(playerId)) {
                        throw new IOException("Multiple pending claim transactions for player " + playerId);
                    }
                }

                ClaimProgressSnapshot target = new ClaimProgressSnapshot(
                        playerId,
                        config.getLong(base + ".target.last-claim", 0L),
                        config.getInt(base + ".target.next-day", 1),
                        config.getInt(base + ".target.streak", 0),
                        config.getInt(base + ".target.best-streak", 0),
                        config.getInt(base + ".target.total-claims", 0),
                        config.getString(base + ".target.streak-last-date"),
                        config.getIntegerList(base + ".target.streak-bonuses"),
                        config.getInt(base + ".target.streak-protections", 0),
                        config.getBoolean(base + ".target.clear-cycle-backup", false));
                transactions.put(
                        transactionId,
                        new ClaimTransaction(
                                transactionId,
                                playerId,
                                playerName,
                                day,
                                createdAt,
                                updatedAt,
                                state,
                                target,
                                recovered,
                                checkpointed));
            } catch (Exception e) {
                // Any error in one entry, including a bad UUID, rejects the whole journal and
                // leaves loaded false.
                throw new IOException("Invalid claim transaction '" + transactionId + "'", e);
            }
        }
    }

    private String requireString(YamlConfiguration config, String path) throws IOException {
        String value = config.getString(path);
        // Blank values, such as only spaces, count as missing.
        if (value == null || value.isBlank()) {
            throw new IOException("Missing value: " + path);
        }
        return value;
    }

    /**
     * Only settled entries count as history: ABORTED ones, or COMMITTED or PARTIAL ones once
     * checkpointed; pending and uncheckpointed entries are never removed here.
     */
    private void pruneHistory(long now) {
        List<ClaimTransaction> history = transactions.values().stream()
                .filter(transaction -> transaction.state == State.ABORTED
                        || ((transaction.state == State.COMMITTED || transaction.state == State.PARTIAL)
                        && transaction.checkpointed))
                .sorted(Comparator.comparingLong((ClaimTransaction transaction) -> transaction.updatedAt).reversed())
                .toList();
        for (int i = 0; i < history.size(); i++) {
            ClaimTransaction transaction = history.get(i);
            // The list is sorted newest first, so index 200 onward is overflow. Example: 250
            // history entries all younger than seven days lose the 50 oldest, and an entry last
            // updated eight days ago goes whatever its position.
            boolean remove = i >= MAX_HISTORY || now - transaction.updatedAt > HISTORY_RETENTION_MS;
            if (remove) {
                transactions.remove(transaction.id);
            }
        }
    }
}

/*
 * Hands serialized snapshots from any caller thread to one daemon worker that saves them through a
 * pluggable persister, keeping only the newest waiting request. submit and closeAndFlush record a
 * request under one monitor and schedule drain only when no worker is running. drain takes the
 * waiting request, saves it outside the lock, records its revision as persisted or failed, then
 * wakes waiters and calls the listener. awaitIdle waits on the same monitor, and once closing is
 * set, submits are refused and the executor is shut down after an idle wait.
 */
package com.priretia.rewardslite;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Latest-wins async writer for durable claim-journal snapshots.
 *
 * <p>This writer owns only bounded latest-only handoff, one worker thread,
 * exception-safe persistence, completion notification, and shutdown. Any newer
 * accepted snapshot replaces an older pending snapshot so a dense burst cannot
 * grow an unbounded queue.</p>
 */
public final class AsyncJournalWriter implements AutoCloseable {
    /**
     * Immutable serialized-data handoff packet.
     *
     * @param serializedYaml YAML text to persist
     * @param revision ordering identity; older revisions than the newest accepted one are ignored
     */
    public record SaveRequest(String serializedYaml, long revision) {
        public SaveRequest {
            Objects.requireNonNull(serializedYaml, "serializedYaml");
        }
    }

    /** Callback surface for successful and failed asynchronous saves. */
    public interface Listener {
        /**
         * Called by the writer worker after a request is durably published.
         *
         * @param request exact persisted request
         */
        void onSuccess(SaveRequest request);

        /**
         * Called by the writer worker when a request is not durable.
         *
         * @param request exact failed request
         * @param exception original persistence failure
         */
        void onFailure(SaveRequest request, IOException exception);
    }

    @FunctionalInterface
    interface SnapshotPersister {
        /**
         * The public constructor supplies AtomicYamlStorage::saveAtomic, and the package-private
         * one accepts any implementation; drain reports anything thrown here, checked or runtime,
         * as a failure.
         */
        void save(String serializedYaml, File target, int backupCount, Logger logger) throws IOException;
    }

    private final File target;
    private final int backupCount;
    private final Logger logger;
    private final Listener listener;
    private final SnapshotPersister persister;
    private final ExecutorService executor;
    /**
     * Guards pending, the three revision fields and both flags, and is also the condition object
     * that drain notifies and awaitIdle waits on.
     */
    private final Object monitor = new Object();
    /**
     * Holds at most one waiting request; a newer one overwrites it instead of queueing, and null
     * means nothing is waiting.
     */
    private SaveRequest pending;
    /**
     * Long.MIN_VALUE means nothing has been accepted yet, which closeAndFlush counts as already
     * persisted.
     */
    private long highestAcceptedRevision = Long.MIN_VALUE;
    private long highestPersistedRevision = Long.MIN_VALUE;
    /**
     * A failure counts as unresolved only while it is above highestPersistedRevision; failed 5
     * then persisted 6 clears it.
     */
    private long highestFailedRevision = Long.MIN_VALUE;
    /**
     * Set when a drain task is scheduled and cleared only by drain, so at most one drain task
     * exists at a time.
     */
    private boolean workerRunning;
    private boolean closing;

    public AsyncJournalWriter(File target, int backupCount, Logger logger, Listener listener) {
        this(target, backupCount, logger, listener, AtomicYamlStorage::saveAtomic);
    }

    AsyncJournalWriter(
        File target,
        int backupCount,
        Logger logger,
        Listener listener,
        SnapshotPersister persister
    ) {
        this.target = Objects.requireNonNull(target, "target");
        // A negative backup count is clamped to zero.
        this.backupCount = Math.max(0, backupCount);
        this.logger = Objects.requireNonNull(logger, "logger");
        this.listener = Objects.requireNonNull(listener, "listener");
        this.persister = Objects.requireNonNull(persister, "persister");
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DailyRewards-claim-journal-writer");
            // As a daemon the worker never keeps the JVM alive, so work not flushed through
            // closeAndFlush can be lost at exit.
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((ignored, throwable) -> logger.log(
                Level.SEVERE,
                "Uncaught DailyRewards claim journal writer error",
                throwable
            ));
            return thread;
        });
    }

    /**
     * Accepts a request for asynchronous persistence.
     *
     * @param request immutable serialized snapshot
     * @return false once the writer is closing, otherwise true (stale revisions are silently dropped)
     */
    public boolean submit(SaveRequest request) {
        Objects.requireNonNull(request, "request");
        synchronized (monitor) {
            if (closing) {
                return false;
            }
            // Equal revisions are accepted: with 7 accepted, another 7 replaces the waiting
            // request, while 6 is dropped yet still reports true.
            if (request.revision() < highestAcceptedRevision) {
                return true;
            }
            highestAcceptedRevision = request.revision();
            pending = request;
            // A running worker picks up the new pending request in its loop, so no second task is
            // needed.
            if (!workerRunning) {
                workerRunning = true;
                executor.execute(this::drain);
            }
            return true;
        }
    }

    /** Waits until no accepted snapshot is being saved or waiting. */
    public boolean awaitIdle(Duration timeout) {
        Objects.requireNonNull(timeout, "timeout");
        // Negative timeouts become zero, so a busy writer returns false at once.
        long remainingNanos = Math.max(0L, timeout.toNanos());
        // The absolute deadline lets each wakeup recompute the time left instead of restarting the
        // full timeout.
        long deadline = System.nanoTime() + remainingNanos;
        synchronized (monitor) {
            while (workerRunning || pending != null) {
                if (remainingNanos <= 0L) {
                    return false;
                }
                try {
                    // Releases the monitor while waiting so drain can update state and notify.
                    TimeUnit.NANOSECONDS.timedWait(monitor, remainingNanos);
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                remainingNanos = deadline - System.nanoTime();
            }
            return true;
        }
    }

    /**
     * Transfers the final snapshot, drains the worker, and stops its executor.
     *
     * @param finalRequest last snapshot, or null to flush already accepted work
     * @param timeout time allowed for the idle wait and, separately, for thread termination
     * @return true only when the newest accepted revision was durably persisted
     */
    public boolean closeAndFlush(SaveRequest finalRequest, Duration timeout) {
        Objects.requireNonNull(timeout, "timeout");
        synchronized (monitor) {
            if (closing) {
                // A repeated close does not shut down again; it only reports whether everything
                // accepted has been persisted.
                return !workerRunning && pending == null && highestPersistedRevision >= highestAcceptedRevision;
            }
            // The final request follows the same ordering as submit; an older one is ignored, but
            // accepted work is still flushed.
            if (finalRequest != null && finalRequest.revision() >= highestAcceptedRevision) {
                highestAcceptedRevision = finalRequest.revision();
                pending = finalRequest;
            }
            closing = true;
            if (pending != null && !workerRunning) {
                workerRunning = true;
                executor.execute(this::drain);
            }
        }
        // Called outside the synchronized block because drain needs the monitor to finish; the
        // idle result is combined into the return value later.
        boolean idle = awaitIdle(timeout);
        executor.shutdown();
        try {
            // The termination wait is separate from the idle wait, so closing can take up to twice
            // the timeout; a timeout under one millisecond rounds to 0 and is raised to 1.
            if (!executor.awaitTermination(Math.max(1L, timeout.toMillis()), TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
                return false;
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
            return false;
        }
        synchronized (monitor) {
            // Example: accepted 9, persisted 9, failed 8 gives true if idle; failed 9 with
            // persisted 8 gives false.
            boolean newestPersisted = highestAcceptedRevision == Long.MIN_VALUE
                || highestPersistedRevision >= highestAcceptedRevision;
            boolean unresolvedFailure = highestFailedRevision > highestPersistedRevision;
            return idle && newestPersisted && !unresolvedFailure;
        }
    }

    @Override
    public void close() {
        closeAndFlush(null, Duration.ofSeconds(30L));
    }

    private void drain() {
        // Loops until nothing is waiting, so requests submitted during a save are handled by this
        // same task.
        while (true) {
            SaveRequest request;
            synchronized (monitor) {
                request = pending;
                // Cleared before saving so a submit during the save leaves a fresh pending request
                // for the next pass.
                pending = null;
                if (request == null) {
                    // Cleared under the same lock as the empty check, so a concurrent submit
                    // either lands before it or sees no worker and schedules a new one.
                    workerRunning = false;
                    monitor.notifyAll();
                    return;
                }
            }
            try {
                // Saving outside the lock keeps submitters and awaitIdle callers from blocking on
                // I/O.
                persister.save(request.serializedYaml(), target, backupCount, logger);
                synchronized (monitor) {
                    // Math.max keeps the field from moving backwards.
                    highestPersistedRevision = Math.max(highestPersistedRevision, request.revision());
                    monitor.notifyAll();
                }
                // Callbacks run on the worker after the state update and outside the lock; a slow
                // listener delays the next save.
                notifySuccess(request);
            } catch (IOException exception) {
                synchronized (monitor) {
                    highestFailedRevision = Math.max(highestFailedRevision, request.revision());
                    monitor.notifyAll();
                }
                notifyFailure(request, exception);
            } catch (RuntimeException | LinkageError exception) {
                // Wraps unexpected errors so the listener always receives an IOException, with the
                // original kept as its cause.
                IOException wrapped = new IOException("Unexpected asynchronous claim journal writer failure", exception);
                synchronized (monitor) {
                    highestFailedRevision = Math.max(highestFailedRevision, request.revision());
                    monitor.notifyAll();
                }
                notifyFailure(request, wrapped);
            }
        }
    }

    private void notifySuccess(SaveRequest request) {
        try {
            // Listener exceptions are logged and swallowed so the drain loop keeps running and can
            // still clear workerRunning.
            listener.onSuccess(request);
        } catch (RuntimeException | LinkageError exception) {
            logger.log(
                Level.SEVERE,
                "DailyRewards claim journal success callback failed for revision " + request.revision(),
                exception
            );
        }
    }

    private void notifyFailure(SaveRequest request, IOException exception) {
        try {
            // Same containment as notifySuccess, so a throwing failure callback cannot stop later
            // saves.
            listener.onFailure(request, exception);
        } catch (RuntimeException | LinkageError callbackFailure) {
            logger.log(
                Level.SEVERE,
                "DailyRewards claim journal failure callback failed for revision " + request.revision(),
                callbackFailure
            );
        }
    }
}

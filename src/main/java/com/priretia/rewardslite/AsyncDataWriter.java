/*
 * Writes serialized YAML snapshots on one daemon worker thread and keeps only the newest pending
 * snapshot. submit records the highest revision seen, stores the request as pending and schedules
 * drain when no worker is active. drain takes and writes pending snapshots until none is left,
 * reporting each outcome to the Listener. All shared fields are guarded by monitor, on which
 * awaitIdle waits. closeAndFlush must be the last call: it stops intake, queues a final snapshot,
 * waits for idleness and shuts the executor down.
 */
package com.priretia.rewardslite;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Single-worker latest-wins YAML persistence queue.
 *
 * <p>Asynchronous writers publish immutable serialized snapshots and their logical revision.
 * Submission is O(1) on the caller thread. A newer snapshot replaces an older pending one. At
 * most one write runs at a time.</p>
 *
 * <p>{@link #closeAndFlush} is the shutdown authority: it marks the queue closed for ordinary
 * callers, promotes the supplied final snapshot only if it is not older than an accepted snapshot,
 * drains that pending work, joins the worker within the caller's deadline, then shuts down the
 * executor. If the executor does not terminate before the deadline, it calls
 * {@link ExecutorService#shutdownNow()}.</p>
 */
public final class AsyncDataWriter implements AutoCloseable {

    /** Immutable persistence request containing one complete serialized YAML snapshot. */
    public record SaveRequest(
            String serializedYaml,
            long revision,
            Set<String> checkpointTransactionIds) {
        /**
         * The id set is copied in iteration order and wrapped as unmodifiable, so later changes to
         * the caller's set cannot reach a queued request; null becomes an empty set.
         */
        public SaveRequest {
            serializedYaml = Objects.requireNonNull(serializedYaml, "serializedYaml");
            checkpointTransactionIds = checkpointTransactionIds == null
                    ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(checkpointTransactionIds));
        }
    }

    /** Result callback for one worker-written snapshot. */
    public interface Listener {
        void onSuccess(SaveRequest request);
        void onFailure(SaveRequest request, IOException exception);
    }

    /** Writes one snapshot; production uses {@link AtomicYamlStorage#saveAtomic}. */
    @FunctionalInterface
    interface SnapshotPersister {
        /**
         * The public constructor passes the atomic writer; the package-private one accepts any
         * implementation.
         */
        void save(String serializedYaml, File target, int backupCount, Logger logger) throws IOException;
    }

    private final File target;
    private final int backupCount;
    private final Logger logger;
    private final Listener listener;
    private final SnapshotPersister persister;
    private final ExecutorService executor;
    private final Object monitor = new Object();
    private SaveRequest pending;
    /**
     * Starting at Long.MIN_VALUE lets the first request in, whatever its revision.
     */
    private long highestAcceptedRevision = Long.MIN_VALUE;
    /**
     * True from the moment drain is scheduled until drain finds nothing pending; it stops submit
     * from scheduling a second drain.
     */
    private boolean workerRunning;
    private boolean closing;

    public AsyncDataWriter(File target, int backupCount, Logger logger, Listener listener) {
        this(target, backupCount, logger, listener, AtomicYamlStorage::saveAtomic);
    }

    AsyncDataWriter(
            File target, int backupCount, Logger logger, Listener listener, SnapshotPersister persister) {
        this.target = Objects.requireNonNull(target, "target");
        // A negative backup count is treated as zero, which disables rotation.
        this.backupCount = Math.max(0, backupCount);
        this.logger = Objects.requireNonNull(logger, "logger");
        this.listener = Objects.requireNonNull(listener, "listener");
        this.persister = Objects.requireNonNull(persister, "persister");
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "DailyRewards-data-writer");
            // Daemon, so a writer that is never closed cannot keep the JVM alive, but a snapshot
            // not yet written is then lost at exit.
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((ignored, thrown) ->
                    logger.severe("Uncaught DailyRewards data writer error: " + thrown.getMessage()));
            return thread;
        });
    }

    /**
     * Offers a snapshot to the latest-wins queue.
     *
     * @return {@code false} only if the writer is closed; older revisions are dropped but
     *         reported as accepted because they can never represent newer state.
     */
    public boolean submit(SaveRequest request) {
        Objects.requireNonNull(request, "request");
        synchronized (monitor) {
            if (closing) return false;
            // An equal revision is not older, so it replaces the pending one; with 7 accepted,
            // revision 6 is dropped while 7 or 8 replace it.
            if (request.revision() < highestAcceptedRevision) return true;
            highestAcceptedRevision = request.revision();
            pending = request;
            // workerRunning is read under the same lock drain uses to clear it, so each request is
            // either picked up by the running loop or starts a new drain, never neither.
            if (!workerRunning) {
                workerRunning = true;
                executor.execute(this::drain);
            }
            return true;
        }
    }

    /**
     * Waits until no snapshot is pending or executing.
     *
     * @param timeout maximum wait; zero/negative performs a non-blocking idle check.
     * @return {@code true} if the writer was idle before the timeout.
     */
    public boolean awaitIdle(Duration timeout) {
        Objects.requireNonNull(timeout, "timeout");
        // The deadline is fixed once; after every wakeup, spurious or not, the loop recomputes
        // what is left and waits only that long.
        long remainingNanos = Math.max(0L, timeout.toNanos());
        long deadline = System.nanoTime() + remainingNanos;
        synchronized (monitor) {
            while (workerRunning || pending != null) {
                if (remainingNanos <= 0L) return false;
                try {
                    TimeUnit.NANOSECONDS.timedWait(monitor, remainingNanos);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    // The interrupt flag is restored for the caller, and the writer is reported as
                    // not idle.
                    return false;
                }
                remainingNanos = deadline - System.nanoTime();
            }
            return true;
        }
    }

    /**
     * Closes intake, replaces the pending snapshot with {@code finalRequest} when its revision is
     * not older than the highest accepted one, and terminates the worker within the provided
     * deadline.
     *
     * <p>An older final request is ignored for replacement and does not displace an already
     * accepted newer request.</p>
     */
    public boolean closeAndFlush(SaveRequest finalRequest, Duration timeout) {
        Objects.requireNonNull(timeout, "timeout");
        synchronized (monitor) {
            // A repeated close does not wait again; it only reports whether the writer is idle at
            // this moment.
            if (closing) return !workerRunning && pending == null;
            // With revision 9 already accepted, a final request of revision 8 is ignored and 9 is
            // still the one written.
            if (finalRequest != null && finalRequest.revision() >= highestAcceptedRevision) {
                highestAcceptedRevision = finalRequest.revision();
                pending = finalRequest;
            }
            // Set before the worker runs, so every later submit, including one made from a
            // listener callback, returns false.
            closing = true;
            if (pending != null && !workerRunning) {
                workerRunning = true;
                executor.execute(this::drain);
            }
        }
        // The termination wait below gets a full timeout of its own, so the whole call can block
        // for about twice the timeout.
        boolean idle = awaitIdle(timeout);
        executor.shutdown();
        try {
            // At least one millisecond is waited, so a zero timeout still gives an idle worker
            // thread a moment to exit.
            if (executor.awaitTermination(Math.max(1L, timeout.toMillis()), TimeUnit.MILLISECONDS)) {
                return idle;
            }
            // shutdownNow interrupts the worker, so a save still in progress may fail and be
            // reported through onFailure.
            executor.shutdownNow();
            return false;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
            return false;
        }
    }

    @Override
    public void close() {
        // Closes with no final snapshot, so only an already pending one is written, within thirty
        // seconds.
        closeAndFlush(null, Duration.ofSeconds(30));
    }

    private void drain() {
        while (true) {
            SaveRequest request;
            synchronized (monitor) {
                request = pending;
                // Clearing pending before writing lets submit queue a newer snapshot while this
                // one is being saved; the next pass picks it up.
                pending = null;
                // Clearing the flag and notifying in one locked step wakes awaitIdle only once
                // nothing is pending or running.
                if (request == null) { workerRunning = false; monitor.notifyAll(); return; }
            }
            try {
                // The write runs outside the lock, so submit never waits on disk I/O.
                persister.save(request.serializedYaml(), target, backupCount, logger);
                notifySuccess(request);
            } catch (IOException ioException) { notifyFailure(request, ioException); }
            catch (RuntimeException | LinkageError unexpected) {
                notifyFailure(request, new IOException("Unexpected asynchronous data writer failure", unexpected));
            }
        }
    }

    private void notifySuccess(SaveRequest request) {
        // Callback failures are only logged for the same reason: an exception leaving drain would
        // leave workerRunning stuck.
        try { listener.onSuccess(request); } catch (RuntimeException | LinkageError callbackFailure) {
            logger.log(Level.SEVERE, "DailyRewards data writer success callback failed for revision "
                    + request.revision(), callbackFailure);
        }
    }

    private void notifyFailure(SaveRequest request, IOException failure) {
        try { listener.onFailure(request, failure); } catch (RuntimeException | LinkageError callbackFailure) {
            logger.log(Level.SEVERE, "DailyRewards data writer failure callback failed for revision "
                    + request.revision(), callbackFailure);
        }
    }
}

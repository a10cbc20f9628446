package unnamed;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The JSON-lines logbook used when the operator database is not available: the log files, their
 * backups, and the single worker thread that every read and write of them runs on, so that no two
 * touch the files at once.
 */
public final class LogbookStore {
    public final File filesDir;
    public final File logDir;
    public final QsoLogStore logFile;
    public final JsonlBackupStore backupCache;
    public final ExecutorService executor;
    /** Counted down once the worker has finished its last task after close. */
    public final CountDownLatch closedLatch = new CountDownLatch(1);
    /** The worker thread, set by the thread factory when it starts. */
    public volatile Thread worker;

    public LogbookStore(File filesDir, File logDir) {
        this.filesDir = filesDir;
        this.logDir = logDir;
        this.logFile = new QsoLogStore(filesDir, "belleto-qso-log.jsonl");
        // The same backup directory and the same number of kept backups as the database path.
        this.backupCache = new JsonlBackupStore(filesDir, logDir, 80);
        this.executor = Executors.newSingleThreadExecutor(new LogbookThreadFactory(this));
    }

    /**
     * Runs the task on the worker and waits for its result. Called on the worker itself it runs at
     * once, as waiting there would never end. Unchecked failures pass through as they are; checked
     * ones and an interrupt end in IllegalStateException.
     */
    public Object runSync(Callable task) {
        if (Thread.currentThread() == worker) {
            try {
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("Logbook task failed.", e);
            }
        }
        try {
            return executor.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the logbook worker.", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("Logbook task failed.", cause);
        }
    }

    /**
     * Copies the QSO log into a new backup named after label and timestamp, on the worker. Returns
     * the backup, or null when there is no log yet or no backup name could be reserved.
     */
    public File backupFile(String label, String timestamp) {
        return (File) runSync(() -> {
            File source = (File) logFile.op;
            if (!source.exists()) {
                return null;
            }
            backupCache.ensureDirectory();
            File target = backupCache.allocateBackupFile("belleto-qso-log-" + ActivationUtils.sanitizeFileName(96, label, "backup")
                    + "-" + ActivationUtils.sanitizeFileName(96, timestamp, "unknown-time") + ".jsonl");
            if (target != null) {
                JsonlBackupStore.copyAtomically(source, target);
            }
            return target;
        });
    }

    /**
     * Lets queued tasks finish and takes no more. The latch opens after the last one, so a caller
     * can wait for the files to be quiet.
     */
    public void close() {
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(closedLatch::countDown);
        executor.shutdown();
    }
}

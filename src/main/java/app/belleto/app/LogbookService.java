/*
 * Wraps the QSO repository and backup store, running log mutations on one background thread.
 * delete, replace and clearNormal each back up the master log with a prefix, change the
 * repository, prune old backups and return the backup file, all inside one task so those steps
 * never interleave with other tasks on that thread. submit blocks the caller until the task ends
 * and rethrows the task's own exception. Loading, reading backups and direct backup or prune calls
 * run on the caller's thread.
 */
package app.belleto.app;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Serializes QSO-store mutations on a single background thread. */
final class LogbookService implements AutoCloseable {
    /**
     * Holds the backup file taken just before the change.
     */
    static final class MutationResult {
        final File backup;

        MutationResult(File backup) {
            this.backup = backup;
        }
    }

    /**
     * One thread runs tasks in submission order; its priority is one step below normal.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "logbook-store");
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
    });
    private final QsoLogRepository repository;
    private final AppBackupStore backups;

    LogbookService(File privateDir, File publicDir, String masterQsoLogFilename,
                   int maxBackups) {
        this(privateDir, publicDir, masterQsoLogFilename, maxBackups, null);
    }

    LogbookService(File privateDir, File publicDir, String masterQsoLogFilename,
                   int maxBackups, QsoLogRepository.Codec codec) {
        // A null codec selects the repository's default constructor.
        repository = codec == null
                ? new QsoLogRepository(privateDir, masterQsoLogFilename)
                : new QsoLogRepository(privateDir, masterQsoLogFilename, codec);
        backups = new AppBackupStore(privateDir, publicDir, maxBackups);
    }

    QsoLogRepository.LoadResult load() throws IOException {
        return repository.load();
    }

    /**
     * Runs on the caller's thread and hands whatever latestQsoLog returns straight to read.
     */
    ArrayList<QsoLogEntry> readLatestBackup() throws IOException {
        return repository.read(backups.latestQsoLog());
    }

    File latestBackup() {
        return backups.latestQsoLog();
    }

    MutationResult delete(QsoLogEntry target, String timestamp) throws Exception {
        return submit(() -> {
            // The backup comes first, so if it throws, the delete is never attempted.
            File backup = backupQso("pre-delete-qso", timestamp);
            repository.delete(target);
            prune();
            return new MutationResult(backup);
        });
    }

    MutationResult replace(QsoLogEntry target, QsoLogEntry replacement,
                           String timestamp) throws Exception {
        return submit(() -> {
            File backup = backupQso("pre-edit-qso", timestamp);
            repository.replace(target, replacement);
            prune();
            return new MutationResult(backup);
        });
    }

    MutationResult clearNormal(List<QsoLogEntry> retainedSafetyCopies,
                               String timestamp) throws Exception {
        return submit(() -> {
            File backup = backupQso("pre-clear-normal", timestamp);
            repository.replaceNormalWith(retainedSafetyCopies);
            prune();
            return new MutationResult(backup);
        });
    }

    /**
     * Waits for the write like the other mutations but takes no backup and does not prune.
     */
    void append(QsoLogEntry entry) throws Exception {
        submit(() -> {
            repository.append(entry);
            return null;
        });
    }

    int repairActivityCopies(List<QsoLogEntry> activityEntries) throws Exception {
        return submit(() -> repository.repairActivityCopies(activityEntries));
    }

    /**
     * Called directly it runs on the caller's thread; inside the mutation methods it runs on the
     * store thread.
     */
    File backupQso(String prefix, String timestamp) throws IOException {
        return backups.backupQsoLog(repository.masterFile(), prefix, timestamp);
    }

    File backupActivity(ActivitySession session, String prefix,
                        String timestamp) throws IOException {
        // A null session returns null without writing a backup.
        if (session == null) return null;
        return backups.backupActivityLog(
                repository.activityFile(session.kind, session.id),
                session.kind, session.id, prefix, timestamp);
    }

    File backupSession(String filename, String snapshot,
                       String reason, String timestamp) throws IOException {
        return backups.backupSession(filename, snapshot, reason, timestamp);
    }

    void writeAtomicText(File target, String content) throws IOException {
        backups.writeAtomicText(target, content);
    }

    List<File> prune() {
        return backups.prune();
    }

    /**
     * Queued on the same thread without waiting, so it runs in order with the blocking mutations.
     */
    void execute(Runnable command) {
        executor.execute(command);
    }

    <T> Future<T> submitAsync(Callable<T> task) {
        return executor.submit(task);
    }

    @Override
    public void close() {
        // Queued tasks still run, but new submissions are rejected by the executor.
        executor.shutdown();
    }

    /**
     * Unwraps ExecutionException so callers see the task's own exception; a non-Exception cause
     * such as an Error is wrapped in a RuntimeException. On interrupt the flag is restored and the
     * wait abandoned, while the task itself keeps running.
     */
    private <T> T submit(Callable<T> task) throws Exception {
        try {
            return executor.submit(task).get();
        } catch (ExecutionException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new RuntimeException(cause);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw ex;
        }
    }
}

package unnamed;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * Uploads the pending QSOs of the active QRZ logbook. The QRZ configuration (key and bound book)
 * changes only under lock; generation counts those changes, so a sync that overlaps a change
 * notices it. Results: 1 complete, 2 verification required, 3 retry, 4 authentication required,
 * 5 busy.
 */
public final class QrzConfigGuard {
    public static final ReentrantLock lock = new ReentrantLock();
    public static final AtomicLong generation = new AtomicLong();
    private static final AtomicLong nextLockId = new AtomicLong();

    public final LocalBookHolder sync;
    public final RuntimeServiceHub services;
    public final RuntimeServiceHub serviceHub;
    public final SettingsStore settings;
    public final Object events;
    public final Object errors;

    public QrzConfigGuard(LocalBookHolder sync, RuntimeServiceHub services, SettingsStore settings,
            Object events, Object errors) {
        this.sync = sync;
        this.services = services;
        this.serviceHub = services;
        this.settings = settings;
        this.events = events;
        this.errors = errors;
    }

    public static QrzConfigLease acquire() {
        lock.lock();
        return new QrzConfigLease(generation.get());
    }

    public static LockGuard acquireLock() {
        lock.lock();
        return new LockGuard(nextLockId.incrementAndGet());
    }

    /** Whether a sync can run now, without uploading anything. */
    public int validate(long now) {
        if (!lock.tryLock()) {
            return 5;
        }
        try {
            LocalBook book = sync.getActiveLogbook();
            if (book == null) {
                return 1;
            }
            if (settings.loadQrzLogbookKey().key.isEmpty()) {
                return 4;
            }
            return pendingRecords(book).isEmpty() ? 1 : 2;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends each pending QSO of the active book. A QSO QRZ refuses is blocked with the reason; a
     * failed request keeps it pending for a retry. A configuration change during the run stops
     * it with RETRY.
     */
    public int runSync(long now) {
        if (!lock.tryLock()) {
            return 5;
        }
        long startGeneration = generation.get();
        try {
            LocalBook book = sync.getActiveLogbook();
            if (book == null) {
                return 1;
            }
            String key = settings.loadQrzLogbookKey().key;
            if (key.isEmpty()) {
                report(errors, "QRZ_LOGBOOK|event=SYNC_SKIPPED|reason=no-key");
                return 4;
            }
            int result = 1;
            for (QrzSyncRecord record : pendingRecords(book)) {
                if (generation.get() != startGeneration) {
                    return 3;
                }
                try {
                    TrimmedText logId = (TrimmedText) new SwitchedCallback(7, this, record.adif).lookup(key);
                    sync.markAccepted(record, logId.text, now);
                    report(events, "QRZ_LOGBOOK|event=UPLOADED|qso=" + record.qsoId);
                } catch (ImportException e) {
                    if (e.getMessage() != null && e.getMessage().contains("rejected")) {
                        sync.markBlocked(record, record.remoteLogId, e.getMessage(), now);
                    } else {
                        sync.scheduleRetry(record, String.valueOf(e.getMessage()), true, now);
                        result = 3;
                    }
                    report(errors, "QRZ_LOGBOOK|event=UPLOAD_FAILED|qso=" + record.qsoId
                            + "|error=" + e.getClass().getSimpleName());
                }
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    private List<QrzSyncRecord> pendingRecords(LocalBook book) {
        List<QrzSyncRecord> pending = new java.util.ArrayList<>();
        for (Object o : sync.getRecordsFor(book.id)) {
            QrzSyncRecord record = (QrzSyncRecord) o;
            if ("PENDING".equals(record.state) && !record.adif.isEmpty()) {
                pending.add(record);
            }
        }
        return pending;
    }

    @SuppressWarnings("unchecked")
    private static void report(Object sink, String message) {
        if (sink instanceof Consumer) {
            ((Consumer<Object>) sink).accept(message);
        }
    }
}

package unnamed;

import app.belleto.app.QrzCacheDatabase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * QRZ Callbook station cache. Lookups are answered from memory; every record stored is sanitized,
 * kept in memory and written to the station cache database on a single writer thread, so the
 * lookup path never waits for the disk. Failures are only logged: the cache is an optimisation
 * and the callbook keeps working without it.
 */
public final class QrzCache implements MessageSession {
    /** Records kept in memory, least recently used dropped first. */
    private static final int MAX_RECORDS = 512;

    public final QrzCacheDatabase database;
    /** The station cache DAO of database. */
    public final AppSupport store;
    public final ActionConsumer3 logger;
    /** Runs the warm-up and other named background tasks. */
    public final SwitchedCallback scheduler;
    /** Single thread, so writes reach the database in the order they were made. */
    public final ExecutorService writer;
    private final LinkedHashMap<String, SanitizedRecord> records = new LinkedHashMap<>(64, 0.75f, true);
    private int pendingWrites;
    private long lastWriteMillis;

    public QrzCache(QrzCacheDatabase database, ActionConsumer3 logger, SwitchedCallback scheduler) {
        this.database = database;
        this.store = database.stationCacheDao();
        this.logger = logger;
        this.scheduler = scheduler;
        this.writer = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "qrz-cache-writer");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Hands message to the QRZ event log; a failing logger is not allowed to break the caller. */
    public static void log(ActionConsumer3 logger, String message) {
        if (logger == null) {
            return;
        }
        try {
            logger.accept(message);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    public static String key(String callsign) {
        return callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
    }

    /** The cached record for callsign, or null when there is none or it has expired. */
    @Override
    public QrzRecord createSession(String callsign) {
        String key = key(callsign);
        SanitizedRecord row;
        synchronized (records) {
            row = records.get(key);
            if (row != null && row.isExpired(System.currentTimeMillis())) {
                records.remove(key);
                row = null;
            }
        }
        return row == null ? null : toRecord(row);
    }

    /** Stores a looked-up record; records without a usable callsign or fetch time are dropped. */
    @Override
    public void release(QrzRecord record) {
        SanitizedRecord row = SanitizedRecord.sanitize(record);
        if (row == null) {
            return;
        }
        synchronized (records) {
            records.put(row.callsign, row);
            while (records.size() > MAX_RECORDS) {
                records.remove(records.keySet().iterator().next());
            }
            pendingWrites++;
        }
        // Step 0 queues the transaction on the writer; a rejected queue is logged there.
        new CacheWriteTask(this, row, 0).run();
    }

    /**
     * Trims the station cache database to the records kept in memory, then loads its unexpired
     * rows, oldest first, without replacing a record looked up in the meantime.
     */
    public void warm() {
        int excess = (Integer) DatabaseExecutor.perform(database, true, false, new DatabaseQuery3(12)) - MAX_RECORDS;
        if (excess > 0) {
            DatabaseExecutor.perform(database, false, true, new CacheTrimTask(excess, 2));
        }
        List<SanitizedRecord> rows = (List<SanitizedRecord>) DatabaseExecutor.perform(database, true, false, new DatabaseQuery3(11));
        long now = System.currentTimeMillis();
        synchronized (records) {
            for (SanitizedRecord row : rows) {
                if (!row.isExpired(now)) {
                    records.putIfAbsent(row.callsign, row);
                }
            }
        }
    }

    /** Called by the writer after a record's transaction returned. */
    public void onWriteFinished() {
        synchronized (records) {
            pendingWrites = Math.max(0, pendingWrites - 1);
            lastWriteMillis = System.currentTimeMillis();
        }
    }

    public int pendingWrites() {
        synchronized (records) {
            return pendingWrites;
        }
    }

    public long lastWriteMillis() {
        synchronized (records) {
            return lastWriteMillis;
        }
    }

    @Override
    public void close() {
        writer.shutdown();
    }

    private static QrzRecord toRecord(SanitizedRecord row) {
        return new QrzRecord(row.callsign, row.displayName, row.nickname, row.aliases, row.city,
                row.state, row.country, row.grid, row.county, row.dxcc, row.licenseClass,
                row.expirationDate, row.qslManager, row.eqsl, row.mailQsl, row.modifiedDate,
                row.fetchedAtMillis);
    }
}

package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Runs a DAO task against a database's connection, read-only or writing, in a transaction or not,
 * and returns what the task returns. The other names are the same call as the DAO code spells it.
 */
public final class DatabaseExecutor {
    /**
     * Stands for "the segment list is closed" where a segment lookup returns a segment or this;
     * compared by identity.
     */
    public static final Object noSegment = new ChannelSentinels.Marker("CLOSED");

    private DatabaseExecutor() {
    }

    /**
     * The task receives the connection as its input. With inTransaction set the task runs in one
     * transaction that is marked successful only when the task returns, so a task that throws
     * leaves nothing written. readOnly needs no separate path: a single connection serves both.
     */
    public static Object execute(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        if (database.closed) {
            throw new IllegalStateException("Database " + database.getClass().getSimpleName() + " is closed.");
        }
        Database connection = DatabaseWrapper.of(database.getOpenHelper().getWritableDatabase());
        if (!inTransaction) {
            return task.execute(connection);
        }
        database.beginTransaction();
        try {
            Object result = task.execute(connection);
            database.getOpenHelper().getWritableDatabase().setTransactionSuccessful();
            return result;
        } finally {
            database.endTransaction();
        }
    }

    public static Object run(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return execute(database, readOnly, inTransaction, task);
    }

    public static Object perform(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return execute(database, readOnly, inTransaction, task);
    }

    public static Object performBlocking(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return execute(database, readOnly, inTransaction, task);
    }

    public static Object runQuery(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return execute(database, readOnly, inTransaction, task);
    }

    public static Object runExclusive(Scheduler database, boolean readOnly, boolean inTransaction, Executable task) {
        return execute(database, readOnly, inTransaction, task);
    }

    /**
     * A station's queue state as one row of the station snapshot, for example
     * "queue:K1ABC|score:2|retries:1|heard:1700000000000|band:B20|mode:FT8|cq:CQ K1ABC FN42"; a
     * call the queue does not hold gives "queue:none|score:" and the score. The snapshot compares
     * rows, so any change of these values redraws the station.
     */
    public static String formatRow(RadioQso entry, int score) {
        if (entry == null) {
            return "queue:none|score:" + score;
        }
        return "queue:" + entry.callsign + "|score:" + score + "|retries:" + entry.retries
                + "|heard:" + entry.latestTimeMillis
                + "|band:" + (entry.band == null ? "" : entry.band.name())
                + "|mode:" + (entry.ftMode == null ? "" : entry.ftMode.label)
                + "|cq:" + (entry.cqText == null ? "" : entry.cqText);
    }

    /** Lower-case hex SHA-256 of a file's bytes, read in 64 KiB blocks. */
    public static String sha256File(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) {
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}

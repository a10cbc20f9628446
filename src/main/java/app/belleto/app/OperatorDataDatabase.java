/*
 * Abstract database that exposes two DAOs and builds one shared instance over operator-data.db.
 * The instance is built with a callback, the migration chain from version 1 to 31 and write-ahead
 * logging. createNamed builds the same configuration under another file name and does not keep the
 * result. The static helpers work on a DatabaseHandle directly. insertActivityReferences writes
 * the parsed reference list for one QSO side and program, and verifyQsoActivityReferences confirms
 * that each of those references is present exactly once. normalizeProgram folds the two known
 * program codes to upper case.
 */
package app.belleto.app;

import android.content.Context;
import android.database.Cursor;

import unnamed.DatabaseBuilder;
import unnamed.DatabaseHandle;
import unnamed.IndexedMigration;
import unnamed.JournalMode;
import unnamed.OperatorDao;
import unnamed.OperatorUtils;
import unnamed.RuntimeServiceHub;
import unnamed.Scheduler;
import unnamed.SpotSupport;
import unnamed.StationUtils;
import unnamed.VersionedMigration;
import unnamed.WatchRuleDao;

public abstract class OperatorDataDatabase extends Scheduler {
    /**
     * Volatile, so the unlocked read in getInstance sees only a fully built database published by
     * another thread.
     */
    public static volatile OperatorDataDatabase instance;

    public abstract OperatorDao operatorDao();

    public abstract WatchRuleDao watchRuleDao();

    /**
     * Double-checked locking. Once built, the instance is returned without locking and the context
     * is ignored, even if it is null. Only the first build takes the class lock and needs a
     * context.
     */
    public static OperatorDataDatabase getInstance(
            Context context) {
        OperatorDataDatabase result = instance;
        if (result != null) {
            return result;
        }
        synchronized (OperatorDataDatabase.class) {
            if (instance == null) {
                if (context == null) {
                    // A null context is rejected only when a build is actually needed.
                    throw new IllegalArgumentException("Context is required.");
                }
                // The application context is used so that the shared database does not hold on to
                // the caller's context.
                DatabaseBuilder builder = StationUtils.databaseBuilder(
                        context.getApplicationContext(),
                        OperatorDataDatabase.class,
                        "operator-data.db");
                builder.callback = new SpotSupport(1);
                // The chain must run step by step from 1 to 31 with no gaps. A new schema version
                // needs a new field added both here and in createNamed.
                builder.addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9,
                        MIGRATION_9_10,
                        MIGRATION_10_11,
                        MIGRATION_11_12,
                        MIGRATION_12_13,
                        MIGRATION_13_14,
                        MIGRATION_14_15,
                        MIGRATION_15_16,
                        MIGRATION_16_17,
                        MIGRATION_17_18,
                        MIGRATION_18_19,
                        MIGRATION_19_20,
                        MIGRATION_20_21,
                        MIGRATION_21_22,
                        MIGRATION_22_23,
                        MIGRATION_23_24,
                        MIGRATION_24_25,
                        MIGRATION_25_26,
                        MIGRATION_26_27,
                        MIGRATION_27_28,
                        MIGRATION_28_29,
                        MIGRATION_29_30,
                        MIGRATION_30_31);
                builder.journalMode =
                        JournalMode.WRITE_AHEAD_LOGGING;
                // instance is assigned only after build() returns, so readers never see a
                // half-configured database.
                instance = (OperatorDataDatabase) builder.build();
            }
            return instance;
        }
    }

    /**
     * The first two constructor arguments repeat the from and to versions in each field name. The
     * steps alternate between the two migration types.
     */
    public static final VersionedMigration MIGRATION_1_2 =
            new VersionedMigration(1, 2, 22);

    public static final IndexedMigration MIGRATION_2_3 =
            new IndexedMigration(2, 3, 3);

    public static final IndexedMigration MIGRATION_3_4 =
            new IndexedMigration(3, 4, 5);

    public static final IndexedMigration MIGRATION_4_5 =
            new IndexedMigration(4, 5, 6);

    public static final IndexedMigration MIGRATION_5_6 =
            new IndexedMigration(5, 6, 7);

    public static final IndexedMigration MIGRATION_6_7 =
            new IndexedMigration(6, 7, 8);

    public static final IndexedMigration MIGRATION_7_8 =
            new IndexedMigration(7, 8, 9);

    public static final IndexedMigration MIGRATION_8_9 =
            new IndexedMigration(8, 9, 10);

    public static final IndexedMigration MIGRATION_9_10 =
            new IndexedMigration(9, 10, 11);

    public static final VersionedMigration MIGRATION_10_11 =
            new VersionedMigration(10, 11, 12);

    public static final VersionedMigration MIGRATION_11_12 =
            new VersionedMigration(11, 12, 13);

    public static final VersionedMigration MIGRATION_12_13 =
            new VersionedMigration(12, 13, 14);

    public static final VersionedMigration MIGRATION_13_14 =
            new VersionedMigration(13, 14, 15);

    public static final VersionedMigration MIGRATION_14_15 =
            new VersionedMigration(14, 15, 16);

    public static final VersionedMigration MIGRATION_15_16 =
            new VersionedMigration(15, 16, 17);

    public static final VersionedMigration MIGRATION_16_17 =
            new VersionedMigration(16, 17, 18);

    public static final VersionedMigration MIGRATION_17_18 =
            new VersionedMigration(17, 18, 19);

    public static final VersionedMigration MIGRATION_18_19 =
            new VersionedMigration(18, 19, 20);

    public static final VersionedMigration MIGRATION_19_20 =
            new VersionedMigration(19, 20, 21);

    public static final VersionedMigration MIGRATION_20_21 =
            new VersionedMigration(20, 21, 23);

    public static final VersionedMigration MIGRATION_21_22 =
            new VersionedMigration(21, 22, 24);

    public static final VersionedMigration MIGRATION_22_23 =
            new VersionedMigration(22, 23, 25);

    public static final VersionedMigration MIGRATION_23_24 =
            new VersionedMigration(23, 24, 26);

    public static final VersionedMigration MIGRATION_24_25 =
            new VersionedMigration(24, 25, 27);

    public static final VersionedMigration MIGRATION_25_26 =
            new VersionedMigration(25, 26, 28);

    public static final VersionedMigration MIGRATION_26_27 =
            new VersionedMigration(26, 27, 29);

    public static final IndexedMigration MIGRATION_27_28 =
            new IndexedMigration(27, 28, 0);

    public static final IndexedMigration MIGRATION_28_29 =
            new IndexedMigration(28, 29, 1);

    public static final IndexedMigration MIGRATION_29_30 =
            new IndexedMigration(29, 30, 2);

    public static final IndexedMigration MIGRATION_30_31 =
            new IndexedMigration(30, 31, 4);

    /**
     * Throws unless the query's first column of the first row
     * is exactly 1.
     */
    public static void verifyActivationReferenceMigration(
            DatabaseHandle database, String sql,
            Object[] values) {
        // The cursor is closed by try-with-resources even when the check throws. With a COUNT
        // query this demands exactly one matching row: a count of 0 or 2 both throw, and so does
        // an empty result.
        try (Cursor cursor = database.query(
                new RuntimeServiceHub(sql, values))) {
            if (!cursor.moveToFirst()
                    || cursor.getLong(0) != 1L) {
                throw new IllegalStateException(
                        "Activation reference migration "
                                + "verification failed");
            }
        }
    }

    /**
     * For one QSO record, side and program, checks each reference parsed from the list. An empty
     * programId skips every check, and a null one throws before any query.
     */
    public static void verifyQsoActivityReferences(
            DatabaseHandle database,
            String qsoRecordId,
            String side,
            String programId,
            String references) {
        if (programId.isEmpty()) {
            return;
        }
        // One exact-match count per parsed reference, so a duplicated stored row fails the check
        // as surely as a missing one.
        for (String reference : OperatorUtils
                .parseCallsigns(references)) {
            verifyActivationReferenceMigration(
                    database,
                    "SELECT COUNT(*) FROM "
                            + "operator_qso_activity_"
                            + "references WHERE "
                            + "qsoRecordId = ? AND "
                            + "side = ? AND "
                            + "programId = ? AND "
                            + "reference = ?",
                    new Object[]{
                            qsoRecordId,
                            side,
                            programId,
                            reference});
        }
    }

    /**
     * Writes one row per parsed reference with an empty name. The ordinal counts from 0 in list
     * order and still advances when INSERT OR IGNORE skips a conflicting row, so gaps can appear.
     * A null jurisdiction is stored as an empty string. Unlike the verify helper, this one has no
     * empty-program guard.
     */
    public static void insertActivityReferences(
            DatabaseHandle database,
            String qsoRecordId,
            String side,
            String programId,
            String references,
            String jurisdiction) {
        int ordinal = 0;
        for (String reference : OperatorUtils
                .parseCallsigns(references)) {
            database.execute(
                    "INSERT OR IGNORE INTO "
                            + "operator_qso_activity_"
                            + "references (qsoRecordId, "
                            + "side, programId, reference, "
                            + "name, jurisdiction, "
                            + "ordinal) VALUES "
                            + "(?, ?, ?, ?, '', ?, ?)",
                    new Object[]{
                            qsoRecordId,
                            side,
                            programId,
                            reference,
                            jurisdiction == null
                                    ? ""
                                    : jurisdiction,
                            ordinal++});
        }
    }

    /**
     * Same builder settings as getInstance but under the given file name. Nothing here stores the
     * result, so each call yields a new database object.
     */
    public static OperatorDataDatabase createNamed(
            Context context,
            String name) {
        DatabaseBuilder builder = StationUtils.databaseBuilder(
                context.getApplicationContext(),
                OperatorDataDatabase.class,
                name);
        builder.callback = new SpotSupport(1);
        builder.addMigrations(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
                MIGRATION_7_8,
                MIGRATION_8_9,
                MIGRATION_9_10,
                MIGRATION_10_11,
                MIGRATION_11_12,
                MIGRATION_12_13,
                MIGRATION_13_14,
                MIGRATION_14_15,
                MIGRATION_15_16,
                MIGRATION_16_17,
                MIGRATION_17_18,
                MIGRATION_18_19,
                MIGRATION_19_20,
                MIGRATION_20_21,
                MIGRATION_21_22,
                MIGRATION_22_23,
                MIGRATION_23_24,
                MIGRATION_24_25,
                MIGRATION_25_26,
                MIGRATION_26_27,
                MIGRATION_27_28,
                MIGRATION_28_29,
                MIGRATION_29_30,
                MIGRATION_30_31);
        builder.journalMode =
                JournalMode.WRITE_AHEAD_LOGGING;
        return (OperatorDataDatabase) builder.build();
    }

    /**
     * Case-insensitive, so "pota" returns "POTA". Anything else, including null, returns an empty
     * string.
     */
    public static String normalizeProgram(String value) {
        if ("POTA".equalsIgnoreCase(value)) {
            return "POTA";
        }
        if ("SOTA".equalsIgnoreCase(value)) {
            return "SOTA";
        }
        return "";
    }
}

/*
 * Runs one SQL statement against the Database passed to execute, chosen by queryId, with argument
 * bound as parameter 1. execute switches on queryId and calls one private method per case. Any
 * queryId outside 0 to 28, negative values included, falls to the default case and reads ClubLog
 * history progress. Each method compiles its statement and binds. It then does one of four things:
 * fills a raw ArrayList row by row, maps one row to an object or null, reads a count or truth
 * value, or runs a write and returns either CallsignFormatter.finishWrite's result or null. Every
 * method closes its statement in a finally block, and a failure inside execute leaves through
 * sneakyThrow unwrapped. The task holds only its two final fields, so one instance can be executed
 * more than once, compiling a fresh statement each time.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Runs one of a fixed set of database statements, picked by queryId, with argument bound as its
 * first parameter.
 */
public final class SyncQueryTask implements Executable {

    /**
     * Chooses the statement in execute. Each of 0 to 28 maps to one method, and every other int
     * runs the default progress read. The number alone gives no hint of the result's type: it may
     * be a List, a single object or null, an Integer, a Boolean, or a write's result. A caller
     * must know which shape belongs to the id it passes.
     */
    public final int queryId;
    /**
     * The single input value. Most methods send a null argument through bindNull. An = comparison
     * against NULL is never true in SQL, so such a WHERE clause then matches nothing: lists come
     * back empty, single reads return null, counts are 0 and writes change no row.
     * loadQsosWithoutQrzSync is the reverse case, because its match sits inside NOT EXISTS.
     */
    public final String argument;

    /**
     * Stores both values exactly as given, with no range or null check. An unknown queryId or a
     * null argument only takes effect when execute runs.
     */
    public SyncQueryTask(int queryId, String argument) {
        this.queryId = queryId;
        this.argument = argument;
    }

    // queryId 27 - loadClublogHistoryReviews: up to three history review rows for one station, oldest first.
    private final Object loadClublogHistoryReviews(Object database) throws Exception {
        // LIMIT takes a second ? instead of a literal, and it is bound to 3 below. With five
        // review rows for one station, the three with the smallest recordedAtMillis are returned.
        // Rows with equal times are ordered by remoteFingerprint, so repeated calls return the
        // same three.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM clublog_history_reviews WHERE stationCallsign = ? ORDER BY recordedAtMillis, remoteFingerprint LIMIT ?");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            // A null station is bound as SQL NULL. stationCallsign = NULL is never true, so the
            // loop runs zero times and an empty list is returned rather than null.
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // Parameter 2 is the LIMIT. This constant alone sets how many review rows one call can
            // return: with 3, a station holding 10 rows still yields only its 3 oldest.
            sqlStatement.bindLong(2, 3L);
            // Column positions are resolved by name once, before the first step, and reused for
            // every row. This ties each field to its column name rather than to the order in which
            // SELECT * lists the columns.
            int _cursorIndexOfStationCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "stationCallsign");
            int _cursorIndexOfRemoteFingerprint = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteFingerprint");
            int _cursorIndexOfAccountFingerprint = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "accountFingerprint");
            int _cursorIndexOfRemoteAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteAdif");
            int _cursorIndexOfReason = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "reason");
            int _cursorIndexOfRecordedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "recordedAtMillis");
            // Raw list of ClublogHistoryReview objects. A station with no rows gives an empty
            // list, never null, so callers can iterate without a null check.
            ArrayList result = new ArrayList();
            // step moves to the next row and returns false once none is left, which ends the loop.
            // With the bound LIMIT of 3, the body runs at most three times.
            while (sqlStatement.step()) {
                ClublogHistoryReview _item;
                String stationCallsign;
                // Each text column is tested with isNull first. A SQL NULL becomes Java null, and
                // getString is only called on a non-null value. The same pattern repeats for every
                // String field in this class.
                if (sqlStatement.isNull(_cursorIndexOfStationCallsign)) {
                    stationCallsign = null;
                } else {
                    stationCallsign = sqlStatement.getString(_cursorIndexOfStationCallsign);
                }
                String remoteFingerprint;
                if (sqlStatement.isNull(_cursorIndexOfRemoteFingerprint)) {
                    remoteFingerprint = null;
                } else {
                    remoteFingerprint = sqlStatement.getString(_cursorIndexOfRemoteFingerprint);
                }
                String accountFingerprint;
                if (sqlStatement.isNull(_cursorIndexOfAccountFingerprint)) {
                    accountFingerprint = null;
                } else {
                    accountFingerprint = sqlStatement.getString(_cursorIndexOfAccountFingerprint);
                }
                String remoteAdif;
                if (sqlStatement.isNull(_cursorIndexOfRemoteAdif)) {
                    remoteAdif = null;
                } else {
                    remoteAdif = sqlStatement.getString(_cursorIndexOfRemoteAdif);
                }
                String reason;
                if (sqlStatement.isNull(_cursorIndexOfReason)) {
                    reason = null;
                } else {
                    reason = sqlStatement.getString(_cursorIndexOfReason);
                }
                // recordedAtMillis is read with getLong directly, with no isNull branch, unlike
                // the text columns above it.
                long recordedAtMillis = sqlStatement.getLong(_cursorIndexOfRecordedAtMillis);
                // The constructor takes the five strings in column order and ends with the
                // timestamp. Those five are all String, so a swapped pair would still compile.
                _item = new ClublogHistoryReview(stationCallsign, remoteFingerprint, accountFingerprint, remoteAdif, reason, recordedAtMillis);
                result.add(_item);
            }
            return result;
        } finally {
            // Runs on both the normal return and any exception from binding or reading. The
            // statement is closed before the list or the failure leaves the method.
            sqlStatement.close();
        }
    }

    // queryId 15 - loadClublogSyncsForStation: every ClubLog upload row for one station, oldest first.
    private final Object loadClublogSyncsForStation(Object database) throws Exception {
        // No LIMIT here, so every ClubLog row of the station is read into one list in memory. Rows
        // are ordered by qsoStartMillis, and qsoRecordId breaks ties, so two QSOs that start in
        // the same millisecond still come back in a fixed order.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM clublog_sync WHERE stationCallsign = ? ORDER BY qsoStartMillis, qsoRecordId");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                // With a null station the list comes back empty, since stationCallsign = NULL
                // matches no row.
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfQsoRecordId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoRecordId");
            int _cursorIndexOfStationCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "stationCallsign");
            // The state column feeds the local uploadState and the message column feeds
            // displayMessage. The Java names differ from the column names, so search by column
            // name when tracing a field.
            int _cursorIndexOfState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "state");
            int _cursorIndexOfMessage = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "message");
            int _cursorIndexOfUploadAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "uploadAdif");
            int _cursorIndexOfRemoteAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteAdif");
            int _cursorIndexOfQsoStartMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int _cursorIndexOfUpdatedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "updatedAtMillis");
            // Filled in query order. It is never null: an unknown station leaves it empty.
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                ClublogSyncRecord _item;
                String qsoRecordId;
                if (sqlStatement.isNull(_cursorIndexOfQsoRecordId)) {
                    qsoRecordId = null;
                } else {
                    qsoRecordId = sqlStatement.getString(_cursorIndexOfQsoRecordId);
                }
                String stationCallsign;
                if (sqlStatement.isNull(_cursorIndexOfStationCallsign)) {
                    stationCallsign = null;
                } else {
                    stationCallsign = sqlStatement.getString(_cursorIndexOfStationCallsign);
                }
                String uploadState;
                if (sqlStatement.isNull(_cursorIndexOfState)) {
                    uploadState = null;
                } else {
                    uploadState = sqlStatement.getString(_cursorIndexOfState);
                }
                String displayMessage;
                if (sqlStatement.isNull(_cursorIndexOfMessage)) {
                    displayMessage = null;
                } else {
                    displayMessage = sqlStatement.getString(_cursorIndexOfMessage);
                }
                String uploadAdif;
                if (sqlStatement.isNull(_cursorIndexOfUploadAdif)) {
                    uploadAdif = null;
                } else {
                    uploadAdif = sqlStatement.getString(_cursorIndexOfUploadAdif);
                }
                String remoteAdif;
                if (sqlStatement.isNull(_cursorIndexOfRemoteAdif)) {
                    remoteAdif = null;
                } else {
                    remoteAdif = sqlStatement.getString(_cursorIndexOfRemoteAdif);
                }
                // Both timestamps are read with getLong without an isNull test, unlike the six
                // text columns.
                long qsoStartMillis = sqlStatement.getLong(_cursorIndexOfQsoStartMillis);
                long updatedAtMillis = sqlStatement.getLong(_cursorIndexOfUpdatedAtMillis);
                // ClublogSyncRecord takes the two timestamps before uploadAdif and remoteAdif, not
                // in column order. Swapping uploadAdif and remoteAdif would still compile because
                // both are String, so argument position is the only thing keeping them apart.
                _item = new ClublogSyncRecord(qsoRecordId, stationCallsign, uploadState, displayMessage, qsoStartMillis, updatedAtMillis, uploadAdif, remoteAdif);
                result.add(_item);
            }
            return result;
        } finally {
            // Closes the statement whether the list was built or a read failed part way.
            sqlStatement.close();
        }
    }

    // queryId 24 - loadQrzLogbookBook: one QRZ logbook book row by book ID.
    private final Object loadQrzLogbookBook(Object database) throws Exception {
        // LIMIT 1 caps the result at one row, so a single step is enough to choose between a
        // LocalBook and null.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM qrz_logbook_books WHERE bookId = ? LIMIT 1");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfBookId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "bookId");
            int _cursorIndexOfOwnerCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "ownerCallsign");
            int _cursorIndexOfName = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "name");
            int _cursorIndexOfStartDate = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "startDate");
            int _cursorIndexOfEndDate = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "endDate");
            // enabled and baselineComplete hold integers and are turned into booleans below.
            int _cursorIndexOfEnabled = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "enabled");
            int _cursorIndexOfBaselineComplete = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "baselineComplete");
            int _cursorIndexOfValidatedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "validatedAtMillis");
            int _cursorIndexOfLastVerifiedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "lastVerifiedAtMillis");
            int _cursorIndexOfHistoryNextLogId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "historyNextLogId");
            // Assigned in exactly one of the two branches that follow: the found branch builds a
            // LocalBook, the other sets null.
            LocalBook _result;
            // One step only. If a row exists its fields are read; otherwise the method returns
            // null, and callers must handle a missing book.
            if (sqlStatement.step()) {
                String bookId;
                if (sqlStatement.isNull(_cursorIndexOfBookId)) {
                    bookId = null;
                } else {
                    bookId = sqlStatement.getString(_cursorIndexOfBookId);
                }
                String ownerCallsign;
                if (sqlStatement.isNull(_cursorIndexOfOwnerCallsign)) {
                    ownerCallsign = null;
                } else {
                    ownerCallsign = sqlStatement.getString(_cursorIndexOfOwnerCallsign);
                }
                String name;
                if (sqlStatement.isNull(_cursorIndexOfName)) {
                    name = null;
                } else {
                    name = sqlStatement.getString(_cursorIndexOfName);
                }
                String startDate;
                if (sqlStatement.isNull(_cursorIndexOfStartDate)) {
                    startDate = null;
                } else {
                    startDate = sqlStatement.getString(_cursorIndexOfStartDate);
                }
                String endDate;
                if (sqlStatement.isNull(_cursorIndexOfEndDate)) {
                    endDate = null;
                } else {
                    endDate = sqlStatement.getString(_cursorIndexOfEndDate);
                }
                // The cast to int keeps only the low 32 bits before the != 0 test. A stored 1 or 2
                // reads as true, 0 reads as false, and a stored 4294967296 (2^32) also reads as
                // false because its low 32 bits are zero.
                boolean _tmpEnabled = (int) sqlStatement.getLong(_cursorIndexOfEnabled) != 0;
                boolean _tmpBaselineComplete = (int) sqlStatement.getLong(_cursorIndexOfBaselineComplete) != 0;
                // The three long fields are read with getLong and no isNull test.
                long validatedAtMillis = sqlStatement.getLong(_cursorIndexOfValidatedAtMillis);
                long lastVerifiedAtMillis = sqlStatement.getLong(_cursorIndexOfLastVerifiedAtMillis);
                long historyNextLogId = sqlStatement.getLong(_cursorIndexOfHistoryNextLogId);
                // Ten fields go into LocalBook in column order: five strings, two flags, three
                // longs.
                _result = new LocalBook(bookId, ownerCallsign, name, startDate, endDate, _tmpEnabled, _tmpBaselineComplete, validatedAtMillis, lastVerifiedAtMillis, historyNextLogId);
            } else {
                // No row for this bookId, a null bookId included, gives null rather than an
                // exception.
                _result = null;
            }
            return _result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 19 - loadUnmatchedQrzSyncs: QRZ sync rows of one book whose QSO row no longer exists.
    private final Object loadUnmatchedQrzSyncs(Object database) throws Exception {
        // The LEFT JOIN keeps every sync row of the book. Sync rows whose qsoRecordId has no
        // operator_qsos row get NULL for q.id, and the IS NULL filter keeps only those. For
        // example, with sync rows for QSOs A and B and only A still in operator_qsos, only B's row
        // is returned. Selecting s.* keeps operator_qsos columns out of the result, so the name
        // lookups below see only sync-table names.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT s.* FROM qrz_logbook_sync s LEFT JOIN operator_qsos q ON q.id = s.qsoRecordId WHERE s.bookId = ? AND q.id IS NULL ORDER BY s.qsoStartMillis, s.qsoRecordId");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                // A null book ID fails s.bookId = ? for every row, so the list comes back empty.
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // Thirteen columns are resolved once, and QrzSyncRecord is built from all of them.
            int _cursorIndexOfQsoRecordId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoRecordId");
            int _cursorIndexOfBookId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "bookId");
            int _cursorIndexOfState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "state");
            int _cursorIndexOfRemoteLogId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteLogId");
            int _cursorIndexOfReasonCode = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "reasonCode");
            int _cursorIndexOfReasonText = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "reasonText");
            int _cursorIndexOfUploadAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "uploadAdif");
            int _cursorIndexOfIdentityJson = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "identityJson");
            int _cursorIndexOfRemoteAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteAdif");
            int _cursorIndexOfQsoStartMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int _cursorIndexOfInsertAttempted = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "insertAttempted");
            int _cursorIndexOfAttemptCount = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "attemptCount");
            int _cursorIndexOfUpdatedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "updatedAtMillis");
            // Collects the orphaned sync rows in the ORDER BY order, qsoStartMillis then
            // qsoRecordId.
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                QrzSyncRecord _item;
                String qsoRecordId;
                if (sqlStatement.isNull(_cursorIndexOfQsoRecordId)) {
                    qsoRecordId = null;
                } else {
                    qsoRecordId = sqlStatement.getString(_cursorIndexOfQsoRecordId);
                }
                String bookId;
                if (sqlStatement.isNull(_cursorIndexOfBookId)) {
                    bookId = null;
                } else {
                    bookId = sqlStatement.getString(_cursorIndexOfBookId);
                }
                String uploadState;
                if (sqlStatement.isNull(_cursorIndexOfState)) {
                    uploadState = null;
                } else {
                    uploadState = sqlStatement.getString(_cursorIndexOfState);
                }
                String remoteLogId;
                if (sqlStatement.isNull(_cursorIndexOfRemoteLogId)) {
                    remoteLogId = null;
                } else {
                    remoteLogId = sqlStatement.getString(_cursorIndexOfRemoteLogId);
                }
                String reasonCode;
                if (sqlStatement.isNull(_cursorIndexOfReasonCode)) {
                    reasonCode = null;
                } else {
                    reasonCode = sqlStatement.getString(_cursorIndexOfReasonCode);
                }
                String reasonText;
                if (sqlStatement.isNull(_cursorIndexOfReasonText)) {
                    reasonText = null;
                } else {
                    reasonText = sqlStatement.getString(_cursorIndexOfReasonText);
                }
                String uploadAdif;
                if (sqlStatement.isNull(_cursorIndexOfUploadAdif)) {
                    uploadAdif = null;
                } else {
                    uploadAdif = sqlStatement.getString(_cursorIndexOfUploadAdif);
                }
                String identityJson;
                if (sqlStatement.isNull(_cursorIndexOfIdentityJson)) {
                    identityJson = null;
                } else {
                    identityJson = sqlStatement.getString(_cursorIndexOfIdentityJson);
                }
                String remoteAdif;
                if (sqlStatement.isNull(_cursorIndexOfRemoteAdif)) {
                    remoteAdif = null;
                } else {
                    remoteAdif = sqlStatement.getString(_cursorIndexOfRemoteAdif);
                }
                long qsoStartMillis = sqlStatement.getLong(_cursorIndexOfQsoStartMillis);
                // insertAttempted uses the same int-cast nonzero test as the other flags in this
                // class.
                boolean _tmpInsertAttempted = (int) sqlStatement.getLong(_cursorIndexOfInsertAttempted) != 0;
                // attemptCount is narrowed from long to int. A stored value above
                // Integer.MAX_VALUE wraps: 2147483648 becomes -2147483648.
                int attemptCount = (int) sqlStatement.getLong(_cursorIndexOfAttemptCount);
                long updatedAtMillis = sqlStatement.getLong(_cursorIndexOfUpdatedAtMillis);
                // QrzSyncRecord takes qsoStartMillis, the insertAttempted flag, attemptCount and
                // updatedAtMillis ahead of uploadAdif, identityJson and remoteAdif. The three
                // trailing strings share a type, so only their position keeps them apart.
                _item = new QrzSyncRecord(qsoRecordId, bookId, uploadState, remoteLogId, reasonCode, reasonText, qsoStartMillis, _tmpInsertAttempted, attemptCount, updatedAtMillis, uploadAdif, identityJson, remoteAdif);
                result.add(_item);
            }
            // The list keeps the database order, so the first element is the orphan with the
            // earliest qsoStartMillis.
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 21 - deleteQsoActivityReferences: removes the activity references of one QSO.
    private final Object deleteQsoActivityReferences(Object database) throws Exception {
        Database db = (Database) database;
        // Deletes every row with this qsoRecordId, however many there are. Zero matching rows is
        // not an error.
        SqlStatement sqlStatement = db.compileStatement("DELETE FROM operator_qso_activity_references WHERE qsoRecordId = ?");
        String argument = this.argument;
        // The bind sits inside try, so a failing bind still reaches close in the finally block.
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // A DELETE yields no rows, so one step runs it to completion. Its boolean result is
            // not used.
            sqlStatement.step();
            // finishWrite runs on the same Database before the finally block closes the statement.
            // Whatever it returns becomes execute's result for queryId 21.
            return CallsignFormatter.finishWrite(db);
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 22 - clearCompletedQsoLinks: unlinks a QSO from the transactions that completed it and marks them as log-deleted.
    private final Object clearCompletedQsoLinks(Object database) throws Exception {
        Database db = (Database) database;
        // Matches on completedQsoId and then clears that same column. A second run with the same
        // ID therefore finds no row, because completedQsoId is already NULL. logDeleted is set to
        // 1 on exactly the rows that lose their link and on no others.
        SqlStatement sqlStatement = db.compileStatement("UPDATE operator_qso_transactions SET completedQsoId = NULL, logDeleted = 1 WHERE completedQsoId = ?");
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // One step applies the UPDATE to every matching transaction row at once. No count of
            // changed rows is read back here.
            sqlStatement.step();
            // The write result for queryId 22 comes from finishWrite, not from the UPDATE itself.
            return CallsignFormatter.finishWrite(db);
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 10 - countOperatorQsos: number of QSO rows with this id.
    private final Object countOperatorQsos(Object database) throws Exception {
        // COUNT(*) counts the rows whose id equals the argument. The result exceeds 1 only if id
        // values repeat, which this code neither assumes nor prevents.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT COUNT(*) FROM operator_qsos WHERE id = ?");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // An aggregate without GROUP BY yields one row even when nothing matches, so step
            // normally returns true and column 0 holds the count. The 0 fallback covers step
            // returning false. The long is narrowed to int and boxed, so execute returns an
            // Integer for queryId 10.
            Integer result = sqlStatement.step() ? (int) sqlStatement.getLong(0) : 0;
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 23 - loadBlockedClublogSyncsNeedingReview: ClubLog rows blocked with the identity-review message.
    private final Object loadBlockedClublogSyncsNeedingReview(Object database) throws Exception {
        // Two parameters: the station and the exact message text. LIMIT 256 is written into the
        // SQL itself, so one call returns at most 256 rows even if more are blocked with this
        // message.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM clublog_sync WHERE stationCallsign = ? AND state = 'BLOCKED' AND message = ? ORDER BY qsoStartMillis, qsoRecordId LIMIT 256");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                // A null station gives an empty list, whatever the message.
                sqlStatement.bindString(1, argument);
            }
            // Bound as parameter 2 and compared with =, so only rows whose message equals this
            // text exactly are selected. A row with the same words in another case, or with a
            // trailing space, is left out. Changing this text changes which rows match.
            sqlStatement.bindString(2, "Saved ClubLog upload identity needs review.");
            int _cursorIndexOfQsoRecordId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoRecordId");
            int _cursorIndexOfStationCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "stationCallsign");
            int _cursorIndexOfState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "state");
            int _cursorIndexOfMessage = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "message");
            int _cursorIndexOfUploadAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "uploadAdif");
            int _cursorIndexOfRemoteAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteAdif");
            int _cursorIndexOfQsoStartMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int _cursorIndexOfUpdatedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "updatedAtMillis");
            // Holds up to 256 ClublogSyncRecord objects.
            ArrayList result = new ArrayList();
            // Rows come with the earliest qsoStartMillis first, and qsoRecordId breaks ties.
            while (sqlStatement.step()) {
                ClublogSyncRecord _item;
                String qsoRecordId;
                if (sqlStatement.isNull(_cursorIndexOfQsoRecordId)) {
                    qsoRecordId = null;
                } else {
                    qsoRecordId = sqlStatement.getString(_cursorIndexOfQsoRecordId);
                }
                String stationCallsign;
                if (sqlStatement.isNull(_cursorIndexOfStationCallsign)) {
                    stationCallsign = null;
                } else {
                    stationCallsign = sqlStatement.getString(_cursorIndexOfStationCallsign);
                }
                String uploadState;
                if (sqlStatement.isNull(_cursorIndexOfState)) {
                    uploadState = null;
                } else {
                    uploadState = sqlStatement.getString(_cursorIndexOfState);
                }
                String displayMessage;
                if (sqlStatement.isNull(_cursorIndexOfMessage)) {
                    displayMessage = null;
                } else {
                    displayMessage = sqlStatement.getString(_cursorIndexOfMessage);
                }
                String uploadAdif;
                if (sqlStatement.isNull(_cursorIndexOfUploadAdif)) {
                    uploadAdif = null;
                } else {
                    uploadAdif = sqlStatement.getString(_cursorIndexOfUploadAdif);
                }
                String remoteAdif;
                if (sqlStatement.isNull(_cursorIndexOfRemoteAdif)) {
                    remoteAdif = null;
                } else {
                    remoteAdif = sqlStatement.getString(_cursorIndexOfRemoteAdif);
                }
                long qsoStartMillis = sqlStatement.getLong(_cursorIndexOfQsoStartMillis);
                long updatedAtMillis = sqlStatement.getLong(_cursorIndexOfUpdatedAtMillis);
                // Built with the same argument order as the other ClubLog readers: two timestamps,
                // then uploadAdif and remoteAdif.
                _item = new ClublogSyncRecord(qsoRecordId, stationCallsign, uploadState, displayMessage, qsoStartMillis, updatedAtMillis, uploadAdif, remoteAdif);
                result.add(_item);
            }
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 5 - loadCallsignHashSnapshot: one callsign hash cache row by callsign.
    private final Object loadCallsignHashSnapshot(Object database) throws Exception {
        // Reads the cache row for one callsign. LIMIT 1 means at most one step.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM callsign_hash_cache WHERE callsign = ? LIMIT 1");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "callsign");
            int _cursorIndexOfLearnedOrder = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "learnedOrder");
            LabelledTimestamp _result;
            // Only callsign and learnedOrder are mapped. If SELECT * returns other columns, they
            // are ignored.
            if (sqlStatement.step()) {
                String callsign;
                if (sqlStatement.isNull(_cursorIndexOfCallsign)) {
                    callsign = null;
                } else {
                    callsign = sqlStatement.getString(_cursorIndexOfCallsign);
                }
                // learnedOrder is read with getLong and goes first to LabelledTimestamp, ahead of
                // the callsign, so the constructor order is the reverse of the column order.
                long _tmpLearnedOrder = sqlStatement.getLong(_cursorIndexOfLearnedOrder);
                _result = new LabelledTimestamp(_tmpLearnedOrder, callsign);
            } else {
                // An unknown callsign, or a null one, gives null.
                _result = null;
            }
            return _result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 14 - clearClublogHistoryProgress: removes the history download progress of one ClubLog station.
    private final Object clearClublogHistoryProgress(Object database) throws Exception {
        Database db = (Database) database;
        // Deletes the progress row of one station. Afterwards the default case of execute returns
        // null for that station until a new row exists.
        SqlStatement sqlStatement = db.compileStatement("DELETE FROM clublog_history_progress WHERE stationCallsign = ?");
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // One step runs the DELETE whether it removes one row or none.
            sqlStatement.step();
            // Same write ending as the other deletes: finishWrite's result is returned before
            // close.
            return CallsignFormatter.finishWrite(db);
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 13 - loadLotwSyncs: every LoTW upload row for one station, oldest first.
    private final Object loadLotwSyncs(Object database) throws Exception {
        // Every LoTW row of the station, ordered by start time and then by qsoRecordId. There is
        // no LIMIT, so the whole set is held in one list.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM lotw_sync WHERE stationCallsign = ? ORDER BY qsoStartMillis, qsoRecordId");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            sqlStatement.bindString(1, argument);
            int _cursorIndexOfQsoRecordId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoRecordId");
            int _cursorIndexOfStationCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "stationCallsign");
            int _cursorIndexOfState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "state");
            int _cursorIndexOfMessage = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "message");
            // contactJson exists only in the LoTW rows read here. It is passed near the end of the
            // SweepStatus arguments.
            int _cursorIndexOfContactJson = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactJson");
            int _cursorIndexOfRemoteAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteAdif");
            int _cursorIndexOfQsoStartMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int _cursorIndexOfUpdatedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "updatedAtMillis");
            int _cursorIndexOfAttemptCount = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "attemptCount");
            // Raw list of SweepStatus objects, in query order.
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                SweepStatus _item;
                String qsoRecordId;
                if (sqlStatement.isNull(_cursorIndexOfQsoRecordId)) {
                    qsoRecordId = null;
                } else {
                    qsoRecordId = sqlStatement.getString(_cursorIndexOfQsoRecordId);
                }
                String stationCallsign;
                if (sqlStatement.isNull(_cursorIndexOfStationCallsign)) {
                    stationCallsign = null;
                } else {
                    stationCallsign = sqlStatement.getString(_cursorIndexOfStationCallsign);
                }
                String uploadState;
                if (sqlStatement.isNull(_cursorIndexOfState)) {
                    uploadState = null;
                } else {
                    uploadState = sqlStatement.getString(_cursorIndexOfState);
                }
                String displayMessage;
                if (sqlStatement.isNull(_cursorIndexOfMessage)) {
                    displayMessage = null;
                } else {
                    displayMessage = sqlStatement.getString(_cursorIndexOfMessage);
                }
                String contactJson;
                if (sqlStatement.isNull(_cursorIndexOfContactJson)) {
                    contactJson = null;
                } else {
                    contactJson = sqlStatement.getString(_cursorIndexOfContactJson);
                }
                String remoteAdif;
                if (sqlStatement.isNull(_cursorIndexOfRemoteAdif)) {
                    remoteAdif = null;
                } else {
                    remoteAdif = sqlStatement.getString(_cursorIndexOfRemoteAdif);
                }
                long qsoStartMillis = sqlStatement.getLong(_cursorIndexOfQsoStartMillis);
                long updatedAtMillis = sqlStatement.getLong(_cursorIndexOfUpdatedAtMillis);
                // attemptCount is narrowed to int like the other counters, so values above
                // Integer.MAX_VALUE wrap.
                int attemptCount = (int) sqlStatement.getLong(_cursorIndexOfAttemptCount);
                // SweepStatus takes attemptCount right after the two timestamps, with contactJson
                // and remoteAdif last. Both are String, so swapping them would compile and
                // silently mix the fields.
                _item = new SweepStatus(qsoRecordId, stationCallsign, uploadState, displayMessage, qsoStartMillis, updatedAtMillis, attemptCount, contactJson, remoteAdif);
                result.add(_item);
            }
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 18 - loadPendingLotwSyncs: up to 16 pending LoTW rows for one station, oldest first.
    private final Object loadPendingLotwSyncs(Object database) throws Exception {
        // Same mapping as loadLotwSyncs, narrowed to state 'PENDING' and capped at 16 rows by a
        // literal LIMIT. With 40 pending rows, the 16 with the earliest qsoStartMillis are
        // returned and the other 24 are not part of this call's result.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM lotw_sync WHERE stationCallsign = ? AND state = 'PENDING' ORDER BY qsoStartMillis, qsoRecordId LIMIT 16");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                // The station is the only bound value; the state and the limit are fixed in the
                // SQL text.
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfQsoRecordId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoRecordId");
            int _cursorIndexOfStationCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "stationCallsign");
            int _cursorIndexOfState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "state");
            int _cursorIndexOfMessage = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "message");
            int _cursorIndexOfContactJson = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactJson");
            int _cursorIndexOfRemoteAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteAdif");
            int _cursorIndexOfQsoStartMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int _cursorIndexOfUpdatedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "updatedAtMillis");
            int _cursorIndexOfAttemptCount = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "attemptCount");
            // Never longer than 16 entries because of the LIMIT.
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                SweepStatus _item;
                String qsoRecordId;
                if (sqlStatement.isNull(_cursorIndexOfQsoRecordId)) {
                    qsoRecordId = null;
                } else {
                    qsoRecordId = sqlStatement.getString(_cursorIndexOfQsoRecordId);
                }
                String stationCallsign;
                if (sqlStatement.isNull(_cursorIndexOfStationCallsign)) {
                    stationCallsign = null;
                } else {
                    stationCallsign = sqlStatement.getString(_cursorIndexOfStationCallsign);
                }
                String uploadState;
                if (sqlStatement.isNull(_cursorIndexOfState)) {
                    uploadState = null;
                } else {
                    uploadState = sqlStatement.getString(_cursorIndexOfState);
                }
                String displayMessage;
                if (sqlStatement.isNull(_cursorIndexOfMessage)) {
                    displayMessage = null;
                } else {
                    displayMessage = sqlStatement.getString(_cursorIndexOfMessage);
                }
                String contactJson;
                if (sqlStatement.isNull(_cursorIndexOfContactJson)) {
                    contactJson = null;
                } else {
                    contactJson = sqlStatement.getString(_cursorIndexOfContactJson);
                }
                String remoteAdif;
                if (sqlStatement.isNull(_cursorIndexOfRemoteAdif)) {
                    remoteAdif = null;
                } else {
                    remoteAdif = sqlStatement.getString(_cursorIndexOfRemoteAdif);
                }
                long qsoStartMillis = sqlStatement.getLong(_cursorIndexOfQsoStartMillis);
                long updatedAtMillis = sqlStatement.getLong(_cursorIndexOfUpdatedAtMillis);
                int attemptCount = (int) sqlStatement.getLong(_cursorIndexOfAttemptCount);
                // Identical construction to loadLotwSyncs, so both methods yield SweepStatus lists
                // with the same field layout.
                _item = new SweepStatus(qsoRecordId, stationCallsign, uploadState, displayMessage, qsoStartMillis, updatedAtMillis, attemptCount, contactJson, remoteAdif);
                result.add(_item);
            }
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 9 - countPendingQsos: number of pending QSO rows for one QSO record ID.
    private final Object countPendingQsos(Object database) throws Exception {
        // Counts rows in operator_pending_qsos tied to one QSO record. 0 means none, and a null
        // argument also gives 0 because qsoRecordId = NULL matches nothing.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT COUNT(*) FROM operator_pending_qsos WHERE qsoRecordId = ?");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // Same count pattern as countOperatorQsos: one aggregate row, column 0, narrowed to
            // int and boxed as Integer.
            Integer result = sqlStatement.step() ? (int) sqlStatement.getLong(0) : 0;
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 8 - loadQsosWithoutQrzSync: every QSO that has no QRZ sync row in one book, oldest first.
    private final Object loadQsosWithoutQrzSync(Object database) throws Exception {
        // Correlated NOT EXISTS: for each QSO q, the inner query looks for a sync row in the bound
        // book, and q is kept only if none exists. With QSOs A, B and C and sync rows in book X
        // for A only, binding X returns B and C. The book ID sits inside the subquery, so a null
        // argument makes the inner match fail for every q and every QSO is returned.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT q.* FROM operator_qsos q WHERE NOT EXISTS (SELECT 1 FROM qrz_logbook_sync s WHERE s.qsoRecordId = q.id AND s.bookId = ?) ORDER BY q.qsoStartMillis, q.id");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // All 34 columns passed to StoredQso are resolved by name before the loop and reused
            // for each row.
            int _cursorIndexOfId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "id");
            int _cursorIndexOfImportIdentity = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "importIdentity");
            int _cursorIndexOfCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "callsign");
            int _cursorIndexOfQsoStartMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int _cursorIndexOfQsoEndMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoEndMillis");
            int _cursorIndexOfContactEstablishedMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactEstablishedMillis");
            int _cursorIndexOfContactTimeSource = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactTimeSource");
            int _cursorIndexOfMode = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "mode");
            int _cursorIndexOfAdifMode = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "adifMode");
            int _cursorIndexOfAdifSubmode = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "adifSubmode");
            int _cursorIndexOfLoggedBand = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "loggedBand");
            int _cursorIndexOfBand = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "band");
            int _cursorIndexOfFrequencyHz = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "frequencyHz");
            int _cursorIndexOfGridSquare = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "gridSquare");
            int _cursorIndexOfMyGridSquare = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "myGridSquare");
            int _cursorIndexOfRstSent = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "rstSent");
            int _cursorIndexOfRstReceived = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "rstReceived");
            int _cursorIndexOfContactState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactState");
            int _cursorIndexOfContactCounty = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactCounty");
            int _cursorIndexOfContactCountry = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactCountry");
            int _cursorIndexOfContactDxcc = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactDxcc");
            int _cursorIndexOfStationCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "stationCallsign");
            int _cursorIndexOfTheirPotaPark = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirPotaPark");
            int _cursorIndexOfTheirPotaActivator = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirPotaActivator");
            int _cursorIndexOfActivityKind = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "activityKind");
            int _cursorIndexOfActivitySessionId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "activitySessionId");
            int _cursorIndexOfMyActivityReference = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "myActivityReference");
            int _cursorIndexOfMyPotaLocation = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "myPotaLocation");
            int _cursorIndexOfTheirSotaSummit = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirSotaSummit");
            int _cursorIndexOfTheirPotaLocation = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirPotaLocation");
            int _cursorIndexOfTheirSotaActivator = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirSotaActivator");
            int _cursorIndexOfIncludePotaReferenceInComment = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "includePotaReferenceInComment");
            int _cursorIndexOfImported = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "imported");
            int _cursorIndexOfLocalCommitMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "localCommitMillis");
            // Can grow to the whole operator_qsos table, since the query has no LIMIT.
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                StoredQso _item;
                String id;
                if (sqlStatement.isNull(_cursorIndexOfId)) {
                    id = null;
                } else {
                    id = sqlStatement.getString(_cursorIndexOfId);
                }
                String importIdentity;
                if (sqlStatement.isNull(_cursorIndexOfImportIdentity)) {
                    importIdentity = null;
                } else {
                    importIdentity = sqlStatement.getString(_cursorIndexOfImportIdentity);
                }
                String callsign;
                if (sqlStatement.isNull(_cursorIndexOfCallsign)) {
                    callsign = null;
                } else {
                    callsign = sqlStatement.getString(_cursorIndexOfCallsign);
                }
                // Time and frequency columns use getLong without an isNull test, while each text
                // column gets the null check.
                long qsoStartMillis = sqlStatement.getLong(_cursorIndexOfQsoStartMillis);
                long qsoEndMillis = sqlStatement.getLong(_cursorIndexOfQsoEndMillis);
                long contactEstablishedMillis = sqlStatement.getLong(_cursorIndexOfContactEstablishedMillis);
                String contactTimeSource;
                if (sqlStatement.isNull(_cursorIndexOfContactTimeSource)) {
                    contactTimeSource = null;
                } else {
                    contactTimeSource = sqlStatement.getString(_cursorIndexOfContactTimeSource);
                }
                String mode;
                if (sqlStatement.isNull(_cursorIndexOfMode)) {
                    mode = null;
                } else {
                    mode = sqlStatement.getString(_cursorIndexOfMode);
                }
                String adifMode;
                if (sqlStatement.isNull(_cursorIndexOfAdifMode)) {
                    adifMode = null;
                } else {
                    adifMode = sqlStatement.getString(_cursorIndexOfAdifMode);
                }
                String adifSubmode;
                if (sqlStatement.isNull(_cursorIndexOfAdifSubmode)) {
                    adifSubmode = null;
                } else {
                    adifSubmode = sqlStatement.getString(_cursorIndexOfAdifSubmode);
                }
                String loggedBand;
                if (sqlStatement.isNull(_cursorIndexOfLoggedBand)) {
                    loggedBand = null;
                } else {
                    loggedBand = sqlStatement.getString(_cursorIndexOfLoggedBand);
                }
                String band;
                if (sqlStatement.isNull(_cursorIndexOfBand)) {
                    band = null;
                } else {
                    band = sqlStatement.getString(_cursorIndexOfBand);
                }
                // frequencyHz is a long, so frequencies beyond the int range are kept whole.
                long frequencyHz = sqlStatement.getLong(_cursorIndexOfFrequencyHz);
                String gridSquare;
                if (sqlStatement.isNull(_cursorIndexOfGridSquare)) {
                    gridSquare = null;
                } else {
                    gridSquare = sqlStatement.getString(_cursorIndexOfGridSquare);
                }
                String myGridSquare;
                if (sqlStatement.isNull(_cursorIndexOfMyGridSquare)) {
                    myGridSquare = null;
                } else {
                    myGridSquare = sqlStatement.getString(_cursorIndexOfMyGridSquare);
                }
                String rstSent;
                if (sqlStatement.isNull(_cursorIndexOfRstSent)) {
                    rstSent = null;
                } else {
                    rstSent = sqlStatement.getString(_cursorIndexOfRstSent);
                }
                String rstReceived;
                if (sqlStatement.isNull(_cursorIndexOfRstReceived)) {
                    rstReceived = null;
                } else {
                    rstReceived = sqlStatement.getString(_cursorIndexOfRstReceived);
                }
                String contactState;
                if (sqlStatement.isNull(_cursorIndexOfContactState)) {
                    contactState = null;
                } else {
                    contactState = sqlStatement.getString(_cursorIndexOfContactState);
                }
                String contactCounty;
                if (sqlStatement.isNull(_cursorIndexOfContactCounty)) {
                    contactCounty = null;
                } else {
                    contactCounty = sqlStatement.getString(_cursorIndexOfContactCounty);
                }
                String contactCountry;
                if (sqlStatement.isNull(_cursorIndexOfContactCountry)) {
                    contactCountry = null;
                } else {
                    contactCountry = sqlStatement.getString(_cursorIndexOfContactCountry);
                }
                String contactDxcc;
                if (sqlStatement.isNull(_cursorIndexOfContactDxcc)) {
                    contactDxcc = null;
                } else {
                    contactDxcc = sqlStatement.getString(_cursorIndexOfContactDxcc);
                }
                String stationCallsign;
                if (sqlStatement.isNull(_cursorIndexOfStationCallsign)) {
                    stationCallsign = null;
                } else {
                    stationCallsign = sqlStatement.getString(_cursorIndexOfStationCallsign);
                }
                String theirPotaPark;
                if (sqlStatement.isNull(_cursorIndexOfTheirPotaPark)) {
                    theirPotaPark = null;
                } else {
                    theirPotaPark = sqlStatement.getString(_cursorIndexOfTheirPotaPark);
                }
                // theirPotaActivator is stored as an integer and read through the same int-cast
                // nonzero test as the other flags.
                boolean _tmpTheirPotaActivator = (int) sqlStatement.getLong(_cursorIndexOfTheirPotaActivator) != 0;
                String activityKind;
                if (sqlStatement.isNull(_cursorIndexOfActivityKind)) {
                    activityKind = null;
                } else {
                    activityKind = sqlStatement.getString(_cursorIndexOfActivityKind);
                }
                String activitySessionId;
                if (sqlStatement.isNull(_cursorIndexOfActivitySessionId)) {
                    activitySessionId = null;
                } else {
                    activitySessionId = sqlStatement.getString(_cursorIndexOfActivitySessionId);
                }
                String myActivityReference;
                if (sqlStatement.isNull(_cursorIndexOfMyActivityReference)) {
                    myActivityReference = null;
                } else {
                    myActivityReference = sqlStatement.getString(_cursorIndexOfMyActivityReference);
                }
                String myPotaLocation;
                if (sqlStatement.isNull(_cursorIndexOfMyPotaLocation)) {
                    myPotaLocation = null;
                } else {
                    myPotaLocation = sqlStatement.getString(_cursorIndexOfMyPotaLocation);
                }
                String theirSotaSummit;
                if (sqlStatement.isNull(_cursorIndexOfTheirSotaSummit)) {
                    theirSotaSummit = null;
                } else {
                    theirSotaSummit = sqlStatement.getString(_cursorIndexOfTheirSotaSummit);
                }
                String theirPotaLocation;
                if (sqlStatement.isNull(_cursorIndexOfTheirPotaLocation)) {
                    theirPotaLocation = null;
                } else {
                    theirPotaLocation = sqlStatement.getString(_cursorIndexOfTheirPotaLocation);
                }
                boolean _tmpTheirSotaActivator = (int) sqlStatement.getLong(_cursorIndexOfTheirSotaActivator) != 0;
                boolean _tmpIncludePotaReferenceInComment = (int) sqlStatement.getLong(_cursorIndexOfIncludePotaReferenceInComment) != 0;
                // imported follows the same nonzero rule: 0 is false, and any value with nonzero
                // low 32 bits is true.
                boolean _tmpImported = (int) sqlStatement.getLong(_cursorIndexOfImported) != 0;
                long localCommitMillis = sqlStatement.getLong(_cursorIndexOfLocalCommitMillis);
                // StoredQso's argument order differs from the column order.
                // contactEstablishedMillis, contactTimeSource, adifMode, adifSubmode, loggedBand
                // and contactCounty come last, after localCommitMillis. Many neighbouring
                // arguments are String, so a reordering mistake compiles and only shows up as
                // swapped fields.
                _item = new StoredQso(id, importIdentity, callsign, qsoStartMillis, qsoEndMillis, mode, band, frequencyHz, gridSquare, myGridSquare, rstSent, rstReceived, contactState, contactCountry, contactDxcc, stationCallsign, theirPotaPark, _tmpTheirPotaActivator, activityKind, activitySessionId, myActivityReference, myPotaLocation, theirSotaSummit, theirPotaLocation, _tmpTheirSotaActivator, _tmpIncludePotaReferenceInComment, _tmpImported, localCommitMillis, contactEstablishedMillis, contactTimeSource, adifMode, adifSubmode, loggedBand, contactCounty);
                result.add(_item);
            }
            // Ordered by qsoStartMillis and then id, earliest first.
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 12 - loadQrzSyncsForQso: every QRZ upload row for one QSO.
    private final Object loadQrzSyncsForQso(Object database) throws Exception {
        // No ORDER BY, so the rows for this QSO come back in whatever order the database gives.
        // Callers cannot rely on their order, and the list may hold several rows, for example with
        // different bookId values.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM qrz_logbook_sync WHERE qsoRecordId = ?");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                // The QSO record ID is the only filter; rows from every book are included.
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfQsoRecordId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoRecordId");
            int _cursorIndexOfBookId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "bookId");
            int _cursorIndexOfState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "state");
            int _cursorIndexOfRemoteLogId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteLogId");
            int _cursorIndexOfReasonCode = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "reasonCode");
            int _cursorIndexOfReasonText = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "reasonText");
            int _cursorIndexOfUploadAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "uploadAdif");
            int _cursorIndexOfIdentityJson = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "identityJson");
            int _cursorIndexOfRemoteAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteAdif");
            int _cursorIndexOfQsoStartMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int _cursorIndexOfInsertAttempted = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "insertAttempted");
            int _cursorIndexOfAttemptCount = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "attemptCount");
            int _cursorIndexOfUpdatedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "updatedAtMillis");
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                QrzSyncRecord _item;
                String qsoRecordId;
                if (sqlStatement.isNull(_cursorIndexOfQsoRecordId)) {
                    qsoRecordId = null;
                } else {
                    qsoRecordId = sqlStatement.getString(_cursorIndexOfQsoRecordId);
                }
                String bookId;
                if (sqlStatement.isNull(_cursorIndexOfBookId)) {
                    bookId = null;
                } else {
                    bookId = sqlStatement.getString(_cursorIndexOfBookId);
                }
                String uploadState;
                if (sqlStatement.isNull(_cursorIndexOfState)) {
                    uploadState = null;
                } else {
                    uploadState = sqlStatement.getString(_cursorIndexOfState);
                }
                String remoteLogId;
                if (sqlStatement.isNull(_cursorIndexOfRemoteLogId)) {
                    remoteLogId = null;
                } else {
                    remoteLogId = sqlStatement.getString(_cursorIndexOfRemoteLogId);
                }
                String reasonCode;
                if (sqlStatement.isNull(_cursorIndexOfReasonCode)) {
                    reasonCode = null;
                } else {
                    reasonCode = sqlStatement.getString(_cursorIndexOfReasonCode);
                }
                String reasonText;
                if (sqlStatement.isNull(_cursorIndexOfReasonText)) {
                    reasonText = null;
                } else {
                    reasonText = sqlStatement.getString(_cursorIndexOfReasonText);
                }
                String uploadAdif;
                if (sqlStatement.isNull(_cursorIndexOfUploadAdif)) {
                    uploadAdif = null;
                } else {
                    uploadAdif = sqlStatement.getString(_cursorIndexOfUploadAdif);
                }
                String identityJson;
                if (sqlStatement.isNull(_cursorIndexOfIdentityJson)) {
                    identityJson = null;
                } else {
                    identityJson = sqlStatement.getString(_cursorIndexOfIdentityJson);
                }
                String remoteAdif;
                if (sqlStatement.isNull(_cursorIndexOfRemoteAdif)) {
                    remoteAdif = null;
                } else {
                    remoteAdif = sqlStatement.getString(_cursorIndexOfRemoteAdif);
                }
                long qsoStartMillis = sqlStatement.getLong(_cursorIndexOfQsoStartMillis);
                boolean _tmpInsertAttempted = (int) sqlStatement.getLong(_cursorIndexOfInsertAttempted) != 0;
                int attemptCount = (int) sqlStatement.getLong(_cursorIndexOfAttemptCount);
                long updatedAtMillis = sqlStatement.getLong(_cursorIndexOfUpdatedAtMillis);
                // Built with the same argument order as in loadUnmatchedQrzSyncs.
                _item = new QrzSyncRecord(qsoRecordId, bookId, uploadState, remoteLogId, reasonCode, reasonText, qsoStartMillis, _tmpInsertAttempted, attemptCount, updatedAtMillis, uploadAdif, identityJson, remoteAdif);
                result.add(_item);
            }
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 17 - deleteOperatorQso: removes one QSO row.
    private final Object deleteOperatorQso(Object database) throws Exception {
        Database db = (Database) database;
        // Removes only the operator_qsos row. Rows in other tables that refer to this id, such as
        // QRZ sync rows, are not touched by this statement. loadUnmatchedQrzSyncs is the query
        // that later finds sync rows left without their QSO.
        SqlStatement sqlStatement = db.compileStatement("DELETE FROM operator_qsos WHERE id = ?");
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // One step runs the DELETE; removing zero rows is not an error.
            sqlStatement.step();
            // finishWrite's result becomes execute's result for queryId 17.
            return CallsignFormatter.finishWrite(db);
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 2 - loadDependentWorkSpecIds: IDs of the work specs that depend on one prerequisite.
    private final Object loadDependentWorkSpecIds(Object database) throws Exception {
        Database db = (Database) database;
        // Only work_spec_id is selected, so column 0 is read directly and no name lookup is
        // needed.
        SqlStatement sqlStatement = db.compileStatement("SELECT work_spec_id FROM dependency WHERE prerequisite_id=?");
        String argument = this.argument;
        try {
            sqlStatement.bindString(1, argument);
            // Holds one String per dependency row. The statement has no ORDER BY, so the order of
            // IDs is not defined.
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                // Each row adds one ID. A prerequisite with no dependents leaves the list empty.
                result.add(sqlStatement.getString(0));
            }
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 3 - allPrerequisitesInStateTwo: whether no prerequisite of one work spec is in a state other than 2.
    private final Object allPrerequisitesInStateTwo(Object database) throws Exception {
        Database db = (Database) database;
        // The subquery collects every workspec whose state is not 2. The outer query counts the
        // dependency rows of this work spec whose prerequisite is in that set, and COUNT(*)=0
        // turns that count into a truth value in column 0. With prerequisites in states 2, 2 and
        // 5, the count is 1, the comparison is false and the method returns false. With no
        // prerequisites at all, the count is 0 and it returns true.
        SqlStatement sqlStatement = db.compileStatement("SELECT COUNT(*)=0 FROM dependency WHERE work_spec_id=? AND prerequisite_id IN (SELECT id FROM workspec WHERE state!=2)");
        String argument = this.argument;
        try {
            sqlStatement.bindString(1, argument);
            boolean result = false;
            // result stays false unless a row is read and column 0 is nonzero, so a step that
            // returns false also yields false.
            if (sqlStatement.step() && (int) sqlStatement.getLong(0) != 0) {
                result = true;
            }
            // Boxed as Boolean, the type execute returns for queryId 3.
            return Boolean.valueOf(result);
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 6 - loadLocalCacheMigrationState: one local cache migration state row by id.
    private final Object loadLocalCacheMigrationState(Object database) throws Exception {
        // Looks up the migration state row by id. LIMIT 1 means at most one step.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM local_cache_migration_state WHERE id = ? LIMIT 1");
        SqlStatement sqlStatement = compiled;
        try {
            sqlStatement.bindString(1, argument);
            LocalCacheMigrationState _result;
            // Only id and sourceFingerprint are mapped. If SELECT * returns other columns, they
            // are ignored.
            int _cursorIndexOfId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "id");
            int _cursorIndexOfSourceFingerprint = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "sourceFingerprint");
            if (sqlStatement.step()) {
                String id;
                if (sqlStatement.isNull(_cursorIndexOfId)) {
                    id = null;
                } else {
                    id = sqlStatement.getString(_cursorIndexOfId);
                }
                String sourceFingerprint;
                if (sqlStatement.isNull(_cursorIndexOfSourceFingerprint)) {
                    sourceFingerprint = null;
                } else {
                    sourceFingerprint = sqlStatement.getString(_cursorIndexOfSourceFingerprint);
                }
                // Both fields may be null, since each passes through the isNull check.
                _result = new LocalCacheMigrationState(id, sourceFingerprint);
            } else {
                // A missing row gives null, which callers must tell apart from a row whose fields
                // are null.
                _result = null;
            }
            return _result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 4 - loadActivityReferenceSnapshot: one activity reference cache row by its id.
    private final Object loadActivityReferenceSnapshot(Object database) throws Exception {
        // One cache row by id. kind and reference are kept as separate strings.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM activity_reference_cache WHERE id = ? LIMIT 1");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "id");
            int _cursorIndexOfKind = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "kind");
            int _cursorIndexOfReference = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "reference");
            int _cursorIndexOfName = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "name");
            int _cursorIndexOfActive = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "active");
            int _cursorIndexOfAccessOrder = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "accessOrder");
            ActivityReferenceEntry _result;
            if (sqlStatement.step()) {
                String id;
                if (sqlStatement.isNull(_cursorIndexOfId)) {
                    id = null;
                } else {
                    id = sqlStatement.getString(_cursorIndexOfId);
                }
                String kind;
                if (sqlStatement.isNull(_cursorIndexOfKind)) {
                    kind = null;
                } else {
                    kind = sqlStatement.getString(_cursorIndexOfKind);
                }
                String reference;
                if (sqlStatement.isNull(_cursorIndexOfReference)) {
                    reference = null;
                } else {
                    reference = sqlStatement.getString(_cursorIndexOfReference);
                }
                String name;
                if (sqlStatement.isNull(_cursorIndexOfName)) {
                    name = null;
                } else {
                    name = sqlStatement.getString(_cursorIndexOfName);
                }
                // active uses the int-cast nonzero test.
                boolean _tmpActive = (int) sqlStatement.getLong(_cursorIndexOfActive) != 0;
                long accessOrder = sqlStatement.getLong(_cursorIndexOfAccessOrder);
                // accessOrder goes first in the constructor, before the four strings and the flag,
                // so the order differs from the column order.
                _result = new ActivityReferenceEntry(accessOrder, id, kind, reference, name, _tmpActive);
            } else {
                // An unknown or null id gives null.
                _result = null;
            }
            return _result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 28 - loadQsosByActivitySession: every QSO of one activity session, newest first.
    private final Object loadQsosByActivitySession(Object database) throws Exception {
        // Same QSO mapping as loadQsosWithoutQrzSync, but with the newest qsoStartMillis first.
        // Ties are broken by id ascending, so two QSOs starting in the same millisecond keep a
        // fixed order.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM operator_qsos WHERE activitySessionId = ? ORDER BY qsoStartMillis DESC, id");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                // A null session ID matches nothing, so QSOs without a session are never returned
                // by this query.
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "id");
            int _cursorIndexOfImportIdentity = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "importIdentity");
            int _cursorIndexOfCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "callsign");
            int _cursorIndexOfQsoStartMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int _cursorIndexOfQsoEndMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoEndMillis");
            int _cursorIndexOfContactEstablishedMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactEstablishedMillis");
            int _cursorIndexOfContactTimeSource = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactTimeSource");
            int _cursorIndexOfMode = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "mode");
            int _cursorIndexOfAdifMode = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "adifMode");
            int _cursorIndexOfAdifSubmode = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "adifSubmode");
            int _cursorIndexOfLoggedBand = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "loggedBand");
            int _cursorIndexOfBand = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "band");
            int _cursorIndexOfFrequencyHz = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "frequencyHz");
            int _cursorIndexOfGridSquare = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "gridSquare");
            int _cursorIndexOfMyGridSquare = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "myGridSquare");
            int _cursorIndexOfRstSent = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "rstSent");
            int _cursorIndexOfRstReceived = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "rstReceived");
            int _cursorIndexOfContactState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactState");
            int _cursorIndexOfContactCounty = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactCounty");
            int _cursorIndexOfContactCountry = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactCountry");
            int _cursorIndexOfContactDxcc = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactDxcc");
            int _cursorIndexOfStationCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "stationCallsign");
            int _cursorIndexOfTheirPotaPark = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirPotaPark");
            int _cursorIndexOfTheirPotaActivator = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirPotaActivator");
            int _cursorIndexOfActivityKind = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "activityKind");
            int _cursorIndexOfActivitySessionId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "activitySessionId");
            int _cursorIndexOfMyActivityReference = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "myActivityReference");
            int _cursorIndexOfMyPotaLocation = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "myPotaLocation");
            int _cursorIndexOfTheirSotaSummit = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirSotaSummit");
            int _cursorIndexOfTheirPotaLocation = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirPotaLocation");
            int _cursorIndexOfTheirSotaActivator = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirSotaActivator");
            int _cursorIndexOfIncludePotaReferenceInComment = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "includePotaReferenceInComment");
            int _cursorIndexOfImported = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "imported");
            int _cursorIndexOfLocalCommitMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "localCommitMillis");
            // Holds every QSO of the session; there is no LIMIT.
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                StoredQso _item;
                String id;
                if (sqlStatement.isNull(_cursorIndexOfId)) {
                    id = null;
                } else {
                    id = sqlStatement.getString(_cursorIndexOfId);
                }
                String importIdentity;
                if (sqlStatement.isNull(_cursorIndexOfImportIdentity)) {
                    importIdentity = null;
                } else {
                    importIdentity = sqlStatement.getString(_cursorIndexOfImportIdentity);
                }
                String callsign;
                if (sqlStatement.isNull(_cursorIndexOfCallsign)) {
                    callsign = null;
                } else {
                    callsign = sqlStatement.getString(_cursorIndexOfCallsign);
                }
                long qsoStartMillis = sqlStatement.getLong(_cursorIndexOfQsoStartMillis);
                long qsoEndMillis = sqlStatement.getLong(_cursorIndexOfQsoEndMillis);
                long contactEstablishedMillis = sqlStatement.getLong(_cursorIndexOfContactEstablishedMillis);
                String contactTimeSource;
                if (sqlStatement.isNull(_cursorIndexOfContactTimeSource)) {
                    contactTimeSource = null;
                } else {
                    contactTimeSource = sqlStatement.getString(_cursorIndexOfContactTimeSource);
                }
                String mode;
                if (sqlStatement.isNull(_cursorIndexOfMode)) {
                    mode = null;
                } else {
                    mode = sqlStatement.getString(_cursorIndexOfMode);
                }
                String adifMode;
                if (sqlStatement.isNull(_cursorIndexOfAdifMode)) {
                    adifMode = null;
                } else {
                    adifMode = sqlStatement.getString(_cursorIndexOfAdifMode);
                }
                String adifSubmode;
                if (sqlStatement.isNull(_cursorIndexOfAdifSubmode)) {
                    adifSubmode = null;
                } else {
                    adifSubmode = sqlStatement.getString(_cursorIndexOfAdifSubmode);
                }
                String loggedBand;
                if (sqlStatement.isNull(_cursorIndexOfLoggedBand)) {
                    loggedBand = null;
                } else {
                    loggedBand = sqlStatement.getString(_cursorIndexOfLoggedBand);
                }
                String band;
                if (sqlStatement.isNull(_cursorIndexOfBand)) {
                    band = null;
                } else {
                    band = sqlStatement.getString(_cursorIndexOfBand);
                }
                long frequencyHz = sqlStatement.getLong(_cursorIndexOfFrequencyHz);
                String gridSquare;
                if (sqlStatement.isNull(_cursorIndexOfGridSquare)) {
                    gridSquare = null;
                } else {
                    gridSquare = sqlStatement.getString(_cursorIndexOfGridSquare);
                }
                String myGridSquare;
                if (sqlStatement.isNull(_cursorIndexOfMyGridSquare)) {
                    myGridSquare = null;
                } else {
                    myGridSquare = sqlStatement.getString(_cursorIndexOfMyGridSquare);
                }
                String rstSent;
                if (sqlStatement.isNull(_cursorIndexOfRstSent)) {
                    rstSent = null;
                } else {
                    rstSent = sqlStatement.getString(_cursorIndexOfRstSent);
                }
                String rstReceived;
                if (sqlStatement.isNull(_cursorIndexOfRstReceived)) {
                    rstReceived = null;
                } else {
                    rstReceived = sqlStatement.getString(_cursorIndexOfRstReceived);
                }
                String contactState;
                if (sqlStatement.isNull(_cursorIndexOfContactState)) {
                    contactState = null;
                } else {
                    contactState = sqlStatement.getString(_cursorIndexOfContactState);
                }
                String contactCounty;
                if (sqlStatement.isNull(_cursorIndexOfContactCounty)) {
                    contactCounty = null;
                } else {
                    contactCounty = sqlStatement.getString(_cursorIndexOfContactCounty);
                }
                String contactCountry;
                if (sqlStatement.isNull(_cursorIndexOfContactCountry)) {
                    contactCountry = null;
                } else {
                    contactCountry = sqlStatement.getString(_cursorIndexOfContactCountry);
                }
                String contactDxcc;
                if (sqlStatement.isNull(_cursorIndexOfContactDxcc)) {
                    contactDxcc = null;
                } else {
                    contactDxcc = sqlStatement.getString(_cursorIndexOfContactDxcc);
                }
                String stationCallsign;
                if (sqlStatement.isNull(_cursorIndexOfStationCallsign)) {
                    stationCallsign = null;
                } else {
                    stationCallsign = sqlStatement.getString(_cursorIndexOfStationCallsign);
                }
                String theirPotaPark;
                if (sqlStatement.isNull(_cursorIndexOfTheirPotaPark)) {
                    theirPotaPark = null;
                } else {
                    theirPotaPark = sqlStatement.getString(_cursorIndexOfTheirPotaPark);
                }
                // Flag conversion is identical to the other QSO reader, so both lists hold
                // equivalent StoredQso values for the same row.
                boolean _tmpTheirPotaActivator = (int) sqlStatement.getLong(_cursorIndexOfTheirPotaActivator) != 0;
                String activityKind;
                if (sqlStatement.isNull(_cursorIndexOfActivityKind)) {
                    activityKind = null;
                } else {
                    activityKind = sqlStatement.getString(_cursorIndexOfActivityKind);
                }
                String activitySessionId;
                if (sqlStatement.isNull(_cursorIndexOfActivitySessionId)) {
                    activitySessionId = null;
                } else {
                    activitySessionId = sqlStatement.getString(_cursorIndexOfActivitySessionId);
                }
                String myActivityReference;
                if (sqlStatement.isNull(_cursorIndexOfMyActivityReference)) {
                    myActivityReference = null;
                } else {
                    myActivityReference = sqlStatement.getString(_cursorIndexOfMyActivityReference);
                }
                String myPotaLocation;
                if (sqlStatement.isNull(_cursorIndexOfMyPotaLocation)) {
                    myPotaLocation = null;
                } else {
                    myPotaLocation = sqlStatement.getString(_cursorIndexOfMyPotaLocation);
                }
                String theirSotaSummit;
                if (sqlStatement.isNull(_cursorIndexOfTheirSotaSummit)) {
                    theirSotaSummit = null;
                } else {
                    theirSotaSummit = sqlStatement.getString(_cursorIndexOfTheirSotaSummit);
                }
                String theirPotaLocation;
                if (sqlStatement.isNull(_cursorIndexOfTheirPotaLocation)) {
                    theirPotaLocation = null;
                } else {
                    theirPotaLocation = sqlStatement.getString(_cursorIndexOfTheirPotaLocation);
                }
                boolean _tmpTheirSotaActivator = (int) sqlStatement.getLong(_cursorIndexOfTheirSotaActivator) != 0;
                boolean _tmpIncludePotaReferenceInComment = (int) sqlStatement.getLong(_cursorIndexOfIncludePotaReferenceInComment) != 0;
                boolean _tmpImported = (int) sqlStatement.getLong(_cursorIndexOfImported) != 0;
                long localCommitMillis = sqlStatement.getLong(_cursorIndexOfLocalCommitMillis);
                // Same constructor order as in loadQsosWithoutQrzSync, with the six trailing
                // fields after localCommitMillis.
                _item = new StoredQso(id, importIdentity, callsign, qsoStartMillis, qsoEndMillis, mode, band, frequencyHz, gridSquare, myGridSquare, rstSent, rstReceived, contactState, contactCountry, contactDxcc, stationCallsign, theirPotaPark, _tmpTheirPotaActivator, activityKind, activitySessionId, myActivityReference, myPotaLocation, theirSotaSummit, theirPotaLocation, _tmpTheirSotaActivator, _tmpIncludePotaReferenceInComment, _tmpImported, localCommitMillis, contactEstablishedMillis, contactTimeSource, adifMode, adifSubmode, loggedBand, contactCounty);
                result.add(_item);
            }
            // The first element is the session's latest QSO.
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 16 - loadQrzSyncsForBook: every QRZ upload row for one book, oldest first.
    private final Object loadQrzSyncsForBook(Object database) throws Exception {
        // Every QRZ sync row of one book, earliest start first. Unlike loadUnmatchedQrzSyncs, it
        // keeps rows whose QSO still exists.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM qrz_logbook_sync WHERE bookId = ? ORDER BY qsoStartMillis, qsoRecordId");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfQsoRecordId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoRecordId");
            int _cursorIndexOfBookId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "bookId");
            int _cursorIndexOfState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "state");
            int _cursorIndexOfRemoteLogId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteLogId");
            int _cursorIndexOfReasonCode = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "reasonCode");
            int _cursorIndexOfReasonText = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "reasonText");
            int _cursorIndexOfUploadAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "uploadAdif");
            int _cursorIndexOfIdentityJson = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "identityJson");
            int _cursorIndexOfRemoteAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteAdif");
            int _cursorIndexOfQsoStartMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int _cursorIndexOfInsertAttempted = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "insertAttempted");
            int _cursorIndexOfAttemptCount = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "attemptCount");
            int _cursorIndexOfUpdatedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "updatedAtMillis");
            // No LIMIT, so the list holds the whole book's sync rows.
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                QrzSyncRecord _item;
                String qsoRecordId;
                if (sqlStatement.isNull(_cursorIndexOfQsoRecordId)) {
                    qsoRecordId = null;
                } else {
                    qsoRecordId = sqlStatement.getString(_cursorIndexOfQsoRecordId);
                }
                String bookId;
                if (sqlStatement.isNull(_cursorIndexOfBookId)) {
                    bookId = null;
                } else {
                    bookId = sqlStatement.getString(_cursorIndexOfBookId);
                }
                String uploadState;
                if (sqlStatement.isNull(_cursorIndexOfState)) {
                    uploadState = null;
                } else {
                    uploadState = sqlStatement.getString(_cursorIndexOfState);
                }
                String remoteLogId;
                if (sqlStatement.isNull(_cursorIndexOfRemoteLogId)) {
                    remoteLogId = null;
                } else {
                    remoteLogId = sqlStatement.getString(_cursorIndexOfRemoteLogId);
                }
                String reasonCode;
                if (sqlStatement.isNull(_cursorIndexOfReasonCode)) {
                    reasonCode = null;
                } else {
                    reasonCode = sqlStatement.getString(_cursorIndexOfReasonCode);
                }
                String reasonText;
                if (sqlStatement.isNull(_cursorIndexOfReasonText)) {
                    reasonText = null;
                } else {
                    reasonText = sqlStatement.getString(_cursorIndexOfReasonText);
                }
                String uploadAdif;
                if (sqlStatement.isNull(_cursorIndexOfUploadAdif)) {
                    uploadAdif = null;
                } else {
                    uploadAdif = sqlStatement.getString(_cursorIndexOfUploadAdif);
                }
                String identityJson;
                if (sqlStatement.isNull(_cursorIndexOfIdentityJson)) {
                    identityJson = null;
                } else {
                    identityJson = sqlStatement.getString(_cursorIndexOfIdentityJson);
                }
                String remoteAdif;
                if (sqlStatement.isNull(_cursorIndexOfRemoteAdif)) {
                    remoteAdif = null;
                } else {
                    remoteAdif = sqlStatement.getString(_cursorIndexOfRemoteAdif);
                }
                long qsoStartMillis = sqlStatement.getLong(_cursorIndexOfQsoStartMillis);
                boolean _tmpInsertAttempted = (int) sqlStatement.getLong(_cursorIndexOfInsertAttempted) != 0;
                int attemptCount = (int) sqlStatement.getLong(_cursorIndexOfAttemptCount);
                long updatedAtMillis = sqlStatement.getLong(_cursorIndexOfUpdatedAtMillis);
                // Built with the same argument order as the other QRZ sync readers.
                _item = new QrzSyncRecord(qsoRecordId, bookId, uploadState, remoteLogId, reasonCode, reasonText, qsoStartMillis, _tmpInsertAttempted, attemptCount, updatedAtMillis, uploadAdif, identityJson, remoteAdif);
                result.add(_item);
            }
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 25 - loadSubmittedClublogSyncs: up to 256 submitted ClubLog rows for one station, least recently updated first.
    private final Object loadSubmittedClublogSyncs(Object database) throws Exception {
        // Orders by updatedAtMillis rather than qsoStartMillis, so the rows updated longest ago
        // come first. With 300 submitted rows, the 256 least recently updated are returned.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM clublog_sync WHERE stationCallsign = ? AND state = 'SUBMITTED' ORDER BY updatedAtMillis, qsoRecordId LIMIT 256");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                // The station is the only bound value; 'SUBMITTED' and 256 are fixed in the SQL
                // text.
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfQsoRecordId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoRecordId");
            int _cursorIndexOfStationCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "stationCallsign");
            int _cursorIndexOfState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "state");
            int _cursorIndexOfMessage = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "message");
            int _cursorIndexOfUploadAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "uploadAdif");
            int _cursorIndexOfRemoteAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteAdif");
            int _cursorIndexOfQsoStartMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int _cursorIndexOfUpdatedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "updatedAtMillis");
            // At most 256 ClublogSyncRecord objects.
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                ClublogSyncRecord _item;
                String qsoRecordId;
                if (sqlStatement.isNull(_cursorIndexOfQsoRecordId)) {
                    qsoRecordId = null;
                } else {
                    qsoRecordId = sqlStatement.getString(_cursorIndexOfQsoRecordId);
                }
                String stationCallsign;
                if (sqlStatement.isNull(_cursorIndexOfStationCallsign)) {
                    stationCallsign = null;
                } else {
                    stationCallsign = sqlStatement.getString(_cursorIndexOfStationCallsign);
                }
                String uploadState;
                if (sqlStatement.isNull(_cursorIndexOfState)) {
                    uploadState = null;
                } else {
                    uploadState = sqlStatement.getString(_cursorIndexOfState);
                }
                String displayMessage;
                if (sqlStatement.isNull(_cursorIndexOfMessage)) {
                    displayMessage = null;
                } else {
                    displayMessage = sqlStatement.getString(_cursorIndexOfMessage);
                }
                String uploadAdif;
                if (sqlStatement.isNull(_cursorIndexOfUploadAdif)) {
                    uploadAdif = null;
                } else {
                    uploadAdif = sqlStatement.getString(_cursorIndexOfUploadAdif);
                }
                String remoteAdif;
                if (sqlStatement.isNull(_cursorIndexOfRemoteAdif)) {
                    remoteAdif = null;
                } else {
                    remoteAdif = sqlStatement.getString(_cursorIndexOfRemoteAdif);
                }
                long qsoStartMillis = sqlStatement.getLong(_cursorIndexOfQsoStartMillis);
                long updatedAtMillis = sqlStatement.getLong(_cursorIndexOfUpdatedAtMillis);
                // The record does not show why a row was chosen; the ordering by updatedAtMillis
                // exists only in the query.
                _item = new ClublogSyncRecord(qsoRecordId, stationCallsign, uploadState, displayMessage, qsoStartMillis, updatedAtMillis, uploadAdif, remoteAdif);
                result.add(_item);
            }
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 20 - loadQsoServiceEvents: every service event for one QSO, in time order.
    private final Object loadQsoServiceEvents(Object database) throws Exception {
        // All events for one QSO, ordered by atMillis, with id breaking ties.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM qso_service_events WHERE qsoRecordId = ? ORDER BY atMillis, id");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "id");
            int _cursorIndexOfQsoRecordId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoRecordId");
            int _cursorIndexOfService = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "service");
            int _cursorIndexOfAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "atMillis");
            int _cursorIndexOfState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "state");
            int _cursorIndexOfReason = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "reason");
            int _cursorIndexOfAttemptCount = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "attemptCount");
            // One ServiceReceipt per event row.
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                ServiceReceipt _item;
                // id is a numeric column read with getLong, unlike the string ids of the other
                // tables.
                long id = sqlStatement.getLong(_cursorIndexOfId);
                String qsoRecordId;
                if (sqlStatement.isNull(_cursorIndexOfQsoRecordId)) {
                    qsoRecordId = null;
                } else {
                    qsoRecordId = sqlStatement.getString(_cursorIndexOfQsoRecordId);
                }
                String serviceId;
                if (sqlStatement.isNull(_cursorIndexOfService)) {
                    serviceId = null;
                } else {
                    serviceId = sqlStatement.getString(_cursorIndexOfService);
                }
                long atMillis = sqlStatement.getLong(_cursorIndexOfAtMillis);
                // Both locals are declared before either is filled. The state column goes to
                // evidenceState and the reason column to reason.
                String evidenceState;
                String reason;
                if (sqlStatement.isNull(_cursorIndexOfState)) {
                    evidenceState = null;
                } else {
                    evidenceState = sqlStatement.getString(_cursorIndexOfState);
                }
                if (sqlStatement.isNull(_cursorIndexOfReason)) {
                    reason = null;
                } else {
                    reason = sqlStatement.getString(_cursorIndexOfReason);
                }
                // attemptCount is narrowed to int like the other counters.
                int attemptCount = (int) sqlStatement.getLong(_cursorIndexOfAttemptCount);
                // The service column becomes serviceId and state becomes evidenceState; atMillis
                // sits between the strings.
                _item = new ServiceReceipt(id, qsoRecordId, serviceId, atMillis, evidenceState, reason, attemptCount);
                result.add(_item);
            }
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 0 - countActivationLocations: number of activation location rows with this location ID.
    private final Object countActivationLocations(Object database) throws Exception {
        // Counts location rows for one ID. loadActivationLocation reads by the same locationId
        // with LIMIT 1.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT COUNT(*) FROM activation_locations WHERE locationId = ?");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // One aggregate row: column 0 is narrowed and boxed, and 0 is the fallback.
            Integer result = sqlStatement.step() ? (int) sqlStatement.getLong(0) : 0;
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // default queryId - loadClublogHistoryProgress: the history download progress of one ClubLog station.
    private final Object loadClublogHistoryProgress(Object database) throws Exception {
        // Reached for every queryId that no case lists, not only one value. LIMIT 1 limits it to
        // one progress row.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM clublog_history_progress WHERE stationCallsign = ? LIMIT 1");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfStationCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "stationCallsign");
            int _cursorIndexOfAccountFingerprint = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "accountFingerprint");
            int _cursorIndexOfRemoteFingerprint = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteFingerprint");
            // nextOffset is narrowed to int and passed first to ClublogHistoryProgress.
            int _cursorIndexOfNextOffset = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "nextOffset");
            // Set in one of the two branches below.
            ClublogHistoryProgress _result;
            if (sqlStatement.step()) {
                String stationCallsign;
                if (sqlStatement.isNull(_cursorIndexOfStationCallsign)) {
                    stationCallsign = null;
                } else {
                    stationCallsign = sqlStatement.getString(_cursorIndexOfStationCallsign);
                }
                String accountFingerprint;
                if (sqlStatement.isNull(_cursorIndexOfAccountFingerprint)) {
                    accountFingerprint = null;
                } else {
                    accountFingerprint = sqlStatement.getString(_cursorIndexOfAccountFingerprint);
                }
                String remoteFingerprint;
                if (sqlStatement.isNull(_cursorIndexOfRemoteFingerprint)) {
                    remoteFingerprint = null;
                } else {
                    remoteFingerprint = sqlStatement.getString(_cursorIndexOfRemoteFingerprint);
                }
                int nextOffset = (int) sqlStatement.getLong(_cursorIndexOfNextOffset);
                // The int comes first, then the three strings in column order: station, account
                // fingerprint, remote fingerprint.
                _result = new ClublogHistoryProgress(nextOffset, stationCallsign, accountFingerprint, remoteFingerprint);
            } else {
                // A station with no progress row, or a null station, gives null.
                _result = null;
            }
            return _result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 26 - deleteOperatorQsoEvents: removes every event linked to a transaction.
    private final Object deleteOperatorQsoEvents(Object database) throws Exception {
        Database db = (Database) database;
        // Deletes by transactionId, not by QSO id, so the argument must be a transaction ID.
        SqlStatement sqlStatement = db.compileStatement("DELETE FROM operator_qso_events WHERE transactionId = ?");
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // Runs the delete. Unlike the other writes, finishWrite is not called here.
            sqlStatement.step();
        } finally {
            sqlStatement.close();
        }
        // Reached after the finally block closes the statement, so execute returns null for
        // queryId 26.
        return null;
    }

    // queryId 7 - loadQsoTimeline: one timeline row by its QSO record ID.
    private final Object loadQsoTimeline(Object database) throws Exception {
        // One timeline row looked up by qsoRecordId.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM operator_qso_timelines WHERE qsoRecordId = ? LIMIT 1");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            int _cursorIndexOfQsoRecordId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoRecordId");
            int _cursorIndexOfTransactionId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "transactionId");
            int _cursorIndexOfEventsJson = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "eventsJson");
            int _cursorIndexOfCapturedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "capturedAtMillis");
            int _cursorIndexOfStatus = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "status");
            int _cursorIndexOfRecoveryAttempts = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "recoveryAttempts");
            // Holds a TimelineRecord or null.
            TimelineRecord _result;
            if (sqlStatement.step()) {
                String qsoRecordId;
                if (sqlStatement.isNull(_cursorIndexOfQsoRecordId)) {
                    qsoRecordId = null;
                } else {
                    qsoRecordId = sqlStatement.getString(_cursorIndexOfQsoRecordId);
                }
                // The transactionId column is read into the local named metadata.
                String metadata;
                if (sqlStatement.isNull(_cursorIndexOfTransactionId)) {
                    metadata = null;
                } else {
                    metadata = sqlStatement.getString(_cursorIndexOfTransactionId);
                }
                // eventsJson is read into savedLogTimeline as raw text; no JSON parsing happens
                // here.
                String savedLogTimeline;
                if (sqlStatement.isNull(_cursorIndexOfEventsJson)) {
                    savedLogTimeline = null;
                } else {
                    savedLogTimeline = sqlStatement.getString(_cursorIndexOfEventsJson);
                }
                long capturedAtMillis = sqlStatement.getLong(_cursorIndexOfCapturedAtMillis);
                String status;
                if (sqlStatement.isNull(_cursorIndexOfStatus)) {
                    status = null;
                } else {
                    status = sqlStatement.getString(_cursorIndexOfStatus);
                }
                // recoveryAttempts is narrowed to int.
                int recoveryAttempts = (int) sqlStatement.getLong(_cursorIndexOfRecoveryAttempts);
                // recoveryAttempts and capturedAtMillis lead the constructor, ahead of the four
                // strings.
                _result = new TimelineRecord(recoveryAttempts, capturedAtMillis, qsoRecordId, metadata, savedLogTimeline, status);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 11 - loadBlockedClublogSyncs: up to 20 blocked ClubLog rows for one station, newest first.
    private final Object loadBlockedClublogSyncs(Object database) throws Exception {
        // Newest first by qsoStartMillis; equal times keep ascending qsoRecordId. LIMIT is a
        // parameter bound to 20 below.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM clublog_sync WHERE stationCallsign = ? AND state = 'BLOCKED' ORDER BY qsoStartMillis DESC, qsoRecordId LIMIT ?");
        SqlStatement sqlStatement = compiled;
        String argument = this.argument;
        try {
            if (argument == null) {
                sqlStatement.bindNull(1);
            } else {
                sqlStatement.bindString(1, argument);
            }
            // Caps the result at 20 rows. With 50 blocked rows, the 20 with the latest
            // qsoStartMillis are returned.
            sqlStatement.bindLong(2, 20L);
            int _cursorIndexOfQsoRecordId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoRecordId");
            int _cursorIndexOfStationCallsign = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "stationCallsign");
            int _cursorIndexOfState = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "state");
            int _cursorIndexOfMessage = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "message");
            int _cursorIndexOfUploadAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "uploadAdif");
            int _cursorIndexOfRemoteAdif = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "remoteAdif");
            int _cursorIndexOfQsoStartMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int _cursorIndexOfUpdatedAtMillis = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "updatedAtMillis");
            // Never longer than 20 entries.
            ArrayList result = new ArrayList();
            while (sqlStatement.step()) {
                ClublogSyncRecord _item;
                String qsoRecordId;
                if (sqlStatement.isNull(_cursorIndexOfQsoRecordId)) {
                    qsoRecordId = null;
                } else {
                    qsoRecordId = sqlStatement.getString(_cursorIndexOfQsoRecordId);
                }
                String stationCallsign;
                if (sqlStatement.isNull(_cursorIndexOfStationCallsign)) {
                    stationCallsign = null;
                } else {
                    stationCallsign = sqlStatement.getString(_cursorIndexOfStationCallsign);
                }
                String uploadState;
                if (sqlStatement.isNull(_cursorIndexOfState)) {
                    uploadState = null;
                } else {
                    uploadState = sqlStatement.getString(_cursorIndexOfState);
                }
                String displayMessage;
                if (sqlStatement.isNull(_cursorIndexOfMessage)) {
                    displayMessage = null;
                } else {
                    displayMessage = sqlStatement.getString(_cursorIndexOfMessage);
                }
                String uploadAdif;
                if (sqlStatement.isNull(_cursorIndexOfUploadAdif)) {
                    uploadAdif = null;
                } else {
                    uploadAdif = sqlStatement.getString(_cursorIndexOfUploadAdif);
                }
                String remoteAdif;
                if (sqlStatement.isNull(_cursorIndexOfRemoteAdif)) {
                    remoteAdif = null;
                } else {
                    remoteAdif = sqlStatement.getString(_cursorIndexOfRemoteAdif);
                }
                long qsoStartMillis = sqlStatement.getLong(_cursorIndexOfQsoStartMillis);
                long updatedAtMillis = sqlStatement.getLong(_cursorIndexOfUpdatedAtMillis);
                _item = new ClublogSyncRecord(qsoRecordId, stationCallsign, uploadState, displayMessage, qsoStartMillis, updatedAtMillis, uploadAdif, remoteAdif);
                result.add(_item);
            }
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    // queryId 1 - loadActivationLocation: one activation location by its location ID.
    private final Object loadActivationLocation(Object database) throws Exception {
        // One location by its ID.
        SqlStatement compiled = ((Database) database).compileStatement("SELECT * FROM activation_locations WHERE locationId = ? LIMIT 1");
        SqlStatement sqlStatement = compiled;
        try {
            sqlStatement.bindString(1, argument);
            // Set in exactly one of the two branches below.
            ActivationLocation result;
            int _cursorIndexOfLocationId = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "locationId");
            int _cursorIndexOfDisplayName = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "displayName");
            int _cursorIndexOfGeometry = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "geometry");
            int _cursorIndexOfLatitude = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "latitude");
            int _cursorIndexOfLongitude = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "longitude");
            if (sqlStatement.step()) {
                String locationId;
                if (sqlStatement.isNull(_cursorIndexOfLocationId)) {
                    locationId = null;
                } else {
                    locationId = sqlStatement.getString(_cursorIndexOfLocationId);
                }
                String displayName;
                if (sqlStatement.isNull(_cursorIndexOfDisplayName)) {
                    displayName = null;
                } else {
                    displayName = sqlStatement.getString(_cursorIndexOfDisplayName);
                }
                String polygonGeometry;
                if (sqlStatement.isNull(_cursorIndexOfGeometry)) {
                    polygonGeometry = null;
                } else {
                    polygonGeometry = sqlStatement.getString(_cursorIndexOfGeometry);
                }
                // latitude and longitude are read with getDouble into marker and marker2. They go
                // to ActivationLocation in that order, after the three strings.
                double marker = sqlStatement.getDouble(_cursorIndexOfLatitude);
                double marker2 = sqlStatement.getDouble(_cursorIndexOfLongitude);
                result = new ActivationLocation(locationId, displayName, polygonGeometry, marker, marker2);
            } else {
                // An unknown ID gives null.
                result = null;
            }
            return result;
        } finally {
            sqlStatement.close();
        }
    }

    /**
     * The Database parameter is typed Object and each method casts it. Passing anything else
     * throws ClassCastException inside the try, which is rethrown unchanged.
     */
    @Override
    public final Object execute(Object database) {
        try {
            // Case numbers follow queryId, not the order the methods appear in the class. Adding a
            // statement needs both a new method and a new case here, and any id left unlisted runs
            // loadClublogHistoryProgress.
            switch (this.queryId) {
                case 0:
                    return countActivationLocations(database);
                case 1:
                    return loadActivationLocation(database);
                case 2:
                    return loadDependentWorkSpecIds(database);
                case 3:
                    return allPrerequisitesInStateTwo(database);
                case 4:
                    return loadActivityReferenceSnapshot(database);
                case 5:
                    return loadCallsignHashSnapshot(database);
                case 6:
                    return loadLocalCacheMigrationState(database);
                case 7:
                    return loadQsoTimeline(database);
                case 8:
                    return loadQsosWithoutQrzSync(database);
                case 9:
                    return countPendingQsos(database);
                case 10:
                    return countOperatorQsos(database);
                case 11:
                    return loadBlockedClublogSyncs(database);
                case 12:
                    return loadQrzSyncsForQso(database);
                case 13:
                    return loadLotwSyncs(database);
                case 14:
                    return clearClublogHistoryProgress(database);
                case 15:
                    return loadClublogSyncsForStation(database);
                case 16:
                    return loadQrzSyncsForBook(database);
                case 17:
                    return deleteOperatorQso(database);
                case 18:
                    return loadPendingLotwSyncs(database);
                case 19:
                    return loadUnmatchedQrzSyncs(database);
                case 20:
                    return loadQsoServiceEvents(database);
                case 21:
                    return deleteQsoActivityReferences(database);
                case 22:
                    return clearCompletedQsoLinks(database);
                case 23:
                    return loadBlockedClublogSyncsNeedingReview(database);
                case 24:
                    return loadQrzLogbookBook(database);
                case 25:
                    return loadSubmittedClublogSyncs(database);
                case 26:
                    return deleteOperatorQsoEvents(database);
                case 27:
                    return loadClublogHistoryReviews(database);
                case 28:
                    return loadQsosByActivitySession(database);
                // Catches every queryId not listed above, so a mistyped id returns progress data
                // instead of failing.
                default:
                    return loadClublogHistoryProgress(database);
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, leaves execute as itself rather than wrapped, so
            // callers see its original type. sneakyThrow never returns; the throw keyword only
            // gives the catch block the ending Java requires for a method that returns Object.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so it never fails itself. At the call
        // site T is inferred as RuntimeException, which lets a checked exception pass through a
        // method that declares none.
        throw (T) thrown;
    }
}

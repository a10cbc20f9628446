/*
 * Runs one fixed SQL statement against a Database connection, picking it by the integer queryIndex
 * and binding the string bindValue as the statement's first parameter. execute switches over
 * queryIndex. Indexes 0 through 28 either hold their statement inline or hand off to one private
 * helper, and every other index reaches the default arm, a workname-to-workspec lookup. Each arm
 * that reads rows follows the same order: cast the connection, prepare, bind, look up column
 * positions by name, step through the rows while building value objects, then close the statement
 * in a finally block. The two final fields, set once by the constructor, are the only state the
 * arms share, and any throwable raised along the way leaves execute through rethrow without being
 * wrapped.
 */
package unnamed;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Implements Executable through the single execute(Object) entry point. Both fields are final and
 * nothing else is stored, so running the same instance twice on the same connection prepares and
 * runs the same statement with the same bound value.
 */
public final class DaoQueryTask implements Executable {
    /**
     * Picks the statement execute runs. Values 0 to 28 have their own arms. Any other int,
     * including negatives or 29 and above, falls to the default arm, which looks up workspec ids
     * and states by work name.
     */
    public final int queryIndex;

    /**
     * The single text value bound as parameter 1 in every arm; queryQsoEvents also binds a fixed
     * second parameter. Most arms bind SQL NULL when this is null, but several arms call bindText
     * with it directly and have no null branch.
     */
    public final String bindValue;

    /**
     * Stores both values as given, without range or null checks; an out-of-range queryIndex is
     * only noticed when execute reaches the default arm.
     */
    public DaoQueryTask(final int queryIndex, final String bindValue) {
        this.queryIndex = queryIndex;
        this.bindValue = bindValue;
    }

    // Runs the statement selected by queryIndex on the given connection, binding bindValue as its first parameter.
    @Override public Object execute(Object connection) {
        // The try wraps the entire switch, so a ClassCastException from a connection that is not a
        // Database, and any failure while preparing, binding, stepping or mapping, all reach the
        // catch below and are rethrown unchanged.
        try {
            // Each arm produces the value execute returns. Its type depends on the arm: a mapped
            // row or null, a List, an int, a Boolean, a Long, or Unit.INSTANCE.
            return switch (queryIndex) {
                // Looks up one operator_qsos row by its id column. LIMIT 1 means at most one row
                // comes back, and the arm yields null when none matches.
                case 0 -> {
                    // The cast is repeated in every arm instead of once before the switch, so each
                    // arm only needs the connection to be a Database when that arm actually runs.
                    var statement = ((Database) connection).prepare("SELECT * FROM operator_qsos WHERE id = ? LIMIT 1");
                    // Declared before the try so that it is still in scope for the yield after the
                    // finally block; it stays null unless step() finds a row.
                    StoredQso result = null;
                    try {
                        // When bindValue is null, the comparison "id = NULL" is never true under
                        // standard SQL rules, so a null id finds no row and this arm yields null
                        // instead of failing.
                        if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
                        // Every column position is resolved by name once, before the first step,
                        // and then reused for each read. SELECT * therefore does not depend on the
                        // table's column order, and a renamed or missing column shows up here
                        // rather than while building the object.
                        var idIndex = BelletoUtils.getColumnIndexOrThrow(statement, "id");
                        var importIdentityIndex = BelletoUtils.getColumnIndexOrThrow(statement, "importIdentity");
                        var callsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "callsign");
                        var qsoStartMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoStartMillis");
                        var qsoEndMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoEndMillis");
                        var contactEstablishedMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactEstablishedMillis");
                        var contactTimeSourceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactTimeSource");
                        var modeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "mode");
                        var adifModeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "adifMode");
                        var adifSubmodeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "adifSubmode");
                        var loggedBandIndex = BelletoUtils.getColumnIndexOrThrow(statement, "loggedBand");
                        var bandIndex = BelletoUtils.getColumnIndexOrThrow(statement, "band");
                        var frequencyHzIndex = BelletoUtils.getColumnIndexOrThrow(statement, "frequencyHz");
                        var gridSquareIndex = BelletoUtils.getColumnIndexOrThrow(statement, "gridSquare");
                        var myGridSquareIndex = BelletoUtils.getColumnIndexOrThrow(statement, "myGridSquare");
                        var rstSentIndex = BelletoUtils.getColumnIndexOrThrow(statement, "rstSent");
                        var rstReceivedIndex = BelletoUtils.getColumnIndexOrThrow(statement, "rstReceived");
                        var contactStateIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactState");
                        var contactCountyIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactCounty");
                        var contactCountryIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactCountry");
                        var contactDxccIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactDxcc");
                        var stationCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
                        var theirPotaParkIndex = BelletoUtils.getColumnIndexOrThrow(statement, "theirPotaPark");
                        var theirPotaActivatorIndex = BelletoUtils.getColumnIndexOrThrow(statement, "theirPotaActivator");
                        var activityKindIndex = BelletoUtils.getColumnIndexOrThrow(statement, "activityKind");
                        var activitySessionIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "activitySessionId");
                        var myActivityReferenceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "myActivityReference");
                        var myPotaLocationIndex = BelletoUtils.getColumnIndexOrThrow(statement, "myPotaLocation");
                        var theirSotaSummitIndex = BelletoUtils.getColumnIndexOrThrow(statement, "theirSotaSummit");
                        var theirPotaLocationIndex = BelletoUtils.getColumnIndexOrThrow(statement, "theirPotaLocation");
                        var theirSotaActivatorIndex = BelletoUtils.getColumnIndexOrThrow(statement, "theirSotaActivator");
                        var includePotaReferenceInCommentIndex = BelletoUtils.getColumnIndexOrThrow(statement, "includePotaReferenceInComment");
                        var importedIndex = BelletoUtils.getColumnIndexOrThrow(statement, "imported");
                        var localCommitMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "localCommitMillis");
                        // Only the first step is taken. With LIMIT 1 there is nothing after it,
                        // and false here leaves result null.
                        if (statement.step()) {
                            // The argument order follows the StoredQso constructor, not the lookup
                            // order above. contactEstablishedMillis, contactTimeSource, adifMode,
                            // adifSubmode and loggedBand come after localCommitMillis, and
                            // contactCounty comes last. Boolean flags are stored as integers and
                            // tested with "!= 0" after narrowing to int, so a stored 1 gives true
                            // and 0 gives false.
                            result = new StoredQso(
                                statement.isNull(idIndex) ? null : statement.getText(idIndex),
                                statement.isNull(importIdentityIndex) ? null : statement.getText(importIdentityIndex),
                                statement.isNull(callsignIndex) ? null : statement.getText(callsignIndex),
                                statement.getLong(qsoStartMillisIndex),
                                statement.getLong(qsoEndMillisIndex),
                                statement.isNull(modeIndex) ? null : statement.getText(modeIndex),
                                statement.isNull(bandIndex) ? null : statement.getText(bandIndex),
                                statement.getLong(frequencyHzIndex),
                                statement.isNull(gridSquareIndex) ? null : statement.getText(gridSquareIndex),
                                statement.isNull(myGridSquareIndex) ? null : statement.getText(myGridSquareIndex),
                                statement.isNull(rstSentIndex) ? null : statement.getText(rstSentIndex),
                                statement.isNull(rstReceivedIndex) ? null : statement.getText(rstReceivedIndex),
                                statement.isNull(contactStateIndex) ? null : statement.getText(contactStateIndex),
                                statement.isNull(contactCountryIndex) ? null : statement.getText(contactCountryIndex),
                                statement.isNull(contactDxccIndex) ? null : statement.getText(contactDxccIndex),
                                statement.isNull(stationCallsignIndex) ? null : statement.getText(stationCallsignIndex),
                                statement.isNull(theirPotaParkIndex) ? null : statement.getText(theirPotaParkIndex),
                                (int) statement.getLong(theirPotaActivatorIndex) != 0,
                                statement.isNull(activityKindIndex) ? null : statement.getText(activityKindIndex),
                                statement.isNull(activitySessionIdIndex) ? null : statement.getText(activitySessionIdIndex),
                                statement.isNull(myActivityReferenceIndex) ? null : statement.getText(myActivityReferenceIndex),
                                statement.isNull(myPotaLocationIndex) ? null : statement.getText(myPotaLocationIndex),
                                statement.isNull(theirSotaSummitIndex) ? null : statement.getText(theirSotaSummitIndex),
                                statement.isNull(theirPotaLocationIndex) ? null : statement.getText(theirPotaLocationIndex),
                                (int) statement.getLong(theirSotaActivatorIndex) != 0,
                                (int) statement.getLong(includePotaReferenceInCommentIndex) != 0,
                                (int) statement.getLong(importedIndex) != 0,
                                statement.getLong(localCommitMillisIndex),
                                statement.getLong(contactEstablishedMillisIndex),
                                statement.isNull(contactTimeSourceIndex) ? null : statement.getText(contactTimeSourceIndex),
                                statement.isNull(adifModeIndex) ? null : statement.getText(adifModeIndex),
                                statement.isNull(adifSubmodeIndex) ? null : statement.getText(adifSubmodeIndex),
                                statement.isNull(loggedBandIndex) ? null : statement.getText(loggedBandIndex),
                                statement.isNull(contactCountyIndex) ? null : statement.getText(contactCountyIndex)
                            );
                        }
                    } finally {
                        // Closing in finally releases the prepared statement on every path,
                        // including when a getter or the StoredQso constructor throws; a new
                        // statement is prepared on each call, so none is kept across calls.
                        statement.close();
                    }
                    // The yield comes after the finally block, so the statement is already closed
                    // when the StoredQso, or null, leaves the switch.
                    yield result;
                }
                // Deletes every operator_station_state row whose operatingSessionId matches
                // bindValue. This and the other operator-table DELETE arms have the same bind,
                // step and report shape.
                case 1 -> {
                    // The Database reference is kept in a local because the DELETE arms need it
                    // twice: once to prepare the statement and once to ask for the changed-row
                    // figure after stepping.
                    var db = (Database) connection;
                    var statement = db.prepare("DELETE FROM operator_station_state WHERE operatingSessionId = ?");
                    try {
                        if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
                        // For a DELETE, step() runs the statement, and its boolean result is not
                        // needed because the DELETE produces no rows to read.
                        statement.step();
                        // The figure from AdifParser.getTotalChangedRows(db) is read only after
                        // step(), so it is taken after this DELETE has run. The yield sits inside
                        // the try, so the value is computed before the finally block closes the
                        // statement.
                        yield AdifParser.getTotalChangedRows(db);
                    } finally {
                        // This runs after the yield expression has been evaluated but before
                        // control leaves the arm, so the statement is closed whether the count
                        // call returns or throws.
                        statement.close();
                    }
                }
                // Removes the activity-reference rows of one transaction from
                // operator_transaction_activity_references, using the same bind, step and report
                // order as the arm above.
                case 2 -> {
                    var db = (Database) connection;
                    var statement = db.prepare("DELETE FROM operator_transaction_activity_references WHERE transactionId = ?");
                    try {
                        if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
                        statement.step();
                        // As in the other DELETE arms, the yielded value is whatever
                        // getTotalChangedRows reports for db once the statement has stepped.
                        yield AdifParser.getTotalChangedRows(db);
                    } finally {
                        statement.close();
                    }
                }
                // Removes operator_qso_transactions rows by operatingSessionId, which is the same
                // key used by the operator_station_state delete in arm 1.
                case 3 -> {
                    var db = (Database) connection;
                    var statement = db.prepare("DELETE FROM operator_qso_transactions WHERE operatingSessionId = ?");
                    try {
                        if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
                        statement.step();
                        // The changed-row figure is read before the finally block closes the
                        // statement.
                        yield AdifParser.getTotalChangedRows(db);
                    } finally {
                        statement.close();
                    }
                }
                // Returns every operator_activation_spot_state row for one activitySessionId as a
                // List of SpotState. The list is sorted by programId and then reference, so
                // callers get a stable order for a given set of rows.
                case 4 -> {
                    var statement = ((Database) connection).prepare("SELECT * FROM operator_activation_spot_state WHERE activitySessionId = ? ORDER BY programId, reference");
                    try {
                        // This arm binds bindValue with bindText directly and has no bindNull
                        // branch, unlike arm 0 and the DELETE arms.
                        statement.bindText(1, bindValue);
                        var activitySessionIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "activitySessionId");
                        var programIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "programId");
                        var referenceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
                        var enabledIndex = BelletoUtils.getColumnIndexOrThrow(statement, "enabled");
                        var onAirIndex = BelletoUtils.getColumnIndexOrThrow(statement, "onAir");
                        var lastSuccessMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "lastSuccessMillis");
                        var lastSignatureIndex = BelletoUtils.getColumnIndexOrThrow(statement, "lastSignature");
                        var pendingQrtCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "pendingQrtCallsign");
                        var pendingQrtFrequencyHzIndex = BelletoUtils.getColumnIndexOrThrow(statement, "pendingQrtFrequencyHz");
                        var pendingQrtModeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "pendingQrtMode");
                        // A new ArrayList is made on each call. When no row matches it is returned
                        // empty, never null, so callers can iterate it without a null check.
                        List<SpotState> result = new ArrayList<>();
                        // Each true result from step() moves to the next row. The loop reads every
                        // matching row, because this query has no LIMIT.
                        while (statement.step()) {
                            // Each row is built inside its own block, so the temporaries are
                            // scoped to one iteration and the final item is assigned exactly once
                            // per row.
                            final SpotState _item;
                            {
                                final String _tmpSessionId;
                                if (statement.isNull(activitySessionIdIndex)) {
                                    _tmpSessionId = null;
                                } else {
                                    _tmpSessionId = statement.getText(activitySessionIdIndex);
                                }
                                final String _tmpProgramId;
                                if (statement.isNull(programIdIndex)) {
                                    _tmpProgramId = null;
                                } else {
                                    _tmpProgramId = statement.getText(programIdIndex);
                                }
                                final String _tmpReference;
                                if (statement.isNull(referenceIndex)) {
                                    _tmpReference = null;
                                } else {
                                    _tmpReference = statement.getText(referenceIndex);
                                }
                                final boolean _tmpEnabled;
                                // The enabled and onAir flags are stored as integers. Narrowing to
                                // int before the "!= 0" test turns 1 into true and 0 into false.
                                final long _tmp = statement.getLong(enabledIndex);
                                _tmpEnabled = (int) _tmp != 0;
                                final boolean _tmpOnAir;
                                final long _tmp_1 = statement.getLong(onAirIndex);
                                _tmpOnAir = (int) _tmp_1 != 0;
                                final long _tmpLastSuccessMillis;
                                // lastSuccessMillis and pendingQrtFrequencyHz are read with
                                // getLong and have no isNull check, so these two longs are always
                                // passed as primitives, never as null.
                                _tmpLastSuccessMillis = statement.getLong(lastSuccessMillisIndex);
                                final String _tmpLastSignature;
                                if (statement.isNull(lastSignatureIndex)) {
                                    _tmpLastSignature = null;
                                } else {
                                    _tmpLastSignature = statement.getText(lastSignatureIndex);
                                }
                                final String _tmpPendingQrtCallsign;
                                if (statement.isNull(pendingQrtCallsignIndex)) {
                                    _tmpPendingQrtCallsign = null;
                                } else {
                                    _tmpPendingQrtCallsign = statement.getText(pendingQrtCallsignIndex);
                                }
                                final long _tmpPendingQrtFrequencyHz;
                                _tmpPendingQrtFrequencyHz = statement.getLong(pendingQrtFrequencyHzIndex);
                                final String _tmpPendingQrtMode;
                                if (statement.isNull(pendingQrtModeIndex)) {
                                    _tmpPendingQrtMode = null;
                                } else {
                                    _tmpPendingQrtMode = statement.getText(pendingQrtModeIndex);
                                }
                                // Here the constructor arguments follow the same order as the
                                // column lookups, from activitySessionId through pendingQrtMode.
                                _item = new SpotState(_tmpSessionId, _tmpProgramId, _tmpReference, _tmpEnabled, _tmpOnAir, _tmpLastSuccessMillis, _tmpLastSignature, _tmpPendingQrtCallsign, _tmpPendingQrtFrequencyHz, _tmpPendingQrtMode);
                            }
                            // Rows are appended in the programId, reference order set by the
                            // query, and the list keeps that order.
                            result.add(_item);
                        }
                        yield result;
                    } finally {
                        statement.close();
                    }
                }
                // Counts clublog_history_reviews rows for one stationCallsign and yields an int.
                case 5 -> {
                    var statement = ((Database) connection).prepare("SELECT COUNT(*) FROM clublog_history_reviews WHERE stationCallsign = ?");
                    try {
                        if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
                        // COUNT(*) without GROUP BY always returns exactly one row, so step() is
                        // true and column 0 holds the count. For example, 4 matching rows yield 4.
                        // The ": 0" branch covers a step that finds no row, and the long is
                        // narrowed to int.
                        yield statement.step() ? (int) statement.getLong(0) : 0;
                    } finally {
                        statement.close();
                    }
                }
                // Loads one operator_qso_timelines row by transactionId as a TimelineRecord, or
                // null when none matches.
                case 6 -> {
                    var statement = ((Database) connection).prepare("SELECT * FROM operator_qso_timelines WHERE transactionId = ? LIMIT 1");
                    // Declared outside the try for the same reason as in arm 0: the yield comes
                    // after the finally block.
                    TimelineRecord result = null;
                    try {
                        if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
                        var qsoRecordIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoRecordId");
                        var transactionIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "transactionId");
                        var eventsJsonIndex = BelletoUtils.getColumnIndexOrThrow(statement, "eventsJson");
                        var capturedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "capturedAtMillis");
                        var statusIndex = BelletoUtils.getColumnIndexOrThrow(statement, "status");
                        var recoveryAttemptsIndex = BelletoUtils.getColumnIndexOrThrow(statement, "recoveryAttempts");
                        if (statement.step()) {
                            // The TimelineRecord constructor takes recoveryAttempts, narrowed to
                            // int, and capturedAtMillis first, then the four text columns. This is
                            // not the order in which the columns were looked up.
                            result = new TimelineRecord(
                                (int) statement.getLong(recoveryAttemptsIndex),
                                statement.getLong(capturedAtMillisIndex),
                                statement.isNull(qsoRecordIdIndex) ? null : statement.getText(qsoRecordIdIndex),
                                statement.isNull(transactionIdIndex) ? null : statement.getText(transactionIdIndex),
                                statement.isNull(eventsJsonIndex) ? null : statement.getText(eventsJsonIndex),
                                statement.isNull(statusIndex) ? null : statement.getText(statusIndex)
                            );
                        }
                    } finally {
                        statement.close();
                    }
                    // Yields null when step() found no row, so callers must handle a missing
                    // timeline.
                    yield result;
                }
                // Lists a book's qrz_logbook_sync rows whose state is PENDING or INSERT_ACCEPTED.
                // Rows are ordered by qsoStartMillis, and qsoRecordId breaks ties, so two contacts
                // with the same start time always come out in the same order.
                case 7 -> {
                    // The two state values are literals inside the SQL, so only bookId is bound.
                    // Rows in any other state are left out.
                    var statement = ((Database) connection).prepare("SELECT * FROM qrz_logbook_sync WHERE bookId = ? AND state IN ('PENDING', 'INSERT_ACCEPTED') ORDER BY qsoStartMillis, qsoRecordId");
                    try {
                        if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
                        var qsoRecordIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoRecordId");
                        var bookIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "bookId");
                        var stateIndex = BelletoUtils.getColumnIndexOrThrow(statement, "state");
                        var remoteLogIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteLogId");
                        var reasonCodeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reasonCode");
                        var reasonTextIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reasonText");
                        var uploadAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "uploadAdif");
                        var identityJsonIndex = BelletoUtils.getColumnIndexOrThrow(statement, "identityJson");
                        var remoteAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteAdif");
                        var qsoStartMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoStartMillis");
                        var insertAttemptedIndex = BelletoUtils.getColumnIndexOrThrow(statement, "insertAttempted");
                        var attemptCountIndex = BelletoUtils.getColumnIndexOrThrow(statement, "attemptCount");
                        var updatedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "updatedAtMillis");
                        // Empty, not null, when the book has no rows in those two states.
                        List<QrzSyncRecord> result = new ArrayList<>();
                        while (statement.step()) {
                            final QrzSyncRecord _item;
                            {
                                final String _tmpQsoRecordId;
                                if (statement.isNull(qsoRecordIdIndex)) {
                                    _tmpQsoRecordId = null;
                                } else {
                                    _tmpQsoRecordId = statement.getText(qsoRecordIdIndex);
                                }
                                final String _tmpBookId;
                                if (statement.isNull(bookIdIndex)) {
                                    _tmpBookId = null;
                                } else {
                                    _tmpBookId = statement.getText(bookIdIndex);
                                }
                                final String _tmpState;
                                if (statement.isNull(stateIndex)) {
                                    _tmpState = null;
                                } else {
                                    _tmpState = statement.getText(stateIndex);
                                }
                                final String _tmpRemoteLogId;
                                if (statement.isNull(remoteLogIdIndex)) {
                                    _tmpRemoteLogId = null;
                                } else {
                                    _tmpRemoteLogId = statement.getText(remoteLogIdIndex);
                                }
                                final String _tmpReasonCode;
                                if (statement.isNull(reasonCodeIndex)) {
                                    _tmpReasonCode = null;
                                } else {
                                    _tmpReasonCode = statement.getText(reasonCodeIndex);
                                }
                                final String _tmpReasonText;
                                if (statement.isNull(reasonTextIndex)) {
                                    _tmpReasonText = null;
                                } else {
                                    _tmpReasonText = statement.getText(reasonTextIndex);
                                }
                                final String _tmpUploadAdif;
                                if (statement.isNull(uploadAdifIndex)) {
                                    _tmpUploadAdif = null;
                                } else {
                                    _tmpUploadAdif = statement.getText(uploadAdifIndex);
                                }
                                final String _tmpIdentityJson;
                                if (statement.isNull(identityJsonIndex)) {
                                    _tmpIdentityJson = null;
                                } else {
                                    _tmpIdentityJson = statement.getText(identityJsonIndex);
                                }
                                final String _tmpRemoteAdif;
                                if (statement.isNull(remoteAdifIndex)) {
                                    _tmpRemoteAdif = null;
                                } else {
                                    _tmpRemoteAdif = statement.getText(remoteAdifIndex);
                                }
                                final long _tmpQsoStartMillis;
                                _tmpQsoStartMillis = statement.getLong(qsoStartMillisIndex);
                                final boolean _tmpInsertAttempted;
                                final long _tmp = statement.getLong(insertAttemptedIndex);
                                // insertAttempted is stored as an integer and becomes true for any
                                // value whose int narrowing is nonzero, for example 1.
                                _tmpInsertAttempted = (int) _tmp != 0;
                                final int _tmpAttemptCount;
                                // attemptCount is read as a long and narrowed to int for the
                                // QrzSyncRecord field.
                                _tmpAttemptCount = (int) (statement.getLong(attemptCountIndex));
                                final long _tmpUpdatedAtMillis;
                                _tmpUpdatedAtMillis = statement.getLong(updatedAtMillisIndex);
                                // QrzSyncRecord takes the numeric and flag fields (qsoStartMillis,
                                // insertAttempted, attemptCount, updatedAtMillis) before
                                // uploadAdif, identityJson and remoteAdif, even though those text
                                // columns were read earlier.
                                _item = new QrzSyncRecord(_tmpQsoRecordId, _tmpBookId, _tmpState, _tmpRemoteLogId, _tmpReasonCode, _tmpReasonText, _tmpQsoStartMillis, _tmpInsertAttempted, _tmpAttemptCount, _tmpUpdatedAtMillis, _tmpUploadAdif, _tmpIdentityJson, _tmpRemoteAdif);
                            }
                            result.add(_item);
                        }
                        yield result;
                    } finally {
                        statement.close();
                    }
                }
                // Lists lotw_sync rows for one stationCallsign whose state is SUBMITTED, ACCEPTED
                // or UNCERTAIN. The oldest updatedAtMillis comes first, and at most 128 rows are
                // returned per call.
                case 8 -> {
                    // Because of LIMIT 128, a callsign with 300 matching rows returns only the 128
                    // with the smallest updatedAtMillis, with ties broken by qsoRecordId. The
                    // remaining rows stay in the table for a later call.
                    var statement = ((Database) connection).prepare("SELECT * FROM lotw_sync WHERE stationCallsign = ? AND state IN ('SUBMITTED', 'ACCEPTED', 'UNCERTAIN') ORDER BY updatedAtMillis, qsoRecordId LIMIT 128");
                    try {
                        if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
                        var qsoRecordIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoRecordId");
                        var stationCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
                        var stateIndex = BelletoUtils.getColumnIndexOrThrow(statement, "state");
                        var messageIndex = BelletoUtils.getColumnIndexOrThrow(statement, "message");
                        var contactJsonIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactJson");
                        var remoteAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteAdif");
                        var qsoStartMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoStartMillis");
                        var updatedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "updatedAtMillis");
                        var attemptCountIndex = BelletoUtils.getColumnIndexOrThrow(statement, "attemptCount");
                        // Uses the same SweepStatus mapping as queryLotwSyncs, but filtered by
                        // callsign and state instead of by qsoRecordId.
                        List<SweepStatus> result = new ArrayList<>();
                        while (statement.step()) {
                            final SweepStatus _item;
                            {
                                final String _tmpQsoRecordId;
                                if (statement.isNull(qsoRecordIdIndex)) {
                                    _tmpQsoRecordId = null;
                                } else {
                                    _tmpQsoRecordId = statement.getText(qsoRecordIdIndex);
                                }
                                final String _tmpStationCallsign;
                                if (statement.isNull(stationCallsignIndex)) {
                                    _tmpStationCallsign = null;
                                } else {
                                    _tmpStationCallsign = statement.getText(stationCallsignIndex);
                                }
                                final String _tmpState;
                                if (statement.isNull(stateIndex)) {
                                    _tmpState = null;
                                } else {
                                    _tmpState = statement.getText(stateIndex);
                                }
                                final String _tmpMessage;
                                if (statement.isNull(messageIndex)) {
                                    _tmpMessage = null;
                                } else {
                                    _tmpMessage = statement.getText(messageIndex);
                                }
                                final String _tmpContactJson;
                                if (statement.isNull(contactJsonIndex)) {
                                    _tmpContactJson = null;
                                } else {
                                    _tmpContactJson = statement.getText(contactJsonIndex);
                                }
                                final String _tmpRemoteAdif;
                                if (statement.isNull(remoteAdifIndex)) {
                                    _tmpRemoteAdif = null;
                                } else {
                                    _tmpRemoteAdif = statement.getText(remoteAdifIndex);
                                }
                                final long _tmpQsoStartMillis;
                                _tmpQsoStartMillis = statement.getLong(qsoStartMillisIndex);
                                final long _tmpUpdatedAtMillis;
                                _tmpUpdatedAtMillis = statement.getLong(updatedAtMillisIndex);
                                final int _tmpAttemptCount;
                                _tmpAttemptCount = (int) (statement.getLong(attemptCountIndex));
                                // SweepStatus takes qsoStartMillis, updatedAtMillis and
                                // attemptCount before contactJson and remoteAdif.
                                _item = new SweepStatus(_tmpQsoRecordId, _tmpStationCallsign, _tmpState, _tmpMessage, _tmpQsoStartMillis, _tmpUpdatedAtMillis, _tmpAttemptCount, _tmpContactJson, _tmpRemoteAdif);
                            }
                            result.add(_item);
                        }
                        yield result;
                    } finally {
                        statement.close();
                    }
                }
                // Deletes the operator_pending_qsos rows for one qsoRecordId and yields the
                // changed-row figure in the same way as arms 1 to 3.
                case 9 -> {
                    var db = (Database) connection;
                    var statement = db.prepare("DELETE FROM operator_pending_qsos WHERE qsoRecordId = ?");
                    try {
                        if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
                        statement.step();
                        // Read after step() and before close(), like every other DELETE arm that
                        // reports a count.
                        yield AdifParser.getTotalChangedRows(db);
                    } finally {
                        statement.close();
                    }
                }
                // From here, several arms hand off to private helpers that each take the same
                // connection and read bindValue from the field. Whatever a helper returns becomes
                // execute's result without any change.
                case 10 -> queryPendingClublogSyncs(connection);
                case 11 -> queryQsoActivityReferences(connection);
                case 12 -> queryLotwSyncs(connection);
                case 13 -> queryClublogSyncsForQso(connection);
                // Lists a transaction's operator_transaction_activity_references rows, ordered by
                // ordinal, then programId, then reference. These are the same rows that arm 2
                // deletes.
                case 14 -> {
                    // Sorting by ordinal first keeps the stored sequence. For example, ordinals 2,
                    // 0 and 1 come back as 0, 1, 2 whatever the references are.
                    var statement = ((Database) connection).prepare("SELECT * FROM operator_transaction_activity_references WHERE transactionId = ? ORDER BY ordinal, programId, reference");
                    try {
                        if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
                        var transactionIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "transactionId");
                        var programIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "programId");
                        var referenceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
                        var ordinalIndex = BelletoUtils.getColumnIndexOrThrow(statement, "ordinal");
                        List<TransactionReference> result = new ArrayList<>();
                        while (statement.step()) {
                            final TransactionReference _item;
                            {
                                final String _tmpTransactionId;
                                if (statement.isNull(transactionIdIndex)) {
                                    _tmpTransactionId = null;
                                } else {
                                    _tmpTransactionId = statement.getText(transactionIdIndex);
                                }
                                final String _tmpProgramId;
                                if (statement.isNull(programIdIndex)) {
                                    _tmpProgramId = null;
                                } else {
                                    _tmpProgramId = statement.getText(programIdIndex);
                                }
                                final String _tmpReference;
                                if (statement.isNull(referenceIndex)) {
                                    _tmpReference = null;
                                } else {
                                    _tmpReference = statement.getText(referenceIndex);
                                }
                                final int _tmpOrdinal;
                                _tmpOrdinal = (int) (statement.getLong(ordinalIndex));
                                // TransactionReference takes the narrowed ordinal first and then
                                // the three text columns.
                                _item = new TransactionReference(_tmpOrdinal, _tmpTransactionId, _tmpProgramId, _tmpReference);
                            }
                            result.add(_item);
                        }
                        yield result;
                    } finally {
                        statement.close();
                    }
                }
                // Arms 15 through 20 cover the operator_qsos lookup by importIdentity, transaction
                // counting, activity sessions, QSO events, the Preference long and the
                // qrz_station_cache entry.
                case 15 -> queryOperatorQsoByImportIdentity(connection);
                case 16 -> countQsoTransactions(connection);
                case 17 -> queryActivitySessionById(connection);
                case 18 -> queryQsoEvents(connection);
                case 19 -> readPreferenceLong(connection);
                case 20 -> queryQrzStationCache(connection);
                // Deletes the SystemIdInfo rows for one work_spec_id.
                case 21 -> {
                    var db = (Database) connection;
                    var statement = db.prepare("DELETE FROM SystemIdInfo where work_spec_id=?");
                    try {
                        // Like arm 4, this binds bindValue with bindText and has no bindNull
                        // branch.
                        statement.bindText(1, bindValue);
                        statement.step();
                        // This returns Unit.INSTANCE whether or not a row was deleted, unlike the
                        // operator-table DELETE cases, which return a changed-row count.
                        yield Unit.INSTANCE;
                    } finally {
                        statement.close();
                    }
                }
                // Arms 22 through 28 cover the workname, WorkProgress and workspec tables, and
                // each is implemented in a private helper below.
                case 22 -> queryWorkNames(connection);
                case 23 -> deleteWorkProgress(connection);
                case 24 -> queryWorkSpec(connection);
                case 25 -> queryWorkSpecState(connection);
                case 26 -> cancelWorkSpec(connection);
                case 27 -> hasPendingScheduledWork(connection);
                case 28 -> deleteWorkSpec(connection);
                // Reached for any queryIndex outside 0 to 28. It returns the id and state of every
                // workspec row whose id appears under the given name in workname.
                default -> {
                    var db = (Database) connection;
                    // The subquery collects every work_spec_id registered under the name, and the
                    // outer query keeps the workspec rows with those ids. A name linked to no
                    // existing workspec gives an empty list.
                    var statement = db.prepare("SELECT id, state FROM workspec WHERE id IN (SELECT work_spec_id FROM workname WHERE name=?)");
                    try {
                        statement.bindText(1, bindValue);
                        List<IdAndState> result = new ArrayList<>();
                        while (statement.step()) {
                            final IdAndState item;
                            // The columns are read by position (0 is id, 1 is state) because the
                            // SELECT lists them explicitly, so no name lookup is needed. id is
                            // read as text without an isNull check.
                            final String workId = statement.getText(0);
                            // The integer state column is narrowed to int and converted by
                            // ResultResolver.intToState into the type stored in IdAndState.state.
                            final CallsignRecord state = ResultResolver.intToState((int) (statement.getLong(1)));
                            item = new IdAndState();
                            // IdAndState is filled through its fields rather than a constructor.
                            item.id = workId;
                            item.state = state;
                            // Each row adds one IdAndState, so the list has one entry per matching
                            // workspec row.
                            result.add(item);
                        }
                        yield result;
                    } finally {
                        statement.close();
                    }
                }
            };
        } catch (Throwable thrown) {
            // rethrow never returns normally. Writing "throw" in front of the call only tells the
            // compiler that this branch ends, so the switch expression needs no value here.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchecked, so checked exceptions pass through execute unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast performs no runtime check. The original throwable, checked
        // or not, is thrown as it is, and a caller of execute sees the same exception type and
        // stack trace.
        throw (T) thrown;
    }


    /**
     * Returns the clublog_sync rows for one stationCallsign whose state is PENDING, as
     * ContactRecord objects in qsoStartMillis order, with qsoRecordId breaking ties.
     */
    private Object queryPendingClublogSyncs(Object connection) throws Exception {
        var db = (Database) connection;
        // PENDING is a literal in the SQL, so only the callsign is bound. A null bindValue binds
        // SQL NULL, which matches no rows and gives an empty list.
        var statement = db.prepare("SELECT * FROM clublog_sync WHERE stationCallsign = ? AND state = 'PENDING' ORDER BY qsoStartMillis, qsoRecordId");
        try {
            if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
            var qsoRecordIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoRecordId");
            var stationCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
            var stateIndex = BelletoUtils.getColumnIndexOrThrow(statement, "state");
            var messageIndex = BelletoUtils.getColumnIndexOrThrow(statement, "message");
            var uploadAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "uploadAdif");
            var remoteAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteAdif");
            var qsoStartMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoStartMillis");
            var updatedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "updatedAtMillis");
            // Returned empty, not null, when nothing is pending for the callsign.
            List<ContactRecord> result = new ArrayList<>();
            while (statement.step()) {
                final ContactRecord _item;
                {
                    final String _tmpQsoRecordId;
                    if (statement.isNull(qsoRecordIdIndex)) {
                        _tmpQsoRecordId = null;
                    } else {
                        _tmpQsoRecordId = statement.getText(qsoRecordIdIndex);
                    }
                    final String _tmpStationCallsign;
                    if (statement.isNull(stationCallsignIndex)) {
                        _tmpStationCallsign = null;
                    } else {
                        _tmpStationCallsign = statement.getText(stationCallsignIndex);
                    }
                    final String _tmpState;
                    if (statement.isNull(stateIndex)) {
                        _tmpState = null;
                    } else {
                        _tmpState = statement.getText(stateIndex);
                    }
                    final String _tmpMessage;
                    if (statement.isNull(messageIndex)) {
                        _tmpMessage = null;
                    } else {
                        _tmpMessage = statement.getText(messageIndex);
                    }
                    final String _tmpUploadAdif;
                    if (statement.isNull(uploadAdifIndex)) {
                        _tmpUploadAdif = null;
                    } else {
                        _tmpUploadAdif = statement.getText(uploadAdifIndex);
                    }
                    final String _tmpRemoteAdif;
                    if (statement.isNull(remoteAdifIndex)) {
                        _tmpRemoteAdif = null;
                    } else {
                        _tmpRemoteAdif = statement.getText(remoteAdifIndex);
                    }
                    final long _tmpQsoStartMillis;
                    _tmpQsoStartMillis = statement.getLong(qsoStartMillisIndex);
                    final long _tmpUpdatedAtMillis;
                    _tmpUpdatedAtMillis = statement.getLong(updatedAtMillisIndex);
                    // ContactRecord takes the two millisecond longs before uploadAdif and
                    // remoteAdif, while the column lookups read those two text columns first.
                    _item = new ContactRecord(_tmpQsoRecordId, _tmpStationCallsign, _tmpState, _tmpMessage, _tmpQsoStartMillis, _tmpUpdatedAtMillis, _tmpUploadAdif, _tmpRemoteAdif);
                }
                result.add(_item);
            }
            // Returned from inside the try. The finally block still closes the statement before
            // the list reaches execute.
            return result;
        } finally {
            statement.close();
        }
    }

    /**
     * Returns the operator_qso_activity_references rows of one qsoRecordId as QsoReference
     * objects.
     */
    private Object queryQsoActivityReferences(Object connection) throws Exception {
        // Rows are grouped by side, then programId, then ordered by ordinal and finally reference.
        // Within one side and program the stored ordinal decides the order, for example ordinals
        // 0, 1, 2.
        var statement = ((Database) connection).prepare("SELECT * FROM operator_qso_activity_references WHERE qsoRecordId = ? ORDER BY side, programId, ordinal, reference");
        try {
            if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
            var qsoRecordIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoRecordId");
            var sideIndex = BelletoUtils.getColumnIndexOrThrow(statement, "side");
            var programIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "programId");
            var referenceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
            var nameIndex = BelletoUtils.getColumnIndexOrThrow(statement, "name");
            var jurisdictionIndex = BelletoUtils.getColumnIndexOrThrow(statement, "jurisdiction");
            var ordinalIndex = BelletoUtils.getColumnIndexOrThrow(statement, "ordinal");
            List<QsoReference> result = new ArrayList<>();
            while (statement.step()) {
                final QsoReference _item;
                {
                    final String _tmpQsoRecordId;
                    if (statement.isNull(qsoRecordIdIndex)) {
                        _tmpQsoRecordId = null;
                    } else {
                        _tmpQsoRecordId = statement.getText(qsoRecordIdIndex);
                    }
                    final String _tmpSide;
                    if (statement.isNull(sideIndex)) {
                        _tmpSide = null;
                    } else {
                        _tmpSide = statement.getText(sideIndex);
                    }
                    final String _tmpProgramId;
                    if (statement.isNull(programIdIndex)) {
                        _tmpProgramId = null;
                    } else {
                        _tmpProgramId = statement.getText(programIdIndex);
                    }
                    final String _tmpReference;
                    if (statement.isNull(referenceIndex)) {
                        _tmpReference = null;
                    } else {
                        _tmpReference = statement.getText(referenceIndex);
                    }
                    final String _tmpName;
                    if (statement.isNull(nameIndex)) {
                        _tmpName = null;
                    } else {
                        _tmpName = statement.getText(nameIndex);
                    }
                    final String _tmpJurisdiction;
                    if (statement.isNull(jurisdictionIndex)) {
                        _tmpJurisdiction = null;
                    } else {
                        _tmpJurisdiction = statement.getText(jurisdictionIndex);
                    }
                    final int _tmpOrdinal;
                    // ordinal is narrowed from long to int. It is the only non-text column that
                    // QsoReference receives.
                    _tmpOrdinal = (int) (statement.getLong(ordinalIndex));
                    // Unlike TransactionReference, QsoReference takes ordinal last, after the six
                    // text columns.
                    _item = new QsoReference(_tmpQsoRecordId, _tmpSide, _tmpProgramId, _tmpReference, _tmpName, _tmpJurisdiction, _tmpOrdinal);
                }
                result.add(_item);
            }
            return result;
        } finally {
            statement.close();
        }
    }

    /**
     * Returns all lotw_sync rows for one qsoRecordId, in any state, mapped to SweepStatus.
     */
    private Object queryLotwSyncs(Object connection) throws Exception {
        // This query has no ORDER BY or LIMIT, so under SQL rules the row order is not specified.
        // Callers that need an order must sort the list themselves.
        var statement = ((Database) connection).prepare("SELECT * FROM lotw_sync WHERE qsoRecordId = ?");
        try {
            if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
            var qsoRecordIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoRecordId");
            var stationCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
            var stateIndex = BelletoUtils.getColumnIndexOrThrow(statement, "state");
            var messageIndex = BelletoUtils.getColumnIndexOrThrow(statement, "message");
            var contactJsonIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactJson");
            var remoteAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteAdif");
            var qsoStartMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoStartMillis");
            var updatedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "updatedAtMillis");
            var attemptCountIndex = BelletoUtils.getColumnIndexOrThrow(statement, "attemptCount");
            List<SweepStatus> result = new ArrayList<>();
            while (statement.step()) {
                final SweepStatus _item;
                {
                    final String _tmpQsoRecordId;
                    if (statement.isNull(qsoRecordIdIndex)) {
                        _tmpQsoRecordId = null;
                    } else {
                        _tmpQsoRecordId = statement.getText(qsoRecordIdIndex);
                    }
                    final String _tmpStationCallsign;
                    if (statement.isNull(stationCallsignIndex)) {
                        _tmpStationCallsign = null;
                    } else {
                        _tmpStationCallsign = statement.getText(stationCallsignIndex);
                    }
                    final String _tmpState;
                    if (statement.isNull(stateIndex)) {
                        _tmpState = null;
                    } else {
                        _tmpState = statement.getText(stateIndex);
                    }
                    final String _tmpMessage;
                    if (statement.isNull(messageIndex)) {
                        _tmpMessage = null;
                    } else {
                        _tmpMessage = statement.getText(messageIndex);
                    }
                    final String _tmpContactJson;
                    if (statement.isNull(contactJsonIndex)) {
                        _tmpContactJson = null;
                    } else {
                        _tmpContactJson = statement.getText(contactJsonIndex);
                    }
                    final String _tmpRemoteAdif;
                    if (statement.isNull(remoteAdifIndex)) {
                        _tmpRemoteAdif = null;
                    } else {
                        _tmpRemoteAdif = statement.getText(remoteAdifIndex);
                    }
                    final long _tmpQsoStartMillis;
                    _tmpQsoStartMillis = statement.getLong(qsoStartMillisIndex);
                    final long _tmpUpdatedAtMillis;
                    _tmpUpdatedAtMillis = statement.getLong(updatedAtMillisIndex);
                    final int _tmpAttemptCount;
                    _tmpAttemptCount = (int) (statement.getLong(attemptCountIndex));
                    // Same SweepStatus argument order as arm 8, so both paths build identical
                    // objects from identical rows.
                    _item = new SweepStatus(_tmpQsoRecordId, _tmpStationCallsign, _tmpState, _tmpMessage, _tmpQsoStartMillis, _tmpUpdatedAtMillis, _tmpAttemptCount, _tmpContactJson, _tmpRemoteAdif);
                }
                result.add(_item);
            }
            return result;
        } finally {
            statement.close();
        }
    }

    /**
     * Returns all clublog_sync rows for one qsoRecordId, in any state, mapped to ContactRecord.
     * Like queryLotwSyncs it has no ORDER BY, so the row order is not set by the query.
     */
    private Object queryClublogSyncsForQso(Object connection) throws Exception {
        var statement = ((Database) connection).prepare("SELECT * FROM clublog_sync WHERE qsoRecordId = ?");
        try {
            if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
            var qsoRecordIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoRecordId");
            var stationCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
            var stateIndex = BelletoUtils.getColumnIndexOrThrow(statement, "state");
            var messageIndex = BelletoUtils.getColumnIndexOrThrow(statement, "message");
            var uploadAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "uploadAdif");
            var remoteAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteAdif");
            var qsoStartMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoStartMillis");
            var updatedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "updatedAtMillis");
            // The ContactRecord mapping below is identical to queryPendingClublogSyncs; only the
            // WHERE clause differs.
            List<ContactRecord> result = new ArrayList<>();
            while (statement.step()) {
                final ContactRecord _item;
                {
                    final String _tmpQsoRecordId;
                    if (statement.isNull(qsoRecordIdIndex)) {
                        _tmpQsoRecordId = null;
                    } else {
                        _tmpQsoRecordId = statement.getText(qsoRecordIdIndex);
                    }
                    final String _tmpStationCallsign;
                    if (statement.isNull(stationCallsignIndex)) {
                        _tmpStationCallsign = null;
                    } else {
                        _tmpStationCallsign = statement.getText(stationCallsignIndex);
                    }
                    final String _tmpState;
                    if (statement.isNull(stateIndex)) {
                        _tmpState = null;
                    } else {
                        _tmpState = statement.getText(stateIndex);
                    }
                    final String _tmpMessage;
                    if (statement.isNull(messageIndex)) {
                        _tmpMessage = null;
                    } else {
                        _tmpMessage = statement.getText(messageIndex);
                    }
                    final String _tmpUploadAdif;
                    if (statement.isNull(uploadAdifIndex)) {
                        _tmpUploadAdif = null;
                    } else {
                        _tmpUploadAdif = statement.getText(uploadAdifIndex);
                    }
                    final String _tmpRemoteAdif;
                    if (statement.isNull(remoteAdifIndex)) {
                        _tmpRemoteAdif = null;
                    } else {
                        _tmpRemoteAdif = statement.getText(remoteAdifIndex);
                    }
                    final long _tmpQsoStartMillis;
                    _tmpQsoStartMillis = statement.getLong(qsoStartMillisIndex);
                    final long _tmpUpdatedAtMillis;
                    _tmpUpdatedAtMillis = statement.getLong(updatedAtMillisIndex);
                    _item = new ContactRecord(_tmpQsoRecordId, _tmpStationCallsign, _tmpState, _tmpMessage, _tmpQsoStartMillis, _tmpUpdatedAtMillis, _tmpUploadAdif, _tmpRemoteAdif);
                }
                result.add(_item);
            }
            return result;
        } finally {
            statement.close();
        }
    }

    /**
     * Finds one operator_qsos row by importIdentity instead of id and builds the same StoredQso as
     * arm 0.
     */
    private Object queryOperatorQsoByImportIdentity(Object connection) throws Exception {
        var statement = ((Database) connection).prepare("SELECT * FROM operator_qsos WHERE importIdentity = ? LIMIT 1");
        try {
            // Binds with bindText directly; there is no bindNull branch here, unlike the lookup by
            // id in arm 0.
            statement.bindText(1, bindValue);
            var idIndex = BelletoUtils.getColumnIndexOrThrow(statement, "id");
            var importIdentityIndex = BelletoUtils.getColumnIndexOrThrow(statement, "importIdentity");
            var callsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "callsign");
            var qsoStartMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoStartMillis");
            var qsoEndMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoEndMillis");
            var contactEstablishedMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactEstablishedMillis");
            var contactTimeSourceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactTimeSource");
            var modeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "mode");
            var adifModeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "adifMode");
            var adifSubmodeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "adifSubmode");
            var loggedBandIndex = BelletoUtils.getColumnIndexOrThrow(statement, "loggedBand");
            var bandIndex = BelletoUtils.getColumnIndexOrThrow(statement, "band");
            var frequencyHzIndex = BelletoUtils.getColumnIndexOrThrow(statement, "frequencyHz");
            var gridSquareIndex = BelletoUtils.getColumnIndexOrThrow(statement, "gridSquare");
            var myGridSquareIndex = BelletoUtils.getColumnIndexOrThrow(statement, "myGridSquare");
            var rstSentIndex = BelletoUtils.getColumnIndexOrThrow(statement, "rstSent");
            var rstReceivedIndex = BelletoUtils.getColumnIndexOrThrow(statement, "rstReceived");
            var contactStateIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactState");
            var contactCountyIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactCounty");
            var contactCountryIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactCountry");
            var contactDxccIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactDxcc");
            var stationCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
            var theirPotaParkIndex = BelletoUtils.getColumnIndexOrThrow(statement, "theirPotaPark");
            var theirPotaActivatorIndex = BelletoUtils.getColumnIndexOrThrow(statement, "theirPotaActivator");
            var activityKindIndex = BelletoUtils.getColumnIndexOrThrow(statement, "activityKind");
            var activitySessionIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "activitySessionId");
            var myActivityReferenceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "myActivityReference");
            var myPotaLocationIndex = BelletoUtils.getColumnIndexOrThrow(statement, "myPotaLocation");
            var theirSotaSummitIndex = BelletoUtils.getColumnIndexOrThrow(statement, "theirSotaSummit");
            var theirPotaLocationIndex = BelletoUtils.getColumnIndexOrThrow(statement, "theirPotaLocation");
            var theirSotaActivatorIndex = BelletoUtils.getColumnIndexOrThrow(statement, "theirSotaActivator");
            var includePotaReferenceInCommentIndex = BelletoUtils.getColumnIndexOrThrow(statement, "includePotaReferenceInComment");
            var importedIndex = BelletoUtils.getColumnIndexOrThrow(statement, "imported");
            var localCommitMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "localCommitMillis");
            // Returns straight from inside the try once a row is found. The finally block closes
            // the statement before the StoredQso reaches the caller.
            if (statement.step()) {
                // The argument order and boolean narrowing match arm 0 exactly, so both lookups
                // give equal objects for the same row.
                return new StoredQso(
                    statement.isNull(idIndex) ? null : statement.getText(idIndex),
                    statement.isNull(importIdentityIndex) ? null : statement.getText(importIdentityIndex),
                    statement.isNull(callsignIndex) ? null : statement.getText(callsignIndex),
                    statement.getLong(qsoStartMillisIndex),
                    statement.getLong(qsoEndMillisIndex),
                    statement.isNull(modeIndex) ? null : statement.getText(modeIndex),
                    statement.isNull(bandIndex) ? null : statement.getText(bandIndex),
                    statement.getLong(frequencyHzIndex),
                    statement.isNull(gridSquareIndex) ? null : statement.getText(gridSquareIndex),
                    statement.isNull(myGridSquareIndex) ? null : statement.getText(myGridSquareIndex),
                    statement.isNull(rstSentIndex) ? null : statement.getText(rstSentIndex),
                    statement.isNull(rstReceivedIndex) ? null : statement.getText(rstReceivedIndex),
                    statement.isNull(contactStateIndex) ? null : statement.getText(contactStateIndex),
                    statement.isNull(contactCountryIndex) ? null : statement.getText(contactCountryIndex),
                    statement.isNull(contactDxccIndex) ? null : statement.getText(contactDxccIndex),
                    statement.isNull(stationCallsignIndex) ? null : statement.getText(stationCallsignIndex),
                    statement.isNull(theirPotaParkIndex) ? null : statement.getText(theirPotaParkIndex),
                    (int) statement.getLong(theirPotaActivatorIndex) != 0,
                    statement.isNull(activityKindIndex) ? null : statement.getText(activityKindIndex),
                    statement.isNull(activitySessionIdIndex) ? null : statement.getText(activitySessionIdIndex),
                    statement.isNull(myActivityReferenceIndex) ? null : statement.getText(myActivityReferenceIndex),
                    statement.isNull(myPotaLocationIndex) ? null : statement.getText(myPotaLocationIndex),
                    statement.isNull(theirSotaSummitIndex) ? null : statement.getText(theirSotaSummitIndex),
                    statement.isNull(theirPotaLocationIndex) ? null : statement.getText(theirPotaLocationIndex),
                    (int) statement.getLong(theirSotaActivatorIndex) != 0,
                    (int) statement.getLong(includePotaReferenceInCommentIndex) != 0,
                    (int) statement.getLong(importedIndex) != 0,
                    statement.getLong(localCommitMillisIndex),
                    statement.getLong(contactEstablishedMillisIndex),
                    statement.isNull(contactTimeSourceIndex) ? null : statement.getText(contactTimeSourceIndex),
                    statement.isNull(adifModeIndex) ? null : statement.getText(adifModeIndex),
                    statement.isNull(adifSubmodeIndex) ? null : statement.getText(adifSubmodeIndex),
                    statement.isNull(loggedBandIndex) ? null : statement.getText(loggedBandIndex),
                    statement.isNull(contactCountyIndex) ? null : statement.getText(contactCountyIndex)
                );
            }
            // Reached when step() finds no row with that importIdentity.
            return null;
        } finally {
            statement.close();
        }
    }

    /**
     * Counts operator_qso_transactions rows whose completedQsoId matches bindValue and returns the
     * count as a boxed Integer.
     */
    private Object countQsoTransactions(Object connection) throws Exception {
        var statement = ((Database) connection).prepare("SELECT COUNT(*) FROM operator_qso_transactions WHERE completedQsoId = ?");
        try {
            if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
            // COUNT(*) returns one row even when no row matches, so a QSO with no transactions
            // gives 0 through step() being true, not through the fallback branch.
            return statement.step() ? (int) statement.getLong(0) : 0;
        } finally {
            statement.close();
        }
    }

    /**
     * Loads one operator_activity_sessions row by id as a ConfigSnapshot2, or null when there is
     * none.
     */
    private Object queryActivitySessionById(Object connection) throws Exception {
        var statement = ((Database) connection).prepare("SELECT * FROM operator_activity_sessions WHERE id = ? LIMIT 1");
        try {
            if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
            var idIndex = BelletoUtils.getColumnIndexOrThrow(statement, "id");
            var kindIndex = BelletoUtils.getColumnIndexOrThrow(statement, "kind");
            var primaryProgramIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "primaryProgramId");
            var referenceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
            var startedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "startedAtMillis");
            var endedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "endedAtMillis");
            var activeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "active");
            var includePotaReferenceInCommentIndex = BelletoUtils.getColumnIndexOrThrow(statement, "includePotaReferenceInComment");
            var qrzLogbookEnabledIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qrzLogbookEnabled");
            var qrzLogbookSelectionSetIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qrzLogbookSelectionSet");
            var clubLogEnabledIndex = BelletoUtils.getColumnIndexOrThrow(statement, "clubLogEnabled");
            var lotwEnabledIndex = BelletoUtils.getColumnIndexOrThrow(statement, "lotwEnabled");
            var importedIndex = BelletoUtils.getColumnIndexOrThrow(statement, "imported");
            // The first four constructor arguments are text, then the two millisecond columns,
            // then seven integer flags, from active through imported.
            if (statement.step()) {
                // Each flag is narrowed to int and compared with 0. For example, qrzLogbookEnabled
                // 1 with lotwEnabled 0 gives true and false.
                return new ConfigSnapshot2(
                    statement.isNull(idIndex) ? null : statement.getText(idIndex),
                    statement.isNull(kindIndex) ? null : statement.getText(kindIndex),
                    statement.isNull(primaryProgramIdIndex) ? null : statement.getText(primaryProgramIdIndex),
                    statement.isNull(referenceIndex) ? null : statement.getText(referenceIndex),
                    statement.getLong(startedAtMillisIndex),
                    statement.getLong(endedAtMillisIndex),
                    (int) statement.getLong(activeIndex) != 0,
                    (int) statement.getLong(includePotaReferenceInCommentIndex) != 0,
                    (int) statement.getLong(qrzLogbookEnabledIndex) != 0,
                    (int) statement.getLong(qrzLogbookSelectionSetIndex) != 0,
                    (int) statement.getLong(clubLogEnabledIndex) != 0,
                    (int) statement.getLong(lotwEnabledIndex) != 0,
                    (int) statement.getLong(importedIndex) != 0
                );
            }
            // null means no session has that id; a null bindValue also ends here, because "id =
            // NULL" matches nothing.
            return null;
        } finally {
            statement.close();
        }
    }

    /**
     * Returns the most recent events of one transaction from operator_qso_events as ActivityEvent
     * objects.
     */
    private Object queryQsoEvents(Object connection) throws Exception {
        // The order is newest timestampMillis first, and a higher id comes first among events with
        // the same timestamp. The row count is itself a bound parameter instead of a literal.
        var statement = ((Database) connection).prepare("SELECT * FROM operator_qso_events WHERE transactionId = ? ORDER BY timestampMillis DESC, id DESC LIMIT ?");
        try {
            if (bindValue == null) statement.bindNull(1); else statement.bindText(1, bindValue);
            // Parameter 2 caps the result at 192 rows. A transaction with 500 events returns only
            // its 192 newest.
            statement.bindLong(2, 192L);
            var idIndex = BelletoUtils.getColumnIndexOrThrow(statement, "id");
            var transactionIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "transactionId");
            var timestampMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "timestampMillis");
            var directionIndex = BelletoUtils.getColumnIndexOrThrow(statement, "direction");
            var textIndex = BelletoUtils.getColumnIndexOrThrow(statement, "text");
            List<ActivityEvent> result = new ArrayList<>();
            while (statement.step()) {
                final ActivityEvent _item;
                {
                    final long _tmpId;
                    // id is read as a long and has no null check, unlike the text columns around
                    // it.
                    _tmpId = statement.getLong(idIndex);
                    final String _tmpTransactionId;
                    if (statement.isNull(transactionIdIndex)) {
                        _tmpTransactionId = null;
                    } else {
                        _tmpTransactionId = statement.getText(transactionIdIndex);
                    }
                    final long _tmpTimestampMillis;
                    _tmpTimestampMillis = statement.getLong(timestampMillisIndex);
                    final String _tmpDirection;
                    if (statement.isNull(directionIndex)) {
                        _tmpDirection = null;
                    } else {
                        _tmpDirection = statement.getText(directionIndex);
                    }
                    final String _tmpText;
                    if (statement.isNull(textIndex)) {
                        _tmpText = null;
                    } else {
                        _tmpText = statement.getText(textIndex);
                    }
                    // ActivityEvent takes id and timestampMillis first, then transactionId,
                    // direction and text.
                    _item = new ActivityEvent(_tmpId, _tmpTimestampMillis, _tmpTransactionId, _tmpDirection, _tmpText);
                }
                result.add(_item);
            }
            return result;
        } finally {
            statement.close();
        }
    }

    /**
     * Reads the long_value stored under one key in the Preference table and returns it as a boxed
     * Long.
     */
    private Object readPreferenceLong(Object connection) throws Exception {
        var __db = (Database) connection;
        var _statement = __db.prepare("SELECT long_value FROM Preference where `key`=?");
        try {
            // Parameter 1 is the key and is bound with bindText directly; there is no null branch.
            _statement.bindText(1, bindValue);
            Long _result = null;
            if (_statement.step()) {
                final Long _tmp;
                // The isNull check keeps a stored NULL as null instead of a primitive read.
                if (!_statement.isNull(0)) {
                    _tmp = _statement.getLong(0);
                } else {
                    _tmp = null;
                }
                _result = _tmp;
            }
            // null comes back both when the key has no row and when its long_value is NULL, so a
            // caller cannot tell those two cases apart from this value.
            return _result;
        } finally {
            _statement.close();
        }
    }

    /**
     * Loads one qrz_station_cache entry by callsign as a SanitizedRecord, or null when the
     * callsign is not cached.
     */
    private Object queryQrzStationCache(Object connection) throws Exception {
        var _statement = ((Database) connection).prepare("SELECT * FROM qrz_station_cache WHERE callsign = ? LIMIT 1");
        try {
            if (bindValue == null) { _statement.bindNull(1); } else { _statement.bindText(1, bindValue); }
            // The column indexes are looked up once by name. The local names differ in spelling
            // from the columns, but the string passed to each lookup is what decides the column.
            var _columnIndexOfCallsign = BelletoUtils.getColumnIndexOrThrow(_statement, "callsign");
            var _columnIndexOfDisplayname = BelletoUtils.getColumnIndexOrThrow(_statement, "displayName");
            var _columnIndexOfNickname = BelletoUtils.getColumnIndexOrThrow(_statement, "nickname");
            var _columnIndexOfAliases = BelletoUtils.getColumnIndexOrThrow(_statement, "aliases");
            var _columnIndexOfCity = BelletoUtils.getColumnIndexOrThrow(_statement, "city");
            var _columnIndexOfState = BelletoUtils.getColumnIndexOrThrow(_statement, "state");
            var _columnIndexOfCountry = BelletoUtils.getColumnIndexOrThrow(_statement, "country");
            var _columnIndexOfGrid = BelletoUtils.getColumnIndexOrThrow(_statement, "grid");
            var _columnIndexOfCounty = BelletoUtils.getColumnIndexOrThrow(_statement, "county");
            var _columnIndexOfDxcc = BelletoUtils.getColumnIndexOrThrow(_statement, "dxcc");
            var _columnIndexOfLicensclass = BelletoUtils.getColumnIndexOrThrow(_statement, "licenseClass");
            var _columnIndexOfExpiredate = BelletoUtils.getColumnIndexOrThrow(_statement, "expirationDate");
            var _columnIndexOfQslmanager = BelletoUtils.getColumnIndexOrThrow(_statement, "qslManager");
            var _columnIndexOfEqsl = BelletoUtils.getColumnIndexOrThrow(_statement, "eqsl");
            var _columnIndexOfMailqsl = BelletoUtils.getColumnIndexOrThrow(_statement, "mailQsl");
            var _columnIndexOfModifydate = BelletoUtils.getColumnIndexOrThrow(_statement, "modifiedDate");
            var _columnIndexOfFetchedat = BelletoUtils.getColumnIndexOrThrow(_statement, "fetchedAtMillis");
            var _columnIndexOfExpiresat = BelletoUtils.getColumnIndexOrThrow(_statement, "expiresAtMillis");
            if (_statement.step()) {
                final SanitizedRecord _result;
                {
                    final String _tmpCallsign;
                    if (_statement.isNull(_columnIndexOfCallsign)) {
                        _tmpCallsign = null;
                    } else {
                        _tmpCallsign = _statement.getText(_columnIndexOfCallsign);
                    }
                    final String _tmpDisplayName;
                    if (_statement.isNull(_columnIndexOfDisplayname)) {
                        _tmpDisplayName = null;
                    } else {
                        _tmpDisplayName = _statement.getText(_columnIndexOfDisplayname);
                    }
                    final String _tmpNickname;
                    if (_statement.isNull(_columnIndexOfNickname)) {
                        _tmpNickname = null;
                    } else {
                        _tmpNickname = _statement.getText(_columnIndexOfNickname);
                    }
                    final String _tmpAliases;
                    if (_statement.isNull(_columnIndexOfAliases)) {
                        _tmpAliases = null;
                    } else {
                        _tmpAliases = _statement.getText(_columnIndexOfAliases);
                    }
                    final String _tmpCity;
                    if (_statement.isNull(_columnIndexOfCity)) {
                        _tmpCity = null;
                    } else {
                        _tmpCity = _statement.getText(_columnIndexOfCity);
                    }
                    final String _tmpState;
                    if (_statement.isNull(_columnIndexOfState)) {
                        _tmpState = null;
                    } else {
                        _tmpState = _statement.getText(_columnIndexOfState);
                    }
                    final String _tmpCountry;
                    if (_statement.isNull(_columnIndexOfCountry)) {
                        _tmpCountry = null;
                    } else {
                        _tmpCountry = _statement.getText(_columnIndexOfCountry);
                    }
                    final String _tmpGrid;
                    if (_statement.isNull(_columnIndexOfGrid)) {
                        _tmpGrid = null;
                    } else {
                        _tmpGrid = _statement.getText(_columnIndexOfGrid);
                    }
                    final String _tmpCounty;
                    if (_statement.isNull(_columnIndexOfCounty)) {
                        _tmpCounty = null;
                    } else {
                        _tmpCounty = _statement.getText(_columnIndexOfCounty);
                    }
                    final String _tmpDxcc;
                    if (_statement.isNull(_columnIndexOfDxcc)) {
                        _tmpDxcc = null;
                    } else {
                        _tmpDxcc = _statement.getText(_columnIndexOfDxcc);
                    }
                    final String _tmpLicenseClass;
                    if (_statement.isNull(_columnIndexOfLicensclass)) {
                        _tmpLicenseClass = null;
                    } else {
                        _tmpLicenseClass = _statement.getText(_columnIndexOfLicensclass);
                    }
                    final String _tmpExpirationDate;
                    if (_statement.isNull(_columnIndexOfExpiredate)) {
                        _tmpExpirationDate = null;
                    } else {
                        _tmpExpirationDate = _statement.getText(_columnIndexOfExpiredate);
                    }
                    final String _tmpQslManager;
                    if (_statement.isNull(_columnIndexOfQslmanager)) {
                        _tmpQslManager = null;
                    } else {
                        _tmpQslManager = _statement.getText(_columnIndexOfQslmanager);
                    }
                    final boolean _tmpEqsl;
                    // eqsl and mailQsl are integer flags, narrowed to int and tested against 0.
                    final long _tmp = _statement.getLong(_columnIndexOfEqsl);
                    _tmpEqsl = (int) _tmp != 0;
                    final boolean _tmpMailQsl;
                    final long _tmp_1 = _statement.getLong(_columnIndexOfMailqsl);
                    _tmpMailQsl = (int) _tmp_1 != 0;
                    final String _tmpModifiedDate;
                    if (_statement.isNull(_columnIndexOfModifydate)) {
                        _tmpModifiedDate = null;
                    } else {
                        _tmpModifiedDate = _statement.getText(_columnIndexOfModifydate);
                    }
                    final long _tmpFetchedAtMillis;
                    // fetchedAtMillis and expiresAtMillis are read as primitives without a null
                    // check; the row has no other numeric columns.
                    _tmpFetchedAtMillis = _statement.getLong(_columnIndexOfFetchedat);
                    final long _tmpExpiresAtMillis;
                    _tmpExpiresAtMillis = _statement.getLong(_columnIndexOfExpiresat);
                    // The SanitizedRecord arguments follow the column lookup order exactly, from
                    // callsign through expiresAtMillis.
                    _result = new SanitizedRecord(_tmpCallsign, _tmpDisplayName, _tmpNickname, _tmpAliases, _tmpCity, _tmpState, _tmpCountry, _tmpGrid, _tmpCounty, _tmpDxcc, _tmpLicenseClass, _tmpExpirationDate, _tmpQslManager, _tmpEqsl, _tmpMailQsl, _tmpModifiedDate, _tmpFetchedAtMillis, _tmpExpiresAtMillis);
                }
                return _result;
            } else {
                // A callsign that is not in the cache returns null.
                return null;
            }
        } finally {
            _statement.close();
        }
    }

    /**
     * Returns every name registered in workname for one work_spec_id as a List of String.
     */
    private Object queryWorkNames(Object connection) throws Exception {
        var __db = (Database) connection;
        var _statement = __db.prepare("SELECT name FROM workname WHERE work_spec_id=?");
        try {
            _statement.bindText(1, bindValue);
            List<String> _result = new ArrayList<>();
            while (_statement.step()) {
                final String _item;
                // The name is read by position 0 because the SELECT lists only that column, and it
                // is read with getText without an isNull check.
                _item = _statement.getText(0);
                _result.add(_item);
            }
            // Returned empty, not null, when the id has no names.
            return _result;
        } finally {
            _statement.close();
        }
    }

    /**
     * This removes WorkProgress rows for one work id and returns Unit.INSTANCE.
     */
    private Object deleteWorkProgress(Object connection) throws Exception {
        var __db = (Database) connection;
        // All WorkProgress rows with the bound work_spec_id go in one statement, and the statement
        // is closed in finally even if step() throws.
        var _statement = __db.prepare("DELETE from WorkProgress where work_spec_id=?");
        try {
            _statement.bindText(1, bindValue);
            _statement.step();
            // This returns Unit.INSTANCE whatever the DELETE removed; no row count is reported.
            return Unit.INSTANCE;
        } finally {
            _statement.close();
        }
    }

    /**
     * Loads a full workspec row by id and rebuilds a WorkSpec, decoding the enum-like integers and
     * the blobs through ResultResolver and DataConverter. It returns null when no row has that id.
     */
    private Object queryWorkSpec(Object connection) throws Exception {
        var __db = (Database) connection;
        var _statement = __db.prepare("SELECT * FROM workspec WHERE id=?");
        try {
            // The id is bound with bindText directly and has no null branch.
            _statement.bindText(1, bindValue);
            var _columnIndexOfid = BelletoUtils.getColumnIndexOrThrow(_statement, "id");
            var _columnIndexOfWorker_state = BelletoUtils.getColumnIndexOrThrow(_statement, "state");
            var _columnIndexOfWorker_class_name = BelletoUtils.getColumnIndexOrThrow(_statement, "worker_class_name");
            var _columnIndexOfInput_merger_class_name = BelletoUtils.getColumnIndexOrThrow(_statement, "input_merger_class_name");
            var _columnIndexOfInput = BelletoUtils.getColumnIndexOrThrow(_statement, "input");
            var _columnIndexOfOutput = BelletoUtils.getColumnIndexOrThrow(_statement, "output");
            var _columnIndexOfInitial_delay = BelletoUtils.getColumnIndexOrThrow(_statement, "initial_delay");
            var _columnIndexOfInterval_duration = BelletoUtils.getColumnIndexOrThrow(_statement, "interval_duration");
            var _columnIndexOfFlex_duration = BelletoUtils.getColumnIndexOrThrow(_statement, "flex_duration");
            var _columnIndexOfRun_attempt_count = BelletoUtils.getColumnIndexOrThrow(_statement, "run_attempt_count");
            var _columnIndexOfBackoff_policy = BelletoUtils.getColumnIndexOrThrow(_statement, "backoff_policy");
            var _columnIndexOfBackoff_delay_duration = BelletoUtils.getColumnIndexOrThrow(_statement, "backoff_delay_duration");
            var _columnIndexOfLast_enqueue_time = BelletoUtils.getColumnIndexOrThrow(_statement, "last_enqueue_time");
            var _columnIndexOfMinimum_retention_duration = BelletoUtils.getColumnIndexOrThrow(_statement, "minimum_retention_duration");
            var _columnIndexOfSchedule_requested_at = BelletoUtils.getColumnIndexOrThrow(_statement, "schedule_requested_at");
            var _columnIndexOfRun_in_foreground = BelletoUtils.getColumnIndexOrThrow(_statement, "run_in_foreground");
            var _columnIndexOfOut_of_quota_policy = BelletoUtils.getColumnIndexOrThrow(_statement, "out_of_quota_policy");
            var _columnIndexOfPeriod_count = BelletoUtils.getColumnIndexOrThrow(_statement, "period_count");
            var _columnIndexOfGeneration = BelletoUtils.getColumnIndexOrThrow(_statement, "generation");
            var _columnIndexOfNext_schedule_time_override = BelletoUtils.getColumnIndexOrThrow(_statement, "next_schedule_time_override");
            var _columnIndexOfNext_schedule_time_override_generation = BelletoUtils.getColumnIndexOrThrow(_statement, "next_schedule_time_override_generation");
            var _columnIndexOfStop_reason = BelletoUtils.getColumnIndexOrThrow(_statement, "stop_reason");
            var _columnIndexOfTrace_tag = BelletoUtils.getColumnIndexOrThrow(_statement, "trace_tag");
            var _columnIndexOfBackoffOnSystemInterruptions = BelletoUtils.getColumnIndexOrThrow(_statement, "backoff_on_system_interruptions");
            var _columnIndexOfRequiredNetworkType = BelletoUtils.getColumnIndexOrThrow(_statement, "required_network_type");
            var _columnIndexOfRequiredNetworkRequest = BelletoUtils.getColumnIndexOrThrow(_statement, "required_network_request");
            var _columnIndexOfRequiresCharging = BelletoUtils.getColumnIndexOrThrow(_statement, "requires_charging");
            var _columnIndexOfRequiresDeviceIdle = BelletoUtils.getColumnIndexOrThrow(_statement, "requires_device_idle");
            var _columnIndexOfRequiresBatteryNotLow = BelletoUtils.getColumnIndexOrThrow(_statement, "requires_battery_not_low");
            var _columnIndexOfRequiresStorageNotLow = BelletoUtils.getColumnIndexOrThrow(_statement, "requires_storage_not_low");
            var _columnIndexOfTriggerContentUpdateDelay = BelletoUtils.getColumnIndexOrThrow(_statement, "trigger_content_update_delay");
            var _columnIndexOfTriggerMaxContentDelay = BelletoUtils.getColumnIndexOrThrow(_statement, "trigger_max_content_delay");
            var _columnIndexOfContentUriTriggers = BelletoUtils.getColumnIndexOrThrow(_statement, "content_uri_triggers");
            if (_statement.step()) {
                final WorkSpec _result;
                {
                    final String workSpecId;
                    // id, worker_class_name and input_merger_class_name are read with getText and
                    // no isNull check, unlike trace_tag further down.
                    workSpecId = _statement.getText(_columnIndexOfid);
                    final CallsignRecord state;
                    final int _tmp;
                    // The state column is narrowed to int and passed to ResultResolver.intToState.
                    // The stored number itself is never handed on; only the converted value is.
                    _tmp = (int) (_statement.getLong(_columnIndexOfWorker_state));
                    state = ResultResolver.intToState(_tmp);
                    final String workerClassName;
                    workerClassName = _statement.getText(_columnIndexOfWorker_class_name);
                    final String inputMergerClassName;
                    inputMergerClassName = _statement.getText(_columnIndexOfInput_merger_class_name);
                    final DataMap input;
                    final byte[] _tmp_1;
                    _tmp_1 = _statement.getBlob(_columnIndexOfInput);
                    // The input and output columns are blobs turned into DataMap values by
                    // DataConverter.fromByteArray.
                    input = DataConverter.fromByteArray(_tmp_1);
                    final DataMap output;
                    final byte[] _tmp_2;
                    _tmp_2 = _statement.getBlob(_columnIndexOfOutput);
                    output = DataConverter.fromByteArray(_tmp_2);
                    final long initialDelay;
                    initialDelay = _statement.getLong(_columnIndexOfInitial_delay);
                    final long intervalDuration;
                    intervalDuration = _statement.getLong(_columnIndexOfInterval_duration);
                    final long flexDuration;
                    flexDuration = _statement.getLong(_columnIndexOfFlex_duration);
                    final int runAttemptCount;
                    runAttemptCount = (int) (_statement.getLong(_columnIndexOfRun_attempt_count));
                    final PolicyHolder backoffPolicy;
                    final int _tmp_3;
                    // backoff_policy is stored as an integer and converted by
                    // ResultResolver.intToBackoffPolicy.
                    _tmp_3 = (int) (_statement.getLong(_columnIndexOfBackoff_policy));
                    backoffPolicy = ResultResolver.intToBackoffPolicy(_tmp_3);
                    final long backoffDelayDuration;
                    backoffDelayDuration = _statement.getLong(_columnIndexOfBackoff_delay_duration);
                    final long lastEnqueueTime;
                    lastEnqueueTime = _statement.getLong(_columnIndexOfLast_enqueue_time);
                    final long minimumRetentionDuration;
                    minimumRetentionDuration = _statement.getLong(_columnIndexOfMinimum_retention_duration);
                    final long scheduleRequestedAt;
                    scheduleRequestedAt = _statement.getLong(_columnIndexOfSchedule_requested_at);
                    final boolean runInForeground;
                    final long _tmp_4;
                    _tmp_4 = _statement.getLong(_columnIndexOfRun_in_foreground);
                    // run_in_foreground follows the same "!= 0 after narrowing" rule as the other
                    // boolean columns.
                    runInForeground = (int) _tmp_4 != 0;
                    final WorkRequestMode outOfQuotaPolicy;
                    final int _tmp_5;
                    // out_of_quota_policy is converted by ResultResolver.intToWorkRequestMode into
                    // the WorkRequestMode field.
                    _tmp_5 = (int) (_statement.getLong(_columnIndexOfOut_of_quota_policy));
                    outOfQuotaPolicy = ResultResolver.intToWorkRequestMode(_tmp_5);
                    final int periodCount;
                    // period_count, generation, the override generation and stop_reason are all
                    // narrowed from long to int. Only the timing columns stay long.
                    periodCount = (int) (_statement.getLong(_columnIndexOfPeriod_count));
                    final int generation;
                    generation = (int) (_statement.getLong(_columnIndexOfGeneration));
                    final long nextScheduleTimeOverride;
                    nextScheduleTimeOverride = _statement.getLong(_columnIndexOfNext_schedule_time_override);
                    final int nextScheduleTimeOverrideGeneration;
                    nextScheduleTimeOverrideGeneration = (int) (_statement.getLong(_columnIndexOfNext_schedule_time_override_generation));
                    final int stopReason;
                    stopReason = (int) (_statement.getLong(_columnIndexOfStop_reason));
                    final String traceTag;
                    // trace_tag is the one text column here with an isNull check, so a missing tag
                    // stays null.
                    if (_statement.isNull(_columnIndexOfTrace_tag)) {
                        traceTag = null;
                    } else {
                        traceTag = _statement.getText(_columnIndexOfTrace_tag);
                    }
                    final Boolean backoffOnSystemInterruptions;
                    final Integer _tmp_6;
                    // backoff_on_system_interruptions has three states. A SQL NULL becomes a null
                    // Boolean, 0 becomes false, and any other value, for example 1, becomes true.
                    if (_statement.isNull(_columnIndexOfBackoffOnSystemInterruptions)) {
                        _tmp_6 = null;
                    } else {
                        _tmp_6 = (int) (_statement.getLong(_columnIndexOfBackoffOnSystemInterruptions));
                    }
                    if (_tmp_6 == null) {
                        backoffOnSystemInterruptions = null;
                    } else {
                        backoffOnSystemInterruptions = _tmp_6 != 0;
                    }
                    final NetworkType requiredNetworkType;
                    final int _tmp_7;
                    // required_network_type is an integer converted by
                    // ResultResolver.intToNetworkType, separate from the blob-encoded network
                    // request read next.
                    _tmp_7 = (int) (_statement.getLong(_columnIndexOfRequiredNetworkType));
                    requiredNetworkType = ResultResolver.intToNetworkType(_tmp_7);
                    final NetworkRequestSpec requiredNetworkRequest;
                    final byte[] _tmp_8;
                    _tmp_8 = _statement.getBlob(_columnIndexOfRequiredNetworkRequest);
                    // The network request and the content URI triggers are blobs decoded by
                    // ResultResolver before they go into WorkConstraints.
                    requiredNetworkRequest = ResultResolver.bytesToNetworkRequest(_tmp_8);
                    final boolean requiresCharging;
                    final long _tmp_9;
                    _tmp_9 = _statement.getLong(_columnIndexOfRequiresCharging);
                    // The four requires_* flags use the same integer-to-boolean rule: 1 is true
                    // and 0 is false.
                    requiresCharging = (int) _tmp_9 != 0;
                    final boolean requiresDeviceIdle;
                    final long _tmp_10;
                    _tmp_10 = _statement.getLong(_columnIndexOfRequiresDeviceIdle);
                    requiresDeviceIdle = (int) _tmp_10 != 0;
                    final boolean requiresBatteryNotLow;
                    final long _tmp_11;
                    _tmp_11 = _statement.getLong(_columnIndexOfRequiresBatteryNotLow);
                    requiresBatteryNotLow = (int) _tmp_11 != 0;
                    final boolean requiresStorageNotLow;
                    final long _tmp_12;
                    _tmp_12 = _statement.getLong(_columnIndexOfRequiresStorageNotLow);
                    requiresStorageNotLow = (int) _tmp_12 != 0;
                    final long triggerContentUpdateDelay;
                    // The two trigger delays are plain longs passed into WorkConstraints
                    // unchanged.
                    triggerContentUpdateDelay = _statement.getLong(_columnIndexOfTriggerContentUpdateDelay);
                    final long triggerMaxContentDelay;
                    triggerMaxContentDelay = _statement.getLong(_columnIndexOfTriggerMaxContentDelay);
                    // The decoded trigger set is held as a raw LinkedHashSet because that is the
                    // type ResultResolver.bytesToTriggerSet returns here.
                    final LinkedHashSet contentUriTriggers;
                    final byte[] _tmp_13;
                    _tmp_13 = _statement.getBlob(_columnIndexOfContentUriTriggers);
                    contentUriTriggers = ResultResolver.bytesToTriggerSet(_tmp_13);
                    // The constraint columns are collected into one WorkConstraints value first, because WorkSpec
                    // takes them as a single argument between flexDuration and runAttemptCount
                    // rather than as separate fields.
                    final WorkConstraints constraints = new WorkConstraints(requiredNetworkRequest, requiredNetworkType, requiresCharging, requiresDeviceIdle, requiresBatteryNotLow, requiresStorageNotLow, triggerContentUpdateDelay, triggerMaxContentDelay, contentUriTriggers);
                    // The argument order follows the WorkSpec constructor: constraints sits in the
                    // middle and traceTag and backoffOnSystemInterruptions come last. This does
                    // not match the column lookup order above.
                    _result = new WorkSpec(workSpecId, state, workerClassName, inputMergerClassName, input, output, initialDelay, intervalDuration, flexDuration, constraints, runAttemptCount, backoffPolicy, backoffDelayDuration, lastEnqueueTime, minimumRetentionDuration, scheduleRequestedAt, runInForeground, outOfQuotaPolicy, periodCount, generation, nextScheduleTimeOverride, nextScheduleTimeOverrideGeneration, stopReason, traceTag, backoffOnSystemInterruptions);
                }
                // The returned WorkSpec carries the decoded constraints as one WorkConstraints value.
                return _result;
            } else {
                // Returned when no workspec row has that id.
                return null;
            }
        } finally {
            _statement.close();
        }
    }

    /**
     * Reads only the state column of one workspec row and returns it converted by intToState, or
     * null.
     */
    private Object queryWorkSpecState(Object connection) throws Exception {
        var __db = (Database) connection;
        var _statement = __db.prepare("SELECT state FROM workspec WHERE id=?");
        try {
            _statement.bindText(1, bindValue);
            CallsignRecord _result = null;
            if (_statement.step()) {
                final Integer _tmp;
                // The isNull check boxes a present value and keeps a NULL column as null, so
                // intToState is called only with a real number.
                if (_statement.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = (int) (_statement.getLong(0));
                }
                if (_tmp == null) {
                    _result = null;
                } else {
                    _result = ResultResolver.intToState(_tmp);
                }
            }
            // null covers both a missing row and a row whose state is NULL.
            return _result;
        } finally {
            _statement.close();
        }
    }

    /**
     * Marks one workspec row with state 5 and sets its stop_reason from the state the row had
     * before the update, then returns the changed-row figure.
     */
    private Object cancelWorkSpec(Object connection) throws Exception {
        var __db = (Database) connection;
        // In SQL, every SET expression reads the row as it was before the update, so the CASE sees
        // the old state. For example, a row with state 1 gets stop_reason 1, and a row with state
        // 0 gets stop_reason -256; both end with state 5.
        var _statement = __db.prepare("UPDATE workspec SET stop_reason = CASE WHEN state=1 THEN 1 ELSE -256 END, state=5 WHERE id=?");
        try {
            _statement.bindText(1, bindValue);
            _statement.step();
            // The changed-row figure is taken after step(), as in the operator DELETE arms, and is
            // returned as the result of arm 26.
            var _result = AdifParser.getTotalChangedRows(__db);
            return _result;
        } finally {
            _statement.close();
        }
    }

    /**
     * Returns a Boolean telling whether the given id has a workspec row with state 0 and a
     * schedule_requested_at other than -1.
     */
    private Object hasPendingScheduledWork(Object connection) throws Exception {
        var __db = (Database) connection;
        // "COUNT(*) > 0" makes SQL return 1 when at least one row matches and 0 when none does.
        // Since id is a single value this is at most one row, and the result is a yes or no
        // instead of a count.
        var _statement = __db.prepare("SELECT COUNT(*) > 0 FROM workspec WHERE id=? AND state=0 AND schedule_requested_at<>-1");
        try {
            _statement.bindText(1, bindValue);
            boolean _result = false;
            if (_statement.step()) {
                final int _tmp;
                _tmp = (int) (_statement.getLong(0));
                // For example, a row with state 0 and schedule_requested_at 1000 gives 1, so the
                // result is true. The same row with schedule_requested_at -1 gives 0, so the
                // result is false.
                _result = _tmp != 0;
            }
            // Stays false if step() finds no row, although COUNT always produces one.
            return _result;
        } finally {
            _statement.close();
        }
    }

    /**
     * Deletes the workspec row with the given id and, like deleteWorkProgress, does not report how
     * many rows were removed.
     */
    private Object deleteWorkSpec(Object connection) throws Exception {
        var __db = (Database) connection;
        var _statement = __db.prepare("DELETE FROM workspec WHERE id=?");
        try {
            // The id is bound with bindText directly, as in the other workspec helpers, and has no
            // null branch.
            _statement.bindText(1, bindValue);
            _statement.step();
            // Deleting an id that does not exist still returns Unit.INSTANCE.
            return Unit.INSTANCE;
        } finally {
            _statement.close();
        }
    }
}

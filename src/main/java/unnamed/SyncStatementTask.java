/*
 * Runs one SQL statement against a Database, picked by kind from a fixed set of reads, counts,
 * updates and deletes on logbook and sync tables, with primaryKey and secondaryKey as its
 * parameters. execute casts its argument and switches on kind. It either runs a statement inline
 * or hands off to one of three private helpers for kinds 16 to 18. Every path prepares the SQL
 * with F, sets the placeholders, reads or runs the statement, and closes it in finally. Reads
 * return a mapped object or null, a list, or an int; writes return AdifParser.changeCount(db).
 */
package unnamed;

import java.util.ArrayList;

public final class SyncStatementTask implements Executable {
    /**
     * Set on the first placeholder of every statement, and also on the third in kind 15. In kinds
     * 3 and 7 it is the new value written by SET rather than a lookup key.
     */
    public final String primaryKey;
    /**
     * Set on the second placeholder, and also on the fourth in kind 15. In kind 3 it is the
     * qsoRecordId being replaced, and in kind 7 it is the operator_qsos id.
     */
    public final String secondaryKey;
    /**
     * Selects the statement in execute. Values 0 to 18 have their own branches; any other value,
     * negative included, runs the clublog_history_reviews delete in the default branch.
     */
    public final int kind;

    /**
     * Stores the arguments as given, with no checks. Nulls are accepted here and handled slot by
     * slot in execute: some slots call d when the value is null, and others pass it to y directly.
     */
    public SyncStatementTask(int kind, String key, String sub) {
        this.kind = kind;
        primaryKey = key;
        secondaryKey = sub;
    }

    /**
     * Casting the argument to Database means any other type throws ClassCastException before a
     * statement is prepared. Each branch closes its statement in a finally block, so the statement
     * is released whether the branch returns or throws. Read branches return an ArrayList, a
     * single mapped object or null, or an Integer count. Write branches return
     * AdifParser.changeCount(db), read straight after the statement runs on the same db.
     */
    @Override
    public Object execute(Object _db) {
        Database db = (Database) _db;
        String sub = secondaryKey, key = primaryKey;

        SqlStatement statement;
        switch (kind) {
            // Lists the locations linked to program key and reference sub, leaving out links
            // marked NEARBY_ONLY or backed by SPATIAL_CANDIDATE evidence. DISTINCT collapses a
            // location that several matching reference rows would repeat, and ORDER BY locationId
            // fixes the list order.
            case 0: {
                var sql = "SELECT DISTINCT l.* FROM activation_locations l" +
                    " JOIN location_program_references m ON m.locationId = l.locationId" +
                    " WHERE m.programId = ? AND m.reference = ?" +
                    " AND m.relationship != 'NEARBY_ONLY' AND m.evidence != 'SPATIAL_CANDIDATE' ORDER BY l.locationId";
                statement = db.F(sql);
                try {
                    statement.y(1, key);
                    if (sub == null) statement.d(2);
                    else statement.y(2, sub);
                    // Column positions are resolved by name once, before the loop, and reused for
                    // every row, so the reads inside the loop do no name lookups.
                    var locationIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "locationId");
                    var displayNameIndex = BelletoUtils.getColumnIndexOrThrow(statement, "displayName");
                    var geometryIndex = BelletoUtils.getColumnIndexOrThrow(statement, "geometry");
                    var latitudeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "latitude");
                    var longitudeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "longitude");
                    var result = new ArrayList<ActivationLocation>();
                    // Rows are appended in the ORDER BY order, so the list stays sorted by
                    // locationId.
                    while (statement.C()) {
                        // Text columns go through an isNull check so that SQL NULL becomes Java
                        // null. Latitude and longitude are read as primitive doubles without that
                        // check.
                        String locationIdValue = statement.isNull(locationIdIndex) ? null : statement.j(locationIdIndex);
                        String displayNameValue = statement.isNull(displayNameIndex) ? null : statement.j(displayNameIndex);
                        String geometryValue = statement.isNull(geometryIndex) ? null : statement.j(geometryIndex);
                        double latitudeValue = statement.getDouble(latitudeIndex);
                        double longitudeValue = statement.getDouble(longitudeIndex);
                        result.add(new ActivationLocation(locationIdValue, displayNameValue, geometryValue, latitudeValue, longitudeValue));
                    }
                    // When nothing matches, the result is an empty list, not null.
                    return (result);
                } finally {
                    statement.close();
                }
            }
            // Counts catalog references for program key and reference sub. The branch yields an
            // Integer, and yields 0 if no row comes back.
            case 1: {
                var sql = "SELECT COUNT(*) FROM activation_catalog_references WHERE programId = ? AND reference = ?";
                statement = db.F(sql);
                try {
                    statement.y(1, key);
                    if (sub == null) statement.d(2);
                    else statement.y(2, sub);
                    if (statement.C()) {
                        // Column 0 is the single COUNT(*) column. Its long value is narrowed to
                        // int for the result.
                        return ((int) statement.getLong(0));
                    } else {
                        return (0);
                    }
                } finally {
                    statement.close();
                }
            }
            // Returns LoTW history reviews for station key and account fingerprint sub, oldest
            // recordedAtMillis first. remoteFingerprint orders rows that share a timestamp.
            case 2: {
                var sql = "SELECT * FROM lotw_history_reviews" +
                    " WHERE stationCallsign = ? AND accountFingerprint = ?" + " ORDER BY recordedAtMillis, remoteFingerprint LIMIT ?";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    statement.y(2, sub);
                    // The third placeholder is the LIMIT. Unlike the text slots it goes through e,
                    // with 3 as the second argument.
                    statement.e(3, 3);
                    var stationCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
                    var accountFingerprintIndex = BelletoUtils.getColumnIndexOrThrow(statement, "accountFingerprint");
                    var remoteFingerprintIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteFingerprint");
                    var remoteAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteAdif");
                    var reasonIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reason");
                    var recordedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "recordedAtMillis");
                    // Rows are appended in query order, so the list starts with the oldest review.
                    var result = new ArrayList<QsoDigest>();
                    while (statement.C()) {
                        String stationCallsignValue = statement.isNull(stationCallsignIndex) ? null : statement.j(stationCallsignIndex);
                        String accountFingerprintValue = statement.isNull(accountFingerprintIndex) ? null : statement.j(accountFingerprintIndex);
                        String remoteFingerprintValue = statement.isNull(remoteFingerprintIndex) ? null : statement.j(remoteFingerprintIndex);
                        String remoteAdifValue = statement.isNull(remoteAdifIndex) ? null : statement.j(remoteAdifIndex);
                        String reasonValue = statement.isNull(reasonIndex) ? null : statement.j(reasonIndex);
                        long recordedAtMillisValue = statement.getLong(recordedAtMillisIndex);
                        result.add(new QsoDigest(stationCallsignValue, accountFingerprintValue, remoteFingerprintValue, remoteAdifValue, reasonValue, recordedAtMillisValue));
                    }
                    return (result);
                } finally {
                    statement.close();
                }
            }
            // Moves ClubLog service events from qsoRecordId sub to qsoRecordId key. Slot 1 is the
            // new id written by SET and slot 2 is the old id in WHERE, so the two fields play
            // reversed roles here. Events for other services keep their id.
            case 3: {
                var sql = "UPDATE qso_service_events SET qsoRecordId = ?" + " WHERE qsoRecordId = ? AND service = ?";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    if (sub == null) statement.d(2);
                    else statement.y(2, sub);
                    // The service is a fixed literal, so only ClubLog rows are updated whatever
                    // the keys are.
                    statement.y(3, "ClubLog");
                    // The return value of C is ignored here; the branch reports
                    // AdifParser.changeCount(db) instead.
                    statement.C();
                    return (AdifParser.changeCount(db));
                } finally {
                    statement.close();
                }
            }
            // Looks up the one transaction whose id is key and whose completedQsoId is sub. It
            // maps that row to a QsoRow, or returns null when none matches.
            case 4: {
                var sql = "SELECT * FROM operator_qso_transactions WHERE id = ? AND completedQsoId = ? LIMIT 1";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    if (sub == null) statement.d(2);
                    else statement.y(2, sub);
                    var idIndex = BelletoUtils.getColumnIndexOrThrow(statement, "id");
                    var operatingSessionIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "operatingSessionId");
                    var callsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "callsign");
                    var modeIndex = BelletoUtils.getColumnIndexOrThrow(statement, "mode");
                    var bandIndex = BelletoUtils.getColumnIndexOrThrow(statement, "band");
                    var statusIndex = BelletoUtils.getColumnIndexOrThrow(statement, "status");
                    var originIndex = BelletoUtils.getColumnIndexOrThrow(statement, "origin");
                    var frequencyHzIndex = BelletoUtils.getColumnIndexOrThrow(statement, "frequencyHz");
                    var activityKindIndex = BelletoUtils.getColumnIndexOrThrow(statement, "activityKind");
                    var activitySessionIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "activitySessionId");
                    var activityReferenceIndex = BelletoUtils.getColumnIndexOrThrow(statement, "activityReference");
                    var includePotaReferenceInCommentIndex = BelletoUtils.getColumnIndexOrThrow(statement, "includePotaReferenceInComment");
                    var startedMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "startedMillis");
                    var updatedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "updatedAtMillis");
                    var transactionOrderIndex = BelletoUtils.getColumnIndexOrThrow(statement, "transactionOrder");
                    var completedMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "completedMillis");
                    var controllerJsonIndex = BelletoUtils.getColumnIndexOrThrow(statement, "controllerJson");
                    var completedQsoIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "completedQsoId");
                    var logDeletedIndex = BelletoUtils.getColumnIndexOrThrow(statement, "logDeleted");
                    // Only the first row is read, and LIMIT 1 means no second row exists.
                    if (statement.C()) {
                        String idValue = statement.isNull(idIndex) ? null : statement.j(idIndex);
                        String operatingSessionIdValue = statement.isNull(operatingSessionIdIndex) ? null : statement.j(operatingSessionIdIndex);
                        String callsignValue = statement.isNull(callsignIndex) ? null : statement.j(callsignIndex);
                        String modeValue = statement.isNull(modeIndex) ? null : statement.j(modeIndex);
                        String bandValue = statement.isNull(bandIndex) ? null : statement.j(bandIndex);
                        String statusValue = statement.isNull(statusIndex) ? null : statement.j(statusIndex);
                        String originValue = statement.isNull(originIndex) ? null : statement.j(originIndex);
                        long frequencyHzValue = statement.getLong(frequencyHzIndex);
                        String activityKindValue = statement.isNull(activityKindIndex) ? null : statement.j(activityKindIndex);
                        String activitySessionIdValue = statement.isNull(activitySessionIdIndex) ? null : statement.j(activitySessionIdIndex);
                        String activityReferenceValue = statement.isNull(activityReferenceIndex) ? null : statement.j(activityReferenceIndex);
                        // Flags stored as integers read as true for any nonzero value, so 1 and 2
                        // both give true and only 0 gives false.
                        boolean includePotaReferenceInCommentValue = ((int) statement.getLong(includePotaReferenceInCommentIndex)) != 0;
                        long startedMillisValue = statement.getLong(startedMillisIndex);
                        long updatedAtMillisValue = statement.getLong(updatedAtMillisIndex);
                        // transactionOrder is read as a long and narrowed to int; values within
                        // int range pass through unchanged.
                        int transactionOrderValue = (int) statement.getLong(transactionOrderIndex);
                        long completedMillisValue = statement.getLong(completedMillisIndex);
                        String controllerJsonValue = statement.isNull(controllerJsonIndex) ? null : statement.j(controllerJsonIndex);
                        String completedQsoIdValue = statement.isNull(completedQsoIdIndex) ? null : statement.j(completedQsoIdIndex);
                        boolean logDeletedValue = ((int) statement.getLong(logDeletedIndex)) != 0;
                        return (new QsoRow(idValue, operatingSessionIdValue, callsignValue, modeValue, bandValue, statusValue, originValue, frequencyHzValue, activityKindValue, activitySessionIdValue, activityReferenceValue, includePotaReferenceInCommentValue, startedMillisValue, updatedAtMillisValue, transactionOrderValue, completedMillisValue, controllerJsonValue, completedQsoIdValue, logDeletedValue));
                    } else {
                        return (null);
                    }
                } finally {
                    statement.close();
                }
            }
            // Returns the clublog_sync row for qsoRecordId key and station callsign sub as a
            // ContactRecord, or null when there is none.
            case 5: {
                var sql = "SELECT * FROM clublog_sync WHERE qsoRecordId = ? AND stationCallsign = ? LIMIT 1";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    if (sub == null) statement.d(2);
                    else statement.y(2, sub);
                    var qsoRecordIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoRecordId");
                    var stationCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
                    var stateIndex = BelletoUtils.getColumnIndexOrThrow(statement, "state");
                    var messageIndex = BelletoUtils.getColumnIndexOrThrow(statement, "message");
                    var uploadAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "uploadAdif");
                    var remoteAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteAdif");
                    var qsoStartMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoStartMillis");
                    var updatedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "updatedAtMillis");
                    if (statement.C()) {
                        String qsoRecordIdValue = statement.isNull(qsoRecordIdIndex) ? null : statement.j(qsoRecordIdIndex);
                        String stationCallsignValue = statement.isNull(stationCallsignIndex) ? null : statement.j(stationCallsignIndex);
                        String stateValue = statement.isNull(stateIndex) ? null : statement.j(stateIndex);
                        String messageValue = statement.isNull(messageIndex) ? null : statement.j(messageIndex);
                        String uploadAdifValue = statement.isNull(uploadAdifIndex) ? null : statement.j(uploadAdifIndex);
                        String remoteAdifValue = statement.isNull(remoteAdifIndex) ? null : statement.j(remoteAdifIndex);
                        long qsoStartMillisValue = statement.getLong(qsoStartMillisIndex);
                        long updatedAtMillisValue = statement.getLong(updatedAtMillisIndex);
                        // ContactRecord takes the two timestamps before uploadAdif and remoteAdif,
                        // which is not the order the columns were read. Keep the arguments in step
                        // with the constructor when adding fields.
                        return (new ContactRecord(qsoRecordIdValue, stationCallsignValue, stateValue, messageValue, qsoStartMillisValue, updatedAtMillisValue, uploadAdifValue, remoteAdifValue));
                    } else {
                        return (null);
                    }
                } finally {
                    statement.close();
                }
            }
            // Deletes the QRZ logbook sync row for qsoRecordId key and bookId sub only while it is
            // PENDING with insertAttempted 0. A row that has been tried, or is in any other state,
            // stays. The change count shows whether anything was removed.
            case 6: {
                var sql = "DELETE FROM qrz_logbook_sync WHERE qsoRecordId = ? AND bookId = ? AND state = 'PENDING' AND insertAttempted = 0";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    if (sub == null) statement.d(2);
                    else statement.y(2, sub);
                    statement.C();
                    return (AdifParser.changeCount(db));
                } finally {
                    statement.close();
                }
            }
            // Key is the new gridSquare and sub is the row id, the reverse of the order most
            // branches use.
            case 7: {
                var sql = "UPDATE operator_qsos SET gridSquare = ? WHERE id = ?";
                statement = db.F(sql);
                try {
                    statement.y(1, key);
                    if (sub == null) statement.d(2);
                    else statement.y(2, sub);
                    statement.C();
                    return (AdifParser.changeCount(db));
                } finally {
                    statement.close();
                }
            }
            // Loads the LoTW history progress row for station key and account fingerprint sub, or
            // returns null. nextDate is returned as the stored text, not parsed.
            case 8: {
                var sql = "SELECT * FROM lotw_history_progress" +
                    " WHERE stationCallsign = ? AND accountFingerprint = ?" + " LIMIT 1";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    statement.y(2, sub);
                    var stationCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
                    var accountFingerprintIndex = BelletoUtils.getColumnIndexOrThrow(statement, "accountFingerprint");
                    var nextDateIndex = BelletoUtils.getColumnIndexOrThrow(statement, "nextDate");
                    if (statement.C()) {
                        String stationCallsignValue = statement.isNull(stationCallsignIndex) ? null : statement.j(stationCallsignIndex);
                        String accountFingerprintValue = statement.isNull(accountFingerprintIndex) ? null : statement.j(accountFingerprintIndex);
                        String nextDateValue = statement.isNull(nextDateIndex) ? null : statement.j(nextDateIndex);
                        return (new LotwHistoryProgress(stationCallsignValue, accountFingerprintValue, nextDateValue));
                    } else {
                        return (null);
                    }
                } finally {
                    statement.close();
                }
            }
            // Finds one ClubLog history review by station callsign key and remote fingerprint sub.
            // The SELECT * columns are mapped by name, so their order in the table does not
            // matter.
            case 9: {
                var sql = "SELECT * FROM clublog_history_reviews" +
                    " WHERE stationCallsign = ? AND remoteFingerprint = ? LIMIT 1";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    statement.y(2, sub);
                    var stationCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
                    var remoteFingerprintIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteFingerprint");
                    var accountFingerprintIndex = BelletoUtils.getColumnIndexOrThrow(statement, "accountFingerprint");
                    var remoteAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteAdif");
                    var reasonIndex = BelletoUtils.getColumnIndexOrThrow(statement, "reason");
                    var recordedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "recordedAtMillis");
                    if (statement.C()) {
                        String stationCallsignValue = statement.isNull(stationCallsignIndex) ? null : statement.j(stationCallsignIndex);
                        String remoteFingerprintValue = statement.isNull(remoteFingerprintIndex) ? null : statement.j(remoteFingerprintIndex);
                        String accountFingerprintValue = statement.isNull(accountFingerprintIndex) ? null : statement.j(accountFingerprintIndex);
                        String remoteAdifValue = statement.isNull(remoteAdifIndex) ? null : statement.j(remoteAdifIndex);
                        String reasonValue = statement.isNull(reasonIndex) ? null : statement.j(reasonIndex);
                        long recordedAtMillisValue = statement.getLong(recordedAtMillisIndex);
                        return (new ClublogHistoryReview(stationCallsignValue, remoteFingerprintValue, accountFingerprintValue, remoteAdifValue, reasonValue, recordedAtMillisValue));
                    } else {
                        return (null);
                    }
                } finally {
                    statement.close();
                }
            }
            // Counts LoTW history reviews with the same station and account filter that kind 2
            // uses, but without kind 2's LIMIT.
            case 10: {
                var sql = "SELECT COUNT(*) FROM lotw_history_reviews WHERE stationCallsign = ? AND accountFingerprint = ?";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    statement.y(2, sub);
                    if (statement.C()) {
                        return ((int) statement.getLong(0));
                    } else {
                        return (0);
                    }
                } finally {
                    statement.close();
                }
            }
            // Reads the QRZ logbook sync row for qsoRecordId key and bookId sub into a
            // QrzSyncRecord, or returns null when there is none.
            case 11: {
                var sql = "SELECT * FROM qrz_logbook_sync WHERE qsoRecordId = ? AND bookId = ? LIMIT 1";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    if (sub == null) statement.d(2);
                    else statement.y(2, sub);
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
                    if (statement.C()) {
                        String qsoRecordIdValue = statement.isNull(qsoRecordIdIndex) ? null : statement.j(qsoRecordIdIndex);
                        String bookIdValue = statement.isNull(bookIdIndex) ? null : statement.j(bookIdIndex);
                        String stateValue = statement.isNull(stateIndex) ? null : statement.j(stateIndex);
                        String remoteLogIdValue = statement.isNull(remoteLogIdIndex) ? null : statement.j(remoteLogIdIndex);
                        String reasonCodeValue = statement.isNull(reasonCodeIndex) ? null : statement.j(reasonCodeIndex);
                        String reasonTextValue = statement.isNull(reasonTextIndex) ? null : statement.j(reasonTextIndex);
                        String uploadAdifValue = statement.isNull(uploadAdifIndex) ? null : statement.j(uploadAdifIndex);
                        String identityJsonValue = statement.isNull(identityJsonIndex) ? null : statement.j(identityJsonIndex);
                        String remoteAdifValue = statement.isNull(remoteAdifIndex) ? null : statement.j(remoteAdifIndex);
                        long qsoStartMillisValue = statement.getLong(qsoStartMillisIndex);
                        // insertAttempted reads as true for any nonzero stored value. Kind 6
                        // deletes a row only while this column is 0.
                        boolean insertAttemptedValue = ((int) statement.getLong(insertAttemptedIndex)) != 0;
                        int attemptCountValue = (int) statement.getLong(attemptCountIndex);
                        long updatedAtMillisValue = statement.getLong(updatedAtMillisIndex);
                        // QrzSyncRecord takes qsoStartMillis, insertAttempted, attemptCount and
                        // updatedAtMillis before uploadAdif, identityJson and remoteAdif, which
                        // differs from the read order above.
                        return (new QrzSyncRecord(qsoRecordIdValue, bookIdValue, stateValue, remoteLogIdValue, reasonCodeValue, reasonTextValue, qsoStartMillisValue, insertAttemptedValue, attemptCountValue, updatedAtMillisValue, uploadAdifValue, identityJsonValue, remoteAdifValue));
                    } else {
                        return (null);
                    }
                } finally {
                    statement.close();
                }
            }
            // Sets historyNextLogId back to 0 for book key owned by callsign sub. The change count
            // is 0 when no row matches both the book and the owner.
            case 12: {
                var sql = "UPDATE qrz_logbook_books SET historyNextLogId = 0 WHERE bookId = ? AND ownerCallsign = ?";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    if (sub == null) statement.d(2);
                    else statement.y(2, sub);
                    statement.C();
                    return (AdifParser.changeCount(db));
                } finally {
                    statement.close();
                }
            }
            // Removes the LoTW history progress row that kind 8 reads, for the same station and
            // account pair.
            case 13: {
                var sql = "DELETE FROM lotw_history_progress" +
                    " WHERE stationCallsign = ? AND accountFingerprint = ?";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    statement.y(2, sub);
                    statement.C();
                    return (AdifParser.changeCount(db));
                } finally {
                    statement.close();
                }
            }
            // Deletes the ClubLog sync row only while it is PENDING. Kind 18 removes the same row
            // when it is VERIFIED, and both leave rows in any other state.
            case 14: {
                var sql = "DELETE FROM clublog_sync WHERE qsoRecordId = ? AND stationCallsign = ? AND state = 'PENDING'";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    if (sub == null) statement.d(2);
                    else statement.y(2, sub);
                    statement.C();
                    return (AdifParser.changeCount(db));
                } finally {
                    statement.close();
                }
            }
            // Trims the events for record key and service sub to the newest 32 by id. The subquery
            // picks the 32 highest ids, and the outer DELETE removes every other matching row.
            // With ids 1 to 40, ids 9 to 40 stay and 8 rows are deleted. With 32 or fewer events,
            // nothing is deleted.
            case 15: {
                var sql = "DELETE FROM qso_service_events WHERE qsoRecordId = ? AND service = ? AND id NOT IN (SELECT id FROM qso_service_events WHERE qsoRecordId = ? AND service = ? ORDER BY id DESC LIMIT 32)";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    statement.y(2, sub);
                    // The same two values are set again on slots 3 and 4, which belong to the
                    // subquery, so both halves filter on the same record and service.
                    if (key == null) statement.d(3);
                    else statement.y(3, key);
                    statement.y(4, sub);
                    statement.C();
                    return (AdifParser.changeCount(db));
                } finally {
                    statement.close();
                }
            }
            // Kinds 16 to 18 pass the raw argument to helpers, which cast it themselves and read
            // the key fields directly.
            case 16:
                return deleteBaselinedQrzEntry(_db);
            case 17:
                return loadLotwSyncRecord(_db);
            case 18:
                return deleteVerifiedClublogSync(_db);
            // Every kind not matched above, including negatives and values over 18, ends here. It
            // deletes the ClubLog history review for station key and remote fingerprint sub, the
            // row that kind 9 reads.
            default: {
                var sql = "DELETE FROM clublog_history_reviews WHERE stationCallsign = ? AND remoteFingerprint = ?";
                statement = db.F(sql);
                try {
                    if (key == null) statement.d(1);
                    else statement.y(1, key);
                    statement.y(2, sub);
                    statement.C();
                    return (AdifParser.changeCount(db));
                } finally {
                    statement.close();
                }
            }
        }
    }

    /**
     * Deletes the QRZ sync row for qsoRecordId primaryKey and bookId secondaryKey only when it is
     * BASELINED, has the remoteLogId value given in the SQL, and has insertAttempted 0. Compared
     * with kind 6, it targets a different state and adds the remoteLogId condition. It returns the
     * change count, which is 0 when the row is absent or any condition fails.
     */
    private Object deleteBaselinedQrzEntry(Object _db) {
        var db = ((Database) _db);
        var sql = "DELETE FROM qrz_logbook_sync WHERE qsoRecordId = ? AND bookId = ? AND state = 'BASELINED' AND remoteLogId = '' AND insertAttempted = 0";
        var statement = db.F(sql);
        try {
            if (primaryKey == null) statement.d(1);
            else statement.y(1, primaryKey);
            if (secondaryKey == null) statement.d(2);
            else statement.y(2, secondaryKey);
            statement.C();
            return (AdifParser.changeCount(db));
        } finally {
            statement.close();
        }
    }

    /**
     * Reads the lotw_sync row for qsoRecordId primaryKey and station callsign secondaryKey into a
     * SweepStatus, or returns null when none matches. Text columns map SQL NULL to Java null, and
     * attemptCount is narrowed from long to int.
     */
    private Object loadLotwSyncRecord(Object _db) {
        String key = primaryKey, sub = secondaryKey;
        var sql = "SELECT * FROM lotw_sync WHERE qsoRecordId = ? AND stationCallsign = ? LIMIT 1";
        var statement = ((Database) _db).F(sql);
        try {
            if (key == null) statement.d(1);
            else statement.y(1, key);
            if (sub == null) statement.d(2);
            else statement.y(2, sub);
            var qsoRecordIdIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoRecordId");
            var stationCallsignIndex = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
            var stateIndex = BelletoUtils.getColumnIndexOrThrow(statement, "state");
            var messageIndex = BelletoUtils.getColumnIndexOrThrow(statement, "message");
            var contactJsonIndex = BelletoUtils.getColumnIndexOrThrow(statement, "contactJson");
            var remoteAdifIndex = BelletoUtils.getColumnIndexOrThrow(statement, "remoteAdif");
            var qsoStartMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "qsoStartMillis");
            var updatedAtMillisIndex = BelletoUtils.getColumnIndexOrThrow(statement, "updatedAtMillis");
            var attemptCountIndex = BelletoUtils.getColumnIndexOrThrow(statement, "attemptCount");
            if (statement.C()) {
                String qsoRecordIdValue = statement.isNull(qsoRecordIdIndex) ? null : statement.j(qsoRecordIdIndex);
                String stationCallsignValue = statement.isNull(stationCallsignIndex) ? null : statement.j(stationCallsignIndex);
                String stateValue = statement.isNull(stateIndex) ? null : statement.j(stateIndex);
                String messageValue = statement.isNull(messageIndex) ? null : statement.j(messageIndex);
                String contactJsonValue = statement.isNull(contactJsonIndex) ? null : statement.j(contactJsonIndex);
                String remoteAdifValue = statement.isNull(remoteAdifIndex) ? null : statement.j(remoteAdifIndex);
                long qsoStartMillisValue = statement.getLong(qsoStartMillisIndex);
                long updatedAtMillisValue = statement.getLong(updatedAtMillisIndex);
                int attemptCountValue = (int) statement.getLong(attemptCountIndex);
                // SweepStatus takes attemptCount before contactJson and remoteAdif, unlike the
                // order the columns were read above.
                return (new SweepStatus(qsoRecordIdValue, stationCallsignValue, stateValue, messageValue, qsoStartMillisValue, updatedAtMillisValue, attemptCountValue, contactJsonValue, remoteAdifValue));
            } else {
                return (null);
            }
        } finally {
            statement.close();
        }
    }

    /**
     * Deletes the clublog_sync row for primaryKey and station secondaryKey only if its state is
     * VERIFIED, leaving a PENDING row for kind 14. It returns the change count, 0 when nothing
     * matched.
     */
    private Object deleteVerifiedClublogSync(Object _db) {
        Database db = (Database) _db;
        String key = primaryKey, sub = secondaryKey;
        String sql = "DELETE FROM clublog_sync WHERE qsoRecordId = ? AND stationCallsign = ? AND state = 'VERIFIED'";
        SqlStatement statement = db.F(sql);
        try {
            if (key == null) statement.d(1);
            else statement.y(1, key);
            if (sub == null) statement.d(2);
            else statement.y(2, sub);
            statement.C();
            return (AdifParser.changeCount(db));
        } finally {
            statement.close();
        }
    }
}

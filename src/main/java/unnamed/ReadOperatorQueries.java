/*
 * Runs one fixed database or value operation, chosen by the integer passed at construction, so
 * that a single Executable type can stand for many distinct queries. For most operations the
 * receiver is a Database. execute prepares one SQL statement, steps it, turns the outcome into a
 * count, a single record, a list of records or null, and closes the statement in a finally block.
 * Two operations instead work on an Element and a Map.Entry, and one returns the receiver
 * unchanged. Every throwable, checked or not, leaves execute unwrapped through sneakyThrow.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Implements Executable by switching on operation. It holds no state beyond that final field, so
 * one instance can be called repeatedly.
 */
public final class ReadOperatorQueries implements Executable {
    /**
     * Picks the switch branch that execute runs; because it is final, an instance performs the
     * same operation on every call. Values 0 to 28 have their own branches, and any other value
     * falls to the default.
     */
    public final int operation;

    public ReadOperatorQueries(int operation) {
        this.operation = operation;
    }

    /**
     * The receiver's required type depends on operation: Element for 7, Map.Entry for 8, anything
     * for 9, and Database for every other value. A mismatch fails with ClassCastException, which
     * the catch rethrows as is. Results are boxed, so counts arrive as Integer, the two MAX
     * queries as Long and the list cases as ArrayList.
     */
    @Override
    public final Object execute(Object receiver) {
        try {
            switch (operation) {
                case 0:
                    SqlStatement deleteStatement = ((Database) receiver).prepare("DELETE FROM location_program_references");
                    try {
                        // The DELETE is run by a single step() whose boolean result is ignored,
                        // since a DELETE yields no rows. The finally closes the statement even if
                        // step throws.
                        deleteStatement.step();
                        return null;
                    } finally {
                        deleteStatement.close();
                    }
                case 1:
                    deleteStatement = ((Database) receiver).prepare("DELETE FROM activation_catalog_references");
                    try {
                        deleteStatement.step();
                        return null;
                    } finally {
                        deleteStatement.close();
                    }
                case 2:
                    deleteStatement = ((Database) receiver).prepare("DELETE FROM activation_locations");
                    try {
                        deleteStatement.step();
                        return null;
                    } finally {
                        deleteStatement.close();
                    }
                case 3:
                    deleteStatement = ((Database) receiver).prepare("SELECT COUNT(*) FROM activation_catalog_references");
                    try {
                        // COUNT(*) yields one row; the 0 branch only covers step() returning
                        // false. The long is narrowed to int by the cast, and the return
                        // expression reads the column before the finally closes the statement.
                        // Cases 5, 6, 11, 15 and 19 follow the same shape.
                        return deleteStatement.step() ? (int) deleteStatement.getLong(0) : 0;
                    } finally {
                        deleteStatement.close();
                    }
                case 4:
                    deleteStatement = ((Database) receiver).prepare("SELECT * FROM activation_location_catalog_state WHERE id = 1");
                    try {
                        // Column positions are resolved by name before step(), so they do not
                        // depend on the table's column order and are looked up once per call.
                        int columnIndex1 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "id");
                        int columnIndex2 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "locationCount");
                        int columnIndex3 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "referenceCount");
                        int columnIndex4 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "builtAtMillis");
                        int columnIndex5 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "sourceSignature");
                        // Only the row with id 1 is read; with no such row the result is null
                        // rather than an empty object. The three count-like columns are narrowed
                        // from long to int, builtAtMillis stays long, and a NULL sourceSignature
                        // becomes a Java null without calling getString.
                        return deleteStatement.step() ? new ClampedSample((int) deleteStatement.getLong(columnIndex1), (int) deleteStatement.getLong(columnIndex2),
                                (int) deleteStatement.getLong(columnIndex3), deleteStatement.getLong(columnIndex4),
                                deleteStatement.isNull(columnIndex5) ? null : deleteStatement.getString(columnIndex5)) : null;
                    } finally {
                        deleteStatement.close();
                    }
                case 5:
                    deleteStatement = ((Database) receiver).prepare("SELECT COUNT(*) FROM activation_locations");
                    try {
                        return deleteStatement.step() ? (int) deleteStatement.getLong(0) : 0;
                    } finally {
                        deleteStatement.close();
                    }
                case 6:
                    deleteStatement = ((Database) receiver).prepare("SELECT COUNT(*) FROM location_program_references");
                    try {
                        return deleteStatement.step() ? (int) deleteStatement.getLong(0) : 0;
                    } finally {
                        deleteStatement.close();
                    }
                case 7:
                    // A null receiver passes the cast and fails instanceof, giving null. An
                    // Element that is not a ContinuationDispatcher also gives null, so this acts
                    // as a narrowing filter rather than throwing.
                    Element element = (Element) receiver;
                    return element instanceof ContinuationDispatcher ? (ContinuationDispatcher) element : null;
                case 8:
                    Map.Entry entry = (Map.Entry) receiver;
                    String key = (String) entry.getKey();
                    Object value = entry.getValue();
                    // Object arrays are expanded so the text shows their elements: key "bands"
                    // with value {"20m", "40m"} becomes "bands : [20m, 40m]". A primitive array
                    // such as int[] is not an Object[] and keeps the default array text, and a
                    // null value prints as "null". The key must be a String or the cast throws.
                    if (value instanceof Object[]) {
                        value = Arrays.toString((Object[]) value);
                    }
                    return key + " : " + value;
                case 9:
                    // Identity operation: returns the receiver as given, without casting or
                    // reading it.
                    return receiver;
                case 10:
                    // Rows come back ordered by learnedOrder, with callsign breaking ties, and the
                    // list keeps that order.
                    deleteStatement = ((Database) receiver).prepare("SELECT * FROM callsign_hash_cache ORDER BY learnedOrder, callsign");
                    try {
                        int columnIndex1 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "callsign");
                        int columnIndex2 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "learnedOrder");
                        ArrayList<LabelledTimestamp> arrayList1;
                        // The list is created in the loop header and returned even when no row
                        // exists, so an empty table gives an empty list, never null. The
                        // constructor takes learnedOrder first and the nullable callsign second,
                        // which is the reverse of the lookup order.
                        for (arrayList1 = new ArrayList<>(); deleteStatement.step(); ) {
                            arrayList1.add(new LabelledTimestamp(deleteStatement.getLong(columnIndex2),
                                    deleteStatement.isNull(columnIndex1) ? null : deleteStatement.getString(columnIndex1)));
                        }
                        return arrayList1;
                    } finally {
                        deleteStatement.close();
                    }
                case 11:
                    deleteStatement = ((Database) receiver).prepare("SELECT COUNT(*) FROM callsign_hash_cache");
                    try {
                        return deleteStatement.step() ? (int) deleteStatement.getLong(0) : 0;
                    } finally {
                        deleteStatement.close();
                    }
                case 12:
                    // COALESCE turns the NULL that MAX gives on an empty table into 0, so an empty
                    // cache returns 0L rather than null. With rows whose accessOrder is 3 and 7,
                    // the result is 7L. This branch returns a Long, unlike the COUNT branches,
                    // which return Integer.
                    deleteStatement = ((Database) receiver).prepare("SELECT COALESCE(MAX(accessOrder), 0) FROM activity_reference_cache");
                    try {
                        return deleteStatement.step() ? deleteStatement.getLong(0) : 0L;
                    } finally {
                        deleteStatement.close();
                    }
                case 13:
                    // Same rule as case 12, applied to callsign_hash_cache.learnedOrder: 0L when
                    // the table is empty, otherwise the largest value as a Long.
                    deleteStatement = ((Database) receiver).prepare("SELECT COALESCE(MAX(learnedOrder), 0) FROM callsign_hash_cache");
                    try {
                        return deleteStatement.step() ? deleteStatement.getLong(0) : 0L;
                    } finally {
                        deleteStatement.close();
                    }
                case 14:
                    // Ordered by accessOrder and then by id, so entries with equal accessOrder
                    // keep a fixed order.
                    deleteStatement = ((Database) receiver).prepare("SELECT * FROM activity_reference_cache ORDER BY accessOrder, id");
                    try {
                        int columnIndex1 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "id");
                        int columnIndex2 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "kind");
                        int columnIndex3 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "reference");
                        int columnIndex4 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "name");
                        int columnIndex5 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "active");
                        int columnIndex6 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "accessOrder");
                        ArrayList<ActivityReferenceEntry> arrayList2;
                        for (arrayList2 = new ArrayList<>(); deleteStatement.step(); ) {
                            // accessOrder is passed first even though it is looked up last. The
                            // four text columns follow in id, kind, reference, name order. active
                            // is read as an integer, where any nonzero value such as 1 or 2
                            // becomes true.
                            arrayList2.add(new ActivityReferenceEntry(deleteStatement.getLong(columnIndex6),
                                    deleteStatement.isNull(columnIndex1) ? null : deleteStatement.getString(columnIndex1),
                                    deleteStatement.isNull(columnIndex2) ? null : deleteStatement.getString(columnIndex2),
                                    deleteStatement.isNull(columnIndex3) ? null : deleteStatement.getString(columnIndex3),
                                    deleteStatement.isNull(columnIndex4) ? null : deleteStatement.getString(columnIndex4),
                                    ((int) deleteStatement.getLong(columnIndex5)) != 0));
                        }
                        return arrayList2;
                    } finally {
                        deleteStatement.close();
                    }
                case 15:
                    deleteStatement = ((Database) receiver).prepare("SELECT COUNT(*) FROM activity_reference_cache");
                    try {
                        return deleteStatement.step() ? (int) deleteStatement.getLong(0) : 0;
                    } finally {
                        deleteStatement.close();
                    }
                case 16:
                    // The join keeps only sync rows whose qsoRecordId matches an operator_qsos id
                    // with the same stationCallsign; sync rows without such a QSO are left out.
                    // historyEvidence is 0 only when remoteAdif is an empty string. A NULL
                    // remoteAdif makes the comparison unknown and falls to ELSE, giving 1.
                    deleteStatement = ((Database) receiver).prepare("SELECT s.qsoRecordId AS qsoRecordId, s.state AS state, s.message AS message, CASE WHEN s.remoteAdif = '' THEN 0 ELSE 1 END AS historyEvidence FROM lotw_sync s JOIN operator_qsos q ON q.id = s.qsoRecordId AND q.stationCallsign = s.stationCallsign");
                    try {
                        ArrayList<LotwSyncRecord> arrayList3;
                        for (arrayList3 = new ArrayList<>(); deleteStatement.step(); ) {
                            // Columns are read by position, not by name, so they follow the SELECT
                            // list: 0 qsoRecordId, 1 state, 2 message, 3 historyEvidence.
                            // Reordering that list would shift every value. The constructor takes
                            // historyEvidence first.
                            arrayList3.add(new LotwSyncRecord((int) deleteStatement.getLong(3),
                                    deleteStatement.isNull(0) ? null : deleteStatement.getString(0),
                                    deleteStatement.isNull(1) ? null : deleteStatement.getString(1),
                                    deleteStatement.isNull(2) ? null : deleteStatement.getString(2)));
                        }
                        return arrayList3;
                    } finally {
                        deleteStatement.close();
                    }
                case 17:
                    // Pending rows come back with the oldest createdAtMillis first; the query sets
                    // no order for ties.
                    deleteStatement = ((Database) receiver).prepare("SELECT * FROM operator_pending_qsos ORDER BY createdAtMillis");
                    try {
                        int columnIndex1 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "qsoRecordId");
                        int columnIndex2 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "importIdentity");
                        int columnIndex3 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "entryJson");
                        int columnIndex4 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "reason");
                        int columnIndex5 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "origin");
                        int columnIndex6 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "activitySessionId");
                        int columnIndex7 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "createdAtMillis");
                        ArrayList<PendingQsoRecord> arrayList4;
                        for (arrayList4 = new ArrayList<>(); deleteStatement.step(); ) {
                            // The six text columns are passed in lookup order, each NULL mapped to
                            // null, and createdAtMillis comes last as a raw long.
                            arrayList4.add(new PendingQsoRecord(deleteStatement.isNull(columnIndex1) ? null : deleteStatement.getString(columnIndex1),
                                    deleteStatement.isNull(columnIndex2) ? null : deleteStatement.getString(columnIndex2),
                                    deleteStatement.isNull(columnIndex3) ? null : deleteStatement.getString(columnIndex3),
                                    deleteStatement.isNull(columnIndex4) ? null : deleteStatement.getString(columnIndex4),
                                    deleteStatement.isNull(columnIndex5) ? null : deleteStatement.getString(columnIndex5),
                                    deleteStatement.isNull(columnIndex6) ? null : deleteStatement.getString(columnIndex6),
                                    deleteStatement.getLong(columnIndex7)));
                        }
                        return arrayList4;
                    } finally {
                        deleteStatement.close();
                    }
                case 18:
                    // Ordered by validatedAtMillis and then by bookId, so books validated at the
                    // same moment still come back in a fixed order.
                    deleteStatement = ((Database) receiver).prepare("SELECT * FROM qrz_logbook_books ORDER BY validatedAtMillis, bookId");
                    try {
                        int columnIndex1 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "bookId");
                        int columnIndex2 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "ownerCallsign");
                        int columnIndex3 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "name");
                        int columnIndex4 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "startDate");
                        int columnIndex5 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "endDate");
                        int columnIndex6 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "enabled");
                        int columnIndex7 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "baselineComplete");
                        int columnIndex8 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "validatedAtMillis");
                        int columnIndex9 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "lastVerifiedAtMillis");
                        int columnIndex10 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "historyNextLogId");
                        ArrayList<LocalBook> arrayList5;
                        for (arrayList5 = new ArrayList<>(); deleteStatement.step(); ) {
                            // enabled and baselineComplete are stored as integers where nonzero
                            // means true. validatedAtMillis, lastVerifiedAtMillis and
                            // historyNextLogId are passed as longs, in that order.
                            arrayList5.add(new LocalBook(deleteStatement.isNull(columnIndex1) ? null : deleteStatement.getString(columnIndex1),
                                    deleteStatement.isNull(columnIndex2) ? null : deleteStatement.getString(columnIndex2),
                                    deleteStatement.isNull(columnIndex3) ? null : deleteStatement.getString(columnIndex3),
                                    deleteStatement.isNull(columnIndex4) ? null : deleteStatement.getString(columnIndex4),
                                    deleteStatement.isNull(columnIndex5) ? null : deleteStatement.getString(columnIndex5),
                                    ((int) deleteStatement.getLong(columnIndex6)) != 0, ((int) deleteStatement.getLong(columnIndex7)) != 0,
                                    deleteStatement.getLong(columnIndex8), deleteStatement.getLong(columnIndex9),
                                    deleteStatement.getLong(columnIndex10)));
                        }
                        return arrayList5;
                    } finally {
                        deleteStatement.close();
                    }
                case 19:
                    deleteStatement = ((Database) receiver).prepare("SELECT COUNT(*) FROM operator_qsos");
                    try {
                        return deleteStatement.step() ? (int) deleteStatement.getLong(0) : 0;
                    } finally {
                        deleteStatement.close();
                    }
                case 20:
                    deleteStatement = ((Database) receiver).prepare("SELECT * FROM operator_migration_state WHERE id = ? LIMIT 1");
                    try {
                        // The single placeholder is bound at index 1, the first parameter, before
                        // the column lookups and before step(). Only the row whose id equals that
                        // fixed key is considered, and LIMIT 1 caps the result at one row.
                        deleteStatement.bindString(1, "cq-candidate-overrides-v1");
                        int columnIndex1 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "id");
                        int columnIndex2 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "sourceFingerprint");
                        // A missing row yields null. Otherwise id and sourceFingerprint become the
                        // record, each NULL mapped to null.
                        return deleteStatement.step() ? new OperatorMigrationState(deleteStatement.isNull(columnIndex1) ? null : deleteStatement.getString(columnIndex1),
                                deleteStatement.isNull(columnIndex2) ? null : deleteStatement.getString(columnIndex2)) : null;
                    } finally {
                        deleteStatement.close();
                    }
                case 21:
                    // uploadAdif is exposed only for rows whose state is 'BLOCKED' and is an empty
                    // string otherwise. The join and the historyEvidence rule match case 16.
                    deleteStatement = ((Database) receiver).prepare("SELECT s.qsoRecordId AS qsoRecordId, s.state AS state, s.message AS message, CASE WHEN s.state = 'BLOCKED' THEN s.uploadAdif ELSE '' END AS uploadAdif, CASE WHEN s.remoteAdif = '' THEN 0 ELSE 1 END AS historyEvidence FROM clublog_sync s JOIN operator_qsos q ON q.id = s.qsoRecordId AND q.stationCallsign = s.stationCallsign");
                    try {
                        ArrayList<ClubLogSyncRecord> arrayList6;
                        for (arrayList6 = new ArrayList<>(); deleteStatement.step(); ) {
                            // Positions follow the SELECT list: 0 qsoRecordId, 1 state, 2 message,
                            // 3 uploadAdif, 4 historyEvidence. Here historyEvidence is the last
                            // constructor argument, unlike case 16.
                            arrayList6.add(new ClubLogSyncRecord(deleteStatement.isNull(0) ? null : deleteStatement.getString(0),
                                    deleteStatement.isNull(1) ? null : deleteStatement.getString(1),
                                    deleteStatement.isNull(2) ? null : deleteStatement.getString(2),
                                    deleteStatement.isNull(3) ? null : deleteStatement.getString(3), (int) deleteStatement.getLong(4)));
                        }
                        return arrayList6;
                    } finally {
                        deleteStatement.close();
                    }
                case 22:
                    // Detaches transactions from QSOs in sessions whose primaryProgramId is an
                    // empty string, by nulling completedQsoId and setting logDeleted to 1. The
                    // subquery finds those QSOs through operator_qsos, so this must run before
                    // case 24 deletes them; if run afterwards it would match nothing.
                    deleteStatement = ((Database) receiver).prepare("UPDATE operator_qso_transactions SET completedQsoId = NULL, logDeleted = 1 WHERE completedQsoId IN (SELECT q.id FROM operator_qsos q JOIN operator_activity_sessions a ON a.id = q.activitySessionId WHERE a.primaryProgramId = '')");
                    try {
                        deleteStatement.step();
                        // The count is read after step() has run the UPDATE and before the finally
                        // closes the statement, and it becomes execute's result.
                        return CallsignFormatter.changedRowCount((Database) receiver);
                    } finally {
                        deleteStatement.close();
                    }
                case 23:
                    // Removes every QSO row without touching operator_qso_transactions; case 25
                    // clears their completedQsoId separately.
                    deleteStatement = ((Database) receiver).prepare("DELETE FROM operator_qsos");
                    try {
                        deleteStatement.step();
                        return CallsignFormatter.changedRowCount((Database) receiver);
                    } finally {
                        deleteStatement.close();
                    }
                case 24:
                    // Deletes only the QSOs of sessions with an empty primaryProgramId, the same
                    // set whose transactions case 22 detaches.
                    deleteStatement = ((Database) receiver).prepare("DELETE FROM operator_qsos WHERE activitySessionId IN (SELECT id FROM operator_activity_sessions WHERE primaryProgramId = '')");
                    try {
                        deleteStatement.step();
                        return CallsignFormatter.changedRowCount((Database) receiver);
                    } finally {
                        deleteStatement.close();
                    }
                case 25:
                    // Unlike case 22, this detaches every transaction that still has a
                    // completedQsoId, whatever its session.
                    deleteStatement = ((Database) receiver).prepare("UPDATE operator_qso_transactions SET completedQsoId = NULL, logDeleted = 1 WHERE completedQsoId IS NOT NULL");
                    try {
                        deleteStatement.step();
                        return CallsignFormatter.changedRowCount((Database) receiver);
                    } finally {
                        deleteStatement.close();
                    }
                case 26:
                    // Removes sessions that are inactive, not 'NORMAL' and have no QSOs left. NOT
                    // EXISTS checks operator_qsos at run time, so running this after case 23 or 24
                    // removes more sessions. The 'NORMAL' session is kept even when it has no
                    // QSOs.
                    deleteStatement = ((Database) receiver).prepare("DELETE FROM operator_activity_sessions WHERE active = 0 AND id != 'NORMAL' AND NOT EXISTS (SELECT 1 FROM operator_qsos q WHERE q.activitySessionId = operator_activity_sessions.id)");
                    try {
                        deleteStatement.step();
                        return CallsignFormatter.changedRowCount((Database) receiver);
                    } finally {
                        deleteStatement.close();
                    }
                case 27:
                    deleteStatement = ((Database) receiver).prepare("SELECT * FROM operator_runtime_state WHERE id = 1");
                    try {
                        int columnIndex1 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "id");
                        int columnIndex2 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "sessionId");
                        int columnIndex3 = BelletoUtils.getColumnIndexOrThrow(deleteStatement, "updatedAtMillis");
                        // Only the row with id 1 is read, and null is returned when it is absent.
                        // SnapshotKey receives id, updatedAtMillis and then the nullable
                        // sessionId, which differs from the lookup order.
                        return deleteStatement.step() ? new SnapshotKey((int) deleteStatement.getLong(columnIndex1),
                                deleteStatement.getLong(columnIndex3), deleteStatement.isNull(columnIndex2) ? null : deleteStatement.getString(columnIndex2)) : null;
                    } finally {
                        deleteStatement.close();
                    }
                case 28:
                    // Delegates to readOperatorQsos, which maps every operator_qsos row to a
                    // StoredQso using the same prepare, step and close pattern.
                    return readOperatorQsos(receiver);
                default:
                    // Any operation value outside 0 to 28, negative ones included, lands here. It
                    // deletes every operator_runtime_state row and returns null.
                    deleteStatement = ((Database) receiver).prepare("DELETE FROM operator_runtime_state");
                    try {
                        deleteStatement.step();
                        return null;
                    } finally {
                        deleteStatement.close();
                    }
            }
        } catch (Throwable thrown) {
            // execute declares no checked exceptions, yet readOperatorQsos is declared to throw
            // Exception. sneakyThrow rethrows the original throwable unchanged. Its
            // RuntimeException return type only lets this line compile as a throw; it never
            // returns normally.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Loads every operator_qsos row into StoredQso objects, ordered by qsoStartMillis and then by
     * id for equal start times; an empty table gives an empty list. All 34 column positions are
     * found by name first. The statement is then stepped until it yields no more rows, and the
     * finally closes it even if a row fails to map.
     */
    private final Object readOperatorQsos(Object receiver) throws Exception {
        SqlStatement sqlStatement = ((Database) receiver).prepare("SELECT * FROM operator_qsos ORDER BY qsoStartMillis, id");
        try {
            int columnIndex1 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "id");
            int columnIndex2 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "importIdentity");
            int columnIndex3 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "callsign");
            int columnIndex4 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoStartMillis");
            int columnIndex5 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "qsoEndMillis");
            int columnIndex6 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactEstablishedMillis");
            int columnIndex7 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactTimeSource");
            int columnIndex8 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "mode");
            int columnIndex9 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "adifMode");
            int columnIndex10 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "adifSubmode");
            int columnIndex11 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "loggedBand");
            int columnIndex12 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "band");
            int columnIndex13 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "frequencyHz");
            int columnIndex14 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "gridSquare");
            int columnIndex15 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "myGridSquare");
            int columnIndex16 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "rstSent");
            int columnIndex17 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "rstReceived");
            int columnIndex18 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactState");
            int columnIndex19 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactCounty");
            int columnIndex20 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactCountry");
            int columnIndex21 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "contactDxcc");
            int columnIndex22 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "stationCallsign");
            int columnIndex23 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirPotaPark");
            int columnIndex24 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirPotaActivator");
            int columnIndex25 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "activityKind");
            int columnIndex26 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "activitySessionId");
            int columnIndex27 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "myActivityReference");
            int columnIndex28 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "myPotaLocation");
            int columnIndex29 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirSotaSummit");
            int columnIndex30 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirPotaLocation");
            int columnIndex31 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "theirSotaActivator");
            int columnIndex32 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "includePotaReferenceInComment");
            int columnIndex33 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "imported");
            int columnIndex34 = BelletoUtils.getColumnIndexOrThrow(sqlStatement, "localCommitMillis");
            ArrayList<StoredQso> arrayList7 = new ArrayList<>();
            while (sqlStatement.step()) {
                // The constructor order differs from the lookup order. After localCommitMillis,
                // the constructor takes contactEstablishedMillis, contactTimeSource, adifMode,
                // adifSubmode, loggedBand and contactCounty at the end, so adding a column means
                // matching the constructor, not the lookups. theirPotaActivator,
                // theirSotaActivator, includePotaReferenceInComment and imported are integers
                // where nonzero means true. qsoStartMillis, qsoEndMillis and frequencyHz are read
                // as raw longs.
                arrayList7.add(new StoredQso(sqlStatement.isNull(columnIndex1) ? null : sqlStatement.getString(columnIndex1),
                        sqlStatement.isNull(columnIndex2) ? null : sqlStatement.getString(columnIndex2),
                        sqlStatement.isNull(columnIndex3) ? null : sqlStatement.getString(columnIndex3), sqlStatement.getLong(columnIndex4),
                        sqlStatement.getLong(columnIndex5), sqlStatement.isNull(columnIndex8) ? null : sqlStatement.getString(columnIndex8),
                        sqlStatement.isNull(columnIndex12) ? null : sqlStatement.getString(columnIndex12),
                        sqlStatement.getLong(columnIndex13), sqlStatement.isNull(columnIndex14) ? null : sqlStatement.getString(columnIndex14),
                        sqlStatement.isNull(columnIndex15) ? null : sqlStatement.getString(columnIndex15),
                        sqlStatement.isNull(columnIndex16) ? null : sqlStatement.getString(columnIndex16),
                        sqlStatement.isNull(columnIndex17) ? null : sqlStatement.getString(columnIndex17),
                        sqlStatement.isNull(columnIndex18) ? null : sqlStatement.getString(columnIndex18),
                        sqlStatement.isNull(columnIndex20) ? null : sqlStatement.getString(columnIndex20),
                        sqlStatement.isNull(columnIndex21) ? null : sqlStatement.getString(columnIndex21),
                        sqlStatement.isNull(columnIndex22) ? null : sqlStatement.getString(columnIndex22),
                        sqlStatement.isNull(columnIndex23) ? null : sqlStatement.getString(columnIndex23),
                        ((int) sqlStatement.getLong(columnIndex24)) != 0,
                        sqlStatement.isNull(columnIndex25) ? null : sqlStatement.getString(columnIndex25),
                        sqlStatement.isNull(columnIndex26) ? null : sqlStatement.getString(columnIndex26),
                        sqlStatement.isNull(columnIndex27) ? null : sqlStatement.getString(columnIndex27),
                        sqlStatement.isNull(columnIndex28) ? null : sqlStatement.getString(columnIndex28),
                        sqlStatement.isNull(columnIndex29) ? null : sqlStatement.getString(columnIndex29),
                        sqlStatement.isNull(columnIndex30) ? null : sqlStatement.getString(columnIndex30),
                        ((int) sqlStatement.getLong(columnIndex31)) != 0,
                        ((int) sqlStatement.getLong(columnIndex32)) != 0,
                        ((int) sqlStatement.getLong(columnIndex33)) != 0, sqlStatement.getLong(columnIndex34), sqlStatement.getLong(columnIndex6),
                        sqlStatement.isNull(columnIndex7) ? null : sqlStatement.getString(columnIndex7),
                        sqlStatement.isNull(columnIndex9) ? null : sqlStatement.getString(columnIndex9),
                        sqlStatement.isNull(columnIndex10) ? null : sqlStatement.getString(columnIndex10),
                        sqlStatement.isNull(columnIndex11) ? null : sqlStatement.getString(columnIndex11),
                        sqlStatement.isNull(columnIndex19) ? null : sqlStatement.getString(columnIndex19)));
            }
            return arrayList7;
        } finally {
            sqlStatement.close();
        }
    }
}

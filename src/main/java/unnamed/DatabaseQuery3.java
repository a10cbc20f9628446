/*
 * Maps an integer selector to one fixed SQL statement over the operator, logbook, catalog, cache
 * and workspec tables, runs it, and converts what it reads into records, lists, counts, flags or
 * nothing. Control enters only through apply, which switches on queryId. The argument is cast to
 * Database for every selector except 16 and 17, which receive a SqlStatement the caller has
 * already prepared. Each case that prepares its own statement closes it in a finally block, so
 * results are fully built before the caller sees them and no open cursor escapes. Apart from the
 * immutable selector there is no state, so one instance can run its query repeatedly.
 */
package unnamed;

import kotlin.Unit;

import java.util.ArrayList;

// Runs one of the fixed queries, chosen by queryId, against the given database or statement.
public final class DatabaseQuery3 implements QueryFunction {
    /**
     * Selector fixed at construction. Values 0 to 28 pick a named case; every other value,
     * including negatives and 29 or above, falls to the default count of wwbota_references.
     * Because it is final, it cannot change after construction, so each instance always runs the
     * same query.
     */
    public final int queryId;

    /**
     * Accepts any int without checking its range. An out-of-range selector is not rejected here;
     * it reaches the default branch in apply, so new DatabaseQuery3(99) counts wwbota_references.
     */
    public DatabaseQuery3(int i) {
        this.queryId = i;
    }

    /**
     * The result type depends on the selector: lists for row queries, one record or null for
     * single-row lookups, a boxed Long or Integer for maxima and counts, a Boolean for existence
     * checks, and null or Unit.INSTANCE for deletes. Callers must cast the Object to the type
     * their selector produces. They must also pass the matching argument type, because a mismatch
     * shows up as a ClassCastException from the cast at the top of the chosen case.
     */
    @Override
    public final Object apply(Object obj) {
        // Every case returns from inside its own block, so no selector falls through to the next
        // even though no case ends in break.
        switch (this.queryId) {
            case 0: {
                // Sessions are ordered by start time, and id breaks ties, so two sessions that
                // start in the same millisecond keep a stable order across calls.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM operator_activity_sessions ORDER BY startedAtMillis, id");
                try {
                    // All column positions are resolved before the first step, so the per-row loop
                    // only reads by index. Any failure in these lookups happens before a row is
                    // read, and the finally still closes the statement.
                    int idColumn = CursorUtil.getColumnIndexOrThrow(statement, "id");
                    int kindColumn = CursorUtil.getColumnIndexOrThrow(statement, "kind");
                    int primaryProgramIdColumn = CursorUtil.getColumnIndexOrThrow(statement, "primaryProgramId");
                    int referenceColumn = CursorUtil.getColumnIndexOrThrow(statement, "reference");
                    int startedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "startedAtMillis");
                    int endedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "endedAtMillis");
                    int activeColumn = CursorUtil.getColumnIndexOrThrow(statement, "active");
                    int includePotaReferenceInCommentColumn = CursorUtil.getColumnIndexOrThrow(statement, "includePotaReferenceInComment");
                    int qrzLogbookEnabledColumn = CursorUtil.getColumnIndexOrThrow(statement, "qrzLogbookEnabled");
                    int qrzLogbookSelectionSetColumn = CursorUtil.getColumnIndexOrThrow(statement, "qrzLogbookSelectionSet");
                    int clubLogEnabledColumn = CursorUtil.getColumnIndexOrThrow(statement, "clubLogEnabled");
                    int lotwEnabledColumn = CursorUtil.getColumnIndexOrThrow(statement, "lotwEnabled");
                    int importedColumn = CursorUtil.getColumnIndexOrThrow(statement, "imported");
                    ArrayList list = new ArrayList();
                    // step moves to the next row, and the loop stops when it returns false. An
                    // empty table therefore yields an empty list, never null.
                    while (statement.step()) {
                        // Each text column is checked with isNull first, so SQL NULL becomes Java
                        // null instead of going through getText. The seven flag columns are read
                        // as longs, narrowed to int and compared with != 0, so 0 gives false and 1
                        // or 2 give true. The two timestamps are passed as raw longs.
                        list.add(new OperatorActivitySession(statement.isNull(idColumn) ? null : statement.getText(idColumn), statement.isNull(kindColumn) ? null : statement.getText(kindColumn), statement.isNull(primaryProgramIdColumn) ? null : statement.getText(primaryProgramIdColumn), statement.isNull(referenceColumn) ? null : statement.getText(referenceColumn), statement.getLong(startedAtMillisColumn), statement.getLong(endedAtMillisColumn), ((int) statement.getLong(activeColumn)) != 0, ((int) statement.getLong(includePotaReferenceInCommentColumn)) != 0, ((int) statement.getLong(qrzLogbookEnabledColumn)) != 0, ((int) statement.getLong(qrzLogbookSelectionSetColumn)) != 0, ((int) statement.getLong(clubLogEnabledColumn)) != 0, ((int) statement.getLong(lotwEnabledColumn)) != 0, ((int) statement.getLong(importedColumn)) != 0));
                    }
                    // The list is complete before return. The finally then closes the statement,
                    // so the caller receives plain objects with no cursor behind them.
                    return list;
                } finally {
                    // Runs on both the normal return and any exception thrown while mapping a row,
                    // so the prepared statement never outlives this call.
                    statement.close();
                }
            }
            case 1: {
                // Deletes every row of operator_station_ignores, since there is no WHERE clause.
                // Selector 5 reads the same table, so right after this runs selector 5 returns an
                // empty list.
                SqlStatement statement = ((Database) obj).prepare("DELETE FROM operator_station_ignores");
                try {
                    // One step executes the DELETE. Its boolean result is ignored because the
                    // statement returns no rows to read.
                    statement.step();
                    // null only signals completion. The number of deleted rows is not reported,
                    // unlike the UPDATE in selectors 7 and 24.
                    return null;
                } finally {
                    statement.close();
                }
            }
            case 2: {
                // Ordering by the three key columns groups confirmations first by location, then
                // by program, then by reference.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM operator_location_reference_confirmations ORDER BY locationId, programId, reference");
                try {
                    int locationIdColumn = CursorUtil.getColumnIndexOrThrow(statement, "locationId");
                    int programIdColumn = CursorUtil.getColumnIndexOrThrow(statement, "programId");
                    int referenceColumn = CursorUtil.getColumnIndexOrThrow(statement, "reference");
                    int relationshipColumn = CursorUtil.getColumnIndexOrThrow(statement, "relationship");
                    int confirmedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "confirmedAtMillis");
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        // The Row constructor takes the confirmation timestamp as its second
                        // argument, before programId, reference and relationship, so its parameter
                        // order differs from the column lookups above. Swapping two of the three
                        // adjacent String arguments would still compile, so check the order when
                        // editing this call.
                        list.add(new Row(statement.isNull(locationIdColumn) ? null : statement.getText(locationIdColumn), statement.getLong(confirmedAtMillisColumn), statement.isNull(programIdColumn) ? null : statement.getText(programIdColumn), statement.isNull(referenceColumn) ? null : statement.getText(referenceColumn), statement.isNull(relationshipColumn) ? null : statement.getText(relationshipColumn)));
                    }
                    // An empty confirmations table gives an empty list.
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 3: {
                // Only rows with enabled = 1 qualify, and LIMIT 1 keeps at most one of them, so at
                // most one book is mapped.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM qrz_logbook_books WHERE enabled = 1 LIMIT 1");
                try {
                    int bookIdColumn = CursorUtil.getColumnIndexOrThrow(statement, "bookId");
                    int ownerCallsignColumn = CursorUtil.getColumnIndexOrThrow(statement, "ownerCallsign");
                    int nameColumn = CursorUtil.getColumnIndexOrThrow(statement, "name");
                    int startDateColumn = CursorUtil.getColumnIndexOrThrow(statement, "startDate");
                    int endDateColumn = CursorUtil.getColumnIndexOrThrow(statement, "endDate");
                    int enabledColumn = CursorUtil.getColumnIndexOrThrow(statement, "enabled");
                    int baselineCompleteColumn = CursorUtil.getColumnIndexOrThrow(statement, "baselineComplete");
                    int validatedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "validatedAtMillis");
                    int lastVerifiedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "lastVerifiedAtMillis");
                    int historyNextLogIdColumn = CursorUtil.getColumnIndexOrThrow(statement, "historyNextLogId");
                    // A single step decides the result. If no enabled book exists there is no row
                    // and the result is null; otherwise the one row becomes a LocalBook. enabled
                    // and baselineComplete become booleans through != 0. The two timestamps and
                    // historyNextLogId are read as longs with no isNull check, while the five text
                    // columns map NULL to null.
                    LocalBook spotRecord = statement.step() ? new LocalBook(statement.isNull(bookIdColumn) ? null : statement.getText(bookIdColumn), statement.isNull(ownerCallsignColumn) ? null : statement.getText(ownerCallsignColumn), statement.isNull(nameColumn) ? null : statement.getText(nameColumn), statement.isNull(startDateColumn) ? null : statement.getText(startDateColumn), statement.isNull(endDateColumn) ? null : statement.getText(endDateColumn), ((int) statement.getLong(enabledColumn)) != 0, ((int) statement.getLong(baselineCompleteColumn)) != 0, statement.getLong(validatedAtMillisColumn), statement.getLong(lastVerifiedAtMillisColumn), statement.getLong(historyNextLogIdColumn)) : null;
                    // Despite the variable name, the value here is just the LocalBook built above,
                    // or null.
                    return spotRecord;
                } finally {
                    statement.close();
                }
            }
            case 4: {
                // Overrides are sorted by kind and then by subject, so all entries of one kind are
                // adjacent in the list.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM operator_cq_candidate_overrides ORDER BY kind, subject");
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(statement, "id");
                    int kindColumn = CursorUtil.getColumnIndexOrThrow(statement, "kind");
                    int subjectColumn = CursorUtil.getColumnIndexOrThrow(statement, "subject");
                    int untilMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "untilMillis");
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        // untilMillis is read as a raw long. The other three fields are text and
                        // map SQL NULL to Java null.
                        list.add(new OperatorCqCandidateOverride(statement.isNull(idColumn) ? null : statement.getText(idColumn), statement.isNull(kindColumn) ? null : statement.getText(kindColumn), statement.isNull(subjectColumn) ? null : statement.getText(subjectColumn), statement.getLong(untilMillisColumn)));
                    }
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 5: {
                // Ignores are listed by callsign in SQLite's text ordering for that column.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM operator_station_ignores ORDER BY callsign");
                try {
                    int callsignColumn = CursorUtil.getColumnIndexOrThrow(statement, "callsign");
                    int scopeColumn = CursorUtil.getColumnIndexOrThrow(statement, "scope");
                    int untilMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "untilMillis");
                    int activitySessionIdColumn = CursorUtil.getColumnIndexOrThrow(statement, "activitySessionId");
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        // activitySessionId can be NULL and then arrives as null. The constructor
                        // receives scope and untilMillis between callsign and the session id,
                        // matching the order of the lookups above.
                        list.add(new OperatorStationIgnore(statement.isNull(callsignColumn) ? null : statement.getText(callsignColumn), statement.isNull(scopeColumn) ? null : statement.getText(scopeColumn), statement.getLong(untilMillisColumn), statement.isNull(activitySessionIdColumn) ? null : statement.getText(activitySessionIdColumn)));
                    }
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 6: {
                // Clears operator_cq_candidate_overrides, the table selector 4 lists. As in
                // selector 1, the step result is ignored and null is returned.
                SqlStatement statement = ((Database) obj).prepare("DELETE FROM operator_cq_candidate_overrides");
                try {
                    statement.step();
                    return null;
                } finally {
                    statement.close();
                }
            }
            case 7: {
                Database database = (Database) obj;
                // Sets enabled to 0 on every book, since there is no WHERE clause. After this,
                // selector 3 finds no row with enabled = 1 and returns null until some book is
                // enabled again.
                SqlStatement statement = database.prepare("UPDATE qrz_logbook_books SET enabled = 0");
                try {
                    statement.step();
                    // The return expression is evaluated before the finally runs. The count
                    // therefore comes from CallsignFormatter.getChangedRowCount on the same
                    // database while this statement is still open and has just stepped, and that
                    // value is the result.
                    return CallsignFormatter.getChangedRowCount(database);
                } finally {
                    statement.close();
                }
            }
            case 8: {
                // Selects timelines whose status is PENDING or FAILED. The least-retried come
                // first, then the oldest capture time, with qsoRecordId as the last tie-breaker.
                // The count is capped by the bound LIMIT.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM operator_qso_timelines WHERE status IN ('PENDING', 'FAILED') ORDER BY recoveryAttempts, capturedAtMillis, qsoRecordId LIMIT ?");
                try {
                    // Binds the only placeholder, parameter index 1, to 256 before any step, so
                    // one call returns at most 256 rows. With 300 matching rows, the 44 that sort
                    // last are not read.
                    statement.bindLong(1, 256L);
                    int qsoRecordIdColumn = CursorUtil.getColumnIndexOrThrow(statement, "qsoRecordId");
                    int transactionIdColumn = CursorUtil.getColumnIndexOrThrow(statement, "transactionId");
                    int eventsJsonColumn = CursorUtil.getColumnIndexOrThrow(statement, "eventsJson");
                    int capturedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "capturedAtMillis");
                    int statusColumn = CursorUtil.getColumnIndexOrThrow(statement, "status");
                    int recoveryAttemptsColumn = CursorUtil.getColumnIndexOrThrow(statement, "recoveryAttempts");
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        String qsoRecordId = statement.isNull(qsoRecordIdColumn) ? null : statement.getText(qsoRecordIdColumn);
                        String transactionId = statement.isNull(transactionIdColumn) ? null : statement.getText(transactionIdColumn);
                        String eventsJson = statement.isNull(eventsJsonColumn) ? null : statement.getText(eventsJsonColumn);
                        long capturedAtMillis = statement.getLong(capturedAtMillisColumn);
                        String status = statement.isNull(statusColumn) ? null : statement.getText(statusColumn);
                        // recoveryAttempts is narrowed from long to int. The cast keeps only the
                        // low 32 bits, so a stored value above Integer.MAX_VALUE would wrap.
                        int recoveryAttempts = (int) statement.getLong(recoveryAttemptsColumn);
                        // TimelineRecord takes the two numeric fields first, attempts and then
                        // capture time, followed by the four strings in column order.
                        list.add(new TimelineRecord(recoveryAttempts, capturedAtMillis, qsoRecordId, transactionId, eventsJson, status));
                    }
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 9: {
                // The catalog state is a single row with id = 1. Rows with any other id are never
                // read.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM pota_catalog_state WHERE id = 1");
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(statement, "id");
                    int activeGenerationColumn = CursorUtil.getColumnIndexOrThrow(statement, "activeGeneration");
                    int parkCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "parkCount");
                    int checkedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "checkedAtMillis");
                    int updatedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "updatedAtMillis");
                    int etagColumn = CursorUtil.getColumnIndexOrThrow(statement, "etag");
                    int lastModifiedColumn = CursorUtil.getColumnIndexOrThrow(statement, "lastModified");
                    // If no row has id 1, step returns false and the result is null rather than a
                    // default state. id and parkCount are narrowed to int, activeGeneration and
                    // both timestamps stay long, and etag and lastModified are nullable strings.
                    PotaCatalogState potaCatalogState = statement.step() ? new PotaCatalogState((int) statement.getLong(idColumn), statement.getLong(activeGenerationColumn), (int) statement.getLong(parkCountColumn), statement.getLong(checkedAtMillisColumn), statement.getLong(updatedAtMillisColumn), statement.isNull(etagColumn) ? null : statement.getText(etagColumn), statement.isNull(lastModifiedColumn) ? null : statement.getText(lastModifiedColumn)) : null;
                    return potaCatalogState;
                } finally {
                    statement.close();
                }
            }
            case 10: {
                // MAX over an empty table is NULL, and COALESCE turns that into 0. No parks gives
                // 0; parks with generations 3 and 5 give 5.
                SqlStatement statement = ((Database) obj).prepare("SELECT COALESCE(MAX(generation), 0) FROM pota_parks");
                try {
                    // An aggregate without GROUP BY always produces one row, so the 0L branch
                    // matters only if step reports no row. Both branches are long, so the result
                    // is boxed as a Long, not an Integer.
                    return statement.step() ? statement.getLong(0) : 0L;
                } finally {
                    statement.close();
                }
            }
            case 11: {
                // Cache entries are ordered oldest fetch first, with callsign breaking ties, so
                // the head of the list holds the entries fetched longest ago.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM qrz_station_cache ORDER BY fetchedAtMillis ASC, callsign ASC");
                try {
                    int callsignColumn = CursorUtil.getColumnIndexOrThrow(statement, "callsign");
                    int displayNameColumn = CursorUtil.getColumnIndexOrThrow(statement, "displayName");
                    int nicknameColumn = CursorUtil.getColumnIndexOrThrow(statement, "nickname");
                    int aliasesColumn = CursorUtil.getColumnIndexOrThrow(statement, "aliases");
                    int cityColumn = CursorUtil.getColumnIndexOrThrow(statement, "city");
                    int stateColumn = CursorUtil.getColumnIndexOrThrow(statement, "state");
                    int countryColumn = CursorUtil.getColumnIndexOrThrow(statement, "country");
                    int gridColumn = CursorUtil.getColumnIndexOrThrow(statement, "grid");
                    int countyColumn = CursorUtil.getColumnIndexOrThrow(statement, "county");
                    int dxccColumn = CursorUtil.getColumnIndexOrThrow(statement, "dxcc");
                    int licenseClassColumn = CursorUtil.getColumnIndexOrThrow(statement, "licenseClass");
                    int expirationDateColumn = CursorUtil.getColumnIndexOrThrow(statement, "expirationDate");
                    int qslManagerColumn = CursorUtil.getColumnIndexOrThrow(statement, "qslManager");
                    int eqslColumn = CursorUtil.getColumnIndexOrThrow(statement, "eqsl");
                    int mailQslColumn = CursorUtil.getColumnIndexOrThrow(statement, "mailQsl");
                    int modifiedDateColumn = CursorUtil.getColumnIndexOrThrow(statement, "modifiedDate");
                    int fetchedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "fetchedAtMillis");
                    int expiresAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "expiresAtMillis");
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        // Fourteen text columns map NULL to null. eqsl and mailQsl become booleans
                        // through != 0 and sit before modifiedDate in the argument list. The last
                        // two arguments are the fetch and expiry times as raw longs.
                        list.add(new SanitizedRecord(statement.isNull(callsignColumn) ? null : statement.getText(callsignColumn), statement.isNull(displayNameColumn) ? null : statement.getText(displayNameColumn), statement.isNull(nicknameColumn) ? null : statement.getText(nicknameColumn), statement.isNull(aliasesColumn) ? null : statement.getText(aliasesColumn), statement.isNull(cityColumn) ? null : statement.getText(cityColumn), statement.isNull(stateColumn) ? null : statement.getText(stateColumn), statement.isNull(countryColumn) ? null : statement.getText(countryColumn), statement.isNull(gridColumn) ? null : statement.getText(gridColumn), statement.isNull(countyColumn) ? null : statement.getText(countyColumn), statement.isNull(dxccColumn) ? null : statement.getText(dxccColumn), statement.isNull(licenseClassColumn) ? null : statement.getText(licenseClassColumn), statement.isNull(expirationDateColumn) ? null : statement.getText(expirationDateColumn), statement.isNull(qslManagerColumn) ? null : statement.getText(qslManagerColumn), ((int) statement.getLong(eqslColumn)) != 0, ((int) statement.getLong(mailQslColumn)) != 0, statement.isNull(modifiedDateColumn) ? null : statement.getText(modifiedDateColumn), statement.getLong(fetchedAtMillisColumn), statement.getLong(expiresAtMillisColumn)));
                    }
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 12: {
                // Counts the rows of qrz_station_cache, the table selector 11 reads in full.
                SqlStatement statement = ((Database) obj).prepare("SELECT COUNT(*) FROM qrz_station_cache");
                try {
                    // The long count is narrowed to int and boxed as an Integer. An empty table
                    // gives 0 from COUNT itself.
                    return statement.step() ? (int) statement.getLong(0) : 0;
                } finally {
                    statement.close();
                }
            }
            case 13: {
                // Uses the same COALESCE pattern as selector 10, applied to sota_summits, so an
                // empty table yields 0 instead of NULL.
                SqlStatement statement = ((Database) obj).prepare("SELECT COALESCE(MAX(generation), 0) FROM sota_summits");
                try {
                    // Like selector 10, the result is boxed as a Long because both branches are
                    // long.
                    return statement.step() ? statement.getLong(0) : 0L;
                } finally {
                    statement.close();
                }
            }
            case 14: {
                // Mirrors selector 9 for the SOTA catalog. It reads the single row with id = 1,
                // with summitCount in place of parkCount.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM sota_catalog_state WHERE id = 1");
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(statement, "id");
                    int activeGenerationColumn = CursorUtil.getColumnIndexOrThrow(statement, "activeGeneration");
                    int summitCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "summitCount");
                    int checkedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "checkedAtMillis");
                    int updatedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "updatedAtMillis");
                    int etagColumn = CursorUtil.getColumnIndexOrThrow(statement, "etag");
                    int lastModifiedColumn = CursorUtil.getColumnIndexOrThrow(statement, "lastModified");
                    // Returns null when no row has id 1. Otherwise id and summitCount are narrowed
                    // to int, activeGeneration and the two timestamps stay long, and etag and
                    // lastModified map NULL to null.
                    Generation generation = statement.step() ? new Generation((int) statement.getLong(idColumn), statement.getLong(activeGenerationColumn), (int) statement.getLong(summitCountColumn), statement.getLong(checkedAtMillisColumn), statement.getLong(updatedAtMillisColumn), statement.isNull(etagColumn) ? null : statement.getText(etagColumn), statement.isNull(lastModifiedColumn) ? null : statement.getText(lastModifiedColumn)) : null;
                    return generation;
                } finally {
                    statement.close();
                }
            }
            case 15: {
                Database database = (Database) obj;
                // DISTINCT collapses repeated work_spec_id values, so each id appears once in the
                // list even when several SystemIdInfo rows share it.
                SqlStatement statement = database.prepare("SELECT DISTINCT work_spec_id FROM SystemIdInfo");
                try {
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        // Column 0 is the only selected column. It is read with getText and no
                        // isNull check, unlike the text columns in the other selectors.
                        list.add(statement.getText(0));
                    }
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 16:
                // Here obj is a statement the caller has already prepared and bound. This case
                // steps it exactly once and reports whether a row was produced. It reads no
                // columns and does not close the statement, so closing it is the caller's job.
                return Boolean.valueOf(((SqlStatement) obj).step());
            case 17: {
                // As in selector 16, the statement comes from the caller and is not closed here.
                // It must already be prepared and bound, and this loop reads it until step returns
                // false.
                SqlStatement statement = (SqlStatement) obj;
                EmptyableSet emptyableSet = new EmptyableSet();
                // Each row contributes its first column, narrowed to int and boxed, so a value
                // outside the int range wraps before it is added.
                while (statement.step()) {
                    emptyableSet.add(Integer.valueOf((int) statement.getLong(0)));
                }
                // The collected set is passed to BelletoUtils.nonEmptyOrDefault, and whatever that
                // returns is the result. When the query yields no rows, the set it receives is
                // empty, not null.
                Object result = BelletoUtils.nonEmptyOrDefault(emptyableSet);
                return result;
            }
            case 18: {
                Database database = (Database) obj;
                // Deletes every WorkProgress row, since there is no WHERE clause.
                SqlStatement statement = database.prepare("DELETE FROM WorkProgress");
                try {
                    statement.step();
                } finally {
                    statement.close();
                }
                // The return sits after the finally block, so the statement is already closed when
                // Unit.INSTANCE is handed back. If step throws, close still runs and the
                // exception propagates.
                return Unit.INSTANCE;
            }
            case 19: {
                Database database = (Database) obj;
                // Counts workspec rows whose state is not 2, 3 or 5 and whose content_uri_triggers
                // is non-empty. LENGTH is 0 for an empty value and NULL for a NULL value, and the
                // <>0 test rejects both.
                SqlStatement statement = database.prepare("Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)");
                try {
                    // The count is narrowed to int and boxed explicitly through Integer.valueOf. A
                    // missing row counts as 0.
                    int count = statement.step() ? (int) statement.getLong(0) : 0;
                    return Integer.valueOf(count);
                } finally {
                    statement.close();
                }
            }
            case 20: {
                Database database = (Database) obj;
                // Selects rows with state 0 whose schedule_requested_at still holds -1 and whose
                // content_uri_triggers is non-empty, oldest last_enqueue_time first. Selector 24
                // writes the same -1 value.
                SqlStatement statement = database.prepare("SELECT * FROM workspec WHERE state=0 AND schedule_requested_at=-1 AND LENGTH(content_uri_triggers)<>0 ORDER BY last_enqueue_time");
                try {
                    // The same 33 column lookups appear in selectors 20, 21, 23, 25 and 26, so a
                    // change to the workspec columns must be made in all five copies.
                    int idColumn = CursorUtil.getColumnIndexOrThrow(statement, "id");
                    int stateColumn = CursorUtil.getColumnIndexOrThrow(statement, "state");
                    int workerClassNameColumn = CursorUtil.getColumnIndexOrThrow(statement, "worker_class_name");
                    int inputMergerClassNameColumn = CursorUtil.getColumnIndexOrThrow(statement, "input_merger_class_name");
                    int inputColumn = CursorUtil.getColumnIndexOrThrow(statement, "input");
                    int outputColumn = CursorUtil.getColumnIndexOrThrow(statement, "output");
                    int initialDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "initial_delay");
                    int intervalDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "interval_duration");
                    int flexDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "flex_duration");
                    int runAttemptCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "run_attempt_count");
                    int backoffPolicyColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_policy");
                    int backoffDelayDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_delay_duration");
                    int lastEnqueueTimeColumn = CursorUtil.getColumnIndexOrThrow(statement, "last_enqueue_time");
                    int minimumRetentionDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "minimum_retention_duration");
                    int scheduleRequestedAtColumn = CursorUtil.getColumnIndexOrThrow(statement, "schedule_requested_at");
                    int runInForegroundColumn = CursorUtil.getColumnIndexOrThrow(statement, "run_in_foreground");
                    int outOfQuotaPolicyColumn = CursorUtil.getColumnIndexOrThrow(statement, "out_of_quota_policy");
                    int periodCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "period_count");
                    int generationColumn = CursorUtil.getColumnIndexOrThrow(statement, "generation");
                    int nextScheduleTimeOverrideColumn = CursorUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override");
                    int nextScheduleTimeOverrideGenerationColumn = CursorUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override_generation");
                    int stopReasonColumn = CursorUtil.getColumnIndexOrThrow(statement, "stop_reason");
                    int traceTagColumn = CursorUtil.getColumnIndexOrThrow(statement, "trace_tag");
                    int backoffOnSystemInterruptionsColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_on_system_interruptions");
                    int requiredNetworkTypeColumn = CursorUtil.getColumnIndexOrThrow(statement, "required_network_type");
                    int requiredNetworkRequestColumn = CursorUtil.getColumnIndexOrThrow(statement, "required_network_request");
                    int requiresChargingColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_charging");
                    int requiresDeviceIdleColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_device_idle");
                    int requiresBatteryNotLowColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_battery_not_low");
                    int requiresStorageNotLowColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_storage_not_low");
                    int triggerContentUpdateDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "trigger_content_update_delay");
                    int triggerMaxContentDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "trigger_max_content_delay");
                    int contentUriTriggersColumn = CursorUtil.getColumnIndexOrThrow(statement, "content_uri_triggers");
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        // id, worker_class_name and input_merger_class_name are read with getText
                        // and no isNull check, unlike trace_tag further down.
                        String id = statement.getText(idColumn);
                        // ResultResolver.intToState turns the stored state integer into a
                        // CallsignRecord. The other integer codes below go through their own
                        // ResultResolver converters.
                        CallsignRecord state = ResultResolver.intToState((int) statement.getLong(stateColumn));
                        String workerClassName = statement.getText(workerClassNameColumn);
                        String inputMergerClassName = statement.getText(inputMergerClassNameColumn);
                        byte[] inputBytes = statement.getBlob(inputColumn);
                        DataMap dataMap = DataMap.EMPTY;
                        // Constraints are built first because WorkSpec takes them as one argument.
                        // They hold a network request decoded from its blob, the network type
                        // code, four requirement flags compared with != 0, two trigger delays as
                        // longs, and the trigger set decoded from the content_uri_triggers blob.
                        WorkConstraints constraints = new WorkConstraints(ResultResolver.bytesToNetworkRequest(statement.getBlob(requiredNetworkRequestColumn)), ResultResolver.intToNetworkType((int) statement.getLong(requiredNetworkTypeColumn)), ((int) statement.getLong(requiresChargingColumn)) != 0, ((int) statement.getLong(requiresDeviceIdleColumn)) != 0, ((int) statement.getLong(requiresBatteryNotLowColumn)) != 0, ((int) statement.getLong(requiresStorageNotLowColumn)) != 0, statement.getLong(triggerContentUpdateDelayColumn), statement.getLong(triggerMaxContentDelayColumn), ResultResolver.byteArrayToSetOfTriggers(statement.getBlob(contentUriTriggersColumn)));
                        // Both the input and output blobs go through DataConverter.fromByteArray.
                        // trace_tag stays null when unset. backoff_on_system_interruptions becomes
                        // a nullable Boolean: NULL gives null, 0 gives false, any other value
                        // gives true. Run attempt count, period count, generation, override
                        // generation and stop reason are narrowed from long to int.
                        list.add(new WorkSpec(id, state, workerClassName, inputMergerClassName, DataConverter.fromByteArray(inputBytes), DataConverter.fromByteArray(statement.getBlob(outputColumn)), statement.getLong(initialDelayColumn), statement.getLong(intervalDurationColumn), statement.getLong(flexDurationColumn), constraints, (int) statement.getLong(runAttemptCountColumn), ResultResolver.intToBackoffPolicy((int) statement.getLong(backoffPolicyColumn)), statement.getLong(backoffDelayDurationColumn), statement.getLong(lastEnqueueTimeColumn), statement.getLong(minimumRetentionDurationColumn), statement.getLong(scheduleRequestedAtColumn), ((int) statement.getLong(runInForegroundColumn)) != 0, ResultResolver.intToOutOfQuotaPolicy((int) statement.getLong(outOfQuotaPolicyColumn)), (int) statement.getLong(periodCountColumn), (int) statement.getLong(generationColumn), statement.getLong(nextScheduleTimeOverrideColumn), (int) statement.getLong(nextScheduleTimeOverrideGenerationColumn), (int) statement.getLong(stopReasonColumn), statement.isNull(traceTagColumn) ? null : statement.getText(traceTagColumn), statement.isNull(backoffOnSystemInterruptionsColumn) ? null : Boolean.valueOf(((int) statement.getLong(backoffOnSystemInterruptionsColumn)) != 0)));
                    }
                    // When no row matches the filter, the result is an empty list.
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 21: {
                Database database = (Database) obj;
                // Returns every row with state 0 whose schedule_requested_at is anything other
                // than -1. There is no ordering and no limit.
                SqlStatement statement = database.prepare("SELECT * FROM workspec WHERE state=0 AND schedule_requested_at<>-1");
                try {
                    // The column list and the row mapping below are identical to selector 20; only
                    // the WHERE clause differs.
                    int idColumn = CursorUtil.getColumnIndexOrThrow(statement, "id");
                    int stateColumn = CursorUtil.getColumnIndexOrThrow(statement, "state");
                    int workerClassNameColumn = CursorUtil.getColumnIndexOrThrow(statement, "worker_class_name");
                    int inputMergerClassNameColumn = CursorUtil.getColumnIndexOrThrow(statement, "input_merger_class_name");
                    int inputColumn = CursorUtil.getColumnIndexOrThrow(statement, "input");
                    int outputColumn = CursorUtil.getColumnIndexOrThrow(statement, "output");
                    int initialDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "initial_delay");
                    int intervalDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "interval_duration");
                    int flexDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "flex_duration");
                    int runAttemptCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "run_attempt_count");
                    int backoffPolicyColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_policy");
                    int backoffDelayDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_delay_duration");
                    int lastEnqueueTimeColumn = CursorUtil.getColumnIndexOrThrow(statement, "last_enqueue_time");
                    int minimumRetentionDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "minimum_retention_duration");
                    int scheduleRequestedAtColumn = CursorUtil.getColumnIndexOrThrow(statement, "schedule_requested_at");
                    int runInForegroundColumn = CursorUtil.getColumnIndexOrThrow(statement, "run_in_foreground");
                    int outOfQuotaPolicyColumn = CursorUtil.getColumnIndexOrThrow(statement, "out_of_quota_policy");
                    int periodCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "period_count");
                    int generationColumn = CursorUtil.getColumnIndexOrThrow(statement, "generation");
                    int nextScheduleTimeOverrideColumn = CursorUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override");
                    int nextScheduleTimeOverrideGenerationColumn = CursorUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override_generation");
                    int stopReasonColumn = CursorUtil.getColumnIndexOrThrow(statement, "stop_reason");
                    int traceTagColumn = CursorUtil.getColumnIndexOrThrow(statement, "trace_tag");
                    int backoffOnSystemInterruptionsColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_on_system_interruptions");
                    int requiredNetworkTypeColumn = CursorUtil.getColumnIndexOrThrow(statement, "required_network_type");
                    int requiredNetworkRequestColumn = CursorUtil.getColumnIndexOrThrow(statement, "required_network_request");
                    int requiresChargingColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_charging");
                    int requiresDeviceIdleColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_device_idle");
                    int requiresBatteryNotLowColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_battery_not_low");
                    int requiresStorageNotLowColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_storage_not_low");
                    int triggerContentUpdateDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "trigger_content_update_delay");
                    int triggerMaxContentDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "trigger_max_content_delay");
                    int contentUriTriggersColumn = CursorUtil.getColumnIndexOrThrow(statement, "content_uri_triggers");
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        String id = statement.getText(idColumn);
                        CallsignRecord state = ResultResolver.intToState((int) statement.getLong(stateColumn));
                        String workerClassName = statement.getText(workerClassNameColumn);
                        String inputMergerClassName = statement.getText(inputMergerClassNameColumn);
                        byte[] inputBytes = statement.getBlob(inputColumn);
                        DataMap dataMap = DataMap.EMPTY;
                        WorkConstraints constraints = new WorkConstraints(ResultResolver.bytesToNetworkRequest(statement.getBlob(requiredNetworkRequestColumn)), ResultResolver.intToNetworkType((int) statement.getLong(requiredNetworkTypeColumn)), ((int) statement.getLong(requiresChargingColumn)) != 0, ((int) statement.getLong(requiresDeviceIdleColumn)) != 0, ((int) statement.getLong(requiresBatteryNotLowColumn)) != 0, ((int) statement.getLong(requiresStorageNotLowColumn)) != 0, statement.getLong(triggerContentUpdateDelayColumn), statement.getLong(triggerMaxContentDelayColumn), ResultResolver.byteArrayToSetOfTriggers(statement.getBlob(contentUriTriggersColumn)));
                        list.add(new WorkSpec(id, state, workerClassName, inputMergerClassName, DataConverter.fromByteArray(inputBytes), DataConverter.fromByteArray(statement.getBlob(outputColumn)), statement.getLong(initialDelayColumn), statement.getLong(intervalDurationColumn), statement.getLong(flexDurationColumn), constraints, (int) statement.getLong(runAttemptCountColumn), ResultResolver.intToBackoffPolicy((int) statement.getLong(backoffPolicyColumn)), statement.getLong(backoffDelayDurationColumn), statement.getLong(lastEnqueueTimeColumn), statement.getLong(minimumRetentionDurationColumn), statement.getLong(scheduleRequestedAtColumn), ((int) statement.getLong(runInForegroundColumn)) != 0, ResultResolver.intToOutOfQuotaPolicy((int) statement.getLong(outOfQuotaPolicyColumn)), (int) statement.getLong(periodCountColumn), (int) statement.getLong(generationColumn), statement.getLong(nextScheduleTimeOverrideColumn), (int) statement.getLong(nextScheduleTimeOverrideGenerationColumn), (int) statement.getLong(stopReasonColumn), statement.isNull(traceTagColumn) ? null : statement.getText(traceTagColumn), statement.isNull(backoffOnSystemInterruptionsColumn) ? null : Boolean.valueOf(((int) statement.getLong(backoffOnSystemInterruptionsColumn)) != 0)));
                    }
                    // As in selector 20, the list is detached from the statement, which the
                    // finally closes.
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 22: {
                Database database = (Database) obj;
                // COUNT(*) > 0 produces a single row holding 1 or 0, so LIMIT 1 never trims
                // anything. The query answers whether any workspec row has a state other than 2, 3
                // and 5.
                SqlStatement statement = database.prepare("SELECT COUNT(*) > 0 FROM workspec WHERE state NOT IN (2, 3, 5) LIMIT 1");
                try {
                    int result = statement.step() ? (int) statement.getLong(0) : 0;
                    // The 0 or 1 becomes a Boolean, and a missing row is treated as false.
                    return Boolean.valueOf(result != 0);
                } finally {
                    statement.close();
                }
            }
            case 23: {
                Database database = (Database) obj;
                // Selects rows with state 0, oldest last_enqueue_time first, capped by the bound
                // limit.
                SqlStatement statement = database.prepare("SELECT * FROM workspec WHERE state=0 ORDER BY last_enqueue_time LIMIT ?");
                try {
                    // Binds the limit to 200 before any step, so at most the 200 oldest state-0
                    // rows come back. With 350 such rows, the 150 most recently enqueued are left
                    // out of this result.
                    statement.bindLong(1, 200L);
                    int idColumn = CursorUtil.getColumnIndexOrThrow(statement, "id");
                    int stateColumn = CursorUtil.getColumnIndexOrThrow(statement, "state");
                    int workerClassNameColumn = CursorUtil.getColumnIndexOrThrow(statement, "worker_class_name");
                    int inputMergerClassNameColumn = CursorUtil.getColumnIndexOrThrow(statement, "input_merger_class_name");
                    int inputColumn = CursorUtil.getColumnIndexOrThrow(statement, "input");
                    int outputColumn = CursorUtil.getColumnIndexOrThrow(statement, "output");
                    int initialDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "initial_delay");
                    int intervalDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "interval_duration");
                    int flexDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "flex_duration");
                    int runAttemptCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "run_attempt_count");
                    int backoffPolicyColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_policy");
                    int backoffDelayDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_delay_duration");
                    int lastEnqueueTimeColumn = CursorUtil.getColumnIndexOrThrow(statement, "last_enqueue_time");
                    int minimumRetentionDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "minimum_retention_duration");
                    int scheduleRequestedAtColumn = CursorUtil.getColumnIndexOrThrow(statement, "schedule_requested_at");
                    int runInForegroundColumn = CursorUtil.getColumnIndexOrThrow(statement, "run_in_foreground");
                    int outOfQuotaPolicyColumn = CursorUtil.getColumnIndexOrThrow(statement, "out_of_quota_policy");
                    int periodCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "period_count");
                    int generationColumn = CursorUtil.getColumnIndexOrThrow(statement, "generation");
                    int nextScheduleTimeOverrideColumn = CursorUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override");
                    int nextScheduleTimeOverrideGenerationColumn = CursorUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override_generation");
                    int stopReasonColumn = CursorUtil.getColumnIndexOrThrow(statement, "stop_reason");
                    int traceTagColumn = CursorUtil.getColumnIndexOrThrow(statement, "trace_tag");
                    int backoffOnSystemInterruptionsColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_on_system_interruptions");
                    int requiredNetworkTypeColumn = CursorUtil.getColumnIndexOrThrow(statement, "required_network_type");
                    int requiredNetworkRequestColumn = CursorUtil.getColumnIndexOrThrow(statement, "required_network_request");
                    int requiresChargingColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_charging");
                    int requiresDeviceIdleColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_device_idle");
                    int requiresBatteryNotLowColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_battery_not_low");
                    int requiresStorageNotLowColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_storage_not_low");
                    int triggerContentUpdateDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "trigger_content_update_delay");
                    int triggerMaxContentDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "trigger_max_content_delay");
                    int contentUriTriggersColumn = CursorUtil.getColumnIndexOrThrow(statement, "content_uri_triggers");
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        String id = statement.getText(idColumn);
                        CallsignRecord state = ResultResolver.intToState((int) statement.getLong(stateColumn));
                        String workerClassName = statement.getText(workerClassNameColumn);
                        String inputMergerClassName = statement.getText(inputMergerClassNameColumn);
                        byte[] inputBytes = statement.getBlob(inputColumn);
                        DataMap dataMap = DataMap.EMPTY;
                        WorkConstraints constraints = new WorkConstraints(ResultResolver.bytesToNetworkRequest(statement.getBlob(requiredNetworkRequestColumn)), ResultResolver.intToNetworkType((int) statement.getLong(requiredNetworkTypeColumn)), ((int) statement.getLong(requiresChargingColumn)) != 0, ((int) statement.getLong(requiresDeviceIdleColumn)) != 0, ((int) statement.getLong(requiresBatteryNotLowColumn)) != 0, ((int) statement.getLong(requiresStorageNotLowColumn)) != 0, statement.getLong(triggerContentUpdateDelayColumn), statement.getLong(triggerMaxContentDelayColumn), ResultResolver.byteArrayToSetOfTriggers(statement.getBlob(contentUriTriggersColumn)));
                        list.add(new WorkSpec(id, state, workerClassName, inputMergerClassName, DataConverter.fromByteArray(inputBytes), DataConverter.fromByteArray(statement.getBlob(outputColumn)), statement.getLong(initialDelayColumn), statement.getLong(intervalDurationColumn), statement.getLong(flexDurationColumn), constraints, (int) statement.getLong(runAttemptCountColumn), ResultResolver.intToBackoffPolicy((int) statement.getLong(backoffPolicyColumn)), statement.getLong(backoffDelayDurationColumn), statement.getLong(lastEnqueueTimeColumn), statement.getLong(minimumRetentionDurationColumn), statement.getLong(scheduleRequestedAtColumn), ((int) statement.getLong(runInForegroundColumn)) != 0, ResultResolver.intToOutOfQuotaPolicy((int) statement.getLong(outOfQuotaPolicyColumn)), (int) statement.getLong(periodCountColumn), (int) statement.getLong(generationColumn), statement.getLong(nextScheduleTimeOverrideColumn), (int) statement.getLong(nextScheduleTimeOverrideGenerationColumn), (int) statement.getLong(stopReasonColumn), statement.isNull(traceTagColumn) ? null : statement.getText(traceTagColumn), statement.isNull(backoffOnSystemInterruptionsColumn) ? null : Boolean.valueOf(((int) statement.getLong(backoffOnSystemInterruptionsColumn)) != 0)));
                    }
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 24: {
                Database database = (Database) obj;
                // Sets schedule_requested_at to -1 on every row whose state is not 2, 3 or 5.
                // State-0 rows touched here then match the = -1 filters in selectors 20 and 25
                // again.
                SqlStatement statement = database.prepare("UPDATE workspec SET schedule_requested_at=-1 WHERE state NOT IN (2, 3, 5)");
                try {
                    statement.step();
                    // The changed-row count is read while the statement is still open, because the
                    // return expression is evaluated before the finally closes it.
                    return CallsignFormatter.getChangedRowCount(database);
                } finally {
                    statement.close();
                }
            }
            case 25: {
                Database database = (Database) obj;
                // The LIMIT is a subquery. It takes the bound value, subtracts the number of rows
                // whose schedule_requested_at is not -1, whose content_uri_triggers is empty and
                // whose state is not 2, 3 or 5, and floors the result at 0 with MAX. With 15 such
                // rows the limit is 5; with 20 or more it is 0 and the list is empty.
                SqlStatement statement = database.prepare("SELECT * FROM workspec WHERE state=0 AND schedule_requested_at=-1 ORDER BY last_enqueue_time LIMIT (SELECT MAX(?-COUNT(*), 0) FROM workspec WHERE schedule_requested_at<>-1 AND LENGTH(content_uri_triggers)=0 AND state NOT IN (2, 3, 5))");
                try {
                    // The only placeholder sits inside the LIMIT subquery. The value 20 is
                    // therefore a total shared with rows already marked, not a fixed page size.
                    statement.bindLong(1, 20L);
                    // The column lookups and row mapping match selector 20; only the selection and
                    // the computed limit differ.
                    int idColumn = CursorUtil.getColumnIndexOrThrow(statement, "id");
                    int stateColumn = CursorUtil.getColumnIndexOrThrow(statement, "state");
                    int workerClassNameColumn = CursorUtil.getColumnIndexOrThrow(statement, "worker_class_name");
                    int inputMergerClassNameColumn = CursorUtil.getColumnIndexOrThrow(statement, "input_merger_class_name");
                    int inputColumn = CursorUtil.getColumnIndexOrThrow(statement, "input");
                    int outputColumn = CursorUtil.getColumnIndexOrThrow(statement, "output");
                    int initialDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "initial_delay");
                    int intervalDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "interval_duration");
                    int flexDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "flex_duration");
                    int runAttemptCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "run_attempt_count");
                    int backoffPolicyColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_policy");
                    int backoffDelayDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_delay_duration");
                    int lastEnqueueTimeColumn = CursorUtil.getColumnIndexOrThrow(statement, "last_enqueue_time");
                    int minimumRetentionDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "minimum_retention_duration");
                    int scheduleRequestedAtColumn = CursorUtil.getColumnIndexOrThrow(statement, "schedule_requested_at");
                    int runInForegroundColumn = CursorUtil.getColumnIndexOrThrow(statement, "run_in_foreground");
                    int outOfQuotaPolicyColumn = CursorUtil.getColumnIndexOrThrow(statement, "out_of_quota_policy");
                    int periodCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "period_count");
                    int generationColumn = CursorUtil.getColumnIndexOrThrow(statement, "generation");
                    int nextScheduleTimeOverrideColumn = CursorUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override");
                    int nextScheduleTimeOverrideGenerationColumn = CursorUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override_generation");
                    int stopReasonColumn = CursorUtil.getColumnIndexOrThrow(statement, "stop_reason");
                    int traceTagColumn = CursorUtil.getColumnIndexOrThrow(statement, "trace_tag");
                    int backoffOnSystemInterruptionsColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_on_system_interruptions");
                    int requiredNetworkTypeColumn = CursorUtil.getColumnIndexOrThrow(statement, "required_network_type");
                    int requiredNetworkRequestColumn = CursorUtil.getColumnIndexOrThrow(statement, "required_network_request");
                    int requiresChargingColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_charging");
                    int requiresDeviceIdleColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_device_idle");
                    int requiresBatteryNotLowColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_battery_not_low");
                    int requiresStorageNotLowColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_storage_not_low");
                    int triggerContentUpdateDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "trigger_content_update_delay");
                    int triggerMaxContentDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "trigger_max_content_delay");
                    int contentUriTriggersColumn = CursorUtil.getColumnIndexOrThrow(statement, "content_uri_triggers");
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        String id = statement.getText(idColumn);
                        CallsignRecord state = ResultResolver.intToState((int) statement.getLong(stateColumn));
                        String workerClassName = statement.getText(workerClassNameColumn);
                        String inputMergerClassName = statement.getText(inputMergerClassNameColumn);
                        byte[] inputBytes = statement.getBlob(inputColumn);
                        DataMap dataMap = DataMap.EMPTY;
                        WorkConstraints constraints = new WorkConstraints(ResultResolver.bytesToNetworkRequest(statement.getBlob(requiredNetworkRequestColumn)), ResultResolver.intToNetworkType((int) statement.getLong(requiredNetworkTypeColumn)), ((int) statement.getLong(requiresChargingColumn)) != 0, ((int) statement.getLong(requiresDeviceIdleColumn)) != 0, ((int) statement.getLong(requiresBatteryNotLowColumn)) != 0, ((int) statement.getLong(requiresStorageNotLowColumn)) != 0, statement.getLong(triggerContentUpdateDelayColumn), statement.getLong(triggerMaxContentDelayColumn), ResultResolver.byteArrayToSetOfTriggers(statement.getBlob(contentUriTriggersColumn)));
                        list.add(new WorkSpec(id, state, workerClassName, inputMergerClassName, DataConverter.fromByteArray(inputBytes), DataConverter.fromByteArray(statement.getBlob(outputColumn)), statement.getLong(initialDelayColumn), statement.getLong(intervalDurationColumn), statement.getLong(flexDurationColumn), constraints, (int) statement.getLong(runAttemptCountColumn), ResultResolver.intToBackoffPolicy((int) statement.getLong(backoffPolicyColumn)), statement.getLong(backoffDelayDurationColumn), statement.getLong(lastEnqueueTimeColumn), statement.getLong(minimumRetentionDurationColumn), statement.getLong(scheduleRequestedAtColumn), ((int) statement.getLong(runInForegroundColumn)) != 0, ResultResolver.intToOutOfQuotaPolicy((int) statement.getLong(outOfQuotaPolicyColumn)), (int) statement.getLong(periodCountColumn), (int) statement.getLong(generationColumn), statement.getLong(nextScheduleTimeOverrideColumn), (int) statement.getLong(nextScheduleTimeOverrideGenerationColumn), (int) statement.getLong(stopReasonColumn), statement.isNull(traceTagColumn) ? null : statement.getText(traceTagColumn), statement.isNull(backoffOnSystemInterruptionsColumn) ? null : Boolean.valueOf(((int) statement.getLong(backoffOnSystemInterruptionsColumn)) != 0)));
                    }
                    // If the computed limit is 0, the loop never adds anything and an empty list
                    // is returned.
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 26: {
                Database database = (Database) obj;
                // Selects every row with state 1, unordered and without a limit. Rows are mapped
                // the same way as in selector 20.
                SqlStatement statement = database.prepare("SELECT * FROM workspec WHERE state=1");
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(statement, "id");
                    int stateColumn = CursorUtil.getColumnIndexOrThrow(statement, "state");
                    int workerClassNameColumn = CursorUtil.getColumnIndexOrThrow(statement, "worker_class_name");
                    int inputMergerClassNameColumn = CursorUtil.getColumnIndexOrThrow(statement, "input_merger_class_name");
                    int inputColumn = CursorUtil.getColumnIndexOrThrow(statement, "input");
                    int outputColumn = CursorUtil.getColumnIndexOrThrow(statement, "output");
                    int initialDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "initial_delay");
                    int intervalDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "interval_duration");
                    int flexDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "flex_duration");
                    int runAttemptCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "run_attempt_count");
                    int backoffPolicyColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_policy");
                    int backoffDelayDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_delay_duration");
                    int lastEnqueueTimeColumn = CursorUtil.getColumnIndexOrThrow(statement, "last_enqueue_time");
                    int minimumRetentionDurationColumn = CursorUtil.getColumnIndexOrThrow(statement, "minimum_retention_duration");
                    int scheduleRequestedAtColumn = CursorUtil.getColumnIndexOrThrow(statement, "schedule_requested_at");
                    int runInForegroundColumn = CursorUtil.getColumnIndexOrThrow(statement, "run_in_foreground");
                    int outOfQuotaPolicyColumn = CursorUtil.getColumnIndexOrThrow(statement, "out_of_quota_policy");
                    int periodCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "period_count");
                    int generationColumn = CursorUtil.getColumnIndexOrThrow(statement, "generation");
                    int nextScheduleTimeOverrideColumn = CursorUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override");
                    int nextScheduleTimeOverrideGenerationColumn = CursorUtil.getColumnIndexOrThrow(statement, "next_schedule_time_override_generation");
                    int stopReasonColumn = CursorUtil.getColumnIndexOrThrow(statement, "stop_reason");
                    int traceTagColumn = CursorUtil.getColumnIndexOrThrow(statement, "trace_tag");
                    int backoffOnSystemInterruptionsColumn = CursorUtil.getColumnIndexOrThrow(statement, "backoff_on_system_interruptions");
                    int requiredNetworkTypeColumn = CursorUtil.getColumnIndexOrThrow(statement, "required_network_type");
                    int requiredNetworkRequestColumn = CursorUtil.getColumnIndexOrThrow(statement, "required_network_request");
                    int requiresChargingColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_charging");
                    int requiresDeviceIdleColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_device_idle");
                    int requiresBatteryNotLowColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_battery_not_low");
                    int requiresStorageNotLowColumn = CursorUtil.getColumnIndexOrThrow(statement, "requires_storage_not_low");
                    int triggerContentUpdateDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "trigger_content_update_delay");
                    int triggerMaxContentDelayColumn = CursorUtil.getColumnIndexOrThrow(statement, "trigger_max_content_delay");
                    int contentUriTriggersColumn = CursorUtil.getColumnIndexOrThrow(statement, "content_uri_triggers");
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        String id = statement.getText(idColumn);
                        CallsignRecord state = ResultResolver.intToState((int) statement.getLong(stateColumn));
                        String workerClassName = statement.getText(workerClassNameColumn);
                        String inputMergerClassName = statement.getText(inputMergerClassNameColumn);
                        byte[] inputBytes = statement.getBlob(inputColumn);
                        DataMap dataMap = DataMap.EMPTY;
                        WorkConstraints constraints = new WorkConstraints(ResultResolver.bytesToNetworkRequest(statement.getBlob(requiredNetworkRequestColumn)), ResultResolver.intToNetworkType((int) statement.getLong(requiredNetworkTypeColumn)), ((int) statement.getLong(requiresChargingColumn)) != 0, ((int) statement.getLong(requiresDeviceIdleColumn)) != 0, ((int) statement.getLong(requiresBatteryNotLowColumn)) != 0, ((int) statement.getLong(requiresStorageNotLowColumn)) != 0, statement.getLong(triggerContentUpdateDelayColumn), statement.getLong(triggerMaxContentDelayColumn), ResultResolver.byteArrayToSetOfTriggers(statement.getBlob(contentUriTriggersColumn)));
                        list.add(new WorkSpec(id, state, workerClassName, inputMergerClassName, DataConverter.fromByteArray(inputBytes), DataConverter.fromByteArray(statement.getBlob(outputColumn)), statement.getLong(initialDelayColumn), statement.getLong(intervalDurationColumn), statement.getLong(flexDurationColumn), constraints, (int) statement.getLong(runAttemptCountColumn), ResultResolver.intToBackoffPolicy((int) statement.getLong(backoffPolicyColumn)), statement.getLong(backoffDelayDurationColumn), statement.getLong(lastEnqueueTimeColumn), statement.getLong(minimumRetentionDurationColumn), statement.getLong(scheduleRequestedAtColumn), ((int) statement.getLong(runInForegroundColumn)) != 0, ResultResolver.intToOutOfQuotaPolicy((int) statement.getLong(outOfQuotaPolicyColumn)), (int) statement.getLong(periodCountColumn), (int) statement.getLong(generationColumn), statement.getLong(nextScheduleTimeOverrideColumn), (int) statement.getLong(nextScheduleTimeOverrideGenerationColumn), (int) statement.getLong(stopReasonColumn), statement.isNull(traceTagColumn) ? null : statement.getText(traceTagColumn), statement.isNull(backoffOnSystemInterruptionsColumn) ? null : Boolean.valueOf(((int) statement.getLong(backoffOnSystemInterruptionsColumn)) != 0)));
                    }
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 27: {
                // References are ordered by their reference text.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM wwbota_references ORDER BY reference");
                try {
                    int referenceColumn = CursorUtil.getColumnIndexOrThrow(statement, "reference");
                    int schemeColumn = CursorUtil.getColumnIndexOrThrow(statement, "scheme");
                    int dxccColumn = CursorUtil.getColumnIndexOrThrow(statement, "dxcc");
                    int nameColumn = CursorUtil.getColumnIndexOrThrow(statement, "name");
                    int typeColumn = CursorUtil.getColumnIndexOrThrow(statement, "type");
                    int latitudeColumn = CursorUtil.getColumnIndexOrThrow(statement, "latitude");
                    int longitudeColumn = CursorUtil.getColumnIndexOrThrow(statement, "longitude");
                    int locatorColumn = CursorUtil.getColumnIndexOrThrow(statement, "locator");
                    ArrayList list = new ArrayList();
                    while (statement.step()) {
                        // The WwbotaReference constructor takes latitude and longitude first, read
                        // with getDouble, and then six nullable text columns. This argument order
                        // differs from the column lookups above.
                        list.add(new WwbotaReference(statement.getDouble(latitudeColumn), statement.getDouble(longitudeColumn), statement.isNull(referenceColumn) ? null : statement.getText(referenceColumn), statement.isNull(schemeColumn) ? null : statement.getText(schemeColumn), statement.isNull(dxccColumn) ? null : statement.getText(dxccColumn), statement.isNull(nameColumn) ? null : statement.getText(nameColumn), statement.isNull(typeColumn) ? null : statement.getText(typeColumn), statement.isNull(locatorColumn) ? null : statement.getText(locatorColumn)));
                    }
                    return list;
                } finally {
                    statement.close();
                }
            }
            case 28: {
                // The third single-row catalog lookup keyed by id = 1. Unlike selectors 9 and 14,
                // it has no activeGeneration column.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM wwbota_catalog_state WHERE id = 1");
                try {
                    int idColumn = CursorUtil.getColumnIndexOrThrow(statement, "id");
                    int referenceCountColumn = CursorUtil.getColumnIndexOrThrow(statement, "referenceCount");
                    int checkedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "checkedAtMillis");
                    int updatedAtMillisColumn = CursorUtil.getColumnIndexOrThrow(statement, "updatedAtMillis");
                    int etagColumn = CursorUtil.getColumnIndexOrThrow(statement, "etag");
                    int lastModifiedColumn = CursorUtil.getColumnIndexOrThrow(statement, "lastModified");
                    // Returns null when the row is missing. Otherwise id and referenceCount are
                    // narrowed to int, the two timestamps stay long, and etag and lastModified map
                    // NULL to null.
                    RecordSummary recordSummary = statement.step() ? new RecordSummary((int) statement.getLong(idColumn), (int) statement.getLong(referenceCountColumn), statement.getLong(checkedAtMillisColumn), statement.getLong(updatedAtMillisColumn), statement.isNull(etagColumn) ? null : statement.getText(etagColumn), statement.isNull(lastModifiedColumn) ? null : statement.getText(lastModifiedColumn)) : null;
                    return recordSummary;
                } finally {
                    statement.close();
                }
            }
            default: {
                // Reached for selector 29 and for every value no case matches. It counts
                // wwbota_references, the table selector 27 lists.
                SqlStatement statement = ((Database) obj).prepare("SELECT COUNT(*) FROM wwbota_references");
                try {
                    // The count is narrowed to int and boxed as an Integer. An empty table yields
                    // 0 from COUNT.
                    return statement.step() ? (int) statement.getLong(0) : 0;
                } finally {
                    statement.close();
                }
            }
        }
    }
}

/*
 * Runs one of six fixed SQL statements against the Database passed to execute, chosen by
 * operation, with sinceMillis bound as the first parameter and callsign as the second. Case 0
 * loads QSOs that have no ClubLog sync row into StoredQso objects, cases 2 and 3 load at most one
 * POTA park or SOTA summit, and case 1, case 4 and the default run UPDATE statements. Every case
 * compiles its statement, binds, steps and closes it in a finally block, so the statement is
 * released even when binding or reading throws. Depending on the case, the caller gets a list, an
 * entity or null, a boxed change count, or Unit.
 */
package unnamed;

import kotlin.Unit;

import java.util.ArrayList;

public final class DatabaseTask implements Executable {
    /**
     * Selects the statement: 0 reads QSOs without a matching clublog_sync row, 1 marks LoTW
     * attempts uncertain, 2 reads a park, 3 reads a summit, 4 sets last_enqueue_time, and every
     * other value sets schedule_requested_at.
     */
    public final int operation;
    /**
     * Bound as parameter 1 in every case, with a different meaning per statement: the minimum
     * localCommitMillis in 0, the new updatedAtMillis in 1, the data generation in 2 and 3, and
     * the stored time value in 4 and the default.
     */
    public final long sinceMillis;
    /**
     * Bound as parameter 2: the station callsign in 0 and 1, the park or summit reference in 2 and
     * 3, and the workspec id in 4 and the default.
     */
    public final String callsign;

    public DatabaseTask(int operation, long sinceMillis, String callsign) {
        this.operation = operation;
        this.sinceMillis = sinceMillis;
        this.callsign = callsign;
    }

    /**
     * The argument is cast to Database in every branch, so any other object fails with
     * ClassCastException before a statement is compiled.
     */
    @Override
    public final Object execute(Object object) {
        switch (this.operation) {
            case 0: {
                ArrayList<StoredQso> createList;
                // Picks QSOs not marked imported and committed at or after sinceMillis that have
                // no clublog_sync row for the same id and station callsign, ordered by start time
                // with id breaking ties. If callsign is null, the bound NULL makes
                // s.stationCallsign = ? unknown for every row, so NOT EXISTS holds and no sync row
                // excludes a QSO.
                SqlStatement statement =
                        ((Database) object).compileStatement("SELECT q.* FROM operator_qsos q WHERE q.imported = 0 AND q.localCommitMillis >= ? AND NOT EXISTS (SELECT 1 FROM clublog_sync s WHERE s.qsoRecordId = q.id AND s.stationCallsign = ?) ORDER BY q.qsoStartMillis, q.id");
                try {
                    statement.bindLong(1, this.sinceMillis);
                    // Cases 0 to 3 bind SQL NULL for a null callsign instead of passing null to
                    // bindString.
                    if (this.callsign == null) {
                        statement.bindNull(2);
                    } else {
                        statement.bindString(2, this.callsign);
                    }
                    // Column positions in q.* are resolved by name once, before stepping, so each
                    // row is read by index and the code does not depend on the table's column
                    // order.
                    int i = BelletoUtils.getColumnIndexOrThrow(statement, "id");
                    int j = BelletoUtils.getColumnIndexOrThrow(statement, "importIdentity");
                    int k = BelletoUtils.getColumnIndexOrThrow(statement, "callsign");
                    int l = BelletoUtils.getColumnIndexOrThrow(statement, "qsoStartMillis");
                    int i1 = BelletoUtils.getColumnIndexOrThrow(statement, "qsoEndMillis");
                    int i2 = BelletoUtils.getColumnIndexOrThrow(statement, "contactEstablishedMillis");
                    int i3 = BelletoUtils.getColumnIndexOrThrow(statement, "contactTimeSource");
                    int i4 = BelletoUtils.getColumnIndexOrThrow(statement, "mode");
                    int i5 = BelletoUtils.getColumnIndexOrThrow(statement, "adifMode");
                    int i6 = BelletoUtils.getColumnIndexOrThrow(statement, "adifSubmode");
                    int i7 = BelletoUtils.getColumnIndexOrThrow(statement, "loggedBand");
                    int i8 = BelletoUtils.getColumnIndexOrThrow(statement, "band");
                    int i9 = BelletoUtils.getColumnIndexOrThrow(statement, "frequencyHz");
                    int i10 = BelletoUtils.getColumnIndexOrThrow(statement, "gridSquare");
                    int i11 = BelletoUtils.getColumnIndexOrThrow(statement, "myGridSquare");
                    int i12 = BelletoUtils.getColumnIndexOrThrow(statement, "rstSent");
                    int i13 = BelletoUtils.getColumnIndexOrThrow(statement, "rstReceived");
                    int i14 = BelletoUtils.getColumnIndexOrThrow(statement, "contactState");
                    int i15 = BelletoUtils.getColumnIndexOrThrow(statement, "contactCounty");
                    int i16 = BelletoUtils.getColumnIndexOrThrow(statement, "contactCountry");
                    int i17 = BelletoUtils.getColumnIndexOrThrow(statement, "contactDxcc");
                    int i18 = BelletoUtils.getColumnIndexOrThrow(statement, "stationCallsign");
                    int i19 = BelletoUtils.getColumnIndexOrThrow(statement, "theirPotaPark");
                    int i20 = BelletoUtils.getColumnIndexOrThrow(statement, "theirPotaActivator");
                    int i21 = BelletoUtils.getColumnIndexOrThrow(statement, "activityKind");
                    int i22 = BelletoUtils.getColumnIndexOrThrow(statement, "activitySessionId");
                    int i23 = BelletoUtils.getColumnIndexOrThrow(statement, "myActivityReference");
                    int i24 = BelletoUtils.getColumnIndexOrThrow(statement, "myPotaLocation");
                    int i25 = BelletoUtils.getColumnIndexOrThrow(statement, "theirSotaSummit");
                    int i26 = BelletoUtils.getColumnIndexOrThrow(statement, "theirPotaLocation");
                    int i27 = BelletoUtils.getColumnIndexOrThrow(statement, "theirSotaActivator");
                    int i28 = BelletoUtils.getColumnIndexOrThrow(statement, "includePotaReferenceInComment");
                    int i29 = BelletoUtils.getColumnIndexOrThrow(statement, "imported");
                    int i30 = BelletoUtils.getColumnIndexOrThrow(statement, "localCommitMillis");
                    createList = new ArrayList<>();
                    // Each step moves to the next matching row, and the loop ends when step
                    // returns false, so a query with no matches yields an empty list rather than
                    // null.
                    while (statement.step()) {
                        // Text columns go through isNull so that SQL NULL becomes a Java null; the
                        // long columns below are read with getLong and no null check.
                        String id = statement.isNull(i) ? null : statement.getString(i);
                        String importIdentity =
                                statement.isNull(j) ? null : statement.getString(j);
                        String stationCallsign =
                                statement.isNull(k) ? null : statement.getString(k);
                        long qsoStartMillis = statement.getLong(l);
                        long qsoEndMillis = statement.getLong(i1);
                        long contactEstablishedMillis = statement.getLong(i2);
                        String contactTimeSource =
                                statement.isNull(i3) ? null : statement.getString(i3);
                        String mode = statement.isNull(i4) ? null : statement.getString(i4);
                        String adifMode =
                                statement.isNull(i5) ? null : statement.getString(i5);
                        String adifSubmode =
                                statement.isNull(i6) ? null : statement.getString(i6);
                        String loggedBand =
                                statement.isNull(i7) ? null : statement.getString(i7);
                        // The band column is held in a local named frequency and passed in that
                        // slot of the StoredQso constructor, next to frequencyHz.
                        String frequency =
                                statement.isNull(i8) ? null : statement.getString(i8);
                        long frequencyHz = statement.getLong(i9);
                        String gridSquare =
                                statement.isNull(i10) ? null : statement.getString(i10);
                        String myGridSquare =
                                statement.isNull(i11) ? null : statement.getString(i11);
                        String rstSent =
                                statement.isNull(i12) ? null : statement.getString(i12);
                        String rstReceived =
                                statement.isNull(i13) ? null : statement.getString(i13);
                        String contactState =
                                statement.isNull(i14) ? null : statement.getString(i14);
                        String contactCounty =
                                statement.isNull(i15) ? null : statement.getString(i15);
                        String country =
                                statement.isNull(i16) ? null : statement.getString(i16);
                        String contactDxcc =
                                statement.isNull(i17) ? null : statement.getString(i17);
                        // The stationCallsign column is read separately from the callsign column
                        // at index k, and the two values go to StoredQso in different positions.
                        String stationCall =
                                statement.isNull(i18) ? null : statement.getString(i18);
                        String theirPotaPark =
                                statement.isNull(i19) ? null : statement.getString(i19);
                        // Flag columns are stored as integers, and any nonzero value reads as
                        // true, so 1 gives true and 0 gives false.
                        boolean isActivator = (int) statement.getLong(i20) != 0;
                        String activityKind =
                                statement.isNull(i21) ? null : statement.getString(i21);
                        String activitySessionId =
                                statement.isNull(i22) ? null : statement.getString(i22);
                        String myActivityRef =
                                statement.isNull(i23) ? null : statement.getString(i23);
                        String myPotaLocation =
                                statement.isNull(i24) ? null : statement.getString(i24);
                        String theirSotaSummit =
                                statement.isNull(i25) ? null : statement.getString(i25);
                        String theirPotaLocation =
                                statement.isNull(i26) ? null : statement.getString(i26);
                        boolean sotaActivator = (int) statement.getLong(i27) != 0;
                        boolean includePotaComment = (int) statement.getLong(i28) != 0;
                        boolean imported = (int) statement.getLong(i29) != 0;
                        long localCommitMillis = statement.getLong(i30);
                        // Arguments follow the StoredQso constructor's order, not the column
                        // order: contactEstablishedMillis, contactTimeSource, adifMode,
                        // adifSubmode, loggedBand and contactCounty are passed last.
                        StoredQso storedQso = new StoredQso(
                                id, importIdentity, stationCallsign, qsoStartMillis, qsoEndMillis,
                                mode, frequency, frequencyHz, gridSquare, myGridSquare, rstSent,
                                rstReceived, contactState, country, contactDxcc, stationCall,
                                theirPotaPark, isActivator, activityKind, activitySessionId,
                                myActivityRef, myPotaLocation, theirSotaSummit, theirPotaLocation,
                                sotaActivator, includePotaComment, imported, localCommitMillis,
                                contactEstablishedMillis, contactTimeSource, adifMode, adifSubmode,
                                loggedBand, contactCounty);
                        createList.add(storedQso);
                    }
                } finally {
                    statement.close();
                }
                // Reached only after finally has closed the statement; the list keeps the rows in
                // the query's ORDER BY order.
                return createList;
            }
            case 1: {
                Object connection = object;
                // Moves every LoTW sync row for this station that is still ATTEMPTED to UNCERTAIN
                // with a fixed message and stamps updatedAtMillis with sinceMillis; rows in other
                // states are left unchanged.
                SqlStatement statement =
                        ((Database) connection)
                                .compileStatement("UPDATE lotw_sync SET state = 'UNCERTAIN', message = 'Upload outcome is unknown; review before retrying', updatedAtMillis = ? WHERE stationCallsign = ? AND state = 'ATTEMPTED'");
                try {
                    statement.bindLong(1, this.sinceMillis);
                    if (this.callsign == null) {
                        statement.bindNull(2);
                    } else {
                        statement.bindString(2, this.callsign);
                    }
                    // A single step executes the UPDATE; there are no result rows to read.
                    statement.step();
                    // Returns, boxed, the count that AdifParser.changeCount reads from the same
                    // connection right after the update and before the statement is closed.
                    return Integer.valueOf(AdifParser.changeCount((Database) connection));
                } finally {
                    statement.close();
                }
            }
            case 2: {
                Object connection = object;
                SqlStatement statement =
                        ((Database) connection)
                                .compileStatement("SELECT * FROM pota_parks WHERE generation = ? AND reference = ? LIMIT 1");
                try {
                    statement.bindLong(1, this.sinceMillis);
                    if (this.callsign == null) {
                        statement.bindNull(2);
                    } else {
                        statement.bindString(2, this.callsign);
                    }
                    int i = BelletoUtils.getColumnIndexOrThrow(statement, "generation");
                    int j = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
                    int k = BelletoUtils.getColumnIndexOrThrow(statement, "name");
                    int l = BelletoUtils.getColumnIndexOrThrow(statement, "location");
                    int i1 = BelletoUtils.getColumnIndexOrThrow(statement, "latitude");
                    int i2 = BelletoUtils.getColumnIndexOrThrow(statement, "longitude");
                    // A false step means no park matched and the result is null; otherwise
                    // generation is read as a long and latitude and longitude as doubles.
                    PotaPark potaPark = statement.step() ? new PotaPark(statement.getLong(i),
                            statement.isNull(j) ? null : statement.getString(j),
                            statement.isNull(k) ? null : statement.getString(k),
                            statement.isNull(l) ? null : statement.getString(l),
                            statement.getDouble(i1), statement.getDouble(i2)) : null;
                    return potaPark;
                } finally {
                    statement.close();
                }
            }
            case 3: {
                Object connection = object;
                SqlStatement statement =
                        ((Database) connection)
                                .compileStatement("SELECT * FROM sota_summits WHERE generation = ? AND reference = ? LIMIT 1");
                try {
                    statement.bindLong(1, this.sinceMillis);
                    if (this.callsign == null) {
                        statement.bindNull(2);
                    } else {
                        statement.bindString(2, this.callsign);
                    }
                    int i = BelletoUtils.getColumnIndexOrThrow(statement, "generation");
                    int j = BelletoUtils.getColumnIndexOrThrow(statement, "reference");
                    int k = BelletoUtils.getColumnIndexOrThrow(statement, "association");
                    int l = BelletoUtils.getColumnIndexOrThrow(statement, "region");
                    int i1 = BelletoUtils.getColumnIndexOrThrow(statement, "name");
                    int i2 = BelletoUtils.getColumnIndexOrThrow(statement, "altitudeMetres");
                    int i3 = BelletoUtils.getColumnIndexOrThrow(statement, "altitudeFeet");
                    int i4 = BelletoUtils.getColumnIndexOrThrow(statement, "latitude");
                    int i5 = BelletoUtils.getColumnIndexOrThrow(statement, "longitude");
                    int i6 = BelletoUtils.getColumnIndexOrThrow(statement, "points");
                    int i7 = BelletoUtils.getColumnIndexOrThrow(statement, "bonusPoints");
                    int i8 = BelletoUtils.getColumnIndexOrThrow(statement, "validFromEpochDay");
                    int i9 = BelletoUtils.getColumnIndexOrThrow(statement, "validToEpochDay");
                    int i10 = BelletoUtils.getColumnIndexOrThrow(statement, "activationCount");
                    int i11 = BelletoUtils.getColumnIndexOrThrow(statement, "activationDate");
                    int i12 = BelletoUtils.getColumnIndexOrThrow(statement, "activationCall");
                    // Altitudes, points, bonus points and activation count are narrowed from long
                    // to int, while validFromEpochDay and validToEpochDay stay long; null is
                    // returned when step finds no row.
                    SotaSummit sotaSummit = statement.step() ? new SotaSummit(statement.getLong(i),
                            statement.isNull(j) ? null : statement.getString(j),
                            statement.isNull(k) ? null : statement.getString(k),
                            statement.isNull(l) ? null : statement.getString(l),
                            statement.isNull(i1) ? null : statement.getString(i1),
                            (int) statement.getLong(i2), (int) statement.getLong(i3),
                            statement.getDouble(i4), statement.getDouble(i5),
                            (int) statement.getLong(i6), (int) statement.getLong(i7),
                            statement.getLong(i8), statement.getLong(i9),
                            (int) statement.getLong(i10), statement.isNull(i11) ? null : statement.getString(i11),
                            statement.isNull(i12) ? null : statement.getString(i12)) : null;
                    return sotaSummit;
                } finally {
                    statement.close();
                }
            }
            case 4: {
                Object connection = object;
                SqlStatement statement =
                        ((Database) connection).compileStatement("UPDATE workspec SET last_enqueue_time=? WHERE id=?");
                try {
                    statement.bindLong(1, this.sinceMillis);
                    statement.bindString(2, this.callsign);
                    statement.step();
                    return Unit.INSTANCE;
                } finally {
                    statement.close();
                }
            }
            // Handles every operation other than 0 to 4, for example 5 or -1, by setting
            // schedule_requested_at on the workspec row with the given id.
            default: {
                Object connection = object;
                SqlStatement statement =
                        ((Database) connection).compileStatement("UPDATE workspec SET schedule_requested_at=? WHERE id=?");
                try {
                    statement.bindLong(1, this.sinceMillis);
                    statement.bindString(2, this.callsign);
                    statement.step();
                    // Unlike case 4, this branch returns the boxed AdifParser.changeCount result,
                    // as case 1 does.
                    return Integer.valueOf(AdifParser.changeCount((Database) connection));
                } finally {
                    statement.close();
                }
            }
        }
    }
}

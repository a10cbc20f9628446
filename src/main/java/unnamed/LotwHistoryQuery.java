/*
 * Runs one of three prepared SQL statements against the Database passed to execute, using the
 * three string fields as bind values. Kind 0 reads the evidence column from
 * location_program_references. Kind 1 deletes matching lotw_history_reviews rows and returns the
 * connection's change count. Any other kind reads one review row into a QsoDigest. Each branch
 * closes its statement in a finally block, and any Throwable leaves execute unwrapped.
 */
package unnamed;

public final class LotwHistoryQuery implements Executable {
    /**
     * Third bind value; in kind 0 it fills the reference column.
     */
    public final String remoteFingerprint;

    /**
     * First bind value; when null it is bound as SQL NULL instead of a string.
     */
    public final String stationCallsign;

    /**
     * Second bind value, always bound with bindString.
     */
    public final String accountFingerprint;

    /**
     * 0, 1 or any other value selects the statement run by execute.
     */
    public final int queryKind;

    public LotwHistoryQuery(int queryKind, String stationCallsign, String accountFingerprint, String remoteFingerprint) {
        this.queryKind = queryKind;
        this.stationCallsign = stationCallsign;
        this.accountFingerprint = accountFingerprint;
        this.remoteFingerprint = remoteFingerprint;
    }
    @Override
    public final Object execute(final Object o) {
        try {
            switch (queryKind) {
                case 0: {
                    final Database database = (Database)o;
                    {
                        final String stationCallsign = this.stationCallsign;
                        final String accountFingerprint = this.accountFingerprint;
                        final String remoteFingerprint = this.remoteFingerprint;
                        // In this query the same three fields are bound as locationId, programId
                        // and reference.
                        final SqlStatement statement = database.prepare("SELECT evidence FROM location_program_references WHERE locationId = ? AND programId = ? AND reference = ? LIMIT 1");
                        try {
                            if (stationCallsign == null) {
                                // Bind indexes start at 1, while column reads start at 0.
                                statement.bindNull(1);
                            }
                            else {
                                statement.bindString(1, stationCallsign);
                            }
                            statement.bindString(2, accountFingerprint);
                            if (remoteFingerprint == null) {
                                statement.bindNull(3);
                            }
                            else {
                                statement.bindString(3, remoteFingerprint);
                            }
                            String s = null;
                            // Returns null when no row matches or the evidence column is NULL;
                            // LIMIT 1 means only the first matching row is read.
                            if (statement.next() && !statement.isNull(0)) {
                                s = statement.getString(0);
                                return s;
                            }
                            return s;
                        }
                        finally {
                            statement.close();
                        }
                    }
                }
                case 1: {
                    final Database db = (Database)o;
                    {
                        final String stationCallsign2 = this.stationCallsign;
                        final String accountFingerprint2 = this.accountFingerprint;
                        final String remoteFingerprint2 = this.remoteFingerprint;
                        // Deletes only rows where all three columns match; remoteFingerprint is
                        // bound with bindString here, whereas kind 0 binds NULL for a null value.
                        final SqlStatement statement2 = db.prepare("DELETE FROM lotw_history_reviews WHERE stationCallsign = ? AND accountFingerprint = ? AND remoteFingerprint = ?");
                        try {
                            if (stationCallsign2 == null) {
                                statement2.bindNull(1);
                            }
                            else {
                                statement2.bindString(1, stationCallsign2);
                            }
                            statement2.bindString(2, accountFingerprint2);
                            statement2.bindString(3, remoteFingerprint2);
                            // Stepping the statement executes the DELETE; its return value is not
                            // needed.
                            statement2.next();
                            // The result is the connection's change count, read after the DELETE.
                            return AdifParser.getTotalChangedRows(db);
                        }
                        finally {
                            statement2.close();
                        }
                    }
                }
                default: {
                    final Database database2 = (Database)o;
                    {
                        final String stationCallsign3 = this.stationCallsign;
                        final String accountFingerprint3 = this.accountFingerprint;
                        final String remoteFingerprint3 = this.remoteFingerprint;
                        final SqlStatement statement3 = database2.prepare("SELECT * FROM lotw_history_reviews WHERE stationCallsign = ? AND accountFingerprint = ? AND remoteFingerprint = ? LIMIT 1");
                        try {
                            if (stationCallsign3 == null) {
                                statement3.bindNull(1);
                            }
                            else {
                                statement3.bindString(1, stationCallsign3);
                            }
                            statement3.bindString(2, accountFingerprint3);
                            statement3.bindString(3, remoteFingerprint3);
                            // Column positions are looked up by name on the prepared statement
                            // before stepping it, so the row is read without depending on the
                            // table's column order.
                            final int columnIndexOrThrow = BelletoUtils.getColumnIndexOrThrow(statement3, "stationCallsign");
                            final int columnIndexOrThrow2 = BelletoUtils.getColumnIndexOrThrow(statement3, "accountFingerprint");
                            final int columnIndexOrThrow3 = BelletoUtils.getColumnIndexOrThrow(statement3, "remoteFingerprint");
                            final int columnIndexOrThrow4 = BelletoUtils.getColumnIndexOrThrow(statement3, "remoteAdif");
                            final int columnIndexOrThrow5 = BelletoUtils.getColumnIndexOrThrow(statement3, "reason");
                            final int columnIndexOrThrow6 = BelletoUtils.getColumnIndexOrThrow(statement3, "recordedAtMillis");
                            QsoDigest fix = null;
                            // Text columns map NULL to null, while recordedAtMillis is read with
                            // getLong directly; no row gives null.
                            if (statement3.next()) {
                                final String string = statement3.isNull(columnIndexOrThrow) ? null : statement3.getString(columnIndexOrThrow);
                                final String string2 = statement3.isNull(columnIndexOrThrow2) ? null : statement3.getString(columnIndexOrThrow2);
                                final String string3 = statement3.isNull(columnIndexOrThrow3) ? null : statement3.getString(columnIndexOrThrow3);
                                final String string4 = statement3.isNull(columnIndexOrThrow4) ? null : statement3.getString(columnIndexOrThrow4);
                                final String string5 = statement3.isNull(columnIndexOrThrow5) ? null : statement3.getString(columnIndexOrThrow5);
                                final long long1 = statement3.getLong(columnIndexOrThrow6);
                                fix = new QsoDigest(string, string2, string3, string4, string5, long1);
                                return fix;
                            }
                            return fix;
                        }
                        finally {
                            statement3.close();
                        }
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // rethrow always throws, so the throw in front of it is never reached; the caught
            // object leaves unchanged.
            throw rethrow(thrown);
        }
    }

    // Passes any exception through unchanged without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is converted at run time and the
        // original object is thrown.
        throw (T) thrown;
    }

}

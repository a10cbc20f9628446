/*
 * Runs an SQL query against the Database passed to execute and maps each result row into a list,
 * with queryKind choosing the row shape. Kind 0 yields ActivityEvent objects, kind 1 yields
 * QsoReference objects, and any other value yields ClubLogEntry objects. Each branch binds every
 * argument in order and resolves column indexes by name once before stepping. It then builds one
 * object per row and closes the statement in a finally block, whether mapping succeeds or throws.
 */
package unnamed;

import java.util.ArrayList;

public final class RowQuery implements Executable {
    public final int queryKind;
    public final String sql;
    public final ArrayList bindArgs;

    public RowQuery(int queryKind, String sql, ArrayList bindArgs) {
        this.queryKind = queryKind;
        this.sql = sql;
        this.bindArgs = bindArgs;
    }

    @Override
    public final Object execute(Object obj) {
        // The object holds only the query kind, SQL and arguments; the Database arrives as obj at
        // execution time.
        int kind = this.queryKind;
        ArrayList args = this.bindArgs;
        String query = this.sql;
        switch (kind) {
            case 0:
                SqlStatement eventStatement = ((Database) obj).prepare(query);
                try {
                    // SQL parameters are 1-based, so argument i binds to position i+1. For args
                    // ["a", null], position 1 gets text a and position 2 gets NULL.
                    int size = args.size();
                    for (int i = 0; i < size; i++) {
                        int position = i + 1;
                        String arg = (String) args.get(i);
                        // A null argument is bound as SQL NULL, not as text.
                        if (arg == null) {
                            eventStatement.bindNull(position);
                        } else {
                            eventStatement.bindText(position, arg);
                        }
                    }
                    // Column indexes are resolved by name once, before any row is read, so the
                    // mapping does not depend on the column order of the query's SELECT.
                    int idColumn = BelletoUtils.getColumnIndexOrThrow(eventStatement, "id");
                    int transactionIdColumn = BelletoUtils.getColumnIndexOrThrow(eventStatement, "transactionId");
                    int timestampColumn = BelletoUtils.getColumnIndexOrThrow(eventStatement, "timestampMillis");
                    int directionColumn = BelletoUtils.getColumnIndexOrThrow(eventStatement, "direction");
                    int textColumn = BelletoUtils.getColumnIndexOrThrow(eventStatement, "text");
                    ArrayList events = new ArrayList();
                    // Each row that step reports yields one object; a query with no rows returns
                    // an empty list.
                    while (eventStatement.step()) {
                        long id = eventStatement.getLong(idColumn);
                        // Text columns are tested with isNull first, so SQL NULL becomes Java
                        // null; id and timestampMillis are read as longs without that test.
                        String transactionId = eventStatement.isNull(transactionIdColumn) ? null : eventStatement.getText(transactionIdColumn);
                        long timestampMillis = eventStatement.getLong(timestampColumn);
                        String direction = eventStatement.isNull(directionColumn) ? null : eventStatement.getText(directionColumn);
                        String text = eventStatement.isNull(textColumn) ? null : eventStatement.getText(textColumn);
                        // ActivityEvent takes timestampMillis before transactionId, an argument
                        // order that differs from the order the columns are read.
                        events.add(new ActivityEvent(id, timestampMillis, transactionId, direction, text));
                    }
                    // The return sits inside try, so the finally still closes the statement before
                    // the list reaches the caller.
                    return events;
                } finally {
                    // Closing in finally releases the statement even when binding, lookup or
                    // mapping throws.
                    eventStatement.close();
                }
            // Kind 1 repeats the same bind, lookup, step and close pattern for QsoReference rows.
            case 1:
                SqlStatement referenceStatement = ((Database) obj).prepare(query);
                try {
                    int size = args.size();
                    for (int i = 0; i < size; i++) {
                        int position = i + 1;
                        String arg = (String) args.get(i);
                        if (arg == null) {
                            referenceStatement.bindNull(position);
                        } else {
                            referenceStatement.bindText(position, arg);
                        }
                    }
                    int qsoRecordIdColumn = BelletoUtils.getColumnIndexOrThrow(referenceStatement, "qsoRecordId");
                    int sideColumn = BelletoUtils.getColumnIndexOrThrow(referenceStatement, "side");
                    int programIdColumn = BelletoUtils.getColumnIndexOrThrow(referenceStatement, "programId");
                    int referenceColumn = BelletoUtils.getColumnIndexOrThrow(referenceStatement, "reference");
                    int nameColumn = BelletoUtils.getColumnIndexOrThrow(referenceStatement, "name");
                    int jurisdictionColumn = BelletoUtils.getColumnIndexOrThrow(referenceStatement, "jurisdiction");
                    int ordinalColumn = BelletoUtils.getColumnIndexOrThrow(referenceStatement, "ordinal");
                    ArrayList references = new ArrayList();
                    while (referenceStatement.step()) {
                        String qsoRecordId = referenceStatement.isNull(qsoRecordIdColumn) ? null : referenceStatement.getText(qsoRecordIdColumn);
                        String side = referenceStatement.isNull(sideColumn) ? null : referenceStatement.getText(sideColumn);
                        String programId = referenceStatement.isNull(programIdColumn) ? null : referenceStatement.getText(programIdColumn);
                        String reference = referenceStatement.isNull(referenceColumn) ? null : referenceStatement.getText(referenceColumn);
                        String name = referenceStatement.isNull(nameColumn) ? null : referenceStatement.getText(nameColumn);
                        String jurisdiction = referenceStatement.isNull(jurisdictionColumn) ? null : referenceStatement.getText(jurisdictionColumn);
                        // ordinal is read as a 64-bit integer and narrowed to int; a stored value
                        // beyond int range would wrap.
                        int ordinal = (int) referenceStatement.getLong(ordinalColumn);
                        references.add(new QsoReference(qsoRecordId, side, programId, reference, name, jurisdiction, ordinal));
                    }
                    return references;
                } finally {
                    referenceStatement.close();
                }
            // Any kind other than 0 or 1, negative values included, maps ClubLogEntry rows.
            default:
                SqlStatement entryStatement = ((Database) obj).prepare(query);
                try {
                    int size = args.size();
                    for (int i = 0; i < size; i++) {
                        int position = i + 1;
                        String arg = (String) args.get(i);
                        if (arg == null) {
                            entryStatement.bindNull(position);
                        } else {
                            entryStatement.bindText(position, arg);
                        }
                    }
                    int activitySessionIdColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "activitySessionId");
                    int programIdColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "programId");
                    int referenceColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "reference");
                    int nameColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "name");
                    int latitudeColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "latitude");
                    int longitudeColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "longitude");
                    int jurisdictionColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "jurisdiction");
                    int verificationColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "verification");
                    int provenanceColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "provenance");
                    int originColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "origin");
                    int ordinalColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "ordinal");
                    int isPrimaryColumn = BelletoUtils.getColumnIndexOrThrow(entryStatement, "isPrimary");
                    ArrayList entries = new ArrayList();
                    while (entryStatement.step()) {
                        String activitySessionId = entryStatement.isNull(activitySessionIdColumn) ? null : entryStatement.getText(activitySessionIdColumn);
                        String programId = entryStatement.isNull(programIdColumn) ? null : entryStatement.getText(programIdColumn);
                        String reference = entryStatement.isNull(referenceColumn) ? null : entryStatement.getText(referenceColumn);
                        String name = entryStatement.isNull(nameColumn) ? null : entryStatement.getText(nameColumn);
                        // Coordinates are boxed Doubles, so a NULL latitude or longitude stays
                        // null instead of becoming 0.0.
                        Double latitude = entryStatement.isNull(latitudeColumn) ? null : Double.valueOf(entryStatement.getDouble(latitudeColumn));
                        Double longitude = entryStatement.isNull(longitudeColumn) ? null : Double.valueOf(entryStatement.getDouble(longitudeColumn));
                        String jurisdiction = entryStatement.isNull(jurisdictionColumn) ? null : entryStatement.getText(jurisdictionColumn);
                        String verification = entryStatement.isNull(verificationColumn) ? null : entryStatement.getText(verificationColumn);
                        String provenance = entryStatement.isNull(provenanceColumn) ? null : entryStatement.getText(provenanceColumn);
                        String origin = entryStatement.isNull(originColumn) ? null : entryStatement.getText(originColumn);
                        // isPrimary is an integer column read as a boolean: any non-zero value is
                        // true, so 1 and 2 both give true and 0 gives false. ordinal is narrowed
                        // to int as in the reference branch.
                        entries.add(new ClubLogEntry(activitySessionId, programId, reference, name, latitude, longitude, jurisdiction, verification, provenance, origin, (int) entryStatement.getLong(ordinalColumn), ((int) entryStatement.getLong(isPrimaryColumn)) != 0));
                    }
                    return entries;
                } finally {
                    entryStatement.close();
                }
        }
    }
}

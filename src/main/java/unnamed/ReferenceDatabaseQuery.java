/*
 * Executable that runs one fixed reference-catalogue statement on the Database passed to execute,
 * chosen by queryKind. Kind 0 empties wwbota_references, 1 loads every wwff_references row as a
 * WwffReference list ordered by reference, and 2 counts those rows. Kind 3 reads the
 * wwff_catalog_state row with id 1 as a LogEntry, and any other value empties wwff_references.
 * Each statement is closed in a finally block whether the branch returns or throws, and any
 * throwable leaves through rethrow without wrapping.
 */
package unnamed;

import java.util.ArrayList;

public final class ReferenceDatabaseQuery implements Executable {
    public final int queryKind;

    public ReferenceDatabaseQuery(int queryKind) {
        this.queryKind = queryKind;
    }

    @Override
    public final Object execute(Object obj) {
        try {
            // Declared before the try so that kind 1 can return the list after its finally block
            // has closed the statement.
            ArrayList arrayList;
            switch (this.queryKind) {
                case 0:
                    // The DELETE goes through the same query-and-step path as the reads; the
                    // step's result is ignored and the kind returns null.
                    SqlStatement query = ((Database) obj).query("DELETE FROM wwbota_references");
                    try {
                        query.moveToNext();
                        return null;
                    } finally {
                        query.close();
                    }
                case 1:
                    SqlStatement query2 = ((Database) obj).query("SELECT * FROM wwff_references ORDER BY reference");
                    try {
                        // Column positions are found by name once, before the loop, so they don't
                        // depend on the column order that SELECT * returns.
                        int columnIndexOrThrow = BelletoUtils.getColumnIndexOrThrow(query2, "reference");
                        int columnIndexOrThrow2 = BelletoUtils.getColumnIndexOrThrow(query2, "status");
                        int columnIndexOrThrow3 = BelletoUtils.getColumnIndexOrThrow(query2, "name");
                        int columnIndexOrThrow4 = BelletoUtils.getColumnIndexOrThrow(query2, "program");
                        int columnIndexOrThrow5 = BelletoUtils.getColumnIndexOrThrow(query2, "dxcc");
                        int columnIndexOrThrow6 = BelletoUtils.getColumnIndexOrThrow(query2, "country");
                        int columnIndexOrThrow7 = BelletoUtils.getColumnIndexOrThrow(query2, "region");
                        int columnIndexOrThrow8 = BelletoUtils.getColumnIndexOrThrow(query2, "locator");
                        int columnIndexOrThrow9 = BelletoUtils.getColumnIndexOrThrow(query2, "latitude");
                        int columnIndexOrThrow10 = BelletoUtils.getColumnIndexOrThrow(query2, "longitude");
                        arrayList = new ArrayList();
                        while (query2.moveToNext()) {
                            // Text columns turn SQL NULL into null, but latitude and longitude are
                            // read with getDouble without that check.
                            String string = query2.isNull(columnIndexOrThrow) ? null : query2.getString(columnIndexOrThrow);
                            String string2 = query2.isNull(columnIndexOrThrow2) ? null : query2.getString(columnIndexOrThrow2);
                            String string3 = query2.isNull(columnIndexOrThrow3) ? null : query2.getString(columnIndexOrThrow3);
                            String string4 = query2.isNull(columnIndexOrThrow4) ? null : query2.getString(columnIndexOrThrow4);
                            String string5 = query2.isNull(columnIndexOrThrow5) ? null : query2.getString(columnIndexOrThrow5);
                            String string6 = query2.isNull(columnIndexOrThrow6) ? null : query2.getString(columnIndexOrThrow6);
                            String string7 = query2.isNull(columnIndexOrThrow7) ? null : query2.getString(columnIndexOrThrow7);
                            String string8 = query2.isNull(columnIndexOrThrow8) ? null : query2.getString(columnIndexOrThrow8);
                            arrayList.add(new WwffReference(string, string2, string3, string4, string5, string6, string7, string8, query2.getDouble(columnIndexOrThrow9), query2.getDouble(columnIndexOrThrow10)));
                        }
                    } finally {
                        query2.close();
                    }
                    return arrayList;
                case 2:
                    SqlStatement query3 = ((Database) obj).query("SELECT COUNT(*) FROM wwff_references");
                    try {
                        // COUNT(*) is narrowed to int and returned boxed; with no row the result
                        // is 0.
                        return query3.moveToNext() ? (int) query3.getLong(0) : 0;
                    } finally {
                        query3.close();
                    }
                case 3:
                    SqlStatement query4 = ((Database) obj).query("SELECT * FROM wwff_catalog_state WHERE id = 1");
                    try {
                        int columnIndexOrThrow11 = BelletoUtils.getColumnIndexOrThrow(query4, "id");
                        int columnIndexOrThrow12 = BelletoUtils.getColumnIndexOrThrow(query4, "referenceCount");
                        int columnIndexOrThrow13 = BelletoUtils.getColumnIndexOrThrow(query4, "checkedAtMillis");
                        int columnIndexOrThrow14 = BelletoUtils.getColumnIndexOrThrow(query4, "updatedAtMillis");
                        int columnIndexOrThrow15 = BelletoUtils.getColumnIndexOrThrow(query4, "etag");
                        int columnIndexOrThrow16 = BelletoUtils.getColumnIndexOrThrow(query4, "lastModified");
                        // A missing row with id 1 yields null rather than a default state.
                        if (!query4.moveToNext()) {
                            return null;
                        }
                        // id and referenceCount are read as long and narrowed to int; the two
                        // times stay long, and etag and lastModified may be null.
                        int i = (int) query4.getLong(columnIndexOrThrow11);
                        int i2 = (int) query4.getLong(columnIndexOrThrow12);
                        long j = query4.getLong(columnIndexOrThrow13);
                        long j2 = query4.getLong(columnIndexOrThrow14);
                        String string9 = query4.isNull(columnIndexOrThrow15) ? null : query4.getString(columnIndexOrThrow15);
                        return new LogEntry(i, i2, j, j2, string9, query4.isNull(columnIndexOrThrow16) ? null : query4.getString(columnIndexOrThrow16));
                    } finally {
                        query4.close();
                    }
                default:
                    // Reached by any kind other than 0 to 3, negatives included.
                    SqlStatement query5 = ((Database) obj).query("DELETE FROM wwff_references");
                    try {
                        query5.moveToNext();
                        return null;
                    } finally {
                        query5.close();
                    }
            }
        } catch (Throwable thrown) {
            // Catches everything, runtime exceptions and errors included, and throws it again
            // unchanged. Writing throw here lets the compiler treat the branch as ending.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, and the erased cast performs no
        // check, so the original throwable object is what gets thrown.
        throw (T) thrown;
    }
}

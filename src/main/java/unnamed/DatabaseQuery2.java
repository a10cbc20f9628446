/*
 * Runs one prepared statement against the Database passed to execute, using tableName as the
 * statement text. Parameter 1 is bound to filter, or NULL when filter is null, and the ids are
 * bound in order from parameter 2. Modes 0 and 1 perform a write and return the change count. Any
 * other mode reads each row into a CatalogReferenceRow and returns the list. Each branch closes
 * its statement in a finally block.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DatabaseQuery2 implements Executable {
    public final int mode;
    public final String tableName;
    public final String filter;
    /**
     * Modes 0 and 1 cast this to ArrayList and iterate it, so they need a non-null ArrayList; the
     * other modes accept any List or null.
     */
    public final List ids;

    public DatabaseQuery2(String tableName, String filter, List ids, int mode) {
        this.mode = mode;
        this.tableName = tableName;
        this.filter = filter;
        this.ids = ids;
    }

    @Override
    public final Object execute(Object obj) {
        // Modes 0 and 1 follow the same steps: bind, step once, then read the count of
        // changed rows through AdifParser.changeCount. Any other mode maps result rows itself.
        switch (this.mode) {
            case 0:
                ArrayList arrayList = (ArrayList) this.ids;
                Database db = (Database) obj;
                SqlStatement statProcedure = db.prepare(this.tableName);
                try {
                    // Numbering starts at 2 because slot 1 holds the filter. For example, filter X
                    // with ids A and null binds 1=X, 2=A and 3=NULL.
                    int i = 2;
                    if (this.filter == null) {
                        statProcedure.bindNull(1);
                    } else {
                        statProcedure.bindString(1, this.filter);
                    }
                    for (Object obj2 : arrayList) {
                        // The next index is computed before binding, and the current index is used
                        // for this id.
                        int i2 = i + 1;
                        String str = (String) obj2;
                        if (str == null) {
                            statProcedure.bindNull(i);
                        } else {
                            statProcedure.bindString(i, str);
                        }
                        i = i2;
                    }
                    statProcedure.step();
                    return AdifParser.changeCount(db);
                } finally {
                    // Closing in finally releases the statement even when a bind or the step
                    // throws.
                    statProcedure.close();
                }
            case 1:
                ArrayList arrayList2 = (ArrayList) this.ids;
                Database db2 = (Database) obj;
                SqlStatement statPendingReceipts = db2.prepare(this.tableName);
                try {
                    if (this.filter == null) {
                        statPendingReceipts.bindNull(1);
                    } else {
                        statPendingReceipts.bindString(1, this.filter);
                    }
                    Iterator it = arrayList2.iterator();
                    int i3 = 2;
                    while (it.hasNext()) {
                        int i4 = i3 + 1;
                        String str2 = (String) it.next();
                        if (str2 == null) {
                            statPendingReceipts.bindNull(i3);
                        } else {
                            statPendingReceipts.bindString(i3, str2);
                        }
                        i3 = i4;
                    }
                    statPendingReceipts.step();
                    return AdifParser.changeCount(db2);
                } finally {
                    statPendingReceipts.close();
                }
            default:
                Database db3 = (Database) obj;
                SqlStatement statFindContact = db3.prepare(this.tableName);
                try {
                    if (this.filter == null) {
                        statFindContact.bindNull(1);
                    } else {
                        statFindContact.bindString(1, this.filter);
                    }
                    int i5 = 2;
                    // Unlike modes 0 and 1, a null list is allowed here and binds a single NULL at
                    // position 2.
                    if (this.ids == null) {
                        statFindContact.bindNull(2);
                    } else {
                        for (String str3 : (List<String>) this.ids) {
                            if (str3 == null) {
                                statFindContact.bindNull(i5);
                            } else {
                                statFindContact.bindString(i5, str3);
                            }
                            i5++;
                        }
                    }
                    // Column positions are looked up by name once before the loop, so each row is
                    // read by index.
                    int columnIndexOrThrow = BelletoUtils.getColumnIndexOrThrow(statFindContact, "programId");
                    int columnIndexOrThrow2 = BelletoUtils.getColumnIndexOrThrow(statFindContact, "reference");
                    int columnIndexOrThrow3 = BelletoUtils.getColumnIndexOrThrow(statFindContact, "name");
                    int columnIndexOrThrow4 = BelletoUtils.getColumnIndexOrThrow(statFindContact, "latitude");
                    int columnIndexOrThrow5 = BelletoUtils.getColumnIndexOrThrow(statFindContact, "longitude");
                    int columnIndexOrThrow6 = BelletoUtils.getColumnIndexOrThrow(statFindContact, "jurisdiction");
                    int columnIndexOrThrow7 = BelletoUtils.getColumnIndexOrThrow(statFindContact, "verification");
                    int columnIndexOrThrow8 = BelletoUtils.getColumnIndexOrThrow(statFindContact, "provenance");
                    ArrayList arrayList3 = new ArrayList();
                    // Each true step yields one row; a query with no matches returns an empty
                    // list, not null.
                    while (statFindContact.step()) {
                        // Text columns become null when the SQL value is NULL, but latitude and
                        // longitude are read with getDouble without a null check.
                        arrayList3.add(new CatalogReferenceRow(statFindContact.isNull(columnIndexOrThrow) ? null : statFindContact.getString(columnIndexOrThrow), statFindContact.isNull(columnIndexOrThrow2) ? null : statFindContact.getString(columnIndexOrThrow2), statFindContact.isNull(columnIndexOrThrow3) ? null : statFindContact.getString(columnIndexOrThrow3), statFindContact.getDouble(columnIndexOrThrow4), statFindContact.getDouble(columnIndexOrThrow5), statFindContact.isNull(columnIndexOrThrow6) ? null : statFindContact.getString(columnIndexOrThrow6), statFindContact.isNull(columnIndexOrThrow7) ? null : statFindContact.getString(columnIndexOrThrow7), statFindContact.isNull(columnIndexOrThrow8) ? null : statFindContact.getString(columnIndexOrThrow8)));
                    }
                    return arrayList3;
                } finally {
                    statFindContact.close();
                }
        }
    }
}

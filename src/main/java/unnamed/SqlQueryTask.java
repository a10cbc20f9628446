/*
 * Runs one database statement against the Database passed to execute; kind fixes which statement,
 * and text and number supply the parameters. Kinds 0 to 2 read or update work rows keyed by a work
 * spec id, while kind 3 and every other kind search a reference table by substring. Each branch
 * prepares, binds, steps and then closes its statement in a finally block, so the statement is
 * released even when binding or reading throws. Updates return Unit.INSTANCE; lookups return a
 * single record or a list.
 */
package unnamed;

import kotlin.Unit;

import java.util.ArrayList;

public final class SqlQueryTask implements Executable {
    /**
     * Selects the statement: 0 reads a SystemIdInfo row, 1 pushes a schedule override to
     * Long.MAX_VALUE, 2 writes a stop reason, 3 searches wwbota_references, and any other value
     * searches wwff_references.
     */
    public final int kind;
    public final String text;
    /**
     * Holds the generation, the stop reason or the result limit, depending on kind.
     */
    public final int number;

    /**
     * Always builds a kind 2 task: the number becomes the stop reason and the string the work spec
     * id.
     */
    public SqlQueryTask(int i, String str) {
        this.kind = 2;
        this.number = i;
        this.text = str;
    }

    /**
     * Takes the number first and the kind second.
     */
    public SqlQueryTask(int i, int kind, String str) {
        this.kind = kind;
        this.text = str;
        this.number = i;
    }

    @Override // unnamed.Executable
    public final Object execute(Object obj) {
        switch (this.kind) {
            case 0: {
                Database database = (Database) obj;
                String str = this.text;
                SqlStatement statement = database.prepare("SELECT * FROM SystemIdInfo WHERE work_spec_id=? AND generation=?");
                try {
                    statement.bindText(1, str);
                    statement.bindLong(2, this.number);
                    // Columns are found by name, so the column order produced by SELECT * does not
                    // matter.
                    int workSpecIdIndex = BelletoUtils.columnIndex(statement, "work_spec_id");
                    int generationIndex = BelletoUtils.columnIndex(statement, "generation");
                    int systemIdIndex = BelletoUtils.columnIndex(statement, "system_id");
                    SystemIdInfo systemIdInfo = null;
                    // Only the first matching row is read; with no match the result is null.
                    if (statement.step()) {
                        String workSpecId = statement.getText(workSpecIdIndex);
                        // The generation and the system id are narrowed from long to int.
                        int generation = (int) statement.getLong(generationIndex);
                        int systemId = (int) statement.getLong(systemIdIndex);
                        systemIdInfo = new SystemIdInfo(generation, systemId, workSpecId);
                    }
                    return systemIdInfo;
                } finally {
                    statement.close();
                }
            }
            case 1: {
                Database database = (Database) obj;
                String str = this.text;
                // Only the row whose override generation equals number is changed; a row with a
                // different override generation keeps its value.
                SqlStatement statement = database.prepare("UPDATE workspec SET next_schedule_time_override=9223372036854775807 WHERE (id=? AND next_schedule_time_override_generation=?)");
                try {
                    statement.bindText(1, str);
                    statement.bindLong(2, this.number);
                    statement.step();
                } finally {
                    statement.close();
                }
                return Unit.INSTANCE;
            }
            case 2: {
                Database database = (Database) obj;
                String str = this.text;
                SqlStatement statement = database.prepare("UPDATE workspec SET stop_reason=? WHERE id=?");
                try {
                    // The placeholders are bound in statement order, stop reason first and id
                    // second, which is the reverse of the fields' roles in the constructor.
                    statement.bindLong(1, this.number);
                    statement.bindText(2, str);
                    statement.step();
                } finally {
                    statement.close();
                }
                return Unit.INSTANCE;
            }
            case 3: {
                // The text fills all four placeholders. Rows are ranked 0 for an exact reference
                // match, 1 for a reference prefix match and 2 otherwise, then sorted by reference;
                // for the text AB, the references AB, AB-1 and XAB rank 0, 1 and 2.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM wwbota_references WHERE reference LIKE '%' || ? || '%' COLLATE NOCASE OR name LIKE '%' || ? || '%' COLLATE NOCASE ORDER BY CASE WHEN reference = ? THEN 0 WHEN reference LIKE ? || '%' THEN 1 ELSE 2 END, reference LIMIT ?");
                try {
                    String str = this.text;
                    // A null text is bound as SQL NULL; concatenating with NULL yields NULL, so no
                    // row passes the LIKE filters and the list comes back empty.
                    if (str == null) {
                        statement.bindNull(1);
                    } else {
                        statement.bindText(1, str);
                    }
                    if (str == null) {
                        statement.bindNull(2);
                    } else {
                        statement.bindText(2, str);
                    }
                    if (str == null) {
                        statement.bindNull(3);
                    } else {
                        statement.bindText(3, str);
                    }
                    if (str == null) {
                        statement.bindNull(4);
                    } else {
                        statement.bindText(4, str);
                    }
                    // The number caps the row count through LIMIT.
                    statement.bindLong(5, this.number);
                    int referenceIndex = BelletoUtils.columnIndex(statement, "reference");
                    int schemeIndex = BelletoUtils.columnIndex(statement, "scheme");
                    int dxccIndex = BelletoUtils.columnIndex(statement, "dxcc");
                    int nameIndex = BelletoUtils.columnIndex(statement, "name");
                    int typeIndex = BelletoUtils.columnIndex(statement, "type");
                    int latitudeIndex = BelletoUtils.columnIndex(statement, "latitude");
                    int longitudeIndex = BelletoUtils.columnIndex(statement, "longitude");
                    int locatorIndex = BelletoUtils.columnIndex(statement, "locator");
                    ArrayList arrayList = new ArrayList();
                    while (statement.step()) {
                        // Text columns map SQL NULL to Java null, while latitude and longitude are
                        // read directly as doubles without a null check.
                        arrayList.add(new WwbotaReference(statement.getDouble(latitudeIndex), statement.getDouble(longitudeIndex), statement.isNull(referenceIndex) ? null : statement.getText(referenceIndex), statement.isNull(schemeIndex) ? null : statement.getText(schemeIndex), statement.isNull(dxccIndex) ? null : statement.getText(dxccIndex), statement.isNull(nameIndex) ? null : statement.getText(nameIndex), statement.isNull(typeIndex) ? null : statement.getText(typeIndex), statement.isNull(locatorIndex) ? null : statement.getText(locatorIndex)));
                    }
                    return arrayList;
                } finally {
                    statement.close();
                }
            }
            default: {
                // Runs the same search and ranking as kind 3, over wwff_references and its own
                // column set.
                SqlStatement statement = ((Database) obj).prepare("SELECT * FROM wwff_references WHERE reference LIKE '%' || ? || '%' COLLATE NOCASE OR name LIKE '%' || ? || '%' COLLATE NOCASE ORDER BY CASE WHEN reference = ? THEN 0 WHEN reference LIKE ? || '%' THEN 1 ELSE 2 END, reference LIMIT ?");
                try {
                    String str = this.text;
                    if (str == null) {
                        statement.bindNull(1);
                    } else {
                        statement.bindText(1, str);
                    }
                    if (str == null) {
                        statement.bindNull(2);
                    } else {
                        statement.bindText(2, str);
                    }
                    if (str == null) {
                        statement.bindNull(3);
                    } else {
                        statement.bindText(3, str);
                    }
                    if (str == null) {
                        statement.bindNull(4);
                    } else {
                        statement.bindText(4, str);
                    }
                    statement.bindLong(5, this.number);
                    int referenceIndex = BelletoUtils.columnIndex(statement, "reference");
                    int statusIndex = BelletoUtils.columnIndex(statement, "status");
                    int nameIndex = BelletoUtils.columnIndex(statement, "name");
                    int programIndex = BelletoUtils.columnIndex(statement, "program");
                    int dxccIndex = BelletoUtils.columnIndex(statement, "dxcc");
                    int countryIndex = BelletoUtils.columnIndex(statement, "country");
                    int regionIndex = BelletoUtils.columnIndex(statement, "region");
                    int locatorIndex = BelletoUtils.columnIndex(statement, "locator");
                    int latitudeIndex = BelletoUtils.columnIndex(statement, "latitude");
                    int longitudeIndex = BelletoUtils.columnIndex(statement, "longitude");
                    ArrayList arrayList = new ArrayList();
                    while (statement.step()) {
                        // Latitude and longitude are passed last here, after the text fields,
                        // whereas the wwbota record takes them first.
                        arrayList.add(new WwffReference(statement.isNull(referenceIndex) ? null : statement.getText(referenceIndex), statement.isNull(statusIndex) ? null : statement.getText(statusIndex), statement.isNull(nameIndex) ? null : statement.getText(nameIndex), statement.isNull(programIndex) ? null : statement.getText(programIndex), statement.isNull(dxccIndex) ? null : statement.getText(dxccIndex), statement.isNull(countryIndex) ? null : statement.getText(countryIndex), statement.isNull(regionIndex) ? null : statement.getText(regionIndex), statement.isNull(locatorIndex) ? null : statement.getText(locatorIndex), statement.getDouble(latitudeIndex), statement.getDouble(longitudeIndex)));
                    }
                    return arrayList;
                } finally {
                    statement.close();
                }
            }
        }
    }
}

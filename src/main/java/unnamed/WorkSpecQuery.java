/*
 * Runs one of six fixed SQL operations on work-scheduling tables, chosen by type, with workSpecId
 * bound as the single parameter. execute and invoke are the same entry point, and the argument
 * must be a Database. Each statement is compiled, bound, stepped and closed in a finally block,
 * and any Throwable is rethrown unchanged through sneakyThrow, so checked exceptions escape
 * without wrapping.
 */
package unnamed;

import java.util.ArrayList;

import kotlin.Unit;

public final class WorkSpecQuery implements Invokable, Executable {
    public final int type;
    public final String workSpecId;

    public WorkSpecQuery(int id, String workSpecId) {
        type = id;
        this.workSpecId = workSpecId;
    }

    /** The same query, run through DatabaseExecutor. */
    @Override
    public final Object execute(Object connection) {
        return invoke(connection);
    }

    @Override
    public final Object invoke(Object p1) {
        try {
            Database db = (Database) p1;
            switch (type) {
                case 0: {
                    // Type 0 resets the attempt counter and returns the number of rows changed, so
                    // 0 means no row has this id.
                    SqlStatement statement = db.compileStatement("UPDATE workspec SET run_attempt_count=0 WHERE id=?");
                    int changes;
                    try {
                        statement.bindString(1, workSpecId);
                        statement.step();
                        changes = CallsignFormatter.getChangedRowCount(db);
                    } finally {
                        statement.close();
                    }
                    return changes;
                }
                case 1: {
                    // Type 1 bumps period_count and returns Unit, with no row count.
                    SqlStatement statement = db.compileStatement("UPDATE workspec SET period_count=period_count+1 WHERE id=?");
                    try {
                        statement.bindString(1, workSpecId);
                        statement.step();
                    } finally {
                        statement.close();
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    // Type 2 collects the deserialized output of each prerequisite of this work
                    // spec, one entry per row; no prerequisites gives an empty list.
                    SqlStatement statement = db.compileStatement("SELECT output FROM workspec WHERE id IN\n             (SELECT prerequisite_id FROM dependency WHERE work_spec_id=?)");
                    ArrayList list;
                    try {
                        statement.bindString(1, workSpecId);
                        list = new ArrayList<>();
                        while (statement.step()) {
                            byte[] blob = statement.getBlob(0);
                            DataMap empty = DataMap.EMPTY;
                            list.add(ActivationUtils.deserializeData(blob));
                        }
                    } finally {
                        statement.close();
                    }
                    return list;
                }
                case 3: {
                    // In type 3 workSpecId holds a work name: the result is the ids of work under
                    // that name whose state is not 2, 3 or 5.
                    SqlStatement statement = db.compileStatement("SELECT id FROM workspec WHERE state NOT IN (2, 3, 5) AND id IN (SELECT work_spec_id FROM workname WHERE name=?)");
                    ArrayList list;
                    try {
                        statement.bindString(1, workSpecId);
                        list = new ArrayList<>();
                        while (statement.step()) {
                            list.add(statement.getString(0));
                        }
                    } finally {
                        statement.close();
                    }
                    return list;
                }
                case 4: {
                    // Type 4 increments the attempt counter and, like type 0, returns the changed
                    // row count.
                    SqlStatement statement = db.compileStatement("UPDATE workspec SET run_attempt_count=run_attempt_count+1 WHERE id=?");
                    int changes;
                    try {
                        statement.bindString(1, workSpecId);
                        statement.step();
                        changes = CallsignFormatter.getChangedRowCount(db);
                    } finally {
                        statement.close();
                    }
                    return changes;
                }
                default: {
                    // Any other type lists the distinct tags attached to this work spec.
                    SqlStatement statement = db.compileStatement("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?");
                    ArrayList list;
                    try {
                        statement.bindString(1, workSpecId);
                        list = new ArrayList<>();
                        while (statement.step()) {
                            list.add(statement.getString(0));
                        }
                    } finally {
                        statement.close();
                    }
                    return list;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown from a method that doesn't
     * declare it; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

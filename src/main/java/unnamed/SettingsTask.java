package unnamed;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * One settings job, chosen by kind: 1 runs a settings operation and hands its SettingsResult to
 * the completion, 4 replaces the stored station-ignore list with the given entries in one
 * transaction.
 */
public final class SettingsTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public SettingsTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                Callable task = (Callable) first;
                Consumer completion = (Consumer) second;
                SettingsResult result;
                // The completion gets exactly one result, the value or the failure.
                try {
                    result = new SettingsResult(task.call(), null);
                } catch (Exception | LinkageError err) {
                    result = new SettingsResult(null, err);
                }
                completion.accept(result);
                return;
            }
            case 4: {
                LocalBookHolder holder = (LocalBookHolder) first;
                List entries = (List) second;
                OperatorDao store = holder.store;
                // Delete and insert share one transaction, so a reader never sees the list empty.
                DatabaseExecutor.execute(store.db, false, true, new Executable() {
                    @Override
                    public Object execute(Object db) {
                        new DatabaseQuery3(1).apply(db);
                        store.qsoQueries.upsertAll((DatabaseConnection) db, entries);
                        return null;
                    }
                });
                return;
            }
            default:
                throw new IllegalStateException("Unknown settings task " + kind);
        }
    }
}

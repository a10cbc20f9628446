package unnamed;

import java.util.concurrent.Callable;

import kotlin.Unit;

/**
 * A store action handed to the database: kind 6 calls a Callable and returns its result, kind 7
 * runs a Runnable and returns Unit.
 */
public final class StoreTask implements Accessor {
    public final int kind;
    public final Object payload;

    public StoreTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    public Object execute() {
        if (this.kind == 6) {
            try {
                return ((Callable<?>) this.payload).call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                // Checked exceptions leave wrapped, as the store's callers handle only unchecked ones.
                throw new IllegalStateException(e);
            }
        }
        ((Runnable) this.payload).run();
        return Unit.INSTANCE;
    }
}

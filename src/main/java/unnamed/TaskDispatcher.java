/*
 * Implements Query as a single object whose kind selects the operation, with target cast to a
 * different type for each kind. Depending on kind it renders input as text, signals a callback
 * with null, stores a database handle on a connection manager, or returns a value built by a
 * ResultSource. A target of the wrong type fails with ClassCastException.
 */
package unnamed;

import kotlin.Unit;

public final class TaskDispatcher implements Query {
    public final int kind;
    public final Object target;

    public TaskDispatcher(Callback3 target, ContinuationWrapper2 p) {
        kind = 1;
        this.target = target;
    }

    public TaskDispatcher(int i, Object target) {
        kind = i;
        this.target = target;
    }

    // The behaviour is selected by kind; target is interpreted accordingly.
    @Override
    public final Object execute(Object input) {
        switch (kind) {
            case 0:
                // The comparison is by identity. Only the target object itself prints the
                // placeholder; equal but distinct collections go through String.valueOf.
                return input == (BaseCollection) this.target ? "(this Collection)" : String.valueOf(input);
            case 1: {
                Callback3 callback = (Callback3) target;
                Throwable throwable = (Throwable) input;
                callback.complete(null);
                return Unit.INSTANCE;
            }
            case 2: {
                ConnectionManager supportCallbackHost = (ConnectionManager) target;
                DatabaseHandle databaseHandle = (DatabaseHandle) input;
                // getClass() acts as a null check. A null handle throws NullPointerException
                // before the field is overwritten.
                databaseHandle.getClass();
                supportCallbackHost.handle = databaseHandle;
                return Unit.INSTANCE;
            }
            case 3: {
                Scheduler scheduler = (Scheduler) target;
                input.getClass();
                scheduler.getClass();
                throw new NotImplementedError(0);
            }
            case 4: {
                ResultSource resultFactory = (ResultSource) target;
                ((FactoryInput) input).getClass();
                return resultFactory.create();
            }
            default: {
                ResultSource valueFactory = (ResultSource) this.target;
                input.getClass();
                return valueFactory.create();
            }
        }
    }
}

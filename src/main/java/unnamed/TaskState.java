package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/** A fixed number of int slots; collecting hands the slots' values over in order. */
public final class TaskState {
    public final int[] values;

    public TaskState(int[] values) {
        this.values = values;
    }

    public Object collect(ValueCollector collector, Continuation<? super Unit> completion) {
        int[] snapshot;
        synchronized (this) {
            snapshot = values.clone();
        }
        for (int value : snapshot) {
            collector.accept(value);
        }
        return Unit.INSTANCE;
    }
}

/*
 * Holds an executor, a private lock object, an empty task list and a running flag that starts
 * false.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public final class SerialTaskQueue {
    public boolean running;
    public final Executor executor;
    public final Object lock;
    public final ArrayList tasks;

    public SerialTaskQueue(Executor executor, ActivityInitializer initializer) {
        this.executor = executor;
        this.lock = new Object();
        this.tasks = new ArrayList<>();
    }

}

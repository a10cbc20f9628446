/*
 * Radio work that returns a result and may throw I/O, interrupt or queue errors.
 */
package unnamed;

import java.io.IOException;

public interface CallableAction {
    Object call() throws IOException, InterruptedException, RadioQueueException;
}

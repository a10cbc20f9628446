package unnamed;

import java.io.IOException;

/**
 * The live spot stream's network client. connect opens one connection and returns what closes
 * it; the client runs onUpdate each time spots arrive on it.
 */
public abstract class StreamClient {
    public volatile Runnable onUpdate;

    public abstract AutoCloseable connect() throws IOException;

    /** Hands an arrival on to the update hook the stream installed, if any. */
    public void notifyUpdate() {
        Runnable hook = onUpdate;
        if (hook != null) {
            hook.run();
        }
    }
}

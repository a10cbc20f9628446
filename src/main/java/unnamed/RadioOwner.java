package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns the radio for one connection: its generation (raised on every new connection, so late
 * work from an older one can be told apart) and the core whose state machine the radio work
 * runs through. A closed owner takes no more work.
 */
public final class RadioOwner {
    /** The state machine and the thread it runs on. */
    public static final class Core {
        public final RadioStateMachine stateMachine;

        public Core(RadioStateMachine stateMachine) {
            this.stateMachine = stateMachine;
        }
    }

    public final Core core;
    private final AtomicLong generation = new AtomicLong();
    public volatile boolean closed;

    public RadioOwner(Core core) {
        this.core = core;
    }

    public long generation() {
        return generation.get();
    }

    /** A new connection: the generation moves on and is returned. */
    public long nextGeneration() {
        return generation.incrementAndGet();
    }

    public void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Radio owner is closed.");
        }
    }

    public void close() {
        closed = true;
        core.stateMachine.thread.close();
    }
}

/*
 * An EventLoopBase whose thread is the one given at construction.
 */
package unnamed;

public final class ThreadResult extends EventLoopBase {
    public final Thread thread;

    public ThreadResult(Thread thread) {
        this.thread = thread;
    }

    @Override
    public final Thread getThread() {
        return this.thread;
    }
}

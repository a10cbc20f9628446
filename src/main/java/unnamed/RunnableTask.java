/*
 * Wraps a Runnable as a TimedRunnable that carries a time and a flag. run delegates to the wrapped
 * work, and toString describes the work, the time and the flag.
 */
package unnamed;

public final class RunnableTask extends TimedRunnable {
    public final Runnable work;

    /**
     * timeMillis and enabled go to the superclass, where toString reads them back as t and
     * enabled.
     */
    public RunnableTask(Runnable work, long timeMillis, boolean enabled) {
        super(timeMillis, enabled);
        this.work = work;
    }

    @Override
    public final void run() {
        this.work.run();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Task[");
        Runnable runnable = this.work;
        // With t = 500 and enabled true, this gives "Task[Foo@" followed by the identity hex, then
        // ", 500, Blocking]". When enabled is false it prints Non-blocking.
        return sb.append(runnable.getClass().getSimpleName())
                .append('@')
                .append(AdifParser.identityHex(runnable))
                .append(", ")
                .append(this.t)
                .append(", ")
                .append(this.enabled ? "Blocking" : "Non-blocking")
                .append(']')
                .toString();
    }
}

package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listener added to a worker's future: when the future finishes first (cancelled), the flag is
 * raised so the task given to the executor does not run its body any more. Kinds 0 and 1 are
 * the foreground-update and the progress-update paths; both only raise the flag.
 */
public final class FlagListener implements Runnable {
    public final AtomicBoolean flag;
    public final int kind;

    public FlagListener(AtomicBoolean flag, int kind) {
        this.flag = flag;
        this.kind = kind;
    }

    @Override
    public final void run() {
        flag.set(true);
    }
}

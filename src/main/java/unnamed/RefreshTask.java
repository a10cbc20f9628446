package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a subscriber's refresh for as long as its subscription is active. The spot table observer
 * calls it on every change; once the subscription is cancelled (active cleared) it does nothing.
 */
public final class RefreshTask implements Runnable {
    public final RadioOperatingController owner;
    public final AtomicBoolean active;
    public final Runnable target;
    public final int kind;

    public RefreshTask(RadioOperatingController owner, AtomicBoolean active, Runnable target, int kind) {
        this.owner = owner;
        this.active = active;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (active.get()) {
            target.run();
        }
    }
}

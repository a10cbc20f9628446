package unnamed;

import java.util.Collections;

/**
 * Applies an operator's TX offset change under the TX lock. While PTT is committed or RF is out,
 * or while the status coordinator is busy, the change is not applied and the caller's flag is set
 * so that it queues the offset for the next transmit instead.
 */
public final class TxOffsetTask implements Runnable {
    public final ClockHost host;
    public final boolean[] deferred;
    public final int offsetHz;
    /** 0: the offset the operator set on the main panel. */
    public final int kind;

    public TxOffsetTask(ClockHost host, boolean[] deferred, int offsetHz, int kind) {
        this.host = host;
        this.deferred = deferred;
        this.offsetHz = offsetHz;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (host.isTxLocked()) {
            deferred[0] = true;
            return;
        }
        StatusCoordinator status = (StatusCoordinator) host.bridge.activity.controllers.status;
        if (!status.applyOffsets("operator", Collections.singletonList(offsetHz), false)) {
            deferred[0] = true;
        }
    }
}

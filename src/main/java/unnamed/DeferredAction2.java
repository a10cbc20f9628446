/*
 * Runs one deferred transmit step on a QsoTransmitter, chosen by kind. Kind 1 starts transmitting
 * at value. Kind 0 only shows a retry hint: the Send 73 text when value is zero or more, and the
 * Resume TX text when it is negative. Any other kind also starts transmitting, and calls
 * session.onStarted only when startTransmit returns true.
 */
package unnamed;

public final class DeferredAction2 implements Runnable {
    public final int kind;
    public final QsoTransmitter owner;
    public final long value;

    public DeferredAction2(QsoTransmitter owner, long value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        long value = this.value;
        QsoTransmitter owner = this.owner;
        switch (kind) {
            case 1:
                owner.qsoWorkflow.startTransmit(value);
                return;
            case 0:
                owner.qsoContext.showStatus(value >= 0L
                        ? "Final 73 could not start. Select Send 73 to retry."
                        : "TX could not start. Tap Resume TX to retry.");
                return;
            default:
                if (owner.qsoWorkflow.startTransmit(value))
                    owner.session.onStarted();
        }
    }
}

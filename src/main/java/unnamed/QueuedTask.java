/*
 * Runnable that finishes a TransmitState through the owner's session; kind 0 posts the returned
 * value to qsoContext, other kinds discard it.
 */
package unnamed;

public final class QueuedTask implements Runnable {
    public final QsoTransmitter owner;
    public final TransmitState item;
    public final int kind; // 0 = post via owner

    public QueuedTask(QsoTransmitter owner, TransmitState item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: {
                QsoTransmitter owner = this.owner;
                // finish runs on the current thread; only its result is posted.
                owner.qsoContext.post(owner.session.finish(this.item));
                return;
            }
            default: {
                this.owner.session.finish(this.item);
            }
        }
    }
}

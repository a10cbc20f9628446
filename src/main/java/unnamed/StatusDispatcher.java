/*
 * Forwards a status snapshot's ready flag, buffered seconds and elapsed milliseconds to the
 * listener held in the target's value.
 */
package unnamed;

public final class StatusDispatcher {
    public final int kind;
    public final Object target;

    public StatusDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void dispatch(Snapshot2 snapshot) {
        // Both kinds unpack the same three fields and make the same onStatus call, and the target
        // must be a ValueHolder2 in either case.
        switch (kind) {
            case 0: {
                boolean phoneReady = snapshot.ready;
                int txBufferedSeconds = snapshot.bufferedSeconds;
                long elapsedRealtimeMillis = snapshot.elapsedMillis;
                ((ValueHolder2) target)
                        .value
                        .onStatus(phoneReady, txBufferedSeconds, elapsedRealtimeMillis);
                break;
            }
            default: {
                boolean phoneReady = snapshot.ready;
                int txBufferedSeconds = snapshot.bufferedSeconds;
                long elapsedRealtimeMillis = snapshot.elapsedMillis;
                ((ValueHolder2) target)
                        .value
                        .onStatus(phoneReady, txBufferedSeconds, elapsedRealtimeMillis);
            }
        }
    }
}

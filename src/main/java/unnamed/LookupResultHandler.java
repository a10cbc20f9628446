package unnamed;

import java.util.function.Consumer;

/**
 * Tells one waiter of a QRZ station lookup what became of its request, with the cached record as
 * it stood. Mode 0: the queue was full and the request was refused; mode 1: the request is queued
 * (or joined a running lookup); mode 2: the lookup task was not accepted, which happens when the
 * runtime is stopping, so the waiter is told it was cancelled; mode 3: the lookup finished and the
 * record is the fresh station.
 */
public final class LookupResultHandler implements Consumer<Object> {
    public final QrzRecord record;
    public final int mode;

    public LookupResultHandler(QrzRecord record, int mode) {
        this.record = record;
        this.mode = mode;
    }

    @Override
    public void accept(Object waiter) {
        LookupListener listener = (LookupListener) waiter;
        switch (mode) {
            case 0:
                listener.onFailed(record, "QRZ lookup queue is full.");
                return;
            case 1:
                listener.onEnqueued(record);
                return;
            case 3:
                listener.onUpdated(record);
                return;
            default:
                listener.onCancelled(record);
        }
    }
}

/*
 * A Runnable that hands its stored decode job to the target's onStateChanged when run; it also
 * holds the slot number.
 */
package unnamed;

public final class DeferredCall implements Runnable {
    public final ExchangeBuilder target;
    public final DecodeJob request;
    public final int slot;

    public DeferredCall(ExchangeBuilder target, DecodeJob value, int connectionId) {
        this.slot = connectionId;
        this.target = target;
        this.request = value;
    }

    @Override
    public void run() {
        target.onStateChanged(request);
    }
}

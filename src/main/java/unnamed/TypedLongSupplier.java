/*
 * Adapts one of several source objects to LongSupplier, with kind choosing both the cast and the
 * getter. A source whose type does not fit its kind throws ClassCastException on the first
 * getAsLong call, not at construction.
 */
package unnamed;

import java.util.function.LongSupplier;

public final class TypedLongSupplier implements LongSupplier {
    public final int kind;
    public final Object source;

    public TypedLongSupplier(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final long getAsLong() {
        switch (kind) {
            case 0:
                // Kind 0 reaches the bridge through AppSupport.primary, while kind 4 calls the
                // same getter on a bridge passed directly.
                return ((MainActivityBridge) ((AppSupport) source).primary).getClockMillis();
            case 1:
                return ((CqTransmitBridge) source).currentTime();
            case 2:
                return ((ClockController) source).currentUtcMillis();
            case 3:
                return ((ActivityBinding) source).getTimeMillis();
            case 4:
                return ((MainActivityBridge) source).getClockMillis();
            case 5:
                return ((AppSupport) source).getElapsed();
            default:
                // Any kind outside 0 to 5 reads the ReceiveWindowHistory version.
                return ((ReceiveWindowHistory) source).getVersion();
        }
    }
}

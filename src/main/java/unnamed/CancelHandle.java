/*
 * Pairs a handle object with a kind tag so toString can label it: kind 0 is a ScheduledFuture, 1
 * is a CancelCallback, and any other value is an ErrorListener.
 */
package unnamed;

import java.util.concurrent.ScheduledFuture;

public final class CancelHandle implements StateLabel {
    public final Object handle;
    public final int kind;

    public CancelHandle(int i, Object obj) {
        this.kind = i;
        this.handle = obj;
    }

    @Override
    public final String toString() {
        // Each case casts handle to the type its kind implies, so a handle that does not match its
        // kind throws ClassCastException here.
        switch (this.kind) {
            case 0:
                return "CancelFutureOnCancel[" + ((ScheduledFuture) this.handle) + "]";
            case 1:
                CancelCallback callback = (CancelCallback) this.handle;
                return "CancelHandler.UserSupplied[" + callback.getClass().getSimpleName() + "@" + AdifParser.identityHash(this) + "]";
            default:
                return "DisposeOnCancel[" + ((ErrorListener) this.handle) + "]";
        }
    }
}

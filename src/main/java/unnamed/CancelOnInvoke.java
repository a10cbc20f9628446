/*
 * Wraps a WeakCancelableFuture as a one-argument function that cancels it without interrupting a
 * running task, whatever argument it receives.
 */
package unnamed;

import java.io.Serializable;
import kotlin.Unit;

public final class CancelOnInvoke implements Executable, ArityFunction, Serializable {
    public final WeakCancelableFuture $this_awaitCancellation;

    public CancelOnInvoke(WeakCancelableFuture weakCancelableFuture) {
        this.$this_awaitCancellation = weakCancelableFuture;
    }

    @Override
    public final int getArity() {
        return 1;
    }

    @Override
    public final Object execute(Object th) {
        this.$this_awaitCancellation.cancel(false);
        return Unit.INSTANCE;
    }

    @Override
    public final String toString() {
        Reflection.factory.getClass();
        String s = CancelOnInvoke.class.getGenericInterfaces()[0].toString();
        // Drops the 21-character kotlin.jvm.functions. prefix from the interface name and leaves
        // other names whole.
        return s.startsWith("kotlin.jvm.functions.") ? s.substring(21) : s;
    }
}

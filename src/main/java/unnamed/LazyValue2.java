/*
 * Lazily computed value: the first getValue runs the initializer and publishes its result into c
 * with a compare-and-set, after which every read returns that stored object.
 */
package unnamed;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class LazyValue2 implements ValueProvider, Serializable {

    public volatile ResultSource initializer;
    // Accessed by name through VALUE_UPDATER
    public volatile Object c;

    public LazyValue2(ResultSource initializer) {
        this.initializer = initializer;
        this.c = OperatorUtils.UNSET;
    }

    /**
     * Racing threads may each call create(), but only the first successful compareAndSet is kept
     * and clears the initializer; losers spin until c changes and then return the winner's value.
     * A null initializer means another thread already finished.
     */
    @Override
    public final Object getValue() {
        Object result = this.c;
        Object uninitialized = OperatorUtils.UNSET;
        if (result != uninitialized) {
            return result;
        } else {
            ResultSource initializer = this.initializer;
            if (initializer != null) {
                Object newValue = initializer.create();

                do {
                    if (VALUE_UPDATER.compareAndSet(this, uninitialized, newValue)) {
                        this.initializer = null;
                        return newValue;
                    }
                } while (VALUE_UPDATER.get(this) == uninitialized);
            }

            return this.c;
        }
    }

    @Override
    public final String toString() {
        // Checking c first means toString never triggers initialization.
        return this.c != OperatorUtils.UNSET ? String.valueOf(this.getValue())
                : "Lazy value not initialized yet.";
    }

    public static final AtomicReferenceFieldUpdater VALUE_UPDATER;

    static {
        VALUE_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LazyValue2.class, Object.class, "c");
    }

}

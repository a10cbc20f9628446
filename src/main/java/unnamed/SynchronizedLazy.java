/*
 * Computes a value at most once, on the first getValue call, using double-checked locking on
 * itself. The volatile cachedValue holds the ClubLogClient.MIGRATION_6 marker until the
 * initializer has run. Later reads return the cached value without locking, and toString never
 * forces the computation.
 */
package unnamed;

import java.io.Serializable;

public final class SynchronizedLazy implements ValueProvider, Serializable {
    public Accessor initializer;
    public volatile Object cachedValue;
    public final Object lock;

    public SynchronizedLazy(Accessor function0) {
        this.initializer = function0;
        this.cachedValue = ClubLogClient.MIGRATION_6;
        this.lock = this;
    }

    @Override
    public final Object getValue() {
        Object obj = this.cachedValue;
        if (obj != ClubLogClient.MIGRATION_6) {
            return obj;
        }
        synchronized (this.lock) {
            obj = this.cachedValue;
            if (obj == ClubLogClient.MIGRATION_6) {
                Accessor function0 = this.initializer;
                // If execute throws, the marker stays in place and the initializer is kept, so the
                // next getValue call tries again.
                obj = function0.execute();
                this.cachedValue = obj;
                // Dropping the initializer lets it be collected. It cannot run again, because
                // cachedValue no longer equals the marker.
                this.initializer = null;
            }
        }
        return obj;
    }

    @Override
    public final String toString() {
        return this.cachedValue != ClubLogClient.MIGRATION_6 ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}

package unnamed;

import java.util.function.LongSupplier;

/**
 * The decode-time supplier a live ClockController registers for itself (kind 2): the UTC of the
 * owner's current fix, falling back to system UTC the way ClockSupplier kind 2 does when the
 * observations cannot be read.
 */
public final class OwnerClockSupplier implements LongSupplier {
    public final int kind;
    public final ClockController owner;

    public OwnerClockSupplier(int kind, ClockController owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public long getAsLong() {
        try {
            return owner.currentUtcMillis();
        } catch (RuntimeException | LinkageError ex) {
            ClockController.logPersistenceError("Clock observations are unavailable; using system UTC.", ex);
            return System.currentTimeMillis();
        }
    }
}

/*
 * Supplies a millisecond timestamp from one of several clocks, chosen by the typeMarker set at
 * construction.
 */
package unnamed;

import android.os.SystemClock;

import java.util.function.LongSupplier;

public final class ClockSupplier implements LongSupplier {
    public final int typeMarker;

    public ClockSupplier(ClockOwner owner) {
        // The owner is not kept; this constructor always selects marker 3, which is
        // Clock.nowMillis.
        this.typeMarker = 3;
    }

    @Override
    public long getAsLong() {
        switch (typeMarker) {
            case 0:
                return System.currentTimeMillis();
            case 1:
                return Clock.nowMillis();
            case 2: {
                // Prefer the persisted clock observation; fall back to system UTC.
                long l;
                try {
                    var processClock = ClockController.processClock;
                    l = processClock == null ? System.currentTimeMillis() : processClock.currentFix().utcMillis;
                } catch (RuntimeException | LinkageError ex) {
                    // Any runtime or linkage failure while reading the persisted clock is logged
                    // and replaced by the system wall clock.
                    ClockController.logPersistenceError("Persisted clock observations are unavailable; using system UTC.", ex);
                    l = System.currentTimeMillis();
                }
                return l;
            }
            case 3:
                return Clock.nowMillis();
            case 4:
                return Clock.supplier.getAsLong();
            case 5: {
                long l2;
                try {
                    // Time since boot; if the call throws, System.nanoTime is scaled to
                    // milliseconds, so 5,000,000,000 ns gives 5000.
                    l2 = SystemClock.elapsedRealtime();
                } catch (RuntimeException ignored) {
                    l2 = System.nanoTime() / 1000000L;
                }
                return l2;
            }
            default:
                // Every marker above 5 or below 0 reads the process clock directly, with no
                // fallback.
                return ClockController.processClock.currentFix().utcMillis;
        }
    }

    public ClockSupplier(int typeMarker) {
        this.typeMarker = typeMarker;
    }
}

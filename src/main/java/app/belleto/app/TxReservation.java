/*
 * Keeps at most one active lease. tryAcquire grants one only when none is held; release succeeds
 * only for the lease whose id is active, while forceClear drops any lease. Every method
 * synchronizes on the instance, so check-and-set is atomic across threads. Ids count up from 1, so
 * a lease that was already released cannot release a newer one.
 */
package app.belleto.app;

/** Serializes transmit ownership across operating modes. */
final class TxReservation {
    enum Source {
        QSO("QSO"),
        AUTO_CQ("Auto CQ");

        final String label;

        Source(String label) {
            this.label = label;
        }
    }

    static final class Lease {
        final long id;
        final Source source;
        final long startMillis;
        final long endMillis;

        private Lease(long id, Source source, long startMillis, long endMillis) {
            this.id = id;
            this.source = source;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
        }
    }

    private long nextLeaseId = 1;
    private Lease active;

    /**
     * Bad arguments throw before the active check. While any lease is held, null is returned even
     * for a non-overlapping interval, and leases never expire by time.
     */
    synchronized Lease tryAcquire(Source source, long startMillis, long endMillis) {
        if (source == null) {
            throw new IllegalArgumentException("TX reservation source is required");
        }
        if (startMillis < 0 || endMillis <= startMillis) {
            throw new IllegalArgumentException("Invalid TX reservation interval");
        }
        if (active != null) return null;
        active = new Lease(nextLeaseId++, source, startMillis, endMillis);
        return active;
    }

    synchronized boolean release(Lease lease) {
        if (lease == null || active == null || active.id != lease.id) {
            return false;
        }
        active = null;
        return true;
    }

    synchronized boolean owns(Lease lease) {
        return lease != null && active != null && active.id == lease.id;
    }

    /**
     * Returns whether a lease was actually dropped.
     */
    synchronized boolean forceClear() {
        boolean cleared = active != null;
        active = null;
        return cleared;
    }

    synchronized boolean isReserved() {
        return active != null;
    }

    synchronized Source source() {
        return active == null ? null : active.source;
    }

    synchronized String ownerLabel() {
        return active == null ? "none" : active.source.label;
    }

    /**
     * Returns -1 when nothing is reserved.
     */
    synchronized long endMillis() {
        return active == null ? -1 : active.endMillis;
    }

    /**
     * Intervals are half-open, and a negative duration counts as zero. Example with active
     * 1000–2000: a window at 2000 does not overlap, while a window at 1500 does, even with zero
     * duration.
     */
    synchronized boolean overlaps(long windowStartMillis, long durationMillis) {
        long windowEndMillis = windowStartMillis + Math.max(0, durationMillis);
        return active != null && windowStartMillis < active.endMillis && windowEndMillis > active.startMillis;
    }
}

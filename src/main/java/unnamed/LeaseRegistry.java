package unnamed;

import java.util.HashMap;

/**
 * The transmit leases granted for keying, one per TX session: the keying check
 * (BackgroundTask.checkBeforeKeying) asks whether the lease it holds is still the one granted.
 * A lease is held from grant until it is released or replaced by a new grant for its session; its
 * expiry is checked by the caller against the clock. Guarded by its own monitor, which the keying
 * check also takes for its second look.
 */
public final class LeaseRegistry {
    private final HashMap<Long, TxLease> granted = new HashMap<>();

    /** Records the lease as the one held by its session, replacing an earlier grant. */
    public synchronized void grant(TxLease lease) {
        granted.put(lease.sessionId, lease);
    }

    /** Ends the lease; false when it was no longer the one held. */
    public synchronized boolean release(TxLease lease) {
        return lease != null && granted.remove(lease.sessionId, lease);
    }

    /** The lease is the one its session holds now (the same grant, not an equal copy). */
    public synchronized boolean isActive(TxLease lease) {
        return lease != null && granted.get(lease.sessionId) == lease;
    }
}

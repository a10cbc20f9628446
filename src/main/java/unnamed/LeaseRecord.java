package unnamed;

import java.util.ArrayList;

/**
 * The TX slot leases taken for one mode, slot and owner type: how many attempts there were and
 * the ids of the most recent leases, oldest first.
 */
public final class LeaseRecord {
    public int attempts;
    public final ArrayList leaseIds = new ArrayList();
}

package unnamed;

/**
 * How many QSO rows of the bound QRZ book are in each upload state: baselined (already on QRZ),
 * pending, insert accepted (uploaded, not yet seen back), verified and blocked.
 */
public final class QrzCounts {
    public final int baselined;
    public final int pending;
    public final int accepted;
    public final int verified;
    public final int blocked;
    // Accepted inserts are checked again until QRZ shows them, so they count as work to retry.
    public final int retry;

    public QrzCounts(int baselined, int pending, int accepted, int verified, int blocked) {
        this.baselined = baselined;
        this.pending = pending;
        this.accepted = accepted;
        this.verified = verified;
        this.blocked = blocked;
        this.retry = accepted;
    }

    public int total() {
        return baselined + pending + accepted + verified + blocked;
    }
}

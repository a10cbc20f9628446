package unnamed;

/**
 * The audio spectrum of one receive window, with the TX parity of the slot it was taken in.
 */
public final class ScanWindow {
    public final OperatorId parity;
    public final double[] bins;

    public ScanWindow(OperatorId parity, double[] bins) {
        this.parity = parity;
        this.bins = bins;
    }
}

package unnamed;

/**
 * How well the receive windows of one mode fit the expected receive period: the mode and period,
 * how many windows were counted, how many hit the period, the scale of the fit, whether that is
 * usable, the TX parity it was measured for (null for both) and whether stats were computed.
 */
public final class SlotInfo {
    public final FtMode mode;
    public final int rxPeriodMs;
    public final int totalWindows;
    public final int hits;
    public final double scale;
    public final boolean usable;
    public final OperatorId target;
    public final boolean measured;

    public SlotInfo(FtMode mode, int rxPeriodMs, int totalWindows, int hits, double scale, boolean usable,
                    OperatorId target, boolean measured) {
        this.mode = mode;
        this.rxPeriodMs = rxPeriodMs;
        this.totalWindows = totalWindows;
        this.hits = hits;
        this.scale = scale;
        this.usable = usable;
        this.target = target;
        this.measured = measured;
    }
}

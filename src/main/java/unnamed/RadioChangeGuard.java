package unnamed;

/**
 * What a manual-QSO frequency read checks and runs on: the rig link (connected, able to read its
 * frequency, and the id of the current connection), the station bridge (USB device, TX state,
 * dial frequency) and the radio executor the read runs on.
 */
public final class RadioChangeGuard {
    public final RigConnection rig;
    public final MainActivityBridge station;
    public final RadioExecutor executor;

    public RadioChangeGuard(RigConnection rig, MainActivityBridge station, RadioExecutor executor) {
        this.rig = rig;
        this.station = station;
        this.executor = executor;
    }
}

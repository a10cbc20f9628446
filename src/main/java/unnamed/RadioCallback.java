package unnamed;

/**
 * The radio callback of a CQ transmission's PTT timing trace: the port it reports on, under the
 * kind the CQ cycle builds it with (1).
 */
public final class RadioCallback {
    public final int kind;
    public final RadioPort port;

    public RadioCallback(int kind, RadioPort port) {
        this.kind = kind;
        this.port = port;
    }
}

package unnamed;

/**
 * The radio query a CQ transmission's PTT timing trace and its hooks are given: the port the
 * transmission runs on, under the kind the CQ cycle builds it with (4). The trace keeps it with
 * the lease so each stage can be read against the same port.
 */
public final class RadioQuery {
    public final int kind;
    public final RadioPort port;

    public RadioQuery(int kind, RadioPort port) {
        this.kind = kind;
        this.port = port;
    }
}

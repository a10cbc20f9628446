package unnamed;

/**
 * The radio hook of a CQ transmission's PTT hooks (next to its started and finished counters):
 * the port it belongs to, under the kind the CQ cycle builds it with (7).
 */
public final class RadioHook {
    public final int kind;
    public final RadioPort port;

    public RadioHook(int kind, RadioPort port) {
        this.kind = kind;
        this.port = port;
    }
}

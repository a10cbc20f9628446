package unnamed;

/**
 * Dispatches the radio's numbered commands: each runs as the RadioActionTask of that code on the
 * radio thread (code 3 flushes the radio log, codes 5 and above refresh the UI).
 */
public final class CommandDispatcher {
    public final MainActivityBridge bridge;

    public CommandDispatcher(MainActivityBridge bridge) {
        this.bridge = bridge;
    }

    /** False when the radio thread refuses the command. */
    public boolean dispatch(int code) {
        return bridge.postRadio(new RadioActionTask(bridge, code));
    }
}

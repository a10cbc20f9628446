package unnamed;

import java.util.function.Consumer;

/**
 * A callback of the operating cards, built from the renderer's operator host; kind picks the
 * action, as EventConsumer numbers them (0 the guidance issue, 1 the guidance stop mode, 2 a text
 * to show, 3 a dialog to show, 4 save a pending QSO, 5 discard it). The action runs through the
 * host's CQ transmit bridge.
 */
public class HostCallback implements Consumer {
    public final int kind;
    public final Object host;
    public final EventConsumer target;

    public HostCallback(OperatorHost host, int kind) {
        this.kind = kind;
        this.host = host;
        this.target = new EventConsumer(host.bridge, kind);
    }

    /** The persistence scheduler's form: the session host it flushes for (no card action). */
    public HostCallback(int kind, Object host) {
        this.kind = kind;
        this.host = host;
        this.target = null;
    }

    @Override
    public void accept(Object value) {
        if (target == null) {
            throw new IllegalStateException("HostCallback kind " + kind + " has no card action");
        }
        target.accept(value);
    }
}

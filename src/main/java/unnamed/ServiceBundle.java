package unnamed;

/**
 * What the activity hands the QSO host controller at construction (MainActivity builds kind 3
 * with its QSO record store); the controller reads the store back from here. As the host's first
 * value it is also the fox switch that the host's fox evaluation and the QSO session's base-call
 * matching read: on while the operator works a fox, off otherwise.
 */
public final class ServiceBundle implements FeatureFlag {
    public final int kind;
    public final QsoRecordStore store;
    // Set by the operator's fox switch; read on the decode and TX threads.
    public volatile boolean foxMode;

    public ServiceBundle(int kind, QsoRecordStore store) {
        this.kind = kind;
        this.store = store;
    }

    @Override
    public boolean getAsBoolean() {
        return foxMode;
    }
}

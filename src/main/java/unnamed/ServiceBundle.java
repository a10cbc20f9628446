package unnamed;

/**
 * What the activity hands the QSO host controller at construction (MainActivity builds kind 3
 * with its QSO record store); the controller reads the store back from here.
 */
public final class ServiceBundle {
    public final int kind;
    public final QsoRecordStore store;

    public ServiceBundle(int kind, QsoRecordStore store) {
        this.kind = kind;
        this.store = store;
    }
}

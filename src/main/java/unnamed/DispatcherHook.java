package unnamed;

/**
 * A hook of the UI binding into the activity dispatcher; kind says which of the binding's
 * callbacks it stands for (3 is the one AppSupport's attach hands to the UI binding).
 */
public final class DispatcherHook {
    public final int kind;
    public final ActivityBinding dispatcher;

    public DispatcherHook(int kind, ActivityBinding dispatcher) {
        this.kind = kind;
        this.dispatcher = dispatcher;
    }
}

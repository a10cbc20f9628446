package unnamed;

/**
 * The back action that a handler stands for: the workspace handler set it closes. The back press
 * itself is carried out by the input (ClickHandler2) through the request made from this set.
 */
public final class BackCallback {
    public final ServiceStatus handlers;

    public BackCallback(ServiceStatus handlers) {
        this.handlers = handlers;
    }
}

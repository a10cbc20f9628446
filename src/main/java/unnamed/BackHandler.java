package unnamed;

/**
 * One registration with a back dispatcher. Its owner sets enabled and then asks the dispatcher's
 * core to update; dispatcher is the one it is registered with, null while unregistered. A new
 * handler starts enabled only when its handler set already is.
 */
public final class BackHandler {
    public final ServiceStatus owner;
    public final BackCallback callback;
    public boolean enabled;
    public BackDispatcher dispatcher;

    public BackHandler(ServiceStatus owner, BackCallback callback) {
        this.owner = owner;
        this.callback = callback;
        this.enabled = owner.enabled;
    }
}

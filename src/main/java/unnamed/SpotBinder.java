package unnamed;

/**
 * What the spot panel's rows are bound with: the spot store they read, the station lookup link
 * (the operator database and the session host whose station grid the contact drafts use) and the
 * owner triple (the controller, the runtime services and whether binding is paused).
 */
public final class SpotBinder {
    public final SpotStore store;
    public final ComponentLink link;
    public final ValueTriple owner;

    public SpotBinder(SpotStore store, ComponentLink link, ValueTriple owner) {
        this.store = store;
        this.link = link;
        this.owner = owner;
    }
}

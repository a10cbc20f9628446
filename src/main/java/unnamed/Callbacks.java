package unnamed;

/**
 * What a background feature reports through: the location engine gets the activity's dispatcher
 * binding, the watch controller gets the DAO of the watch rules (dao) it reads and writes.
 */
public final class Callbacks {
    public final ActivityBinding dispatcher;
    public Object dao;

    public Callbacks() {
        this(null);
    }

    public Callbacks(ActivityBinding dispatcher) {
        this.dispatcher = dispatcher;
    }
}

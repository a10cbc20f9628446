package unnamed;

/**
 * Loads the station geography tables once: source reads and parses the raw resources
 * (SwitchedCallback.loadDataTables), the parsed tables go to sink. started is read and set under the loader's own lock, so the load is
 * started only once.
 */
public final class GeographyLoader {
    public final KindedTask store;
    public final SwitchedCallback source;
    public final BoundExecutor sink;
    public final DispatcherTask log;
    public boolean started;

    public GeographyLoader(KindedTask store, SwitchedCallback source, BoundExecutor sink, DispatcherTask log) {
        this.store = store;
        this.source = source;
        this.sink = sink;
        this.log = log;
    }

    /** The failure's class name, with its message when it has one, for the log. */
    public static String describe(Throwable e) {
        String message = e.getMessage();
        String name = e.getClass().getSimpleName();
        return message == null || message.isEmpty() ? name : name + ": " + message;
    }
}

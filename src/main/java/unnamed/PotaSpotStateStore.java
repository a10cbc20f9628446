package unnamed;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Where the POTA spotter keeps its generic activation spot state: the callsign (the session's when
 * one is active) and park reference last queued, the worker that writes the state rows to the
 * operator database, and the sink that hears about writes that fail.
 */
public final class PotaSpotStateStore {
    public String callsign = "";
    public String reference = "";
    public final Executor worker;
    public final LogbookManager database;
    public final Consumer<String> errorSink;

    public PotaSpotStateStore(Executor worker, LogbookManager database, Consumer<String> errorSink) {
        this.worker = worker;
        this.database = database;
        this.errorSink = errorSink;
    }
}

package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

/**
 * The updater of a downloaded activation catalog (the POTA park catalog or the SOTA summit
 * catalog): the catalog it fills, the parser of the downloaded list, the network task the download
 * runs on, its network and update logs and the clock that stamps an update. The catalog watcher
 * subscribes to it per program; each subscriber is an executor that hears of a new generation.
 */
public final class CatalogUpdater {
    public final Object catalog;
    public final KindedTask parser;
    public final NetworkTask network;
    public final NetworkLog networkLog;
    public final Clocks clock;
    public final DispatcherLog log;
    /** Copy-on-write, so a generation can be announced while a subscription is added or closed. */
    public final CopyOnWriteArraySet<Executor> subscribers = new CopyOnWriteArraySet<>();

    public CatalogUpdater(Object catalog, KindedTask parser, NetworkTask network, NetworkLog networkLog,
            Clocks clock, DispatcherLog log) {
        this.catalog = catalog;
        this.parser = parser;
        this.network = network;
        this.networkLog = networkLog;
        this.clock = clock;
        this.log = log;
    }
}

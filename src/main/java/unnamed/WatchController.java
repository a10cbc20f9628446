package unnamed;

/**
 * The decode watch as the attach builds it, in two roles told apart by the constructor (kind):
 * 1, the watch-rule store: the rule DAO (in callbacks.dao), the storage executor it runs on and
 * its bridge (MainActivityBridge kind 18); 2, the watch list: the spot and grid indexes it
 * matches against, the list host, the activation log, the export binding, the catalogs, its
 * bridge (MainActivityBridge kind 9) and the restore storage.
 */
public final class WatchController {
    public final int kind;
    public final Callbacks callbacks;
    public final BoundExecutor executor;
    public final MainActivityBridge bridge;
    public final SpotIndex spotIndex;
    public final GridIndex gridIndex;
    public final WatchHost list;
    public final ActivationLog activationLog;
    public final UiBinding exportBinding;
    public final Catalogs catalogs;
    public final StorageSet storage;

    public WatchController(Callbacks callbacks, BoundExecutor executor, MainActivityBridge bridge) {
        this.kind = 1;
        this.callbacks = callbacks;
        this.executor = executor;
        this.bridge = bridge;
        this.spotIndex = null;
        this.gridIndex = null;
        this.list = null;
        this.activationLog = null;
        this.exportBinding = null;
        this.catalogs = null;
        this.storage = null;
    }

    public WatchController(SpotIndex spotIndex, GridIndex gridIndex, WatchHost list, ActivationLog activationLog,
                           UiBinding exportBinding, Catalogs catalogs, MainActivityBridge bridge, StorageSet storage) {
        this.kind = 2;
        this.callbacks = null;
        this.executor = null;
        this.bridge = bridge;
        this.spotIndex = spotIndex;
        this.gridIndex = gridIndex;
        this.list = list;
        this.activationLog = activationLog;
        this.exportBinding = exportBinding;
        this.catalogs = catalogs;
        this.storage = storage;
    }
}

package unnamed;

/**
 * What the activation screens work with, as the attach (AppSupport.initializeApp) hands it on
 * together: the spot index, the map's tile bitmap cache and tiles, the activation's auto CQ, the
 * sync service, the journal, the app state and the bridge it posts to.
 */
public final class ActivationRuntime {
    public final SpotIndex spotIndex;
    public final TileBitmapCache mapCache;
    public final AutoCq autoCq;
    public final TileRecord mapTiles;
    public final ActivityStateHolder syncService;
    public final Journal journal;
    public final AppState state;
    public final MainActivityBridge bridge;

    public ActivationRuntime(SpotIndex spotIndex, TileBitmapCache mapCache, AutoCq autoCq, TileRecord mapTiles,
            ActivityStateHolder syncService, Journal journal, AppState state, MainActivityBridge bridge) {
        this.spotIndex = spotIndex;
        this.mapCache = mapCache;
        this.autoCq = autoCq;
        this.mapTiles = mapTiles;
        this.syncService = syncService;
        this.journal = journal;
        this.state = state;
        this.bridge = bridge;
    }
}

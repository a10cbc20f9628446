package unnamed;

import app.belleto.app.ModeDefaults;

/**
 * The activity's CQ engine (MainActivity.cqEngine), built once the catalogs are up: what a CQ
 * run draws on, held together. The spot catalogs and index say which references are on air,
 * the app state and sync service carry the activation, the auto CQ runs the cycles, the QSO
 * queue holds the callers, and the settings hub, mode and mode defaults give the CQ's mode.
 */
public class CqEngine {
    public final Catalogs catalogs;
    public final AppState state;
    public final SpotIndex spotIndex;
    public final AutoCq autoCq;
    public final QsoQueueManager queue;
    public final RuntimeServiceHub settings;
    public final FtMode mode;
    public final ModeDefaults modeDefaults;
    public final ActivityStateHolder sync;

    public CqEngine(Catalogs catalogs, AppState state, SpotIndex spotIndex, AutoCq autoCq, QsoQueueManager queue,
            RuntimeServiceHub settings, FtMode mode, ModeDefaults modeDefaults, ActivityStateHolder sync) {
        this.catalogs = catalogs;
        this.state = state;
        this.spotIndex = spotIndex;
        this.autoCq = autoCq;
        this.queue = queue;
        this.settings = settings;
        this.mode = mode;
        this.modeDefaults = modeDefaults;
        this.sync = sync;
    }
}

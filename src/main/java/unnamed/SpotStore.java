package unnamed;

import app.belleto.app.OperatorDataDatabase;

/**
 * The activation spot store of the spot page: its two preference stores, the operator database
 * whose activation spot table the page observes, the task factory its writes run on, the task
 * that closes the page's resources and the runtime services. The spot subscription registers its
 * table observer on database's invalidation tracker and ObserverRemoval takes it off again.
 */
public final class SpotStore {
    public final SettingsStore settings;
    public final SettingsStore stateSettings;
    public final OperatorDataDatabase database;
    public final TaskFactory tasks;
    public final CloseResourceTask closeTask;
    public final RuntimeServiceHub services;

    public SpotStore(SettingsStore settings, SettingsStore stateSettings, OperatorDataDatabase database,
                     TaskFactory tasks, CloseResourceTask closeTask, RuntimeServiceHub services) {
        this.settings = settings;
        this.stateSettings = stateSettings;
        this.database = database;
        this.tasks = tasks;
        this.closeTask = closeTask;
        this.services = services;
    }
}

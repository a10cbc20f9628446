package unnamed;

import app.belleto.app.SettingsApplier;

/**
 * What a session restore reports back through: the settings applier, whose bridge shows the
 * restore notice and refreshes the station fields once the restore is saved.
 */
public final class RestoreHooks {
    public final SettingsApplier applier;

    public RestoreHooks(SettingsApplier applier) {
        this.applier = applier;
    }
}

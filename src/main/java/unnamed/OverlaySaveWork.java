package unnamed;

import java.util.concurrent.Callable;

/**
 * The background step of a weather overlay save: the overlay flag is stored in the overlay
 * settings (the overlay form's second slot) under the radar's or the alerts' key. The result is a
 * SettingsResult with TRUE when the write was committed; a failure is returned, not thrown, so the
 * completion always runs.
 */
public final class OverlaySaveWork implements Callable {
    public final ServiceRefs services;
    public final boolean radar;
    public final boolean enabled;

    public OverlaySaveWork(ServiceRefs services, boolean radar, boolean enabled) {
        this.services = services;
        this.radar = radar;
        this.enabled = enabled;
    }

    @Override
    public Object call() {
        try {
            SettingsStore overlaySettings = (SettingsStore) ((RadioOperatingController) services.controller).second;
            boolean committed = overlaySettings.preferences.edit()
                    .putBoolean(OverlaySource.of(radar).key, enabled).commit();
            return new SettingsResult(Boolean.valueOf(committed), null);
        } catch (RuntimeException e) {
            return new SettingsResult(null, e);
        }
    }
}

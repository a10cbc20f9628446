/*
 * Pairs a settings holder with a clock; neither can be changed after construction.
 */
package unnamed;

public final class ClockConfig {
    public final SettingsHolder settings;
    public final Clock clock;

    public ClockConfig(SettingsHolder settings, Clock clock) {
        this.settings = settings;
        this.clock = clock;
    }
}

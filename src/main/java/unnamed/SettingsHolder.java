/*
 * Holds one HunterSettings instance, fixed at construction.
 */
package unnamed;

public final class SettingsHolder {
    public final HunterSettings settings;

    public SettingsHolder(HunterSettings settings) {
        this.settings = settings;
    }
}

package unnamed;

/** The preference key of one on/off setting that a toggle writes through SettingsSync. */
public final class SettingKey {
    public final String name;

    public SettingKey(String name) {
        this.name = name;
    }
}

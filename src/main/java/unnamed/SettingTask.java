package unnamed;

/** A CAT job that writes one radio setting (ActionDispatcher's default kind runs it on the radio). */
public final class SettingTask {
    public final RadioSetting setting;

    public SettingTask(RadioSetting setting) {
        this.setting = setting;
    }
}

package unnamed;

/**
 * The state of a settings toggle: whether it is on. ActionConsumer kind 19 sets it before the
 * setting is written (SettingsSync).
 */
public final class ToggleState {
    public volatile boolean enabled;
}

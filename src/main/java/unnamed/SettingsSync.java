package unnamed;

import android.content.SharedPreferences;

/**
 * Keeps a toggle and its stored setting in step: state is the toggle's state (a ToggleState,
 * updated first by ActionConsumer kind 19), and apply writes the new value under the setting's
 * key.
 */
public final class SettingsSync {
    public final Object state;
    public final SharedPreferences preferences;

    public SettingsSync(Object state, SharedPreferences preferences) {
        this.state = state;
        this.preferences = preferences;
    }

    public void apply(SettingKey key, Boolean enabled) {
        preferences.edit().putBoolean(key.name, enabled).apply();
    }
}

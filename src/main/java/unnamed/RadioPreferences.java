package unnamed;

import android.content.SharedPreferences;

/**
 * The preferences that the radio setup reads and writes, kept on the activity for the radio
 * panels.
 */
public final class RadioPreferences {
    public final SharedPreferences preferences;

    public RadioPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
